/*
 * Builds the game's pieces directly and checks the rules they keep: a wall of cube rows rolling or
 * rising over a stage, marks set off to capture cubes, the score counter, the puzzle set and tile
 * files, ranking insertion and its save, text layout, CSV splitting, font metrics, time format,
 * texture headers and the actor's states. Positions use 512 units a cell, so at gives a cell's
 * centre. Each test starts from a new stage of 10 rows, a wall of two rows of four cells and an
 * empty counter. Tests that touch the shared game hold its lock so the game thread runs no frame
 * in between.
 */
import static org.junit.Assert.*;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: the wall, the stage, scoring, puzzle files, ranking, layout and
 * the player's states.
 */
public class RulesTest extends GameHarness {

    private Stage stage;
    private BlockWall wall;
    private ScoreCounter score;

    @Before
    public void setUp() throws Exception {
        start();
        stage = new Stage();
        stage.init(4, 3, 10, 4);
        wall = new BlockWall();
        // rows back to front: normal normal forbidden advantage / normal forbidden normal normal
        wall.load(0, 4, 2, 16, new byte[] { 3, 0x52, 0x45 });
        // Mode 0 is the rolling wall. The rising wall, mode 1, is tested on its own.
        wall.setMode((byte) 0);
        score = new ScoreCounter();
    }

    private void updates(int n) {
        for (int i = 0; i < n; i++) {
            // One wall step against this test's stage and counter.
            wall.update(stage, score, false);
        }
    }

    private static int at(int cell) {
        // cell * 512 + 256, so at(2) = 1280.
        return (cell << 9) + 256;
    }

    @Test
    public void wallDecodesCellsAndChecksTheSize() {
        assertEquals(3, wall.par);
        // Wall codes listed row by row: entry i is column i % 4 of row i / 4.
        int[] expected = { 1, 1, 2, 3, 1, 2, 1, 1 };
        for (int i = 0; i < 8; i++) {
            assertEquals(expected[i], wall.cellAt(at(i % 4), at(i / 4)));
        }
        wall.load(0, 4, 2, 16, new byte[] { 3, 0x52 });
        assertEquals(1, wall.cellAt(at(0), at(0)));
    }

    @Test
    public void wallRollsOneRowAndBlocksOnlyLateInTheRoll() {
        // Twelve steps into the roll, the point 100 units into row 2 becomes blocked, one step
        // after it was still free.
        updates(11);
        assertFalse(wall.isBlocked(at(0), (2 << 9) + 100));
        updates(1);
        assertTrue(wall.isBlocked(at(0), (2 << 9) + 100));
        updates(4);
        // After 16 steps the roll ends in phase 3 with every row one cell further in z. Cell (0,0)
        // is empty, and the cubes from (0,0) and (1,1) now stand at (0,1) and (1,2).
        assertEquals(3, wall.phase);
        assertEquals(0, wall.cellAt(at(0), at(0)));
        assertEquals(1, wall.cellAt(at(0), at(1)));
        assertEquals(2, wall.cellAt(at(1), at(2)));
        assertTrue(wall.isBlocked(at(0), at(1)));
        assertFalse(wall.isBlocked(at(0), at(0)));
    }

    @Test
    public void setOffMarksCaptureNormalForbiddenAndAdvantageCubes() {
        updates(16);
        stage.setCell(1, 2, (byte) 2);
        stage.setCell(3, 1, (byte) 2);
        // With one mark placed at (0,2) and two stage cells set to 2, setting off must give 200
        // points, a stage score of 4, code 4 on the captured cells and a wave that is no longer
        // perfect. Seventeen more steps clear the captured cube.
        assertTrue(stage.tryPlace(0, 2));
        assertTrue(stage.setOffMark());
        updates(14);
        assertEquals(2, wall.phase);
        assertEquals(200, score.totalScore);
        assertEquals(4, stage.getScore());
        assertFalse(wall.perfect);
        assertEquals(4, wall.cellAt(at(0), at(2)));
        assertEquals(4, stage.getCell(3, 1));
        assertEquals(0, stage.getCell(0, 2));
        assertEquals(0, stage.getFlag());
        updates(17);
        assertEquals(0, wall.cellAt(at(0), at(2)));
    }

    @Test
    public void rowsRollingOffTheEndAreCountedAndSpoilThePerfectWave() {
        // With only 2 stage rows, the 29 steps roll rows off the end. That must add 3 to the stage
        // score and leave the wall depth at 1, with cubes still on it.
        stage.init(4, 3, 2, 4);
        wall.load(0, 4, 2, 16, new byte[] { 3, 0x52, 0x45 });
        wall.setMode((byte) 0);
        assertTrue(wall.perfect);
        updates(16 + 13);
        assertEquals(3, stage.getScore());
        assertFalse(wall.perfect);
        assertEquals(1, wall.depth);
        assertFalse(wall.isEmpty());
    }

    @Test
    public void risingWallIsFullOnceItsLastRowIsUp() {
        wall.setMode((byte) 1);
        // In the rising wall, rows 0 and 1 are fully up (512) after 20 steps, but the wall counts
        // as full only after step 21. A row beyond the wall's depth reports -1.
        for (int i = 0; i < 20; i++) {
            assertFalse(wall.isFull());
            wall.update(stage, score, false);
        }
        assertEquals(512, wall.getRowProgress(0));
        assertEquals(512, wall.getRowProgress(1));
        wall.update(stage, score, false);
        assertTrue(wall.isFull());
        assertEquals(-1, wall.getRowProgress(2));
    }

    @Test
    public void stageKeepsOneMarkPendingAndFloodsAdvantageMarks() {
        assertTrue(stage.tryPlace(1, 1));
        // Only one mark may be pending, so a second placement is refused. Setting off the mark
        // turns its cell into 2, and a second set off with none pending fails.
        assertFalse(stage.tryPlace(2, 2));
        assertTrue(stage.setOffMark());
        assertEquals(2, stage.getCell(1, 1));
        assertFalse(stage.setOffMark());
        stage.clearMarks();
        stage.setCell(1, 1, (byte) 4);
        stage.setCell(2, 2, (byte) 1);
        // The advantage cell (4) floods code 3 over other cells, here (0,0) and itself. It leaves
        // the cell with 1 and the cell (3,1) unchanged, and sets the flag to 1.
        stage.floodMark();
        assertEquals(1, stage.getFlag());
        assertEquals(3, stage.getCell(0, 0));
        assertEquals(3, stage.getCell(1, 1));
        assertEquals(1, stage.getCell(2, 2));
        assertEquals(0, stage.getCell(3, 1));
    }

    @Test
    public void stageLosesItsLastRowWhenTheScoreReachesTheLimit() {
        // A score of 3 costs no row over 19 ticks. Raising it to 5 drops the last row within 18
        // ticks, leaving 9 rows and a score of 1, and a point in row 9 is then outside.
        stage.addScore(3);
        stage.tick();
        for (int i = 0; i < 18; i++) {
            stage.tick();
        }
        assertEquals(10, stage.getRows());
        stage.addScore(2);
        stage.setCell(0, 9, (byte) 4);
        for (int i = 0; i < 18; i++) {
            stage.tick();
        }
        assertEquals(9, stage.getRows());
        assertEquals(1, stage.getScore());
        assertTrue(stage.isOutside(new Vector3D(at(0), 0, at(9))));
    }

    @Test
    public void scoreCounterAddsBonusesAndWeightsBuckets() {
        // 12000 points and two bonuses must total 17000 and weigh in as 11.
        score.addScore(3, 12000);
        score.addBonus(2);
        score.addBonus(7);
        synchronized (game) {
            score.paint(screen, game);
        }
        assertEquals(17000, score.totalScore);
        assertEquals(11, score.total());
        // With bucket 9 set, adding 100000 points to bucket 1 must raise the weighted total by
        // 1000 * 200 / 10000 = 20, to 31.
        score.setBucket(9);
        score.addScore(1, 100000);
        assertEquals(11 + 1000 * 200 / 10000, score.total());
        score.reset();
        assertEquals(0, score.total());
    }

    /**
     * The time limit covers reading every tile of every stage.
     */
    @Test(timeout = 20000)
    public void puzzleSetsAndPuzzleFilesAreReadWithTheirChecks() throws Exception {
        synchronized (game) {
            // Set -1 has 8 stages of 3 puzzles. Stage 8's grid is 7 wide, and its first puzzle is
            // 4 deep.
            assertTrue(game.loadPuzzleInfo(-1));
            assertEquals(8, game.stageCount);
            assertEquals(3, game.puzzlesPerStage);
            assertTrue(game.setupPuzzle(8));
            assertEquals(7, game.gridWidth);
            assertEquals(4, game.puzzleDepths[0]);
            for (int slot = 1; slot <= 8; slot++) {
                game.setupPuzzle(slot);
                for (int i = 0; i < game.puzzlesPerStage; i++) {
                    assertNotNull(game.loadTile(-1, game.gridWidth, game.puzzleDepths[i], 3));
                }
            }
            assertFalse(game.loadPuzzleInfo(-4));
            // Width 4 and depth 2 have 6 tiles, each of 3 entries. Index 6 is past the last tile,
            // and depth 9 has no tiles.
            assertEquals(6, game.tileCount(-1, 4, 2));
            assertEquals(3, game.loadTile(-1, 4, 2, 0).length);
            assertNull(game.loadTile(-1, 4, 2, 6));
            assertNull(game.loadTile(-1, 4, 9, 0));
            assertEquals(0, game.tileCount(-1, 4, 9));
            // random puzzles: none of a size without a file, seven of a size with six tiles
            Method parse = IqGameScreen.class.getDeclaredMethod("parseInfo", byte[].class);
            parse.setAccessible(true);
            parse.invoke(game, "+Fi,8,1\n+St,4,30\n-sd,9,-1\n-sd,2,-1\n-sd,2,-1\n-sd,2,-1\n-sd,2,-1\n-sd,2,-1\n-sd,2,-1\n-sd,2,-1\n+Ed\n".getBytes());
            assertTrue(game.setupPuzzle(1));
            Field field = IqGameScreen.class.getDeclaredField("puzzleVariants");
            field.setAccessible(true);
            int[] variants = (int[]) field.get(game);
            // The first variant is 0, and the other six set exactly bits 0 to 5, so they are the
            // values 0 to 5, each once.
            assertEquals(0, variants[0]);
            int used = 0;
            for (int i = 1; i < 7; i++) {
                used |= 1 << variants[i];
            }
            assertEquals(63, used);
            // Loads set -1 again for the later tests.
            game.loadPuzzleInfo(-1);
        }
    }

    @Test
    public void rankingInsertsInOrderWithTiesAndSurvivesTheRecord() {
        synchronized (game) {
            int[] iq = game.rankIq.clone();
            int[] points = game.rankScore.clone();
            // Ranks are seeded with IQ 100 down to 10, each with 1000 points.
            for (int i = 0; i < 10; i++) {
                game.rankIq[i] = 100 - 10 * i;
                game.rankScore[i] = 1000;
            }
            // IQ 5 falls below the last entry whatever its points. IQ 10 with 999 points loses the
            // tie with the last entry's 1000.
            assertEquals(-1, game.insertScore(5, 5000));
            assertEquals(-1, game.insertScore(10, 999));
            // IQ 80 with equal points goes in at index 2, ahead of the old 80, and pushes 70 down
            // to index 4.
            assertEquals(2, game.insertScore(80, 1000));
            assertEquals(80, game.rankIq[2]);
            assertEquals(70, game.rankIq[4]);
            assertEquals(0, game.insertScore(200, 1));
            game.packScores();
            int[] packed = game.rankIq.clone();
            game.rankIq[0] = 0;
            // buildSave must rebuild rankIq from the packed form, undoing the change to entry 0.
            game.buildSave();
            assertArrayEquals(packed, game.rankIq);
            // Restores the saved ranks so later tests see the game's own.
            System.arraycopy(iq, 0, game.rankIq, 0, 10);
            System.arraycopy(points, 0, game.rankScore, 0, 10);
            game.packScores();
        }
    }

    @Test
    public void textPanelWrapsAlignsColoursAndClampsScroll() throws Exception {
        BitmapFont font = game.fonts[0];
        TextPanel panel = new TextPanel();
        panel.layout(font, "<align=c>ab<align=l>\nabcd efgh <color=r>ij", 0, 0, 30, 40, true, null);
        Field first = TextPanel.class.getDeclaredField("firstNode");
        first.setAccessible(true);
        Node node = (Node) first.get(panel);
        assertEquals("ab", node.label);
        assertEquals(15 - 5, node.x);
        node = node.next;
        assertEquals("abcd ", node.label);
        assertEquals(1, node.line);
        node = node.next;
        assertEquals("efgh ", node.label);
        assertEquals(2, node.line);
        node = node.next;
        assertEquals("ij", node.label);
        assertEquals(3, node.line);
        assertEquals(0xFF0000, node.color);
        panel.setScroll(100);
        // Four lines of 9 pixels less (40 - 2 * 9) give the scroll limit 36 - 22 = 14. A negative
        // scroll clamps to 0.
        assertEquals(4 * 9 - (40 - 2 * 9), panel.scrollY);
        panel.setScroll(-3);
        assertEquals(0, panel.scrollY);
        panel.layout(font, "ab\ncd", 0, 0, 30, 40, true, null);
        assertEquals(1, ((Node) first.get(panel)).next.line);
        panel.layout(font, "ab<image=0>cd", 0, 0, 30, 40, false, new Image[] { Image.createImage(10, 9) });
        node = ((Node) first.get(panel)).next;
        assertEquals("<image=0>", node.label);
        assertEquals(10, node.x);
        assertEquals(20, node.next.x);
        assertEquals(0, node.next.line);
    }

    @Test
    public void csvSplitDropsATrailingDelimiterAndReportsOverflow() {
        String[] fields = new String[3];
        // A trailing delimiter adds no field, and an empty middle field is kept as "". The count
        // returned can exceed the array, here 4 fields for 3 slots.
        assertEquals(1, CsvReader.split("+Ed,", ",", fields));
        assertEquals(3, CsvReader.split("a,,b", ",", fields));
        assertEquals("", fields[1]);
        assertEquals(4, CsvReader.split("a,b,c,d", ",", fields));
    }

    @Test
    public void fontMeasuresByAdvanceAndSkipsUnmappedCharacters() {
        BitmapFont font = game.fonts[0];
        assertEquals(9, font.getHeight());
        // "a b" is three advances of 5. The unmapped é adds nothing.
        assertEquals(15, font.measure("a b"));
        assertEquals(5, font.measure("a\u00e9"));
    }

    @Test
    public void timeIsFormattedAndCapped() {
        // Seconds become minutes and seconds: 125 is 02'05. 7000 is capped at 99'59.
        assertEquals("02'05", game.formatTime(125));
        assertEquals("00'00", game.formatTime(0));
        assertEquals("99'59", game.formatTime(7000));
    }

    @Test
    public void textureNeedsBothHeaders() {
        // The image needs the MIMG header and the palette needs MPLT. Changing the first byte of
        // either gives null.
        byte[] img = { 'M', 'I', 'M', 'G', 8, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0 };
        byte[] plt = { 'M', 'P', 'L', 'T', 1, 0, 0, 0, 0, 0, 0, 0 };
        assertNotNull(IqGameScreen.buildTexture(img, plt, true));
        img[0] = 'X';
        assertNull(IqGameScreen.buildTexture(img, plt, true));
        img[0] = 'M';
        plt[0] = 'X';
        assertNull(IqGameScreen.buildTexture(img, plt, true));
    }

    @Test
    public void actorHitsJumpsFallsAndRecovers() {
        Actor actor = new Actor();
        actor.setFigure(null, new ActionTable(new byte[] { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 }));
        // An idle actor moves 160 in x. A second hit is refused while the first runs, and so is
        // moving.
        assertTrue(actor.moveBy(160, 0, 0, true));
        assertEquals(160, actor.getPosition(new Vector3D()).x);
        assertTrue(actor.startHit());
        assertFalse(actor.startHit());
        assertFalse(actor.moveBy(160, 0, 0, true));
        actor.startDefeat();
        for (int i = 0; i < 3; i++) {
            actor.update();
        }
        assertEquals(0, actor.state);
        // A jump enters state 2 and must land in state 1 at height 0 within 20 updates.
        assertTrue(actor.jump(300));
        assertEquals(2, actor.state);
        for (int i = 0; i < 20 && actor.state == 2; i++) {
            actor.update();
        }
        assertEquals(1, actor.state);
        assertEquals(0, actor.getPosition(new Vector3D()).y);
        // Recovering runs in state 4 until state 5. It leaves the actor more than 5120 units (ten
        // cells) up, as y is negative.
        actor.startRecover();
        for (int i = 0; i < 40 && actor.state == 4; i++) {
            actor.update();
        }
        assertEquals(5, actor.state);
        assertTrue(actor.getPosition(new Vector3D()).y < -5120);
    }
}
