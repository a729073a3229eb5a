/*
 * Drives the running MIDlet through each job of the game by feeding it key codes and soft-key
 * commands and stepping frames while holding the game's lock. Each test then checks state numbers,
 * scores, saved bytes and other public fields. Before each test, keys a test may leave held are
 * released, and the mode and title state are set, so the tests don't depend on their order over
 * the one shared game. Each state is reached by number through untilState, which fails if the
 * state is not reached within its frame limit.
 */
import static org.junit.Assert.*;

import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of the game, each driving the running MIDlet by keys and frames.
 */
public class JobsTest extends GameHarness {

    /**
     * The game and its key masks are static and shared by every test, so leftovers from the last
     * test are cleared here.
     */
    @Before
    public void toTitle() throws Exception {
        start();
        synchronized (game) {
            game.keyReleased(key(Canvas.FIRE));
            // 55 is the code of the 7 key, which fast holds.
            game.keyReleased(55);
            game.keyReleased(key(Canvas.DOWN));
            game.setMode(0);
            BaseCanvas.setState(2, false);
            // Applies the queued state 2.
            frame();
        }
    }

    /** From the title through the options menu to the game mode menu. */
    static void toGameMode() {
        // Title item 1 leads to options (6). Fire on the first options item leads to the game mode
        // menu (4).
        title(1);
        untilState(6, 10);
        pressFire();
        untilState(4, 10);
    }

    /** Places a mark in a column whose front cube can be captured, steps back, sets it off. */
    static void capture() {
        Vector3D p = game.actor.getPosition(new Vector3D());
        // The z centre of the current puzzle's front row, at 512 units a cell. A depth of 4 gives
        // 3 * 512 + 256 = 1792.
        int row = (game.puzzleDepths[game.puzzleIndex] - 1) * 512 + 256;
        int col = 0;
        // Code 2 is a forbidden cube (see the wall codes in RulesTest), so these columns are
        // skipped.
        while (game.cubes.cellAt(col * 512 + 256, row) == 2) {
            col++;
        }
        // The direction is chosen once, from the starting x.
        int dir = col * 512 + 256 < p.x ? Canvas.LEFT : Canvas.RIGHT;
        // Steps until the actor is within 80 units of the column's centre.
        while (Math.abs(game.actor.getPosition(p).x - (col * 512 + 256)) > 80) {
            press(key(dir));
        }
        frame();
        pressFire();
        // p was refreshed by the loop above, so this is the actor's z where the mark was placed.
        int markZ = p.z;
        down(3);
        // Waits up to 1000 frames for a cube to stand on the mark's cell and for the wall to reach
        // phase 3, the phase that ends a roll.
        for (int i = 0; i < 1000 && !(game.cubes.cellAt(col * 512 + 256, markZ) != 0 && game.cubes.phase == 3); i++) {
            frame();
        }
        pressFire();
        // Waits up to 40 frames for the capture's score to show.
        for (int i = 0; i < 40 && game.scoreHud.totalScore == 0; i++) {
            frame();
        }
    }

    static void fast(boolean on) {
        if (on) {
            game.keyPressed(55);
        } else {
            game.keyReleased(55);
        }
    }

    @Test
    public void startShowsLoadingThenLogoThenTitle() {
        synchronized (game) {
            // Restarts from the loading state. State 22 must come within 40 frames with font 9
            // loaded, then the title.
            BaseCanvas.setState(0, false);
            frame();
            assertEquals(0, BaseCanvas.state);
            untilState(22, 40);
            assertNotNull(game.fonts[9]);
            untilState(2, 100);
        }
    }

    @Test
    public void titleMenuStartsOptionsAndExits() {
        synchronized (game) {
            title(0);
            untilState(50, 5);
            assertEquals(-1, game.puzzleSetId);
            BaseCanvas.setState(2, false);
            title(1);
            untilState(6, 5);
            BaseCanvas.setState(2, false);
            title(2);
            // The exit item clears running. It is set again before the lock is released, so the
            // game's own loop never sees it false.
            assertFalse(game.running);
            game.running = true;
        }
    }

    @Test
    public void mainGameCapturesScoresAndReachesTheNextStage() {
        synchronized (game) {
            title(0);
            // After the stage setup (51) comes play (53), where one capture must score.
            untilState(51, 5);
            untilState(53, 300);
            capture();
            assertTrue("score " + game.scoreHud.totalScore + " actor " + game.actor.state, game.scoreHud.totalScore > 0);
            fast(true);
            // Holding the fast key, play runs on through 52 and back to 53, now on puzzle index 1,
            // and later reaches 55.
            untilState(52, 3000);
            untilState(53, 300);
            assertEquals(1, game.puzzleIndex);
            untilState(55, 6000);
            fast(false);
            // Fire is pressed up to 400 times to leave state 55. The game must come back to 51
            // with 2 attempts.
            for (int i = 0; i < 400 && BaseCanvas.state == 55; i++) {
                pressFire();
            }
            assertEquals(51, BaseCanvas.state);
            assertEquals(2, game.getAttempts());
            untilState(53, 300);
        }
    }

    @Test
    public void fallingOffTheStageLeadsToTheResult() {
        synchronized (game) {
            title(0);
            untilState(53, 300);
            // Holding DOWN walks the actor off the stage, which must lead to state 56 and then to
            // the result (58).
            game.keyPressed(key(Canvas.DOWN));
            fast(true);
            untilState(56, 6000);
            game.keyReleased(key(Canvas.DOWN));
            fast(false);
            untilState(58, 300);
        }
    }

    @Test
    public void pauseMenuResumesTogglesSoundQuitsAndRetries() {
        synchronized (game) {
            title(0);
            untilState(53, 300);
            // The pause soft key, labelled texts[3], opens the pause menu (subState 1), and fire
            // on its first item resumes. hideNotify opens it too.
            softKey(BaseCanvas.texts[3]);
            assertEquals(1, game.subState);
            frame();
            pressFire();
            assertEquals(0, game.subState);
            game.hideNotify();
            frame();
            assertEquals(1, game.subState);
            byte sound = game.saveData[0];
            down(1);
            pressFire();
            // The second item flips the sound byte saveData[0] between 0 and 1.
            assertEquals(1 - sound, game.saveData[0]);
            pressFire();
            down(2);
            pressFire();
            assertEquals(0, game.subState);
            untilState(50, 5);
            untilState(53, 300);
            game.hideNotify();
            frame();
            down(2);
            pressFire();
            // From the pause menu, after the retry path through 50, this path quits through 61 to
            // the title.
            untilState(61, 5);
            untilState(2, 5);
        }
    }

    @Test
    public void optionsMenuOpensTheAboutPageAndGoesBack() {
        synchronized (game) {
            title(1);
            untilState(6, 10);
            // The fourth options item opens the about page (-3). One more frame applies the
            // change.
            down(3);
            pressFire();
            frame();
            assertEquals(-3, BaseCanvas.state);
            // The about page's soft key returns to options (6), the state it was opened from.
            // Later, fire does the same.
            softKey(BaseCanvas.texts[18]);
            frame();
            assertEquals(6, BaseCanvas.state);
            down(3);
            pressFire();
            frame();
            assertEquals(-3, BaseCanvas.state);
            pressFire();
            frame();
            assertEquals(6, BaseCanvas.state);
            // The fifth item goes back to the title.
            down(4);
            pressFire();
            untilState(2, 5);
        }
    }

    @Test
    public void levelSelectStartsTheTrialAndAnUnlockedLevel() {
        synchronized (game) {
            toGameMode();
            down(1);
            pressFire();
            untilState(3, 5);
            // Fire on the first level starts the trial: set -2 as a single stage.
            pressFire();
            untilState(50, 5);
            assertEquals(-2, game.puzzleSetId);
            assertTrue(game.singleStage);
            untilState(53, 300);
            game.unlockLevel(2);
            BaseCanvas.setState(2, false);
            toGameMode();
            down(1);
            pressFire();
            untilState(3, 5);
            // After level 2 is unlocked, three RIGHT presses pick a level of set -1. It starts
            // with 2 attempts on a 13-row board.
            press(key(Canvas.RIGHT));
            press(key(Canvas.RIGHT));
            press(key(Canvas.RIGHT));
            pressFire();
            untilState(50, 5);
            assertEquals(-1, game.puzzleSetId);
            assertEquals(2, game.getAttempts());
            untilState(53, 300);
            assertEquals(13, game.board.getRows());
        }
    }

    @Test
    public void tutorialRunsFromTheControlsPageThroughAllPages() {
        synchronized (game) {
            toGameMode();
            pressFire();
            untilState(101, 5);
            pressFire();
            untilState(102, 5);
            untilState(104, 200);
            int pages = 0;
            // At each held replay point, the replay position must equal the frame listed for the
            // current page. The 5 key (53) then moves on, and the page count is read back, up to
            // 6000 frames until state 110.
            for (int i = 0; i < 6000 && BaseCanvas.state != 110; i++) {
                if (game.replayHold) {
                    assertEquals(IqGameScreen.tutorialFrames[pages], game.replayPos);
                    press(53);
                    pages = game.textPage;
                } else {
                    frame();
                }
            }
            assertEquals(14, pages);
            assertTrue(game.tutorialCompleted);
            untilState(50, 5);
            assertEquals(-2, game.puzzleSetId);
        }
    }

    @Test
    public void finalStageEndsInAResultWhoseRankingEntryIsShownAndSaved() {
        synchronized (game) {
            title(0);
            untilState(50, 5);
            // Jumps straight to stage 8 of set -1.
            game.enterPuzzle(-1, 8, 2, false);
            untilState(53, 300);
            // Adds a large score so that the result earns a ranking entry.
            game.scoreHud.addScore(0, 250000);
            fast(true);
            untilState(55, 6000);
            fast(false);
            untilState(60, 400);
            untilState(58, 1000);
            int iq = game.scoreHud.total();
            pressFire();
            untilState(7, 5);
            assertEquals(iq, game.rankIq[game.newRank]);
            byte[] saved = new byte[82];
            BaseCanvas.loadRecord(saved, 82);
            // The IQ is compared with the low byte at offset 2 + 4 * rank of the 82-byte record.
            // This holds while the IQ is below 256.
            assertEquals(iq, saved[2 + game.newRank * 4] & 0xff);
            pressFire();
            untilState(59, 5);
        }
    }

    @Test
    public void savedRecordSurvivesARestart() {
        synchronized (game) {
            title(1);
            untilState(6, 10);
            down(1);
            pressFire();
            byte sound = game.saveData[0];
            // The sound option was toggled above. Unlocking one more level also changes the save.
            game.unlockLevel(game.unlockedLevel + 1);
            // A second screen with no MIDlet reads the same record store during its first frames.
            // Its constructor also queues state 0 on the shared statics, so state 2 is queued
            // again at the end.
            IqGameScreen restarted = new IqGameScreen(null);
            for (int i = 0; i < 5; i++) {
                restarted.frame();
            }
            assertEquals(sound, restarted.saveData[0]);
            assertEquals(game.unlockedLevel, restarted.unlockedLevel);
            assertArrayEquals(game.rankIq, restarted.rankIq);
            BaseCanvas.setState(2, false);
        }
    }
}
