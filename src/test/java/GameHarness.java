import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's Headless host, sharing static fields with the tests,
 * and drives the running game frame by frame. A test holds the game's lock while it drives, so
 * the game's own loop waits.
 */
public abstract class GameHarness {

    static IqGameScreen game;
    static Graphics screen;

    /**
     * Starts the host only on the first call; later calls return the same game.
     */
    static synchronized IqGameScreen start() throws Exception {
        if (game == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "IQ_Minimal" });
            while (IQ_Minimal.game == null) {
                Thread.sleep(10);
            }
            game = (IqGameScreen) IQ_Minimal.game;
            // Off-screen target for painting frames the tests drive.
            screen = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight).getGraphics();
            // frame is synchronized on the game, so holding this lock keeps the game thread from
            // running frames between the test's.
            synchronized (game) {
                untilState(2, 500);
            }
        }
        return game;
    }

    /** One frame, then the screen is painted. */
    static void frame() {
        game.frame();
        game.paint(screen);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until the state is reached; fails after max frames. */
    static void untilState(int state, int max) {
        for (int i = 0; i < max && BaseCanvas.state != state; i++) {
            frame();
        }
        if (BaseCanvas.state != state) {
            throw new AssertionError("state " + BaseCanvas.state + " after " + max + " frames, not " + state);
        }
    }

    static int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    /** Presses and releases a key over one frame. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        frame();
        game.keyReleased(keyCode);
    }

    static void pressFire() {
        press(key(Canvas.FIRE));
    }

    static void down(int n) {
        for (int i = 0; i < n; i++) {
            press(key(Canvas.DOWN));
        }
    }

    /** Picks a soft key by its label, as the host does. */
    static void softKey(String label) {
        // dispatchPending compares labels with ==, so the label must be the very texts[] String
        // passed in.
        game.commandAction(new Command(label, Command.SCREEN, 1), game);
        frame();
    }

    /** From the title: item 0 start, 1 options, 2 exit. */
    static void title(int item) {
        untilState(2, 200);
        frame();
        // Three UP presses first, so the DOWN count starts from the top item.
        for (int i = 0; i < 3; i++) {
            press(key(Canvas.UP));
        }
        down(item);
        pressFire();
    }
}
