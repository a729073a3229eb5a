/*
 * Runs the game's frame loop on its own thread, one frame about every 66 ms, and hands key presses
 * and soft-key commands from the UI thread to that loop through fields guarded by the canvas lock.
 * A state change asked for with setState takes effect only at the start of the next frame. There
 * the pending command is dispatched first, then the release hook runs, then the new state is
 * entered through update, and last handleKeys runs. The base versions of these hooks act only on
 * the about page (-3) and report whether the state is negative. Shared helpers cover the drawing
 * area, clipping, sound players and one saved record in the store "IQ".
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas under the game: the frame loop and its state changes, keys as bit masks, soft keys,
 * texts, sound, the saved record and the about page (state -3).
 */
public abstract class BaseCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * One entry per line of /texts.txt. Entry 18 labels the about page's soft key and is matched
     * to close it, and entry 92 heads the page.
     */
    public static String[] texts = new String[93];
    /**
     * Written only in frame, from nextState. It holds -1 until the first frame applies the queued
     * state 0.
     */
    public static int state;
    public static Command pendingCommand;
    public static Displayable pendingDisplayable;
    public static int screenWidth, screenHeight;
    public static int areaWidth, areaHeight, areaLeft, areaTop;
    public static boolean letterboxed;
    public static boolean allUnlocked;
    public static Graphics3D g3d = new Graphics3D();

    /**
     * A later setState before the next frame overwrites these, so only the last request is
     * applied.
     */
    private static int nextState;
    private static boolean nextRelease;
    private static boolean statePending;
    /**
     * keysDown is the set of keys held now. keysHit gathers presses since the last frame, and
     * keysPressed is that set frozen for the current frame. A key pressed and released between two
     * frames still counts as pressed, because keyReleased clears only keysDown.
     */
    private static int keysDown;
    private static int keysHit;
    private static int keysPressed;
    private static Player[] players;
    private static Player playing;
    private static boolean muted;

    public boolean running;
    public BitmapFont footerFont;
    private IQ_Minimal midlet;
    /**
     * Indexed by slot 0 to 2. The slot also serves as the command's priority.
     */
    private Command[] softKeys = new Command[3];
    /**
     * The state that was current when the about page was entered, restored on leaving it.
     */
    private int aboutReturn;
    /**
     * Lines of the about page. Unused slots stay null and end the paint loop.
     */
    private String[] aboutLines;

    public BaseCanvas(IQ_Minimal midlet) {
        this.midlet = midlet;
        setCommandListener(this);
        try {
            // The whole file is read as UTF-8, one char at a time. A missing resource or read
            // error is swallowed, and texts then keeps whatever it already held.
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer all = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                all.append((char) c);
            }
            in.close();
            CsvReader.split(all.toString(), "\n", texts);
        } catch (Exception e) {
        }
        // Setting -1 first means the first frame sees a change from -1 to 0. setState only queues
        // state 0, so nothing is entered until the loop runs.
        state = -1;
        setState(0, false);
    }

    public final void start() {
        // The area is measured before the first frame needs it.
        restoreSoftKeys();
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            // Sleeps for what is left of the 66 ms budget. A 20 ms frame sleeps 46 ms, and a 70 ms
            // frame still sleeps 1 ms so the event thread gets a turn.
            long rest = 66 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        // Reached once running goes false, for example after an exit.
        midlet.notifyDestroyed();
    }

    /**
     * One frame: the pending command, the pending state change, then the state's own frame.
     */
    final synchronized void frame() {
        // Done under the same lock as keyPressed, so a press can't land between the copy and the
        // reset and be lost.
        keysPressed = keysHit;
        keysHit = 0;
        // The command is handled before the state change and then dropped, handled or not. At most
        // one command is seen per frame.
        if (pendingCommand != null) {
            dispatchPending();
            pendingCommand = null;
            pendingDisplayable = null;
        }
        if (statePending) {
            statePending = false;
            // The release hook runs while state still names the old state.
            if (nextRelease) {
                handleRelease();
            }
            // This records the state the page was opened from.
            if (nextState == -3) {
                aboutReturn = state;
            }
            state = nextState;
            update();
        }
        // Runs every frame, also straight after a change. It sees only presses made since the last
        // frame, so the key that asked for the change is not seen again.
        handleKeys();
    }

    public static final void setState(int next, boolean release) {
        nextState = next;
        nextRelease = release;
        statePending = true;
    }

    public abstract void restoreState();

    public abstract void appendFooter(StringBuffer buf);

    public boolean update() {
        if (state == -3) {
            // The heading gets the "<ac>" prefix so that it is drawn centred.
            StringBuffer buf = new StringBuffer("<ac>").append(texts[92]);
            appendFooter(buf);
            // A text of L characters has at most L+1 lines, so the array always has room for every
            // line.
            aboutLines = new String[buf.length() + 1];
            CsvReader.split(buf.toString(), "\n", aboutLines);
            setSoftKey(1, texts[18]);
            setSoftKey(2, " ");
        }
        return state < 0;
    }

    public boolean handleKeys() {
        // Bit 16 is FIRE (see keyBit).
        if (state == -3 && isKeyPressed(1 << 16)) {
            setState(aboutReturn, false);
        }
        return state < 0;
    }

    public boolean handleRelease() {
        return state < 0;
    }

    public boolean dispatchPending() {
        // Compares with ==, by reference. It matches a label that is the same String object as
        // texts[18].
        if (state == -3 && pendingCommand.getLabel() == texts[18]) {
            setState(aboutReturn, false);
        }
        return state < 0;
    }

    /**
     * The about page: its heading, then the footer lines, a line beginning "<ac>" centred.
     */
    public boolean paintScreen(Graphics g, Graphics offscreen) {
        if (state == -3) {
            g.setColor(0);
            g.fillRect(0, 0, areaWidth, areaHeight);
            // The first line's y is one line height down. Each later line is one more line height
            // down.
            int y = footerFont.getHeight();
            for (int i = 0; i < aboutLines.length && aboutLines[i] != null; i++) {
                String line = aboutLines[i];
                int x = 4;
                if (line.startsWith("<ac>")) {
                    line = line.substring(4);
                    // For example, a 60-pixel line in a 176-pixel area starts at x 58. Lines
                    // without the prefix start at x 4.
                    x = (areaWidth - footerFont.measure(line)) / 2;
                }
                footerFont.draw(g, line, x, y);
                y += footerFont.getHeight();
            }
        }
        return state < 0;
    }

    protected final synchronized void paint(Graphics g) {
        // The same Graphics is passed as both arguments.
        paintScreen(g, g);
    }

    /**
     * Resets the drawing area to the whole canvas with no offset. This runs at start and on every
     * size change.
     */
    public synchronized void restoreSoftKeys() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        areaWidth = screenWidth;
        areaHeight = screenHeight;
        areaLeft = 0;
        areaTop = 0;
        letterboxed = false;
    }

    protected final void sizeChanged(int w, int h) {
        restoreSoftKeys();
    }

    protected final synchronized void hideNotify() {
        // What happens on hiding is left to the subclass's restoreState.
        restoreState();
    }

    protected final synchronized void keyPressed(int keyCode) {
        // A key with no bit gives 0, so it changes nothing.
        int bit = keyBit(keyCode);
        keysDown |= bit;
        keysHit |= bit;
    }

    protected final synchronized void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    /**
     * Maps keys to bits: digits 0 to 9 to bits 0 to 9, star to 10, pound to 11, UP to 12, LEFT to
     * 13, RIGHT to 14, DOWN to 15 and FIRE to 16. For example, KEY_NUM7 (55) gives 1 << 7 = 128.
     * Digits are checked first, so a digit key gives its digit bit even when getGameAction would
     * also map it to an action.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 1 << 10;
        }
        if (keyCode == KEY_POUND) {
            return 1 << 11;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 12;
            case LEFT:
                return 1 << 13;
            case RIGHT:
                return 1 << 14;
            case DOWN:
                return 1 << 15;
            case FIRE:
                return 1 << 16;
        }
        return 0;
    }

    public static final boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /**
     * A mask may join several bits. The result is true if any of them was pressed this frame.
     */
    public static final boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /**
     * label must not be null. A label of " " only clears the slot. Slot 1 becomes a SCREEN command
     * and the others BACK.
     */
    public final void setSoftKey(int slot, String label) {
        if (softKeys[slot] != null) {
            removeCommand(softKeys[slot]);
            softKeys[slot] = null;
        }
        if (!label.equals(" ")) {
            softKeys[slot] = new Command(label, slot == 1 ? Command.SCREEN : Command.BACK, slot);
            addCommand(softKeys[slot]);
        }
    }

    /**
     * The command is only stored here and is acted on in the next frame under the lock. A second
     * command before then replaces the first.
     */
    public final synchronized void commandAction(Command c, Displayable d) {
        pendingCommand = c;
        pendingDisplayable = d;
    }

    public static final void applyOrigin(Graphics g) {
        // translate is relative, so the current offset is subtracted first. From (3, 5) with the
        // area at (0, 20), it translates by (-3, 15) and ends at (0, 20).
        g.translate(areaLeft - g.getTranslateX(), areaTop - g.getTranslateY());
    }

    public static final void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void resetClip(Graphics g) {
        // The clip is set in translated coordinates, so after applyOrigin it covers exactly the
        // area.
        g.setClip(0, 0, areaWidth, areaHeight);
    }

    /**
     * read may return fewer bytes than asked, hence the loop. The stream ending before n bytes
     * throws EOFException, and n of 0 returns at once.
     */
    public static final void readFully(InputStream in, byte[] buf, int n) throws java.io.IOException {
        int done = 0;
        while (done < n) {
            int read = in.read(buf, done, n - done);
            if (read < 0) {
                throw new java.io.EOFException();
            }
            done += read;
        }
    }

    /**
     * Type 0 is MIDI and 1 WAV; a sound that cannot be loaded stays silent.
     */
    public static final void loadSounds(String[] names, byte[] types) {
        // types must be at least as long as names. Each slot matches the name with the same index.
        players = new Player[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                InputStream in = BaseCanvas.class.getResourceAsStream("/" + names[i]);
                // Any type other than 0 is taken as WAV.
                players[i] = Manager.createPlayer(in, types[i] == 0 ? "audio/midi" : "audio/x-wav");
                // A failure at any step, including a missing resource, leaves that slot null.
                players[i].realize();
            } catch (Exception e) {
                players[i] = null;
            }
        }
    }

    public static final void playSound(int index, boolean loop) {
        if (muted || players == null || players[index] == null) {
            return;
        }
        // Only one sound plays at a time, so the one playing is stopped first.
        stopSound();
        try {
            // A loop count of -1 repeats without end.
            players[index].setLoopCount(loop ? -1 : 1);
            players[index].start();
            // This is set only after start succeeds. If start throws, playing stays null, since
            // stopSound already cleared it.
            playing = players[index];
        } catch (Exception e) {
        }
    }

    public static final void stopSound() {
        try {
            if (playing != null) {
                playing.stop();
                // Rewinds the sound so that its next start plays from the beginning.
                playing.setMediaTime(0);
            }
        } catch (Exception e) {
        }
        // Cleared even when stop threw.
        playing = null;
    }

    /**
     * Frees what the players hold; they load again when next played.
     */
    public static final void releaseSounds() {
        stopSound();
        for (int i = 0; players != null && i < players.length; i++) {
            if (players[i] != null) {
                players[i].deallocate();
            }
        }
    }

    public static final void setMuted(boolean mute) {
        muted = mute;
        // Unmuting does not restart any sound.
        if (mute) {
            stopSound();
        }
    }

    /**
     * Fills data from the saved record, when there is one.
     */
    public static final void loadRecord(byte[] data, int n) {
        try {
            // The store is created if absent. Record 1 is read as the save.
            RecordStore store = RecordStore.openRecordStore("IQ", true);
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                // Copies the shorter of the record and n. Bytes of data past the record's length
                // are left as they were. Any failure is swallowed and leaves data unchanged.
                System.arraycopy(saved, 0, data, 0, saved.length < n ? saved.length : n);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final void saveRecord(byte[] data, int n) {
        try {
            RecordStore store = RecordStore.openRecordStore("IQ", true);
            // The store keeps a single record: record 1 is overwritten when any record exists, and
            // added otherwise.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, n);
            } else {
                store.addRecord(data, 0, n);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
