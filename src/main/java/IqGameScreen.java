/*
 * Runs a 3D block-puzzle game as a state machine keyed on BaseCanvas.state. update() sends each
 * state to its set-up method, handleKeys() to its per-frame logic, handleRelease() to its
 * tear-down, paintScreen() to its drawing and dispatchPending() to its soft-key handler, and
 * states move on through BaseCanvas.setState. A loading sequence reads fonts, the player model,
 * the block texture, sounds and an 82-byte save record holding the sound flag, the unlocked level
 * and a ten-entry ranking. Puzzle info files are parsed into per-stage tables, setupPuzzle picks
 * tile variants from them, and buildStage feeds tile bytes to the shared BlockWall. During play
 * the shared Actor, BlockWall, Stage, Camera and ScoreCounter are stepped each frame, and a
 * tutorial replays recorded key bytes through the same stepping code, stopping at fixed replay
 * positions to reveal text.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IqGameScreen extends BaseCanvas {

	/**
	 * Viewport bounds in screen pixels, recomputed by restoreSoftKeys from the screen size;
	 * drawScene and drawZoom clip to them, drawBackdrop paints the bands above and below them, and
	 * the HUD is placed relative to them.
	 */
	public static int viewWidth;

	public static int viewHeight;

	public static int viewX;

	public static int viewY;

	public static int viewRight;

	public static int viewBottom;

	/**
	 * Filled at load step 9 with the eight corners at plus or minus 256 on each axis, a cube 512
	 * units wide centred on the origin, the same width as one board cell (positions are turned
	 * into cells with >> 9).
	 */
	public static Vector3D[] cubeCorners = new Vector3D[8];

	/**
	 * Layout shared by every 3D draw: loadFigure sets its centre 45 px below the screen centre and
	 * its perspective, startZoom moves the centre to the screen centre and endZoom moves it back.
	 */
	private FigureLayout figureLayout = new FigureLayout();

	private Effect3D effect = new Effect3D();

	/**
	 * Initial camera built in loadFigure; play states replace the layout's transform with the
	 * camera's own each frame in drawScene.
	 */
	private AffineTrans viewTrans = new AffineTrans();

	private Figure playerFigure = null;

	private Texture playerTexture = null;

	private ActionTable playerActions = null;

	private Texture blockTexture = null;

	/**
	 * Twelve bitmap fonts loaded in steps 10 to 21: indices 0-2, 3-5 and 6-8 are three sizes, each
	 * as plain, blue and red images sharing one metrics file, and 9 is the largest size. Slots 10
	 * and 11 hold the same object as slot 9. Menus draw a selected line with the font two slots
	 * above the normal one, for example 6 becomes 8.
	 */
	public BitmapFont[] fonts = new BitmapFont[12];

	/**
	 * Key bit masks tested with BaseCanvas.isKeyPressed and isKeyDown. appendKeyNames maps bits 1
	 * to 2048 to the names 0-9, * and #, so keyMark 10, with bits 2 and 8 set, is listed as "1,3".
	 * readReplayKey rebuilds these same masks from one recorded byte.
	 */
	private int keyUp = 4096;

	private int keyDown = 32768;

	private int keyLeft = 8192;

	private int keyRight = 16384;

	private int keyCapture = 68608;

	private int keyMark = 10;

	private int keyFast = 640;

	private int keySelect = 65536;

	/**
	 * System monospace fonts: titleFont draws the loading caption and textFont sizes and draws the
	 * tutorial text, so textLineCount and wrapLines depend on its height and character widths.
	 */
	public static Font titleFont;

	public static Font textFont;

	public static final int[][] blockUvs;

	/**
	 * Rows of eight texture coordinates, one row per quad; buildFloor and buildGrid append every
	 * quad with floorUvs[0].
	 */
	public static final int[][] floorUvs;

	public static final int[] markUvs;

	/**
	 * Step number for loadStep, set to 1 by initLoading and raised once per frame; drawLoading
	 * fills the bar in 26ths of its width by this count.
	 */
	private int loadCounter;

	private int loadBarX = 0;

	private int loadBarY = 0;

	private int loadBarWidth = 0;

	private int loadBarHeight = 0;

	/**
	 * Whether the clock was already paused when the pause menu opened, so that choosing to
	 * continue resumes only a clock the menu itself stopped.
	 */
	private boolean wasPaused = false;

	/**
	 * Value 1 puts the game states under the pause menu, which then takes both the key handling
	 * and the drawing; setMode writes it and resets the menu cursor.
	 */
	public int subState = 0;

	public int menuIndex = 0;

	/**
	 * Cleared whenever the pause menu opens, so its first frame stops the sound and swaps the soft
	 * keys exactly once.
	 */
	private boolean pauseMenuReady = false;

	/**
	 * Fly-in camera for the stage intro: the eye starts to the side of the board and walks toward
	 * introTarget over introSteps frames while the view direction turns back to introOffset.
	 */
	private AffineTrans introTrans = null;

	private Vector3D introOffset = null;

	private Vector3D introTarget = null;

	private Vector3D introEye = null;

	private Vector3D introUp = null;

	/**
	 * Per-frame eye change in x, per-frame rotation step and frame count of the intro, all derived
	 * in initStage from the distance to the target.
	 */
	private int introStepX;

	private int introStepAngle;

	private int introSteps;

	private int introFrame = 0;

	/**
	 * Phase and frame counter of the perfect-clear bonus sequence stepped by updateBonus and read
	 * by drawBonus.
	 */
	private int resultPhase = 0;

	private int resultFrame = 0;

	/**
	 * Frame counter of the stage-end sequence, which counts to 60, and the board row the actor
	 * stood on when it began.
	 */
	private int fallFrame = 0;

	private int fallRow = 0;

	/**
	 * Camera eye and transform for the close-up when the actor reaches state 5; created by
	 * startZoom and dropped by endZoom.
	 */
	private Vector3D zoomEye;

	private AffineTrans zoomTrans;

	private int zoomFrame = 0;

	/**
	 * Whether the retry screen offers the retry item; leaveResult clears it after a fall off the
	 * board, and initRetry then starts the cursor on item 1.
	 */
	public boolean retryAllowed = true;

	private int retryIndex = 0;

	/**
	 * 0 while updatePickStart walks the actor to the board's near centre, 1 once the board has
	 * been reset and updatePickEnd runs.
	 */
	private int pickPhase = 0;

	/**
	 * Recorded tutorial input read from the resource tutorial.key, one byte per frame; replayPos
	 * indexes the next byte and is also compared against tutorialFrames.
	 */
	public byte[] replayData = null;

	public int replayPos = 0;

	public int replayKeys = 0;

	public int replayPrevKeys = 0;

	public boolean replayHold = false;

	/**
	 * Index into tutorialFrames of the next replay position at which text appears; nextPage
	 * advances it.
	 */
	private int tutorialStep = 0;

	public static final int[] tutorialFrames;

	private Image logoImage = null;

	/**
	 * Frames the logo has been shown; updateLogo leaves for the title after 87.
	 */
	private static int logoFrame;

	private TextPanel controlsPanel = null;

	private AffineTrans tutorTrans = null;

	private Vector3D tutorOffset = null;

	private Vector3D tutorTarget = null;

	private Vector3D tutorEye = null;

	private Vector3D tutorUp = null;

	private int tutorStepX;

	private int tutorStepAngle;

	private int tutorSteps;

	private int tutorFrame = 0;

	/**
	 * How many text lines fit between viewBottom and the screen bottom at textFont's height; set
	 * by startReplay.
	 */
	private int textLineCount;

	private String[] textLines = { "test string 1", "test string 2", "", "", "", "", "", "" };

	/**
	 * Text reveal state: textShown counts characters revealed on the current screen, textOffset
	 * the characters of the current entry already passed, textPageLength the characters wrapped
	 * onto the current screen and textNextStart where the next screen's wrapping begins.
	 */
	public int textShown = 0;

	public int textOffset = 0;

	public int textPage = 0;

	public int textPageLength = 0;

	public int textNextStart = 0;

	/**
	 * Frame counter for the continue prompt, which drawText shows while (blinkFrame & 15) > 7,
	 * that is 8 frames on and 8 off.
	 */
	public int blinkFrame = 0;

	/**
	 * Fourteen texts, one per tutorialFrames entry, filled from texts[43] to texts[56] by
	 * initTutorialTexts and indexed by textPage.
	 */
	public String[] tutorialTexts = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };

	private int tutorResultPhase = 0;

	private int tutorResultFrame = 0;

	/**
	 * Read by finishRun: true sends the player into the trial set, false returns to the mode menu
	 * in state 4.
	 */
	public boolean tutorialCompleted = false;

	private Image titleImage = null;

	private int titleIndex = 0;

	private Image copyrightImage;

	/**
	 * Index into the item list of drawLevelSelect, clamped to 0..maxLevel; it is not reset by
	 * initLevelSelect, so the last choice is kept between visits.
	 */
	private int levelChoice = 0;

	private int maxLevel = 1;

	private int levelMenuRow = 0;

	private int arrowHighlight = 0;

	private int modeIndex = 0;

	private int optionsIndex = 0;

	/**
	 * State the ranking screen enters when confirmed; with 2 the select key is ignored there and
	 * only the soft key leaves.
	 */
	public int nextState = 2;

	/**
	 * Ranking row drawn in the highlight font; 11 matches no row and makes drawScroll use the
	 * alternative title.
	 */
	public int newRank = -1;

	private int rankFrame = 0;

	/**
	 * Vertical scroll of the ranking table in pixels, kept between 0 and rankContentHeight minus
	 * rankViewHeight.
	 */
	private int rankScroll = 0;

	private boolean rankScrollable = false;

	private int rankViewHeight = 0;

	private int rankContentHeight = 0;

	/**
	 * Shared scene objects stepped by the play and tutorial states; several states replace them
	 * with new instances, and releaseGame and finishRun set them to null, so a state that reads
	 * them must come after one that rebuilds them.
	 */
	public Actor actor = new Actor();

	public BlockWall cubes = new BlockWall();

	public Stage board = new Stage();

	public Camera view = new Camera();

	public ScoreCounter scoreHud = new ScoreCounter();

	/**
	 * Geometry buffers filled by the render calls of Stage and BlockWall and drawn by their own
	 * render calls inside drawScene and drawZoom; both are allocated in loadFigure.
	 */
	public PrimitiveBuffer mainBuffer = new PrimitiveBuffer();

	public PrimitiveBuffer markBuffer = new PrimitiveBuffer();

	/**
	 * True when only one stage is played; on stage end it sends the game to the result screen
	 * instead of the next stage or the ending sequence.
	 */
	public boolean singleStage = false;

	/**
	 * Current stage slot, shared by every instance; setupPuzzle reads it through getAttempts,
	 * enterPuzzle sets it and countAttempt raises it.
	 */
	private static int stageNumber;

	/**
	 * Index of the current wall within the stage, used with puzzleDepths and puzzleVariants;
	 * advanceStage raises it and countAttempt resets it to 0.
	 */
	public int puzzleIndex = 0;

	public int gridWidth = 0;

	/**
	 * setupPuzzle does not write gridHeight, so every board is initialised with this height of 3.
	 */
	public int gridHeight = 3;

	public int gridLength = 0;

	public int gridLimit = 0;

	/**
	 * Depth of each puzzle in the current stage; its length is the stage's puzzle count tested by
	 * hasMoreStages.
	 */
	public int[] puzzleDepths = null;

	private int[] puzzleVariants = null;

	public int unlockedLevel = 1;

	/**
	 * Ten ranking entries kept in descending order of IQ, then score; packScores copies them into
	 * saveData bytes 2-41 and 42-81.
	 */
	public int[] rankIq = new int[10];

	public int[] rankScore = new int[10];

	public boolean fellOff = false;

	/**
	 * Negative ids select the built-in info resources (-1, -2, -3); other ids are looked up in
	 * puzzleSetIds and read with readJarResource. The initial -4 matches no id passed in this
	 * code, so the first enterPuzzle always loads an info file.
	 */
	public int puzzleSetId = -4;

	/**
	 * Number of stages and walls per stage, set from the +Fi line of the info file.
	 */
	public int stageCount;

	public int puzzlesPerStage;

	/**
	 * Per-stage tables indexed from 1 in the order of the +St lines, each array being one longer
	 * than the stage count.
	 */
	private int[] stageWidths;

	private int[] stageLengths;

	private int[][] stageDepths;

	private int[][] stageVariants;

	private boolean soundOn = true;

	/**
	 * Eight external set ids, all zeroed at load step 7; indexOfPuzzle searches them.
	 */
	public int[] puzzleSetIds = new int[8];

	/**
	 * Save record: byte 0 sound flag (1 is on), byte 1 unlocked level, then ten IQ values and ten
	 * scores, each as four bytes with the low byte first.
	 */
	public byte[] saveData = new byte[82];

	public int fieldModeStop = 0;

	public int fieldModePlay = 1;

	public int fieldModeAlt = 2;

	/**
	 * clockStart is moved forward by every paused interval, so now minus clockStart is the playing
	 * time without pauses; clockPausedAt freezes the reading while paused.
	 */
	private long clockStart = 0L;

	private long clockPausedAt = 0L;

	public boolean clockPaused = false;

	/**
	 * Places the 3D viewport across the full width, 60% of the screen high and 2 px above centre.
	 * For a 240x320 screen: viewHeight 192, viewY (320-192)/2-2 = 62, viewBottom 254.
	 */
	public final synchronized void restoreSoftKeys() {
		super.restoreSoftKeys();
		viewWidth = BaseCanvas.screenWidth;
		viewHeight = BaseCanvas.screenHeight * 6 / 10;
		viewX = 0;
		viewY = (BaseCanvas.screenHeight - viewHeight) / 2 - 2;
		viewRight = BaseCanvas.screenWidth;
		viewBottom = viewY + viewHeight;
	}

	public IqGameScreen(IQ_Minimal midlet) {
		super(midlet);
	}

	/**
	 * Clears the base canvas's running flag; what stops afterwards is up to BaseCanvas.
	 */
	public final void exitGame() {
		super.running = false;
	}

	@Override
	public final boolean update() {
		// The base class handles the frame first; when it returns false the current state's set-up
		// method runs. States without a case do nothing, and the result is true in every case.
		if (!super.update()) {
			switch (BaseCanvas.state) {
				case 0:
					initLoading();
					break;
				case 2:
					initTitle();
					break;
				case 3:
					initLevelSelect();
					break;
				case 4:
					initSettings();
					break;
				case 6:
					initOptions();
					break;
				case 7:
					initScroll();
					break;
				case 22:
					initLogo();
					break;
				case 50:
					startGame();
					break;
				case 51:
					initStage();
					break;
				case 52:
					initNextWall();
					break;
				case 53:
					startRolling();
					break;
				case 54:
					initBonus();
					break;
				case 55:
					startFall();
					break;
				case 56:
					startZoom();
					break;
				case 58:
					initResult();
					break;
				case 59:
					initRetry();
					break;
				case 60:
					initPick();
					break;
				case 100:
					startReplay();
					break;
				case 101:
					initControls();
					break;
				case 102:
					initTutorialPan();
					break;
				case 103:
					resetStage();
					break;
				case 104:
					initTutorialTexts();
					break;
				case 105:
					initOutro();
					break;
			}
		}
		return true;
	}

	@Override
	public final boolean handleKeys() {
		// While the pause menu is up in states 50-55, it takes the keys instead of the game step,
		// so play does not advance during the pause.
		if (!super.handleKeys()) {
			if (BaseCanvas.state >= 50 && BaseCanvas.state < 56) {
				if (this.subState == 1) {
					updatePauseMenu();
					return true;
				}
			}
			switch (BaseCanvas.state) {
				case 0:
					loadStep();
					break;
				case 2:
					updateTitle();
					break;
				case 3:
					updateLevelSelect();
					break;
				case 4:
					updateSettings();
					break;
				case 6:
					updateOptions();
					break;
				case 7:
					updateScroll();
					break;
				case 22:
					updateLogo();
					break;
				case 50:
					goNextStage();
					break;
				case 51:
					updateIntro();
					break;
				case 52:
					updateNextWall();
					break;
				case 53:
					updateStage();
					break;
				case 54:
					updateBonus();
					break;
				case 55:
					updateFall();
					break;
				case 56:
					updateZoom();
					break;
				case 58:
					updateResult();
					break;
				case 59:
					updateRetry();
					break;
				case 60:
					updatePick();
					break;
				case 61:
					releaseGame();
					break;
				case 100:
					playReplayNext();
					break;
				case 101:
					updateControls();
					break;
				case 102:
					updateTutorialPan();
					break;
				case 103:
					updateReplayInput();
					break;
				case 104:
					updateText();
					break;
				case 105:
					updateOutro();
					break;
				case 110:
					finishRun();
					break;
			}
		}
		return true;
	}

	@Override
	public final boolean handleRelease() {
		if (!super.handleRelease()) {
			switch (BaseCanvas.state) {
				case 2:
					releaseTitle();
					break;
				case 3:
					releaseLevelSelect();
					break;
				case 4:
					releaseSettings();
					break;
				case 6:
					releaseOptions();
					break;
				case 7:
					releaseScroll();
					break;
				case 22:
					releaseLogo();
					break;
				case 50:
					clearSoftKeys();
					break;
				case 51:
					releaseIntro();
					break;
				case 52:
					releaseNextWall();
					break;
				case 54:
					awardBonus();
					break;
				case 55:
					showScore();
					break;
				case 56:
					endZoom();
					break;
				case 58:
					releaseResult();
					break;
				case 59:
					releaseRetry();
					break;
				case 61:
					enterFinish();
					break;
				case 101:
					releaseControls();
					break;
				case 102:
					releaseTutorialPan();
					break;
				case 103:
					releaseStep();
					break;
				case 105:
					releaseOutro();
					break;
				case 110:
					releaseFinal();
					break;
			}
		}
		return true;
	}

	public final boolean paintScreen(Graphics g, Graphics offscreen) {
		// With the play area smaller than the screen, four black bars are filled around it; their
		// coordinates are relative to the area's top-left, hence the negative offsets for the bars
		// above and to the left.
		if (BaseCanvas.letterboxed) {
			g.setColor(0);
			g.fillRect(-BaseCanvas.areaLeft, -BaseCanvas.areaTop, getWidth(), BaseCanvas.areaTop);
			g.fillRect(-BaseCanvas.areaLeft, BaseCanvas.areaHeight, getWidth(), BaseCanvas.screenHeight - (BaseCanvas.areaTop + BaseCanvas.areaHeight));
			g.fillRect(-BaseCanvas.areaLeft, 0, BaseCanvas.areaLeft, BaseCanvas.areaHeight);
			g.fillRect(BaseCanvas.areaWidth, 0, BaseCanvas.areaLeft + 1, BaseCanvas.areaHeight);
		}
		BaseCanvas.applyOrigin(g);
		// The pause screen covers states 50-60 while subState is 1, a wider range than the key
		// handling's 50-55, so a stale subState in the result states would also hide their screen.
		if (BaseCanvas.state >= 50 && BaseCanvas.state < 61 && this.subState == 1) {
			drawPause(g);
			return true;
		}
		if (!super.paintScreen(g, offscreen)) {
			switch (BaseCanvas.state) {
				case 0:
					drawLoading(g);
					break;
				case 2:
					drawTitle(g);
					break;
				case 3:
					drawLevelSelect(g);
					break;
				case 4:
					drawSettings(g);
					break;
				case 6:
					drawOptions(g);
					break;
				case 7:
					drawScroll(g);
					break;
				case 22:
					drawLogo(g);
					break;
				case 50:
					drawBackground(g);
					break;
				case 51:
					drawIntro(g);
					break;
				case 52:
					drawNextWall(g);
					break;
				case 53:
					drawStage(g);
					break;
				case 54:
					drawBonus(g);
					break;
				case 55:
					drawFall(g);
					break;
				case 56:
					drawZoom(g);
					break;
				case 58:
					drawResult(g);
					break;
				case 59:
					drawRetry(g);
					break;
				case 60:
					drawPick(g);
					break;
				case 100:
					drawBlack(g);
					break;
				case 101:
					drawControls(g);
					break;
				case 102:
					drawTutorialPan(g);
					break;
				case 103:
					drawReplay(g);
					break;
				case 104:
					drawText(g);
					break;
				case 105:
					drawOutro(g);
					break;
			}
		}
		return true;
	}

	@Override
	public final boolean dispatchPending() {
		boolean ret = false;
		if (!super.dispatchPending()) {
			switch (BaseCanvas.state) {
				case 0:
					ret = true;
					break;
				case 2:
					this.onTitleCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 3:
					this.onLevelCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 4:
					this.onSettingsCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 6:
					this.onOptionsCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 7:
					this.onScrollCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 22:
					this.onLogoCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
					this.onCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 56:
				case 58:
					this.onResultCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 59:
					this.onRetryCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
				case 60:
				case 61:
					ret = true;
					break;
				case 100:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 110:
					this.onMenuCommand(BaseCanvas.pendingCommand, null);
					ret = true;
					break;
			}
		}
		// Clearing here only when a case ran leaves unmatched commands pending for the base class
		// on later frames.
		if (ret) {
			BaseCanvas.pendingCommand = null;
			BaseCanvas.pendingDisplayable = null;
		}
		return ret;
	}

	/**
	 * Opens the pause menu during states 50-55 in the same way as the pause soft key, remembering
	 * whether the clock was already paused.
	 */
	public final void restoreState() {
		if (BaseCanvas.state >= 50 && BaseCanvas.state < 56) {
			this.wasPaused = this.clockPaused;
			if (!this.wasPaused) {
				this.pauseClock();
			}
			this.pauseMenuReady = false;
			this.setMode(1);
		}
	}

	/**
	 * Sets the font used for the footer and appends a tagged credit line to the given text.
	 */
	public final void appendFooter(StringBuffer buf) {
		super.footerFont = this.fonts[0];
		buf.append("\n<ac>");
		buf.append("Bluefield Studio Ltd.");
	}

	/**
	 * Fills the eight corners: indices 0-3 lie at z -256 and 4-7 at z 256, each going around x and
	 * y in the same order.
	 */
	private void initCubeCorners() {
		cubeCorners[0] = new Vector3D();
		cubeCorners[0].x = -256;
		cubeCorners[0].y = 256;
		cubeCorners[0].z = -256;
		cubeCorners[1] = new Vector3D();
		cubeCorners[1].x = -256;
		cubeCorners[1].y = -256;
		cubeCorners[1].z = -256;
		cubeCorners[2] = new Vector3D();
		cubeCorners[2].x = 256;
		cubeCorners[2].y = -256;
		cubeCorners[2].z = -256;
		cubeCorners[3] = new Vector3D();
		cubeCorners[3].x = 256;
		cubeCorners[3].y = 256;
		cubeCorners[3].z = -256;
		cubeCorners[4] = new Vector3D();
		cubeCorners[4].x = -256;
		cubeCorners[4].y = 256;
		cubeCorners[4].z = 256;
		cubeCorners[5] = new Vector3D();
		cubeCorners[5].x = -256;
		cubeCorners[5].y = -256;
		cubeCorners[5].z = 256;
		cubeCorners[6] = new Vector3D();
		cubeCorners[6].x = 256;
		cubeCorners[6].y = -256;
		cubeCorners[6].z = 256;
		cubeCorners[7] = new Vector3D();
		cubeCorners[7].x = 256;
		cubeCorners[7].y = 256;
		cubeCorners[7].z = 256;
	}

	/**
	 * Sizes the progress bar from the screen. For 240x320: width 180, height 16, x 30, y 240 - 8 =
	 * 232.
	 */
	public final void initLoading() {
		this.loadCounter = 1;
		this.loadBarWidth = BaseCanvas.screenWidth * 3 / 4;
		this.loadBarHeight = BaseCanvas.screenWidth / 15;
		this.loadBarX = (BaseCanvas.screenWidth - this.loadBarWidth) / 2;
		this.loadBarY = BaseCanvas.screenHeight * 3 / 4 - this.loadBarHeight / 2;
	}

	/**
	 * Each call does one loading job and then raises loadCounter, so the bar can be redrawn
	 * between jobs; counts with no case (1, 4, 8, 22) only advance. Steps 5 and 6 read saveData,
	 * so they must follow buildSave at step 3.
	 */
	public final void loadStep() {
		switch (this.loadCounter) {
			case 2:
				this.loadFigure();
				break;
			case 3:
				this.buildSave();
				break;
			case 5:
				this.loadUnlocked();
				break;
			case 6:
				this.restoreSoundFlag();
				break;
			case 7:
				this.clearPuzzleIds();
				break;
			case 9:
				this.initCubeCorners();
				break;
			case 10:
				try {
					this.fonts[0] = new BitmapFont(Image.createImage("/fs.png"));
					this.fonts[0].loadFromResource("fs.dat");
				} catch (Exception e_) {
				}
				break;
			case 11:
				try {
					this.fonts[1] = new BitmapFont(Image.createImage("/fs_blue.png"));
					this.fonts[1].loadFromResource("fs.dat");
				} catch (Exception e_) {
				}
				break;
			case 12:
				try {
					this.fonts[2] = new BitmapFont(Image.createImage("/fs_red.png"));
					this.fonts[2].loadFromResource("fs.dat");
				} catch (Exception e_) {
				}
				break;
			case 13:
				try {
					this.fonts[3] = new BitmapFont(Image.createImage("/fm.png"));
					this.fonts[3].loadFromResource("fm.dat");
				} catch (Exception e_) {
				}
				break;
			case 14:
				try {
					this.fonts[4] = new BitmapFont(Image.createImage("/fm_blue.png"));
					this.fonts[4].loadFromResource("fm.dat");
				} catch (Exception e_) {
				}
				// A failed load of fonts[4] leaves it null, and the color assignment then throws
				// outside the try.
				this.fonts[4].color = 0x00C3FF;
				break;
			case 15:
				try {
					this.fonts[5] = new BitmapFont(Image.createImage("/fm_red.png"));
					this.fonts[5].loadFromResource("fm.dat");
				} catch (Exception e_) {
				}
				break;
			case 16:
				try {
					this.fonts[6] = new BitmapFont(Image.createImage("/fl.png"));
					this.fonts[6].loadFromResource("fl.dat");
				} catch (Exception e_) {
				}
				break;
			case 17:
				try {
					this.fonts[7] = new BitmapFont(Image.createImage("/fl_blue.png"));
					this.fonts[7].loadFromResource("fl.dat");
				} catch (Exception e_) {
				}
				break;
			case 18:
				try {
					this.fonts[8] = new BitmapFont(Image.createImage("/fl_red.png"));
					this.fonts[8].loadFromResource("fl.dat");
				} catch (Exception e_) {
				}
				break;
			case 19:
				try {
					this.fonts[9] = new BitmapFont(Image.createImage("/fxl.png"));
					this.fonts[9].loadFromResource("fxl.dat");
				} catch (Exception e_) {
				}
				break;
			case 20:
				try {
					// Slots 10 and 11 hold the same object as slot 9, so loading the metrics again
					// changes no separate font.
					this.fonts[10] = this.fonts[9];
					this.fonts[10].loadFromResource("fxl.dat");
				} catch (Exception e_) {
				}
				break;
			case 21:
				try {
					this.fonts[11] = this.fonts[9];
					this.fonts[11].loadFromResource("fxl.dat");
				} catch (Exception e_) {
				}
				break;
			case 23:
				// Sound indices used in this class follow this list: 11 is played at the stage
				// end, 13 at the bonus, 16 for a fall and 19 at the intro. The second array marks
				// the one .wav entry with 1 and the MIDI entries with 0.
				BaseCanvas.loadSounds(new String[] { "catch.mid", "dec.mid", "mark.mid", "perfect.mid", "q_cap1.mid", "q_cap2.mid", "q_come.mid", "q_exp.mid", "q_fa1.mid", "q_fa2.mid", "sel.mid", "st_clr.mid", "st_end.mid", "st_plus.mid", "test01.mid", "walk.mid", "player_fall.wav", "q_roll.mid", "st_mns.mid", "st_sta.mid" }, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 });
				break;
			case 24:
				// Muting is applied only after the sounds exist, using the flag read at step 6.
				BaseCanvas.setMuted(!this.soundOn);
				break;
			case 25:
				// The last step hands over to the logo screen in state 22.
				BaseCanvas.setState(22, true);
				break;
			default:
				break;
		}
		++this.loadCounter;
	}

	/**
	 * Paints the full screen, caption and bar frame only on the first frame after loading starts,
	 * when loadCounter is 2; later frames only extend the fill.
	 */
	public final void drawLoading(Graphics g) {
		if (this.loadCounter == 2) {
			g.setColor(0);
			g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			g.setColor(0xFFFFFF);
			g.setFont(titleFont);
			g.drawString(BaseCanvas.texts[91], (BaseCanvas.screenWidth - titleFont.stringWidth(BaseCanvas.texts[91])) / 2, (BaseCanvas.screenHeight - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			g.drawRect(this.loadBarX, this.loadBarY, this.loadBarWidth, this.loadBarHeight);
		}
		g.setColor(0x00C3FF);
		// Fill width grows with loadCounter out of 26, minus the 3 px frame margin. For barWidth
		// 180 at step 13: 180*13/26 - 3 = 87.
		g.fillRect(this.loadBarX + 2, this.loadBarY + 2, this.loadBarWidth * this.loadCounter / 26 - 3, this.loadBarHeight - 3);
	}

	/**
	 * Builds the 3D resources: layout, player model, texture and action table, the block texture
	 * from palette 00, the effect, a starting camera and the two primitive buffers. Any exception
	 * leaves the remaining fields as they were, null for the player parts.
	 */
	private void loadFigure() {
		try {
			this.figureLayout = new FigureLayout();
			this.figureLayout.setCenter(BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2 + 45);
			this.figureLayout.setPerspective(500, 25000, 512);
			this.playerFigure = new Figure(this.readResource("IQ_Male.mbac"));
			this.playerTexture = new Texture(this.readResource("IQ_Male.bmp"), true);
			this.playerActions = new ActionTable(this.readResource("IQ_Male.mtra"));
			this.playerFigure.setTexture(this.playerTexture);
			// Starts the player in action 5 at frame 0 of the action table.
			this.playerFigure.setPosture(this.playerActions, 5, 0);
			this.blockTexture = IqGameScreen.buildTexture(this.readResource("iqcol_00.img"), this.readResource("iqcol_00.plt"), true);
			this.effect.setSemiTransparentEnabled(true);
			this.effect.setShading(0);
			this.effect.setSphereMap(null);
			// The look argument is the direction from the eye, here exactly back toward the
			// origin.
			Vector3D eye = new Vector3D(1000, 1000, 2000);
			Vector3D look = new Vector3D(-1000, -1000, -2000);
			Vector3D up = new Vector3D(0, 4096, 0);
			this.viewTrans.lookAt(eye, look, up);
			this.figureLayout.setAffineTrans(this.viewTrans);
			this.mainBuffer.allocate(4, 0x4003000);
			this.markBuffer.allocate(1, 0x4003040);
		} catch (Exception e_) {
		}
	}

	/**
	 * Fresh actor and camera with the shared figure, score reset, and the clock started in its
	 * paused state; startRolling resumes it when play begins.
	 */
	public final void startGame() {
		this.setSoftKeys();
		this.setMode(0);
		this.actor = new Actor();
		this.view = new Camera();
		this.actor.setFigure(this.playerFigure, this.playerActions);
		this.scoreHud.reset();
		this.fellOff = false;
		this.retryAllowed = true;
		this.setClockRunning(true);
	}

	/**
	 * State 50 has nothing to step; its first key frame moves on to the stage intro.
	 */
	public final void goNextStage() {
		BaseCanvas.setState(51, true);
	}

	public final void clearSoftKeys() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
	}

	public final void drawBackground(Graphics g) {
		g.setColor(0x3A3A3A);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
	}

	/**
	 * Labels are compared by reference with == against texts entries, so this works only when the
	 * command's label is the same String object that setSoftKey was given.
	 */
	public final void onCommand(Command command, Displayable displayable) {
		if (command.getLabel() == BaseCanvas.texts[3]) {
			this.wasPaused = this.clockPaused;
			if (!this.wasPaused) {
				this.pauseClock();
			}
			this.pauseMenuReady = false;
			this.setMode(1);
		}
		if (command.getLabel() == BaseCanvas.texts[20]) {
			this.activatePauseItem();
		}
	}

	public final void setSoftKeys() {
		super.setSoftKey(1, BaseCanvas.texts[3]);
		super.setSoftKey(2, " ");
	}

	/**
	 * Every mode change puts the menu cursor back on the first item.
	 */
	public final void setMode(int type) {
		this.subState = type;
		this.menuIndex = 0;
	}

	/**
	 * Pause menu cursor runs 0-3: 0 continues, 1 toggles sound (also with left or right), 2 quits
	 * to state 61 and 3 restarts the stage; drawPause shows the labels in that order.
	 */
	public final void updatePauseMenu() {
		if (!this.pauseMenuReady) {
			BaseCanvas.stopSound();
			this.menuIndex = 0;
			super.setSoftKey(1, BaseCanvas.texts[20]);
			super.setSoftKey(2, " ");
			this.pauseMenuReady = true;
		}
		if (BaseCanvas.isKeyPressed(this.keyUp) && this.menuIndex > 0) {
			--this.menuIndex;
		}
		if (BaseCanvas.isKeyPressed(this.keyDown) && this.menuIndex < 3) {
			++this.menuIndex;
		}
		if ((BaseCanvas.isKeyPressed(this.keyRight) || BaseCanvas.isKeyPressed(this.keyLeft)) && this.menuIndex == 1) {
			this.soundOn = !this.soundOn;
			BaseCanvas.setMuted(!this.soundOn);
			this.saveSoundFlag();
		}
		if (BaseCanvas.isKeyPressed(this.keySelect)) {
			this.activatePauseItem();
		}
	}

	/**
	 * Acts on the pause menu cursor; the sound choice saves the flag at once.
	 */
	private void activatePauseItem() {
		if (this.menuIndex == 2) {
			BaseCanvas.setState(61, true);
			return;
		}
		if (this.menuIndex == 0) {
			this.setSoftKeys();
			if (!this.wasPaused) {
				this.resumeClock();
			}
			this.setMode(0);
			return;
		}
		if (this.menuIndex == 3) {
			this.setMode(0);
			this.scoreHud.reset();
			// Built-in sets restart at the current stage keeping the single-stage flag; external
			// sets restart from stage 1 as a full run. State 50 then rebuilds actor and camera.
			if (this.puzzleSetId < 0) {
				this.enterPuzzle(this.puzzleSetId, this.getAttempts(), 0, this.singleStage);
			} else {
				this.enterPuzzle(this.puzzleSetId, 1, 0, false);
			}
			BaseCanvas.setState(50, true);
			return;
		}
		if (this.menuIndex == 1) {
			this.soundOn = !this.soundOn;
			BaseCanvas.setMuted(!this.soundOn);
			this.saveSoundFlag();
		}
	}

	public final void drawPause(Graphics g) {
		// The first string is the heading and cannot be selected, so drawMenu highlights
		// strs[menuIndex + 1].
		String[] strs = new String[] { "- " + BaseCanvas.texts[1].toUpperCase() + " -", BaseCanvas.texts[2], BaseCanvas.texts[73] + " : " + (this.soundOn ? BaseCanvas.texts[16] : BaseCanvas.texts[17]), BaseCanvas.texts[71], BaseCanvas.texts[42] };
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
		this.drawMenu(g, strs, this.menuIndex, 6);
	}

	/**
	 * Loads the next wall into the block wall in mode 1 and clears the board cells for every row
	 * of the new wall's depth, while the actor stays where it was.
	 */
	public final void initNextWall() {
		this.setSoftKeys();
		this.buildStage();
		this.cubes.setMode((byte) 1);
		if (this.actor.state == 1) {
			this.actor.startDefeat();
		}
		// The loop runs over cubes.depth rows, so buildStage must run first to load the new depth.
		for (int row = 0; row < this.cubes.depth; ++row) {
			for (int col = 0; col < this.board.getWidth(); ++col) {
				this.board.setCell(col, row, (byte) 0);
			}
		}
	}

	/**
	 * Steps the phase in which the next wall comes in: the player can walk and mark, but cannot
	 * capture, and the wall's rows push the actor up as they arrive.
	 */
	public final void updateNextWall() {
		Vector3D playerPos = new Vector3D();
		this.actor.getPosition(playerPos);
		int moveX = 0;
		int moveZ = 0;
		if (BaseCanvas.isKeyDown(this.keyUp)) {
			moveZ = -160;
		} else if (BaseCanvas.isKeyDown(this.keyDown)) {
			moveZ = 160;
		}
		if (BaseCanvas.isKeyDown(this.keyRight)) {
			moveX = 160;
		} else if (BaseCanvas.isKeyDown(this.keyLeft)) {
			moveX = -160;
		}
		// diagonal moves are scaled down to keep the same speed
		if (moveX != 0 && moveZ != 0) {
			moveX = moveX > 0 ? 113 : -113;
			moveZ = moveZ > 0 ? 113 : -113;
		}
		if (BaseCanvas.isKeyPressed(this.keyMark)) {
			this.board.floodMark();
		}
		boolean canMove = true;
		// Positions are 512 units per cell, so >> 9 gives the cell; the shift rounds negatives
		// down, so x 100 moving -160 gives -60 >> 9 = -1 and the move is refused. In the diagonal
		// case 113 is used because 113*113*2 = 25538, close to 160*160 = 25600.
		if (playerPos.x + moveX >> 9 < 0 || playerPos.x + moveX >> 9 >= this.board.getWidth()) {
			canMove = false;
		}
		// A row the incoming wall has reached to 512 or more cannot be entered, and neither can a
		// row off the board.
		if (playerPos.z + moveZ >> 9 >= 0 && playerPos.z + moveZ >> 9 < this.board.getRows()) {
			if (this.cubes.getRowProgress(playerPos.z + moveZ >> 9) >= 512) {
				canMove = false;
			}
		} else {
			canMove = false;
		}
		// Stepping outside the board starts the recover animation with the fall sound, unless the
		// actor is already in state 4.
		if (this.board.isOutside(playerPos) && this.actor.state != 4) {
			BaseCanvas.playSound(16, false);
			this.actor.startRecover();
		}
		int height;
		// While the wall is moving into the actor's row, the actor is lifted by that row's
		// progress.
		if ((height = this.cubes.getRowProgress(playerPos.z >> 9)) > 0) {
			this.actor.jump(height);
		}
		this.actor.moveBy(moveX, 0, moveZ, canMove);
		this.actor.update();
		this.view.update(playerPos, this.cubes, this.board, false);
		this.board.tick();
		this.cubes.update(this.board, this.scoreHud, false);
		this.scoreHud.tick();
		// When the wall is fully in place, an idle actor starts the rolling phase; an actor in
		// state 1 is sent to startDefeat first and the switch waits for a later frame.
		if (this.cubes.isFull() && this.actor.state != 2) {
			if (this.actor.state == 1) {
				this.actor.startDefeat();
			} else if (this.actor.state == 0) {
				BaseCanvas.setState(53, true);
			}
		}
		// State 5 of the actor stops the clock and switches to the close-up.
		if (this.actor.state == 5) {
			this.pauseClock();
			BaseCanvas.setState(56, true);
		}
	}

	public final void releaseNextWall() {
		if (this.actor.state == 1) {
			this.actor.startDefeat();
		}
	}

	public final void drawNextWall(Graphics g) {
		this.drawBackdrop(g);
		this.drawHud(g);
		this.scoreHud.paint(g, this);
		this.drawScene(g, this.view.transform, this.view.position);
	}

	/**
	 * Builds a new stage from slot getAttempts(): board size from the stage table, a new block
	 * wall, board and camera, the actor placed in the middle of the width and 3 cells beyond the
	 * first wall's depth, then the fly-in camera.
	 */
	public final void initStage() {
		this.setSoftKeys();
		this.setupPuzzle(this.getAttempts());
		this.scoreHud.setBucket(this.getAttempts());
		this.cubes = new BlockWall();
		this.board = new Stage();
		this.view = new Camera();
		int initW = this.gridWidth;
		int initH = this.gridHeight;
		int initD = this.gridLength;
		int initMaxH = this.gridLimit;
		int[] depths = this.puzzleDepths;
		this.board.init(initW, initH, initD, initMaxH);
		if (this.actor.state == 1) {
			this.actor.startDefeat();
		}
		Vector3D startPos = new Vector3D();
		// For width 4 and first depth 2: x = 2048 >> 1 = 1024 and z = (2 + 3) << 9 = 2560, since +
		// binds tighter than <<.
		startPos.x = initW << 9 >> 1;
		startPos.y = 0;
		startPos.z = depths[0] + 3 << 9;
		this.actor.setPosition(startPos.x, startPos.y, startPos.z);
		// Queues a half-cell step toward the wall so the actor starts moving into the stage.
		this.actor.moveBy(0, 0, -256, true);
		this.view.init((initW << 9) / 2, 512, 3000, 2000);
		this.buildStage();
		this.cubes.setMode((byte) 1);
		this.introTrans = new AffineTrans();
		this.introOffset = new Vector3D();
		this.introTarget = new Vector3D();
		this.introEye = new Vector3D();
		this.introUp = new Vector3D(0, 4096, 0);
		// The intro target is the camera target computed for the start position, and introOffset
		// is the direction from it to the actor.
		this.view.computeOffset(this.introTarget, startPos, 2);
		this.introOffset.x = startPos.x - this.introTarget.x;
		this.introOffset.y = startPos.y - this.introTarget.y;
		this.introOffset.z = startPos.z - this.introTarget.z;
		// The eye starts 6 cells past the right edge at z 1024 and moves 128 in z each frame. For
		// target z 3072: 16 steps, 1024/16 = 64 degrees of rotation per frame, and stepX covers
		// the x gap in those 16 frames. The divisions need introSteps to be non-zero, so the
		// target must lie at least 128 past z 1024.
		this.introEye.x = this.board.getWidth() + 6 << 9;
		this.introEye.y = this.introTarget.y;
		this.introEye.z = 1024;
		this.introSteps = (this.introTarget.z - this.introEye.z) / 128;
		this.introStepX = (this.introTarget.x - this.introEye.x) / this.introSteps;
		this.introStepAngle = 1024 / this.introSteps;
		this.introFrame = 0;
		BaseCanvas.playSound(19, false);
	}

	/**
	 * Moves the intro eye by one step and turns the view direction by one step; on the last frame
	 * it snaps the eye onto the target and starts the rolling phase in state 53.
	 */
	public final void updateIntro() {
		++this.introFrame;
		AffineTrans rot = new AffineTrans();
		// The rotation angle falls from 1024 by introStepAngle per frame and reaches 0 on the last
		// step, where the unrotated offset is used.
		rot.rotationY(1024 - this.introStepAngle * this.introFrame);
		Vector3D direction;
		if (this.introFrame < this.introSteps) {
			this.introEye.x += this.introStepX;
			this.introEye.z += 128;
			direction = rot.transPoint(this.introOffset);
		} else {
			this.introEye.x = this.introTarget.x;
			this.introEye.y = this.introTarget.y;
			this.introEye.z = this.introTarget.z;
			direction = this.introOffset;
			BaseCanvas.setState(53, true);
		}
		this.actor.moveBy(0, 0, 0, false);
		this.actor.update();
		this.cubes.update(this.board, this.scoreHud, false);
		this.introTrans.lookAt(this.introEye, direction, this.introUp);
	}

	/**
	 * Drops the intro vectors on leaving state 51 so they can be collected.
	 */
	public final void releaseIntro() {
		this.introTrans = null;
		this.introOffset = null;
		this.introTarget = null;
		this.introEye = null;
		this.introUp = null;
		System.gc();
	}

	/**
	 * The position given to drawScene is the intro eye moved 2048 further along z, not the eye
	 * used for introTrans.
	 */
	public final void drawIntro(Graphics g) {
		if (g != null) {
			this.drawBackdrop(g);
			this.drawHud(g);
			Vector3D eye = new Vector3D();
			eye.x = this.introEye.x;
			eye.y = this.introEye.y;
			eye.z = this.introEye.z + 2048;
			this.drawScene(g, this.introTrans, eye);
			this.drawStageTitle(g, this.getAttempts());
		}
	}

	/**
	 * Puts the wall into its rolling mode 0, clears the board marks and restarts the clock if a
	 * previous state stopped it.
	 */
	public final void startRolling() {
		this.setSoftKeys();
		this.cubes.setMode((byte) 0);
		this.board.clearMarks();
		if (this.clockPaused) {
			this.resumeClock();
		}
	}

	/**
	 * Main play step: reads movement, marks and capture keys, advances board and wall, resolves
	 * collisions and camera, and ends the wall when it is empty by going to the next wall, the
	 * bonus or the stage end.
	 */
	public final void updateStage() {
		Vector3D playerPos = new Vector3D();
		this.actor.getPosition(playerPos);
		int moveX = 0;
		int moveZ = 0;
		if (BaseCanvas.isKeyDown(this.keyUp)) {
			moveZ = -160;
		} else if (BaseCanvas.isKeyDown(this.keyDown)) {
			moveZ = 160;
		}
		if (BaseCanvas.isKeyDown(this.keyRight)) {
			moveX = 160;
		} else if (BaseCanvas.isKeyDown(this.keyLeft)) {
			moveX = -160;
		}
		if (moveX != 0 && moveZ != 0) {
			moveX = moveX > 0 ? 113 : -113;
			moveZ = moveZ > 0 ? 113 : -113;
		}
		if (BaseCanvas.isKeyPressed(this.keyMark)) {
			this.board.floodMark();
		}
		// Holding the fast key, or the actor being in state 1, speeds the wall's update and lets
		// the camera follow.
		boolean fast = false;
		if (BaseCanvas.isKeyDown(this.keyFast) || this.actor.state == 1) {
			fast = true;
		}
		this.actor.getPosition(playerPos);
		boolean canMove = true;
		if (playerPos.x + moveX >> 9 < 0 || playerPos.x + moveX >> 9 >= this.board.getWidth()) {
			canMove = false;
		}
		if (playerPos.z + moveZ >> 9 < 0 || playerPos.z + moveZ >> 9 >= this.board.getRows()) {
			canMove = false;
		}
		// Board and wall are advanced before the collision tests, so the blocked check and cellAt
		// see this frame's wall.
		this.board.tick();
		this.cubes.update(this.board, this.scoreHud, fast);
		// A block rolling onto the actor's cell arms the bonus flag and starts the hit reaction.
		if (this.cubes.isBlocked(playerPos.x, playerPos.z)) {
			this.cubes.bonusArmed = true;
			this.actor.startHit();
		}
		if (canMove && this.actor.state != 1) {
			// Cells 0 and 4 are passable. Rule 0 tests only the diagonal destination cell; the
			// other rule tests the x and z neighbours separately, so a diagonal move is refused if
			// either one is occupied.
			if (this.cubes.moveRule == 0) {
				byte cell;
				if ((cell = this.cubes.cellAt(playerPos.x + moveX, playerPos.z + moveZ)) != 0 && cell != 4) {
					canMove = false;
				}
			} else {
				byte cellX = this.cubes.cellAt(playerPos.x + moveX, playerPos.z);
				byte cellZ = this.cubes.cellAt(playerPos.x, playerPos.z + moveZ);
				if (cellX != 0 && cellX != 4 || cellZ != 0 && cellZ != 4) {
					canMove = false;
				}
			}
		}
		if (this.board.isOutside(playerPos) && this.actor.state != 4) {
			BaseCanvas.playSound(16, false);
			this.actor.startRecover();
		}
		// Capture places at the cell being stepped into when the move is allowed, else at the
		// actor's own cell, and only inside the board; if the board already has a cursor, the key
		// triggers its mark instead.
		if (BaseCanvas.isKeyPressed(this.keyCapture)) {
			if (!this.board.hasCursor() && this.actor.state != 1) {
				int cellX;
				int cellZ;
				if (canMove) {
					cellX = playerPos.x + moveX >> 9;
					cellZ = playerPos.z + moveZ >> 9;
				} else {
					cellX = playerPos.x >> 9;
					cellZ = playerPos.z >> 9;
				}
				if (cellX >= 0 && cellX < this.board.getWidth() && cellZ >= 0 && cellZ < this.board.getRows()) {
					this.board.tryPlace(cellX, cellZ);
				}
			} else {
				this.board.setOffMark();
			}
		}
		this.actor.moveBy(moveX, 0, moveZ, canMove);
		this.actor.update();
		boolean follow = false;
		// The camera follows while the fast key is held and the wall still has blocks, or while
		// the actor is in state 1.
		if (!this.cubes.isFull() && fast || this.actor.state == 1) {
			follow = true;
		}
		this.view.update(playerPos, this.cubes, this.board, follow);
		this.scoreHud.tick();
		// With the wall empty and the actor idle and below the step limit, a clear without perfect
		// goes to the next wall (52) or the stage end (55), and a perfect goes to the bonus (54).
		if (this.actor.state != 5) {
			if (this.cubes.isEmpty()) {
				if (this.actor.state == 1) {
					this.actor.startDefeat();
					return;
				}
				if (this.actor.state == 0 && this.board.getScore() < Stage.getLimit()) {
					if (!this.cubes.perfect) {
						if (this.hasMoreStages()) {
							this.advanceStage();
							BaseCanvas.setState(52, true);
							return;
						}
						BaseCanvas.setState(55, true);
						return;
					}
					BaseCanvas.setState(54, true);
					return;
				}
			}
		} else {
			this.pauseClock();
			BaseCanvas.setState(56, true);
		}
	}

	public final void drawStage(Graphics g) {
		this.drawBackdrop(g);
		this.drawHud(g);
		this.scoreHud.paint(g, this);
		this.drawScene(g, this.view.transform, this.view.position);
	}

	/**
	 * The clock stays stopped during the bonus sequence; awardBonus restarts it.
	 */
	public final void initBonus() {
		this.setSoftKeys();
		this.resultPhase = 0;
		this.resultFrame = 0;
		this.pauseClock();
	}

	/**
	 * Bonus timing: 24 frames of waiting, 10 frames while drawBonus raises the grid, the bonus
	 * sound, then 10 more frames before the next wall or the stage end, 44 frames in all. The
	 * actor and camera keep updating throughout.
	 */
	public final void updateBonus() {
		switch (this.resultPhase) {
			case 0: {
				++this.resultFrame;
				if (this.resultFrame >= 24) {
					this.resultPhase = 1;
					this.resultFrame = 0;
				}
				break;
			}
			case 1: {
				++this.resultFrame;
				if (this.resultFrame >= 10) {
					BaseCanvas.playSound(13, false);
					this.resultPhase = 2;
					this.resultFrame = 0;
				}
				break;
			}
			case 2: {
				++this.resultFrame;
				if (this.resultFrame < 10) break;
				if (this.hasMoreStages()) {
					this.advanceStage();
					BaseCanvas.setState(52, true);
					break;
				}
				BaseCanvas.setState(55, true);
				break;
			}
			default:
				break;
		}
		Vector3D playerPos = new Vector3D();
		this.actor.getPosition(playerPos);
		this.actor.moveBy(0, 0, 0, false);
		this.actor.update();
		this.view.update(playerPos, this.cubes, this.board, true);
		this.scoreHud.tick();
	}

	/**
	 * Runs on leaving the bonus state: 3 for fewer turns than par, 2 at par and 1 above it, for
	 * example 5 turns against par 6 gives 3. The board then gains a row and the clock runs again.
	 */
	public final void awardBonus() {
		int turns = this.cubes.turns;
		int par = this.cubes.par;
		if (turns < par) {
			this.scoreHud.addBonus(3);
		} else if (turns == par) {
			this.scoreHud.addBonus(2);
		} else {
			this.scoreHud.addBonus(1);
		}
		this.board.addRow();
		this.resumeClock();
	}

	/**
	 * In phase 1 the grid uses resultFrame out of 10 steps over 2560 units and in phase 2 it stays
	 * at the final step.
	 */
	public final void drawBonus(Graphics g) {
		this.drawBackdrop(g);
		this.drawHud(g);
		this.scoreHud.paint(g, this);
		if (this.resultPhase == 1) {
			this.buildGrid(this.mainBuffer, this.resultFrame, 10, 2560);
		} else if (this.resultPhase == 2) {
			this.buildGrid(this.mainBuffer, 10, 10, 2560);
		}
		this.drawScene(g, this.view.transform, this.view.position);
		this.drawStageProgress(g, this.cubes.turns, this.cubes.par);
	}

	/**
	 * Starts the stage end: stops the clock, records the actor's row, plays the stage-end sound
	 * and clears the board's cells.
	 */
	public final void startFall() {
		this.setSoftKeys();
		this.pauseClock();
		this.fallFrame = 0;
		Vector3D nowPos = new Vector3D();
		this.actor.getPosition(nowPos);
		// Row of the actor, passed to board.onTurn every frame of the sequence.
		this.fallRow = nowPos.z >> 9;
		if (this.actor.state == 1) {
			this.actor.startDefeat();
		}
		BaseCanvas.playSound(11, false);
		this.board.clearCells();
	}

	/**
	 * Runs 60 frames, then starts the board rotation and switches the camera mode. The sequence
	 * ends once the focus row is below -2 and either below -6 or skipped with select.
	 */
	public final void updateFall() {
		if (this.fallFrame < 60) {
			++this.fallFrame;
			if (this.fallFrame == 60) {
				this.board.startRotate();
			}
		}
		this.board.tick();
		this.board.onTurn(this.fallRow, this.actor);
		if (this.fallFrame == 60) {
			this.view.followStage(this.board, true);
		} else {
			this.view.followStage(this.board, false);
		}
		this.scoreHud.tick();
		this.actor.moveBy(0, 0, 0, false);
		this.actor.update();
		int focusRow;
		// A full run goes to the next stage, or to the ending walk in state 60 after the last
		// stage; a single stage goes to the result screen.
		if ((focusRow = this.board.getFocusRow()) < -2 && (focusRow < -6 || BaseCanvas.isKeyPressed(this.keySelect))) {
			if (!this.singleStage) {
				if (!this.isFinalAttempt()) {
					this.countAttempt();
					BaseCanvas.setState(51, true);
					return;
				}
				BaseCanvas.setState(60, true);
				return;
			}
			this.fellOff = false;
			BaseCanvas.setState(58, true);
		}
	}

	/**
	 * Runs on leaving state 55 and adds 1000 per board row to score slot 0, for example 5 rows
	 * gives 5000.
	 */
	public final void showScore() {
		int rows = this.board.getRows();
		this.scoreHud.addScore(0, rows * 1000);
	}

	/**
	 * Shows a caption during the first 60 frames, then texts[4] with 1000 points per row from the
	 * focus row to the last, a negative focus row counting as 0.
	 */
	public final void drawFall(Graphics g) {
		this.drawBackdrop(g);
		this.drawHud(g);
		this.scoreHud.paint(g, this);
		this.drawScene(g, this.view.transform, this.view.position);
		if (this.fallFrame < 60) {
			this.drawCentered(g, BaseCanvas.screenWidth, BaseCanvas.screenHeight - this.fonts[6].getHeight() >> 1, BaseCanvas.texts[69], 6, 0);
			return;
		}
		int focusRow;
		if ((focusRow = this.board.getFocusRow()) < 0) {
			focusRow = 0;
		}
		int points = (this.board.getRows() - focusRow) * 1000;
		this.drawMenu(g, new String[] { BaseCanvas.texts[4], "" + points }, -1, 6);
	}

	/**
	 * Sets up the close-up when the actor is in state 5: the actor is put back at height 0, the
	 * eye sits 1024 to the side, 1536 up and 1536 back, and the recover animation and fall sound
	 * start.
	 */
	public final void startZoom() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
		Vector3D nowPos = new Vector3D();
		this.actor.getPosition(nowPos);
		this.actor.setPosition(nowPos.x, 0, nowPos.z);
		this.zoomEye = new Vector3D();
		this.zoomTrans = new AffineTrans();
		int width = this.board.getWidth();
		int centerX = width << 9 >> 1;
		int offsetX;
		// The eye goes to the side away from the board's centre. For width 4 the centre is 1024,
		// so an actor at x 1500 gets offset +1024.
		if (centerX >= nowPos.x) {
			offsetX = -1024;
		} else {
			offsetX = 1024;
		}
		this.zoomEye.x = nowPos.x + offsetX;
		this.zoomEye.y = -1536;
		this.zoomEye.z = nowPos.z + 1536;
		this.actor.startRecover();
		// The close-up renders with the layout centred on the screen; endZoom restores the 45 px
		// offset used by the other play views.
		this.figureLayout.setCenter(BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2);
		this.zoomFrame = 0;
		BaseCanvas.playSound(16, false);
	}

	/**
	 * Aims the close-up camera at the actor every frame; once the actor is in state 5, after 60
	 * frames or a select press the result screen follows.
	 */
	public final void updateZoom() {
		this.actor.update();
		Vector3D playerPos = new Vector3D();
		this.actor.getPosition(playerPos);
		Vector3D look = new Vector3D(playerPos.x - this.zoomEye.x, playerPos.y - this.zoomEye.y, playerPos.z - this.zoomEye.z);
		Vector3D up = new Vector3D(0, 4096, 0);
		this.zoomTrans.lookAt(this.zoomEye, look, up);
		if (this.actor.state == 5) {
			++this.zoomFrame;
			if (this.zoomFrame >= 60 || BaseCanvas.isKeyPressed(this.keySelect)) {
				this.fellOff = false;
				BaseCanvas.setState(58, true);
			}
		}
	}

	public final void endZoom() {
		this.zoomEye = null;
		this.zoomTrans = null;
		System.gc();
		this.figureLayout.setCenter(BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2 + 45);
	}

	/**
	 * Close-up rendering: like drawScene but with one flush, without the board's cell pass and
	 * with the mark buffer drawn before the main buffer. The g3d context is released even after an
	 * exception.
	 */
	public final void drawZoom(Graphics g) {
		this.drawBackdrop(g);
		try {
			BaseCanvas.clipTo(g, viewX, viewY, viewWidth, viewHeight);
			g.setColor(0);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
			BaseCanvas.g3d.bind(g);
			this.figureLayout.setAffineTrans(this.zoomTrans);
			this.board.render(this.mainBuffer, this.markBuffer, this.zoomEye);
			this.cubes.render(this.mainBuffer, this.markBuffer, this.zoomEye);
			this.markBuffer.render(BaseCanvas.g3d, this.blockTexture, this.figureLayout, this.effect);
			this.mainBuffer.render(BaseCanvas.g3d, this.blockTexture, this.figureLayout, this.effect);
			this.actor.render(BaseCanvas.g3d, this.figureLayout, this.effect, this.zoomTrans);
			try {
				BaseCanvas.g3d.flush();
			} catch (Exception e_) {
			}
		} catch (Exception e_) {
		}
		BaseCanvas.g3d.release(g);
		if (this.actor.state == 5) {
			int y = BaseCanvas.screenHeight - this.fonts[6].getHeight() >> 1;
			this.drawCentered(g, BaseCanvas.areaWidth, y, BaseCanvas.texts[13], 6, 0);
		}
	}

	public final void initResult() {
		super.setSoftKey(1, BaseCanvas.texts[12]);
		super.setSoftKey(2, " ");
	}

	public final void updateResult() {
		if (BaseCanvas.isKeyPressed(this.keySelect)) {
			this.leaveResult();
		}
	}

	/**
	 * Built-in sets in a full run try to enter the ranking; a new entry is saved and shown with
	 * the ranking screen, which then continues to the retry screen through nextState. Every other
	 * case goes straight to retry.
	 */
	public final void leaveResult() {
		if (!this.singleStage) {
			if (this.puzzleSetId < 0) {
				// The IQ total and the score are inserted together; rank -1 means the entry did
				// not make the table.
				int rank = this.insertScore(this.scoreHud.total(), this.scoreHud.totalScore);
				if (rank >= 0) {
					this.packScores();
					this.newRank = rank;
					this.retryAllowed = !this.fellOff;
					this.nextState = 59;
					BaseCanvas.setState(7, true);
				} else {
					this.retryAllowed = !this.fellOff;
					BaseCanvas.setState(59, true);
				}
			} else {
				BaseCanvas.setState(59, true);
			}
		} else {
			BaseCanvas.setState(59, true);
		}
	}

	public final void releaseResult() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
	}

	/**
	 * The IQ line, score caption and score are centred vertically as a block; the time line is
	 * added only for external sets, whose id is positive.
	 */
	public final void drawResult(Graphics g) {
		try {
			g.setColor(0);
			g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
			String iqLine = "I.Q = " + this.scoreHud.total();
			// Block height used for centring: the large line, three medium lines and one small
			// line, halved by >> 1.
			int y = BaseCanvas.areaHeight - (this.fonts[9].getHeight() + this.fonts[6].getHeight() * 3 + this.fonts[0].getHeight()) >> 1;
			this.drawCentered(g, BaseCanvas.areaWidth, y, iqLine, 9, Graphics.TOP | Graphics.LEFT);
			y += this.fonts[9].getHeight();
			this.drawCentered(g, BaseCanvas.areaWidth, y, BaseCanvas.texts[24], 7, Graphics.TOP | Graphics.LEFT);
			y += this.fonts[7].getHeight();
			this.drawCentered(g, BaseCanvas.areaWidth, y, "" + this.scoreHud.totalScore, 7, Graphics.TOP | Graphics.LEFT);
			y += this.fonts[7].getHeight();
			if (this.puzzleSetId > 0) {
				int seconds = this.elapsedSeconds();
				String timeLabel = BaseCanvas.texts[23] + " : ";
				String timeLine = timeLabel + this.formatTime(seconds);
				this.drawCentered(g, BaseCanvas.areaWidth, y, timeLine, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e_) {
		}
	}

	public final void onResultCommand(Command command, Displayable displayable) {
		if (command.getLabel() == BaseCanvas.texts[12]) {
			this.leaveResult();
		}
	}

	/**
	 * With retry not allowed, only the quit item is shown and the cursor starts on it.
	 */
	public final void initRetry() {
		super.setSoftKey(1, BaseCanvas.texts[20]);
		super.setSoftKey(2, " ");
		if (this.retryAllowed) {
			this.retryIndex = 0;
		} else {
			this.retryIndex = 1;
		}
	}

	/**
	 * Up and down move the cursor only when both items are shown; select or the soft key act on
	 * it.
	 */
	public final void updateRetry() {
		try {
			if (this.retryAllowed) {
				if (BaseCanvas.isKeyPressed(this.keyUp) && this.retryIndex != 0) {
					this.retryIndex = 0;
				}
				if (BaseCanvas.isKeyPressed(this.keyDown) && this.retryIndex != 1) {
					this.retryIndex = 1;
				}
			}
			if (BaseCanvas.isKeyPressed(this.keySelect)) {
				this.activateRetry();
			}
		} catch (Exception e_) {
		}
	}

	/**
	 * On leaving the retry screen in the main set, the stage number reached is stored as the
	 * unlocked level.
	 */
	public final void releaseRetry() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
		if (this.puzzleSetId == -1) {
			this.unlockLevel(this.getAttempts());
		}
	}

	public final void drawRetry(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
		this.drawCentered(g, BaseCanvas.areaWidth, 12, BaseCanvas.texts[75], 6, 0);
		int y = BaseCanvas.areaHeight - this.fonts[6].getHeight() * 3;
		if (this.retryAllowed) {
			String[] items = new String[] {
				BaseCanvas.texts[70],
				BaseCanvas.texts[71]
			};
			for (int i = 0; i < items.length; ++i) {
				int font = this.retryIndex == i ? 8 : 6;
				this.drawCentered(g, BaseCanvas.areaWidth, y, items[i], font, 0);
				y += this.fonts[6].getHeight();
			}
		} else {
			this.drawCentered(g, BaseCanvas.areaWidth, y, BaseCanvas.texts[71], 8, 0);
		}
	}

	/**
	 * Retry restarts as in the pause menu; quit goes to state 61, which releases the game and
	 * returns to the title.
	 */
	public final void activateRetry() {
		switch (this.retryIndex) {
			case 0: {
				this.scoreHud.reset();
				if (this.puzzleSetId < 0) {
					this.enterPuzzle(this.puzzleSetId, this.getAttempts(), 0, this.singleStage);
				} else {
					this.enterPuzzle(this.puzzleSetId, 1, 0, false);
				}
				BaseCanvas.setState(50, true);
				return;
			}
			case 1: {
				BaseCanvas.setState(61, true);
				break;
			}
			default:
				break;
		}
	}

	public final void onRetryCommand(Command command, Displayable displayable) {
		if (command.getLabel() == BaseCanvas.texts[20]) {
			this.activateRetry();
		}
	}

	/**
	 * Starts the ending walk with blank soft keys in its first phase.
	 */
	public final void initPick() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
		this.pickPhase = 0;
	}

	public final void updatePick() {
		if (this.pickPhase == 0) {
			this.updatePickStart();
			return;
		}
		this.updatePickEnd();
	}

	/**
	 * The eye and target are the camera's own vectors, so changing them here moves the camera that
	 * apply() uses. Once the board has no rows, the eye rises 100 per frame, and past 8000 the
	 * result screen follows with the fall flag set, which removes the retry item.
	 */
	public final void updatePickEnd() {
		Vector3D playerPos = new Vector3D();
		Vector3D eye = this.view.position;
		Vector3D direction = this.view.target;
		if (this.board.getRows() <= 0) {
			this.actor.getPosition(playerPos);
			eye.y += 100;
			direction.y = playerPos.y - eye.y;
		}
		this.board.tick();
		this.view.apply();
		this.actor.update();
		if (eye.y > 8000) {
			this.fellOff = true;
			BaseCanvas.setState(58, true);
		}
	}

	/**
	 * Walks the actor toward x = middle of the board plus half a cell and z 768, at most 160 per
	 * axis per frame and exactly onto the point on the last step. For width 5: centerX = (2 << 9)
	 * + 256 = 1280.
	 */
	public final void updatePickStart() {
		Vector3D playerPos = new Vector3D();
		this.actor.getPosition(playerPos);
		int centerX = (this.board.getWidth() / 2 << 9) + 256;
		int stepX = 0;
		int stepZ = 0;
		if (playerPos.x > centerX) {
			if (playerPos.x - 160 > centerX) {
				stepX = -160;
			} else {
				stepX = centerX - playerPos.x;
			}
		} else if (playerPos.x < centerX) {
			if (playerPos.x + 160 < centerX) {
				stepX = 160;
			} else {
				stepX = centerX - playerPos.x;
			}
		}
		if (playerPos.z > 768) {
			if (playerPos.z - 160 > 768) {
				stepZ = -160;
			} else {
				stepZ = 768 - playerPos.z;
			}
		} else if (playerPos.z < 768) {
			if (playerPos.z + 160 < 768) {
				stepZ = 160;
			} else {
				stepZ = 768 - playerPos.z;
			}
		}
		try {
			// On arrival the actor gets a small step to face the new direction, the board is
			// reset, the actor is placed at z 256 and the second phase begins.
			if (stepX == 0 && stepZ == 0) {
				this.actor.moveBy(stepX, 0, 1, true);
				this.actor.update();
				this.actor.moveBy(stepX, 0, stepX, true);
				this.pickPhase = 1;
				this.board.reset();
				this.actor.setPosition(centerX, 0, 256);
			} else {
				this.actor.moveBy(stepX, 0, stepZ, true);
			}
		} catch (Exception e_) {
		}
		this.view.follow(this.actor);
		this.actor.update();
	}

	public final void drawPick(Graphics g) {
		this.drawBackdrop(g);
		this.drawHud(g);
		if (this.pickPhase == 1) {
			this.figureLayout.setAffineTrans(this.view.transform);
			this.buildFloor(this.mainBuffer);
		}
		this.drawScene(g, this.view.transform, this.view.position);
		if (this.pickPhase == 1 && this.board.getRows() <= 0) {
			int y = getHeight() / 2;
			this.drawCentered(g, BaseCanvas.areaWidth, y, BaseCanvas.texts[14], 6, 0);
		}
	}

	/**
	 * Appends three quads around the actor's cell: the top at height 0, the face at x + 512 down
	 * to -512 and the face at z + 512. The cell is snapped to 512 units, so x 1300 gives 1024.
	 */
	public final void buildFloor(PrimitiveBuffer pb) {
		Vector3D nowPos = new Vector3D();
		this.actor.getPosition(nowPos);
		int cellX = nowPos.x >> 9 << 9;
		int cellZ = nowPos.z >> 9 << 9;
		int[] vtx = new int[12];
		vtx[0] = 0 + cellX;
		vtx[1] = 0;
		vtx[2] = 0 + cellZ;
		vtx[3] = 0 + cellX;
		vtx[4] = 0;
		vtx[5] = 512 + cellZ;
		vtx[6] = 512 + cellX;
		vtx[7] = 0;
		vtx[8] = 512 + cellZ;
		vtx[9] = 512 + cellX;
		vtx[10] = 0;
		vtx[11] = 0 + cellZ;
		pb.append(vtx, null, floorUvs[0], 0);
		vtx[0] = 512 + cellX;
		vtx[1] = 0;
		vtx[2] = 0 + cellZ;
		vtx[3] = 512 + cellX;
		vtx[4] = 0;
		vtx[5] = 512 + cellZ;
		vtx[6] = 512 + cellX;
		vtx[7] = -512;
		vtx[8] = 512 + cellZ;
		vtx[9] = 512 + cellX;
		vtx[10] = -512;
		vtx[11] = 0 + cellZ;
		pb.append(vtx, null, floorUvs[0], 0);
		vtx[0] = 0 + cellX;
		vtx[1] = 0;
		vtx[2] = 512 + cellZ;
		vtx[3] = 0 + cellX;
		vtx[4] = -512;
		vtx[5] = 512 + cellZ;
		vtx[6] = 512 + cellX;
		vtx[7] = -512;
		vtx[8] = 512 + cellZ;
		vtx[9] = 512 + cellX;
		vtx[10] = 0;
		vtx[11] = 512 + cellZ;
		pb.append(vtx, null, floorUvs[0], 0);
	}

	/**
	 * Drops the scene objects and returns to the title; any later state that uses them must
	 * rebuild them first.
	 */
	public final void releaseGame() {
		this.actor = null;
		this.cubes = null;
		this.board = null;
		this.view = null;
		System.gc();
		BaseCanvas.setState(2, true);
	}

	/**
	 * Runs when leaving state 61 and frees the loaded sounds before the title.
	 */
	public final void enterFinish() {
		BaseCanvas.releaseSounds();
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
	}

	/**
	 * Reads one replay byte per call and turns its seven bits into the key masks; the previous
	 * frame's keys are kept for newKeysPressed.
	 */
	public final void readReplayKey() {
		this.replayPrevKeys = this.replayKeys;
		byte packed = this.replayData[this.replayPos];
		// each recorded byte packs the key state as bit flags
		int keys = 0;
		if ((packed & 1) != 0) {
			keys = this.keyUp;
		}
		if ((packed & 2) != 0) {
			keys |= this.keyDown;
		}
		if ((packed & 4) != 0) {
			keys |= this.keyRight;
		}
		if ((packed & 8) != 0) {
			keys |= this.keyLeft;
		}
		if ((packed & 0x10) != 0) {
			keys |= this.keyCapture;
		}
		if ((packed & 0x20) != 0) {
			keys |= this.keyMark;
		}
		if ((packed & 0x40) != 0) {
			keys |= this.keyFast;
		}
		this.replayKeys = keys;
		++this.replayPos;
	}

	/**
	 * Keys set this frame but not the last. For example, previous keys up, current keys up plus
	 * mark: only mark is returned.
	 */
	public final int newKeysPressed() {
		return this.replayKeys & ~this.replayPrevKeys;
	}

	/**
	 * Starts the tutorial replay with a fresh actor and camera, reads the recording and skips its
	 * header, resets the text state and measures how many text lines fit below the viewport.
	 */
	public final void startReplay() {
		super.setSoftKey(1, BaseCanvas.texts[0]);
		super.setSoftKey(2, " ");
		this.actor = new Actor();
		this.view = new Camera();
		this.actor.setFigure(this.playerFigure, this.playerActions);
		this.scoreHud.reset();
		this.fellOff = false;
		this.retryAllowed = true;
		// replayPos starts after the header, the 8 bytes of this string, so the first key byte is
		// at index 8.
		String replayMagic = "[REPLAY]";
		this.replayData = this.readResource("tutorial.key");
		this.replayPos = replayMagic.getBytes().length;
		this.replayHold = false;
		this.tutorialStep = 0;
		// For a 320-high screen with viewBottom 254 and a 13 px font: (320 - 254) / 13 = 5 lines.
		this.textLineCount = (BaseCanvas.screenHeight - viewBottom) / textFont.getHeight();
		this.textPage = 0;
		this.textPageLength = 0;
		for (int i = 0; i < this.textLines.length; i++) {
			this.textLines[i] = " ";
		}
	}

	public final void playReplayNext() {
		BaseCanvas.setState(101, true);
	}

	public final void drawBlack(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
	}

	/**
	 * texts[18] ends the tutorial without completing it, so finishRun returns to the mode menu;
	 * texts[0] skips the controls page to the fly-in.
	 */
	public final void onMenuCommand(Command command, Displayable displayable) {
		if (command.getLabel() == BaseCanvas.texts[18]) {
			this.tutorialCompleted = false;
			BaseCanvas.setState(110, true);
		}
		if (command.getLabel() == BaseCanvas.texts[0]) {
			BaseCanvas.setState(102, true);
		}
	}

	/**
	 * Resets the frame count and loads the logo image; a failed load leaves logoImage as it was.
	 */
	public final void initLogo() {
		logoFrame = 0;
		try {
			this.logoImage = Image.createImage("/sony_logo.png");
		} catch (Exception ex) {
		}
	}

	/**
	 * Passes -1, a mask with every bit set, so the logo can be skipped with a key before its 87
	 * frames have passed.
	 */
	public final void updateLogo() {
		++logoFrame;
		if (logoFrame >= 87 || BaseCanvas.isKeyPressed(-1)) {
			BaseCanvas.setState(2, true);
		}
	}

	public final void releaseLogo() {
		this.logoImage = null;
		System.gc();
	}

	/**
	 * Draws the image centred on the screen.
	 */
	public final void drawLogo(Graphics g) {
		g.drawImage(this.logoImage, (BaseCanvas.screenWidth - this.logoImage.getWidth()) / 2, (BaseCanvas.screenHeight - this.logoImage.getHeight()) / 2, 0);
	}

	public final void onLogoCommand(Command command, Displayable displayable) {
		BaseCanvas.setState(2, true);
	}

	/**
	 * Builds the controls page as tagged text: heading, then label and key pairs whose key names
	 * come from appendKeyNames, for example "1,3" for keyMark 10; the panel is laid out over the
	 * whole screen less a 1 px border.
	 */
	public final void initControls() {
		this.controlsPanel = new TextPanel();
		String body = "<align=c>- " + BaseCanvas.texts[72].toUpperCase() + " -" + "<align=l5>\n" + BaseCanvas.texts[76] + "<align=r95>\n" + BaseCanvas.texts[77] + "<align=l5>\n" + BaseCanvas.texts[38] + "<align=r95>\n" + this.appendKeyNames("", this.keyCapture) + "<align=l5>\n" + BaseCanvas.texts[39] + "<align=r95>\n" + this.appendKeyNames("", this.keyMark) + "<align=l5>\n" + BaseCanvas.texts[40] + "<align=r95>\n" + this.appendKeyNames("", this.keyFast);
		String page = "<align=c>" + BaseCanvas.texts[62] + "\n" + body + "<align=l>\n<align=c>" + "";
		this.controlsPanel.layout(this.fonts[0], page, 1, 1, BaseCanvas.screenWidth - 2, BaseCanvas.screenHeight - 2, true, null);
		this.controlsPanel.setScroll(0);
	}

	/**
	 * Select goes on to the tutorial fly-in; up and down scroll the panel by one small-font line.
	 */
	public final void updateControls() {
		if (BaseCanvas.isKeyPressed(this.keySelect)) {
			BaseCanvas.setState(102, true);
		}
		if (BaseCanvas.isKeyPressed(this.keyUp)) {
			this.controlsPanel.setScroll(this.controlsPanel.scrollY - this.fonts[0].getHeight());
			return;
		}
		if (BaseCanvas.isKeyPressed(this.keyDown)) {
			this.controlsPanel.setScroll(this.controlsPanel.scrollY + this.fonts[0].getHeight());
		}
	}

	public final void releaseControls() {
		this.controlsPanel = null;
		System.gc();
	}

	public final void drawControls(Graphics g) {
		g.setColor(0x001133);
		g.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
		this.controlsPanel.invalidate();
		this.controlsPanel.paint(g);
	}

	/**
	 * Same set-up as initStage, for stage 1 of the rule set -3 with score bucket 0 and without the
	 * actor's first step; the fly-in ends in the tutorial text state 104.
	 */
	public final void initTutorialPan() {
		super.setSoftKey(1, BaseCanvas.texts[18]);
		super.setSoftKey(2, " ");
		this.enterPuzzle(-3, 1, 0, false);
		this.setupPuzzle(this.getAttempts());
		this.scoreHud.setBucket(0);
		this.cubes = new BlockWall();
		this.board = new Stage();
		this.view = new Camera();
		int initW = this.gridWidth;
		int initH = this.gridHeight;
		int initD = this.gridLength;
		int initMaxH = this.gridLimit;
		int[] depths = this.puzzleDepths;
		this.board.init(initW, initH, initD, initMaxH);
		if (this.actor.state == 1) {
			this.actor.startDefeat();
		}
		Vector3D startPos = new Vector3D();
		startPos.x = initW << 9 >> 1;
		startPos.y = 0;
		// The start is 3 cells beyond the first wall's depth, as in initStage.
		startPos.z = depths[0] + 3 << 9;
		this.actor.setPosition(startPos.x, startPos.y, startPos.z);
		this.view.init((initW << 9) / 2, 512, 3000, 2000);
		this.buildStage();
		this.cubes.setMode((byte) 1);
		this.tutorTrans = new AffineTrans();
		this.tutorOffset = new Vector3D();
		this.tutorTarget = new Vector3D();
		this.tutorEye = new Vector3D();
		this.tutorUp = new Vector3D(0, 4096, 0);
		this.view.computeOffset(this.tutorTarget, startPos, 2);
		this.tutorOffset.x = startPos.x - this.tutorTarget.x;
		this.tutorOffset.y = startPos.y - this.tutorTarget.y;
		this.tutorOffset.z = startPos.z - this.tutorTarget.z;
		this.tutorEye.x = this.board.getWidth() + 6 << 9;
		this.tutorEye.y = this.tutorTarget.y;
		this.tutorEye.z = 1024;
		this.tutorSteps = (this.tutorTarget.z - this.tutorEye.z) / 128;
		this.tutorStepX = (this.tutorTarget.x - this.tutorEye.x) / this.tutorSteps;
		this.tutorStepAngle = 1024 / this.tutorSteps;
		this.tutorFrame = 0;
		BaseCanvas.playSound(19, false);
	}

	/**
	 * Same fly-in as updateIntro, using the tutor fields; the actor is not given a move before its
	 * update here.
	 */
	public final void updateTutorialPan() {
		++this.tutorFrame;
		AffineTrans rot = new AffineTrans();
		rot.rotationY(1024 - this.tutorStepAngle * this.tutorFrame);
		Vector3D direction;
		if (this.tutorFrame < this.tutorSteps) {
			this.tutorEye.x += this.tutorStepX;
			this.tutorEye.z += 128;
			direction = rot.transPoint(this.tutorOffset);
		} else {
			this.tutorEye.x = this.tutorTarget.x;
			this.tutorEye.y = this.tutorTarget.y;
			this.tutorEye.z = this.tutorTarget.z;
			direction = this.tutorOffset;
			BaseCanvas.setState(104, true);
		}
		this.actor.update();
		this.cubes.update(this.board, this.scoreHud, false);
		this.tutorTrans.lookAt(this.tutorEye, direction, this.tutorUp);
	}

	public final void releaseTutorialPan() {
		this.tutorTrans = null;
		this.tutorOffset = null;
		this.tutorTarget = null;
		this.tutorEye = null;
		this.tutorUp = null;
		System.gc();
	}

	public final void drawTutorialPan(Graphics g) {
		this.drawBackdrop(g);
		this.drawHud(g);
		Vector3D eye = new Vector3D();
		eye.x = this.tutorEye.x;
		eye.y = this.tutorEye.y;
		eye.z = this.tutorEye.z + 2048;
		this.drawScene(g, this.tutorTrans, eye);
		this.drawStageTitle(g, this.getAttempts());
	}

	/**
	 * Set-up for state 103: loads the next tutorial wall and clears the board cells, as
	 * initNextWall does.
	 */
	public final void resetStage() {
		this.buildStage();
		this.cubes.setMode((byte) 1);
		if (this.actor.state == 1) {
			this.actor.startDefeat();
		}
		for (int row = 0; row < this.cubes.depth; ++row) {
			for (int col = 0; col < this.board.getWidth(); ++col) {
				this.board.setCell(col, row, (byte) 0);
			}
		}
	}

	/**
	 * Key 2 toggles a hold that freezes the replay during the wall's arrival.
	 */
	public final void updateReplayInput() {
		if (BaseCanvas.isKeyPressed(2)) {
			this.replayHold = !this.replayHold;
		}
		if (this.replayHold) {
			return;
		}
		this.stepReplay();
	}

	/**
	 * Replay version of updateNextWall: movement comes from the recorded byte and marking from
	 * newly pressed bits. When the wall is in place the text state 104 follows, and state 5 of the
	 * actor ends the tutorial as completed.
	 */
	public final void stepReplay() {
		this.readReplayKey();
		int keys = this.replayKeys;
		int newKeys = this.newKeysPressed();
		Vector3D playerPos = new Vector3D();
		this.actor.getPosition(playerPos);
		int moveX = 0;
		int moveZ = 0;
		if ((keys & this.keyUp) != 0) {
			moveZ = -160;
		} else if ((keys & this.keyDown) != 0) {
			moveZ = 160;
		}
		if ((keys & this.keyRight) != 0) {
			moveX = 160;
		} else if ((keys & this.keyLeft) != 0) {
			moveX = -160;
		}
		if (moveX != 0 && moveZ != 0) {
			moveX = moveX > 0 ? 113 : -113;
			moveZ = moveZ > 0 ? 113 : -113;
		}
		if ((newKeys & this.keyMark) != 0) {
			this.board.floodMark();
		}
		boolean canMove = true;
		if (playerPos.x + moveX >> 9 < 0 || playerPos.x + moveX >> 9 >= this.board.getWidth()) {
			canMove = false;
		}
		if (playerPos.z + moveZ >> 9 < 0 || playerPos.z + moveZ >> 9 >= this.board.getRows()) {
			canMove = false;
		}
		if (this.board.isOutside(playerPos) && this.actor.state != 4) {
			BaseCanvas.playSound(16, false);
			this.actor.startRecover();
		}
		int height;
		if ((height = this.cubes.getRowProgress(playerPos.z >> 9)) > 0) {
			this.actor.jump(height);
		}
		this.actor.moveBy(moveX, 0, moveZ, canMove);
		this.actor.update();
		this.view.update(playerPos, this.cubes, this.board, false);
		this.board.tick();
		this.cubes.update(this.board, this.scoreHud, false);
		this.scoreHud.tick();
		// A completed wall goes to the text state, which either stops at the next text or goes on
		// with the replay.
		if (this.cubes.isFull() && this.actor.state != 2) {
			if (this.actor.state == 1) {
				this.actor.startDefeat();
			} else if (this.actor.state == 0) {
				BaseCanvas.setState(104, true);
			}
		}
		if (this.actor.state == 5) {
			this.tutorialCompleted = true;
			BaseCanvas.setState(110, true);
		}
	}

	public final void releaseStep() {
		if (this.actor.state == 1) {
			this.actor.startDefeat();
		}
	}

	public final void drawReplay(Graphics g) {
		this.drawBackdrop(g);
		this.drawHud(g);
		this.drawScene(g, this.view.transform, this.view.position);
	}

	/**
	 * Fills the tutorial texts, puts the wall into rolling mode and clears the marks.
	 */
	public final void initTutorialTexts() {
		this.blinkFrame = 0;
		this.tutorialTexts[0] = BaseCanvas.texts[43];
		this.tutorialTexts[1] = BaseCanvas.texts[44];
		this.tutorialTexts[2] = BaseCanvas.texts[45];
		this.tutorialTexts[3] = BaseCanvas.texts[46];
		this.tutorialTexts[4] = BaseCanvas.texts[47];
		this.tutorialTexts[5] = BaseCanvas.texts[48];
		this.tutorialTexts[6] = BaseCanvas.texts[49];
		this.tutorialTexts[7] = BaseCanvas.texts[50];
		this.tutorialTexts[8] = BaseCanvas.texts[51];
		this.tutorialTexts[9] = BaseCanvas.texts[52];
		this.tutorialTexts[10] = BaseCanvas.texts[53];
		this.tutorialTexts[11] = BaseCanvas.texts[54];
		this.tutorialTexts[12] = BaseCanvas.texts[55];
		this.tutorialTexts[13] = BaseCanvas.texts[56];
		this.cubes.setMode((byte) 0);
		this.board.clearMarks();
	}

	/**
	 * Until replayPos reaches tutorialFrames[tutorialStep], the replay plays one frame per call
	 * through updateReplayStep. At that position it holds and wraps the current text into screens,
	 * reveals one character per frame, and key 32 either shows the next screen or, at the end of
	 * the text, moves to the next entry.
	 */
	public final void updateText() {
		int position = this.replayPos;
		try {
			// the replay runs until it reaches the frame of the next tutorial text
			if (tutorialFrames[this.tutorialStep] != position) {
				this.updateReplayStep();
				return;
			}
			// First frame at a text position: holds the replay and wraps the first screen starting
			// at character 0.
			if (!this.replayHold) {
				this.replayHold = true;
				this.textShown = 0;
				this.textOffset = 0;
				this.textPageLength = this.wrapLines(this.tutorialTexts[this.textPage], 0, this.textLines);
				this.textNextStart = this.textPageLength;
				return;
			}
			// Whole text passed: waits for key 32 and then releases the replay.
			if (this.textOffset >= this.tutorialTexts[this.textPage].length() - 1) {
				if (BaseCanvas.isKeyPressed(32)) {
					this.nextPage();
				}
				return;
			}
			// Current screen fully revealed: key 32 wraps the next screen from textNextStart, or
			// moves on if no text is left.
			if (this.textShown >= this.textPageLength) {
				if (BaseCanvas.isKeyPressed(32)) {
					this.textOffset += this.textShown;
					this.textShown = 0;
					this.textPageLength = this.wrapLines(this.tutorialTexts[this.textPage], this.textNextStart, this.textLines);
					this.textNextStart += this.textPageLength;
					if (this.textOffset >= this.tutorialTexts[this.textPage].length() - 1) {
						this.nextPage();
						return;
					}
					this.blinkFrame = 0;
				}
				return;
			}
			// During the reveal, key 32 jumps straight to the next screen rather than finishing
			// the current one.
			++this.textShown;
			if (!BaseCanvas.isKeyPressed(32)) {
				return;
			}
			this.textOffset += this.textPageLength;
			this.textShown = 0;
			if (this.textOffset >= this.tutorialTexts[this.textPage].length() - 1) {
				this.nextPage();
				return;
			}
			this.textOffset += this.textShown;
			this.textShown = 0;
			this.textPageLength = this.wrapLines(this.tutorialTexts[this.textPage], this.textNextStart, this.textLines);
			this.textNextStart += this.textPageLength;
			if (this.textOffset < this.tutorialTexts[this.textPage].length() - 1) {
				this.blinkFrame = 0;
				return;
			}
			this.nextPage();
		} catch (Exception ex) {
		}
	}

	/**
	 * Releases the hold and moves to the next text and replay position; after the last of the 14
	 * entries it marks the tutorial completed, goes to state 110 and returns false.
	 */
	public final boolean nextPage() {
		boolean more = true;
		this.blinkFrame = 0;
		this.textOffset += this.textShown;
		this.textShown = 0;
		this.textPageLength = 0;
		++this.textPage;
		this.replayHold = false;
		++this.tutorialStep;
		if (this.tutorialStep >= tutorialFrames.length) {
			this.tutorialStep = 0;
			this.tutorialCompleted = true;
			BaseCanvas.setState(110, true);
			more = false;
		}
		return more;
	}

	/**
	 * Clears every line, then fills textLineCount lines, each as long as fits in two thirds of the
	 * screen width less 5 px (155 px on a 240 px screen), and returns the characters used. An
	 * exception stops the filling and the count so far is returned.
	 */
	public final int wrapLines(String str, int start, String[] lines) {
		int begin = start;
		try {
			for (int i = 0; i < lines.length; i++) {
				lines[i] = "";
			}
			for (int i = 0; i < this.textLineCount; i++) {
				if (start < str.length()) {
					lines[i] = this.substringFit(str, start, BaseCanvas.screenWidth * 2 / 3 - 5);
				} else {
					lines[i] = "";
				}
				start += lines[i].length();
			}
		} catch (Exception ex) {
		}
		return start - begin;
	}

	/**
	 * Grows the piece one character at a time until textFont measures it wider than maxWidth, then
	 * steps back to the last space, so the line ends before the space and the next line begins
	 * with it; drawText skips such leading spaces. If the rest of the string fits, all of it is
	 * returned.
	 */
	public final String substringFit(String str, int start, int maxWidth) {
		String result = "";
		int count = 0;
		boolean done = false;
		while (count < str.length() - start && !done) {
			if (textFont.substringWidth(str, start, count) > maxWidth) {
				// step back to the last space so words are not split
				while (str.charAt(start + count) != ' ') {
					--count;
				}
				done = true;
				continue;
			}
			++count;
		}
		try {
			result = str.substring(start, start + count);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Replay version of updateStage: keys come from the recording, marking and capture react to
	 * newly pressed bits, and every move tests only the destination cell, as rule 0 does. Stage
	 * end goes to the next tutorial wall (103), the outro (105) or completion (110).
	 */
	public final void updateReplayStep() {
		Vector3D playerPos = new Vector3D();
		this.actor.getPosition(playerPos);
		this.readReplayKey();
		int keys = this.replayKeys;
		int newKeys = this.newKeysPressed();
		int moveX = 0;
		int moveZ = 0;
		if ((keys & this.keyUp) != 0) {
			moveZ = -160;
		} else if ((keys & this.keyDown) != 0) {
			moveZ = 160;
		}
		if ((keys & this.keyRight) != 0) {
			moveX = 160;
		} else if ((keys & this.keyLeft) != 0) {
			moveX = -160;
		}
		if (moveX != 0 && moveZ != 0) {
			moveX = moveX > 0 ? 113 : -113;
			moveZ = moveZ > 0 ? 113 : -113;
		}
		if ((newKeys & this.keyMark) != 0) {
			this.board.floodMark();
		}
		boolean fast = false;
		if ((keys & this.keyFast) != 0 || this.actor.state == 1) {
			fast = true;
		}
		this.actor.getPosition(playerPos);
		boolean canMove = true;
		if (playerPos.x + moveX >> 9 < 0 || playerPos.x + moveX >> 9 >= this.board.getWidth()) {
			canMove = false;
		}
		if (playerPos.z + moveZ >> 9 < 0 || playerPos.z + moveZ >> 9 >= this.board.getRows()) {
			canMove = false;
		}
		this.board.tick();
		this.cubes.update(this.board, this.scoreHud, fast);
		if (this.cubes.isBlocked(playerPos.x, playerPos.z)) {
			this.cubes.bonusArmed = true;
			this.actor.startHit();
		}
		byte cell;
		// Cells 0 and 4 are passable; any other cell at the destination stops the move.
		if (canMove && this.actor.state != 1 && (cell = this.cubes.cellAt(playerPos.x + moveX, playerPos.z + moveZ)) != 0 && cell != 4) {
			canMove = false;
		}
		if (this.board.isOutside(playerPos) && this.actor.state != 4) {
			BaseCanvas.playSound(16, false);
			this.actor.startRecover();
		}
		if ((newKeys & this.keyCapture) != 0) {
			if (!this.board.hasCursor()) {
				int cellX;
				int cellZ;
				if (canMove) {
					cellX = playerPos.x + moveX >> 9;
					cellZ = playerPos.z + moveZ >> 9;
				} else {
					cellX = playerPos.x >> 9;
					cellZ = playerPos.z >> 9;
				}
				if (cellX >= 0 && cellX < this.board.getWidth() && cellZ >= 0 && cellZ < this.board.getRows()) {
					this.board.tryPlace(cellX, cellZ);
				}
			} else {
				this.board.setOffMark();
			}
		}
		this.actor.moveBy(moveX, 0, moveZ, canMove);
		this.actor.update();
		boolean follow = false;
		if (!this.cubes.isFull() && fast) {
			follow = true;
		}
		this.view.update(playerPos, this.cubes, this.board, follow);
		this.scoreHud.tick();
		if (this.actor.state != 5) {
			if (this.cubes.isEmpty()) {
				if (this.actor.state == 1) {
					this.actor.startDefeat();
					return;
				}
				// Same end conditions as updateStage, mapped to the tutorial states.
				if (this.actor.state == 0 && this.board.getScore() < Stage.getLimit()) {
					if (!this.cubes.perfect) {
						if (this.hasMoreStages()) {
							this.advanceStage();
							BaseCanvas.setState(103, true);
							return;
						}
						this.tutorialCompleted = true;
						BaseCanvas.setState(110, true);
						return;
					}
					BaseCanvas.setState(105, true);
					return;
				}
			}
		} else {
			this.tutorialCompleted = true;
			BaseCanvas.setState(110, true);
		}
	}

	/**
	 * While the replay is held, draws the revealed text below the viewport, then the HUD and
	 * scene, then the blinking prompt once the whole screen is revealed.
	 */
	public final void drawText(Graphics g) {
		try {
			this.drawBackdrop(g);
			if (this.replayHold) {
				BaseCanvas.clipTo(g, 0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
				g.setColor(0xFFFFFF);
				Font font = textFont;
				g.setFont(font);
				int shownBefore = 0;
				for (int line = 0; line < this.textLineCount; line++) {
					String text;
					if ((text = this.textLines[line]) != null && text.length() > 0) {
						int first;
						for (first = 0; text.charAt(first) == ' '; first++) {
						}
						if (first < text.length()) {
							int y = viewBottom + line * font.getHeight();
							int rest = text.length() - first;
							// reveal the text character by character
							if (this.textShown >= shownBefore) {
								int count = this.textShown - shownBefore;
								g.drawSubstring(text, first, count > rest ? rest : count, 0, y, Graphics.TOP | Graphics.LEFT);
							}
							shownBefore += text.length();
						}
					}
				}
				BaseCanvas.resetClip(g);
			}
			this.drawHud(g);
			this.drawScene(g, this.view.transform, this.view.position);
		} catch (Exception ex) {
		}
		// The prompt shows only after a screen is fully revealed, with a black box 2 px larger
		// than its text behind it.
		if (this.textShown >= this.textPageLength && this.textPageLength != 0 && (this.blinkFrame & 0xf) > 7) {
			int promptWidth = this.fonts[0].measure(BaseCanvas.texts[74]);
			g.setColor(0);
			g.fillRect((BaseCanvas.screenWidth - promptWidth >> 1) - 2, (BaseCanvas.screenHeight >> 1) - 2, promptWidth + 4, this.fonts[0].getHeight() + 4);
			this.drawCentered(g, BaseCanvas.screenWidth, BaseCanvas.screenHeight >> 1, BaseCanvas.texts[74], 0, 0);
		}
		++this.blinkFrame;
	}

	public final void initOutro() {
		this.tutorResultPhase = 0;
		this.tutorResultFrame = 0;
	}

	/**
	 * Same 24, 10 and 10 frame sequence as updateBonus, ending in the next tutorial wall or
	 * completion.
	 */
	public final void updateOutro() {
		switch (this.tutorResultPhase) {
			case 0: {
				++this.tutorResultFrame;
				if (this.tutorResultFrame >= 24) {
					this.tutorResultPhase = 1;
					this.tutorResultFrame = 0;
				}
				break;
			}
			case 1: {
				++this.tutorResultFrame;
				if (this.tutorResultFrame >= 10) {
					BaseCanvas.playSound(13, false);
					this.tutorResultPhase = 2;
					this.tutorResultFrame = 0;
				}
				break;
			}
			case 2: {
				++this.tutorResultFrame;
				if (this.tutorResultFrame < 10) {
					break;
				}
				if (this.hasMoreStages()) {
					this.advanceStage();
					BaseCanvas.setState(103, true);
					break;
				}
				this.tutorialCompleted = true;
				BaseCanvas.setState(110, true);
				break;
			}
			default:
				break;
		}
		Vector3D playerPos = new Vector3D();
		this.actor.getPosition(playerPos);
		this.actor.moveBy(0, 0, 0, false);
		this.actor.update();
		this.view.update(playerPos, this.cubes, this.board, true);
		this.scoreHud.tick();
	}

	/**
	 * Awards the turn bonus and a board row like awardBonus, but leaves the clock alone.
	 */
	public final void releaseOutro() {
		int turns = this.cubes.turns;
		int par = this.cubes.par;
		if (turns < par) {
			this.scoreHud.addBonus(3);
		} else if (turns == par) {
			this.scoreHud.addBonus(2);
		} else {
			this.scoreHud.addBonus(1);
		}
		this.board.addRow();
	}

	public final void drawOutro(Graphics g) {
		this.drawBackdrop(g);
		this.drawHud(g);
		this.scoreHud.paint(g, this);
		if (this.tutorResultPhase == 1) {
			this.buildGrid(this.mainBuffer, this.tutorResultFrame, 10, 2560);
		} else if (this.tutorResultPhase == 2) {
			this.buildGrid(this.mainBuffer, 10, 10, 2560);
		}
		this.drawScene(g, this.view.transform, this.view.position);
		this.drawStageProgress(g, this.cubes.turns, this.cubes.par);
	}

	/**
	 * Drops the scene objects; a completed tutorial leads into a single stage of the trial set,
	 * otherwise the mode menu in state 4 follows.
	 */
	public final void finishRun() {
		this.actor = null;
		this.cubes = null;
		this.board = null;
		this.view = null;
		System.gc();
		if (this.tutorialCompleted) {
			this.enterPuzzle(-2, 1, 0, true);
			BaseCanvas.setState(50, true);
			return;
		}
		BaseCanvas.setState(4, true);
	}

	public final void releaseFinal() {
		BaseCanvas.releaseSounds();
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
		System.gc();
	}

	public final void initTitle() {
		super.setSoftKey(1, BaseCanvas.texts[20]);
		super.setSoftKey(2, " ");
		try {
			this.titleImage = Image.createImage("/iqtitle.png");
			this.copyrightImage = Image.createImage("/cr.png");
		} catch (Exception ex) {
		}
		BaseCanvas.stopSound();
		this.titleIndex = 0;
	}

	/**
	 * Cursor runs 0-2; select acts on it.
	 */
	public final void updateTitle() {
		if (BaseCanvas.isKeyPressed(this.keyDown) && this.titleIndex < 2) {
			++this.titleIndex;
		}
		if (BaseCanvas.isKeyPressed(this.keyUp) && this.titleIndex > 0) {
			--this.titleIndex;
		}
		if (BaseCanvas.isKeyPressed(this.keySelect)) {
			this.selectTitleItem();
		}
	}

	public final void releaseTitle() {
		this.copyrightImage = null;
		this.titleImage = null;
		System.gc();
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
	}

	public final void drawTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
		try {
			g.drawImage(this.titleImage, BaseCanvas.screenWidth - this.titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
		int top = this.titleImage.getHeight();
		String[] items = new String[] { BaseCanvas.texts[21], BaseCanvas.texts[19], BaseCanvas.texts[22] };
		int copyrightHeight = this.copyrightImage.getHeight();
		int y = top + (BaseCanvas.screenHeight - top - copyrightHeight - this.fonts[6].getHeight() * items.length >> 1);
		for (int i = 0; i < items.length; i++) {
			int font = this.titleIndex == i ? 8 : 6;
			this.drawCentered(g, BaseCanvas.areaWidth, y, items[i], font, 0);
			y += this.fonts[font].getHeight();
		}
		g.drawImage(this.copyrightImage, BaseCanvas.screenWidth - this.copyrightImage.getWidth() >> 1, BaseCanvas.screenHeight - copyrightHeight, 0);
	}

	/**
	 * 0 starts a full run of the main set from stage 1, 1 opens the options screen and 2 stops the
	 * game loop.
	 */
	public final void selectTitleItem() {
		switch (this.titleIndex) {
			case 0: {
				this.enterPuzzle(-1, 1, 0, false);
				BaseCanvas.setState(50, true);
				return;
			}
			case 1: {
				BaseCanvas.setState(6, true);
				return;
			}
			case 2: {
				this.exitGame();
				break;
			}
			default:
				break;
		}
	}

	public final void onTitleCommand(Command command, Displayable displayable) {
		if (command.getLabel() == BaseCanvas.texts[20]) {
			this.selectTitleItem();
		}
	}

	/**
	 * The highest choice is 8 when every level is unlocked, else the unlocked level, and at least
	 * 1; the menu starts on the level row with no arrow lit.
	 */
	public final void initLevelSelect() {
		super.setSoftKey(1, BaseCanvas.texts[20]);
		super.setSoftKey(2, " ");
		if (BaseCanvas.allUnlocked) {
			this.maxLevel = 8;
		} else {
			this.maxLevel = this.unlockedLevel;
		}
		if (this.maxLevel == 0) {
			this.maxLevel = 1;
		}
		this.levelMenuRow = 0;
		this.arrowHighlight = 0;
	}

	/**
	 * Row 0 is the level choice and row 1 the back item; holding left or right lights that arrow,
	 * and pressing it moves the choice within 0..maxLevel.
	 */
	public final void updateLevelSelect() {
		if (BaseCanvas.isKeyPressed(this.keyDown)) {
			++this.levelMenuRow;
			if (this.levelMenuRow >= 2) {
				this.levelMenuRow = 1;
			}
		}
		if (BaseCanvas.isKeyPressed(this.keyUp)) {
			--this.levelMenuRow;
			if (this.levelMenuRow < 0) {
				this.levelMenuRow = 0;
			}
		}
		this.arrowHighlight = 0;
		if (BaseCanvas.isKeyDown(this.keyRight) && this.levelMenuRow == 0) {
			this.arrowHighlight = 1;
		}
		if (BaseCanvas.isKeyDown(this.keyLeft) && this.levelMenuRow == 0) {
			this.arrowHighlight = 2;
		}
		if (BaseCanvas.isKeyPressed(this.keyRight) && this.levelMenuRow == 0) {
			++this.levelChoice;
			if (this.levelChoice > this.maxLevel) {
				this.levelChoice = this.maxLevel;
			}
		}
		if (BaseCanvas.isKeyPressed(this.keyLeft) && this.levelMenuRow == 0) {
			--this.levelChoice;
			if (this.levelChoice < 0) {
				this.levelChoice = 0;
			}
		}
		if (BaseCanvas.isKeyPressed(this.keySelect)) {
			this.activateLevelSelect();
		}
	}

	/**
	 * Choice 0 plays a single stage of the trial set; choices 1-8 play that stage of the main set
	 * as a single stage.
	 */
	public final void activateLevelSelect() {
		if (this.levelMenuRow == 0) {
			if (this.levelChoice > 0) {
				this.enterPuzzle(-1, this.levelChoice, 0, true);
			} else {
				this.enterPuzzle(-2, 1, 0, true);
			}
			BaseCanvas.setState(50, true);
			return;
		}
		if (this.levelMenuRow == 1) {
			BaseCanvas.setState(4, true);
		}
	}

	public final void releaseLevelSelect() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
	}

	/**
	 * Draws the heading, the chosen level name with arrows on either side and the back item, each
	 * in the highlight font when its row is active.
	 */
	public final void drawLevelSelect(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
		int y = BaseCanvas.screenHeight - this.fonts[6].getHeight() * 3 - this.fonts[0].getHeight() >> 1;
		this.drawCentered(g, BaseCanvas.areaWidth, y, "- " + BaseCanvas.texts[57] + " -", 6, 0);
		y += this.fonts[6].getHeight() + this.fonts[0].getHeight();
		String[] items = new String[] { BaseCanvas.texts[27], BaseCanvas.texts[29] + " 1", BaseCanvas.texts[29] + " 2", BaseCanvas.texts[29] + " 3", BaseCanvas.texts[29] + " 4", BaseCanvas.texts[29] + " 5", BaseCanvas.texts[29] + " 6", BaseCanvas.texts[29] + " 7", BaseCanvas.texts[30] };
		String leftArrow = "<";
		String rightArrow = ">";
		String label = items[this.levelChoice];
		int labelX = this.drawCentered(g, BaseCanvas.areaWidth, y, label, this.levelMenuRow == 1 ? 6 : 8, 0);
		// The left arrow sits two arrow widths left of the label; the right arrow sits one arrow
		// width past its end.
		this.fonts[this.arrowHighlight == 2 ? 8 : 6].draw(g, leftArrow, labelX - this.fonts[6].measure(leftArrow) * 2, y, 0);
		this.fonts[this.arrowHighlight == 1 ? 8 : 6].draw(g, rightArrow, labelX + this.fonts[6].measure(label) + this.fonts[6].measure(leftArrow), y, 0);
		y += this.fonts[6].getHeight();
		this.drawCentered(g, BaseCanvas.areaWidth, y, BaseCanvas.texts[18], this.levelMenuRow == 0 ? 6 : 8, 0);
	}

	public final void onLevelCommand(Command command, Displayable displayable) {
		if (command.getLabel() == BaseCanvas.texts[20]) {
			this.activateLevelSelect();
		}
	}

	/**
	 * Starts the mode menu with the cursor on its first item.
	 */
	public final void initSettings() {
		super.setSoftKey(1, BaseCanvas.texts[20]);
		super.setSoftKey(2, " ");
		this.modeIndex = 0;
	}

	public final void updateSettings() {
		if (BaseCanvas.isKeyPressed(this.keyDown) && this.modeIndex < 2) {
			++this.modeIndex;
		}
		if (BaseCanvas.isKeyPressed(this.keyUp) && this.modeIndex > 0) {
			--this.modeIndex;
		}
		if (BaseCanvas.isKeyPressed(this.keySelect)) {
			this.activateSettings();
		}
	}

	/**
	 * 0 starts the tutorial replay, 1 opens level select and 2 opens options.
	 */
	public final void activateSettings() {
		switch (this.modeIndex) {
			case 0: {
				BaseCanvas.setState(100, true);
				return;
			}
			case 1: {
				BaseCanvas.setState(3, true);
				return;
			}
			case 2: {
				BaseCanvas.setState(6, true);
				break;
			}
			default:
				break;
		}
	}

	public final void releaseSettings() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
	}

	/**
	 * Draws the menu and under it the hint for the selected item; the third item has an empty
	 * hint.
	 */
	public final void drawSettings(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
		String[] items = new String[] { "- " + BaseCanvas.texts[60] + " -", BaseCanvas.texts[28], BaseCanvas.texts[57], BaseCanvas.texts[18] };
		this.drawMenu(g, items, this.modeIndex, 6);
		String[] hints = new String[] { BaseCanvas.texts[58], BaseCanvas.texts[59], "" };
		int y = BaseCanvas.screenHeight - this.fonts[0].getHeight() * 2;
		this.drawCentered(g, BaseCanvas.areaWidth, y, hints[this.modeIndex], 0, 0);
	}

	/**
	 * Any command acts on the current item, whatever its label.
	 */
	public final void onSettingsCommand(Command command, Displayable displayable) {
		this.activateSettings();
	}

	public final void initOptions() {
		super.setSoftKey(1, BaseCanvas.texts[20]);
		super.setSoftKey(2, " ");
		this.optionsIndex = 0;
	}

	/**
	 * Cursor runs 0-4; left or right on item 1 toggles the sound and saves it at once.
	 */
	public final void updateOptions() {
		if (BaseCanvas.isKeyPressed(this.keyUp)) {
			--this.optionsIndex;
			if (this.optionsIndex < 0) {
				this.optionsIndex = 0;
			}
		}
		if (BaseCanvas.isKeyPressed(this.keyDown)) {
			++this.optionsIndex;
			if (this.optionsIndex >= 5) {
				this.optionsIndex = 4;
			}
		}
		if ((BaseCanvas.isKeyPressed(this.keyRight) || BaseCanvas.isKeyPressed(this.keyLeft)) && this.optionsIndex == 1) {
			this.soundOn = !this.soundOn;
			BaseCanvas.setMuted(!this.soundOn);
			this.saveSoundFlag();
		}
		if (BaseCanvas.isKeyPressed(this.keySelect)) {
			this.activateOptions();
		}
	}

	public final void releaseOptions() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
		BaseCanvas.setMuted(!this.soundOn);
	}

	public final void drawOptions(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
		String[] items = new String[] { "- " + BaseCanvas.texts[19] + " -", BaseCanvas.texts[60], BaseCanvas.texts[73] + " : " + (this.soundOn ? BaseCanvas.texts[16] : BaseCanvas.texts[17]), BaseCanvas.texts[41], BaseCanvas.texts[92], BaseCanvas.texts[18] };
		this.drawMenu(g, items, this.optionsIndex, 6);
	}

	/**
	 * 0 opens the mode menu, 1 toggles sound, 2 shows the ranking with no highlighted row and
	 * returns here, 3 switches to state -3 without the flag the other calls pass, and 4 returns to
	 * the title.
	 */
	public final void activateOptions() {
		switch (this.optionsIndex) {
			case 0: {
				BaseCanvas.setState(4, true);
				return;
			}
			case 1: {
				this.soundOn = !this.soundOn;
				BaseCanvas.setMuted(!this.soundOn);
				this.saveSoundFlag();
				return;
			}
			case 2: {
				this.newRank = 11;
				this.nextState = 6;
				BaseCanvas.setState(7, true);
				return;
			}
			case 3: {
				BaseCanvas.setState(-3, false);
				return;
			}
			case 4: {
				BaseCanvas.setState(2, true);
				break;
			}
			default:
				break;
		}
	}

	public final void onOptionsCommand(Command command, Displayable displayable) {
		if (command.getLabel() == BaseCanvas.texts[20]) {
			this.activateOptions();
		}
	}

	/**
	 * Decides whether the ranking needs scrolling: content is the title plus nine rows of the
	 * medium font, each 3 px taller. When it is taller than the screen, 20 px are reserved for the
	 * arrows.
	 */
	public final void initScroll() {
		super.setSoftKey(1, BaseCanvas.texts[18]);
		super.setSoftKey(2, " ");
		this.rankViewHeight = BaseCanvas.screenHeight;
		this.rankContentHeight = this.fonts[6].getHeight() + 3 + (this.fonts[3].getHeight() + 3) * 9;
		this.rankScroll = 0;
		if (this.rankContentHeight > this.rankViewHeight) {
			this.rankScrollable = true;
			this.rankViewHeight -= 20;
		}
		this.rankFrame = 0;
	}

	/**
	 * Scrolling moves 5 px per press and is clamped to 0..contentHeight - viewHeight.
	 */
	public final void updateScroll() {
		if (BaseCanvas.isKeyPressed(this.keySelect) && this.nextState != 2) {
			BaseCanvas.setState(this.nextState, true);
		}
		if (this.rankScrollable) {
			if (BaseCanvas.isKeyPressed(this.keyUp)) {
				if (this.rankScroll - 5 < 0) {
					this.rankScroll = 0;
				} else {
					this.rankScroll -= 5;
				}
			}
			if (BaseCanvas.isKeyPressed(this.keyDown)) {
				if (this.rankScroll + 5 > this.rankContentHeight - this.rankViewHeight) {
					this.rankScroll = this.rankContentHeight - this.rankViewHeight;
				} else {
					this.rankScroll += 5;
				}
			}
		}
		++this.rankFrame;
	}

	public final void releaseScroll() {
		super.setSoftKey(1, " ");
		super.setSoftKey(2, " ");
	}

	/**
	 * Draws the ranking: title, header row and ten rows with shared ranks for equal entries, the
	 * new entry in font 5, and red arrow triangles above and below while more content lies that
	 * way.
	 */
	public final void drawScroll(Graphics g) {
		int[] iqs = this.rankIq;
		int[] scores = this.rankScore;
		int rank = 1;
		int prevIq = iqs[0];
		int prevScore = scores[0];
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.areaWidth, BaseCanvas.areaHeight);
		if (this.rankScrollable) {
			BaseCanvas.clipTo(g, 0, 10, BaseCanvas.screenWidth, this.rankViewHeight);
		}
		int top = 1;
		if (this.rankScrollable) {
			top += 10;
		}
		String title;
		// A new rank of 10 or more marks the view from the options, which shows a different title
		// and no highlighted row.
		if (this.newRank >= 10) {
			title = "- " + BaseCanvas.texts[41].toUpperCase() + " -";
		} else {
			title = "- " + BaseCanvas.texts[15].toUpperCase() + " -";
		}
		this.drawCentered(g, BaseCanvas.areaWidth, top - this.rankScroll, title, 6, 0);
		int tableY = top + this.fonts[6].getHeight();
		int rowHeight;
		int tableHeight = ((rowHeight = this.fonts[3].getHeight()) + 3) * (iqs.length + 1);
		if (!this.rankScrollable) {
			tableY += BaseCanvas.screenHeight - tableHeight >> 1;
		}
		// The header row is drawn first and its height starts the row position.
		int y = tableY + this.drawScoreRow(g, " ", "I.Q", BaseCanvas.texts[24], tableY - this.rankScroll, 1, false);
		for (int i = 0; i < iqs.length; i++) {
			// equal entries share the same rank
			if (prevIq != iqs[i] || prevScore != scores[i]) {
				rank = i + 1;
				prevIq = iqs[i];
				prevScore = scores[i];
			}
			y += this.drawScoreRow(g, "" + rank, "" + iqs[i], "" + scores[i], y - this.rankScroll, i == this.newRank ? 5 : 3, false);
		}
		if (this.rankScrollable) {
			BaseCanvas.resetClip(g);
			int centerX = BaseCanvas.screenWidth / 2;
			int arrowSize = (rowHeight - 4) / 2;
			g.setColor(0xFF0000);
			// Each arrow is a stack of horizontal lines widening by 2 px per step, so it ends
			// (rowHeight - 4) / 2 px wide at half width.
			if (this.rankScroll > 0) {
				for (int step = 1; step <= arrowSize; step++) {
					int lineY = 1 + step + 3;
					g.drawLine(centerX - step, lineY, centerX + step, lineY);
				}
			}
			if (this.rankScroll < this.rankContentHeight - this.rankViewHeight) {
				for (int step = 1; step <= arrowSize; step++) {
					int lineY = 1 + BaseCanvas.screenHeight - (step + 3);
					g.drawLine(centerX - step, lineY, centerX + step, lineY);
				}
			}
		}
	}

	/**
	 * Draws three boxed columns: rank as wide as "999", IQ as wide as "9999" and score taking the
	 * rest, with each value centred. It returns the row height, 2 px less when fixedFont is set.
	 */
	private int drawScoreRow(Graphics g, String rank, String iq, String score, int curY, int font, boolean fixedFont) {
		int innerWidth = BaseCanvas.screenWidth - 4;
		int rankWidth = this.fonts[3].measure("999");
		int iqWidth = this.fonts[3].measure("9999");
		int scoreWidth = innerWidth - rankWidth - iqWidth;
		int height = this.fonts[font].getHeight() - (fixedFont ? 2 : 0);
		int x = BaseCanvas.screenWidth - innerWidth >> 1;
		g.setColor(0xFFFFFF);
		g.drawRect(x, curY, rankWidth, height);
		this.fonts[font].draw(g, rank, x + (rankWidth - this.fonts[font].measure(rank) >> 1), curY - (fixedFont ? 1 : 0), 0);
		g.setColor(0xFFFFFF);
		x += rankWidth;
		g.drawRect(x, curY, iqWidth, height);
		this.fonts[font].draw(g, iq, x + (iqWidth - this.fonts[font].measure(iq) >> 1), curY - (fixedFont ? 1 : 0), 0);
		g.setColor(0xFFFFFF);
		x += iqWidth;
		g.drawRect(x, curY, scoreWidth, height);
		this.fonts[font].draw(g, score, x + (scoreWidth - this.fonts[font].measure(score) >> 1), curY - (fixedFont ? 1 : 0), 0);
		return height;
	}

	public final void onScrollCommand(Command command, Displayable displayable) {
		if (command.getLabel() == BaseCanvas.texts[18]) {
			BaseCanvas.setState(this.nextState, true);
		}
	}

	/**
	 * Writes defaults into saveData, then lets BaseCanvas.loadRecord fill the 82 bytes, then
	 * unpacks the sound flag, unlocked level and ranking. Defaults are sound on, level 1 and IQ 30
	 * - 3i with score iq * 10000 / 6, so entry 0 is 30 and 50000 and entry 9 is 3 and 5000.
	 */
	public final void buildSave() {
		this.saveData[0] = 1;
		this.saveData[1] = 1;
		// default ranking used when no record is stored yet
		for (int i = 0; i < 10; i++) {
			int iq = 30 - 3 * i;
			this.saveData[2 + i * 4] = (byte) iq;
			this.saveData[2 + i * 4 + 1] = (byte) (iq >> 8);
			this.saveData[2 + i * 4 + 2] = (byte) (iq >> 16);
			this.saveData[2 + i * 4 + 3] = (byte) (iq >> 24);
			this.saveData[42 + i * 4] = (byte) (iq * 10000 / 6);
			this.saveData[42 + i * 4 + 1] = (byte) (iq * 10000 / 6 >> 8);
			this.saveData[42 + i * 4 + 2] = (byte) (iq * 10000 / 6 >> 16);
			this.saveData[42 + i * 4 + 3] = (byte) (iq * 10000 / 6 >> 24);
		}
		// The values read afterwards come from whatever loadRecord leaves in the buffer; the
		// defaults remain where it writes nothing.
		BaseCanvas.loadRecord(this.saveData, 82);
		this.soundOn = this.saveData[0] == 1;
		this.unlockedLevel = this.saveData[1];
		for (int i = 0; i < 10; i++) {
			// Bytes are joined low first; the top byte is not masked so its sign carries into the
			// result.
			this.rankIq[i] = this.saveData[2 + i * 4] & 0xff | (this.saveData[2 + i * 4 + 1] & 0xff) << 8 | (this.saveData[2 + i * 4 + 2] & 0xff) << 16 | this.saveData[2 + i * 4 + 3] << 24;
			this.rankScore[i] = this.saveData[42 + i * 4] & 0xff | (this.saveData[42 + i * 4 + 1] & 0xff) << 8 | (this.saveData[42 + i * 4 + 2] & 0xff) << 16 | this.saveData[42 + i * 4 + 3] << 24;
		}
	}

	public final void writeSave() {
		BaseCanvas.saveRecord(this.saveData, 82);
	}

	public final void clearPuzzleIds() {
		for (int i = 0; i < 8; ++i) {
			this.puzzleSetIds[i] = 0;
		}
	}

	/**
	 * Copies the ranking into saveData in the same low-byte-first layout and writes the record.
	 */
	public final void packScores() {
		for (int i = 0; i < this.rankIq.length; i++) {
			this.saveData[2 + i * 4] = (byte) this.rankIq[i];
			this.saveData[2 + i * 4 + 1] = (byte) (this.rankIq[i] >> 8);
			this.saveData[2 + i * 4 + 2] = (byte) (this.rankIq[i] >> 16);
			this.saveData[2 + i * 4 + 3] = (byte) (this.rankIq[i] >> 24);
			this.saveData[42 + i * 4] = (byte) this.rankScore[i];
			this.saveData[42 + i * 4 + 1] = (byte) (this.rankScore[i] >> 8);
			this.saveData[42 + i * 4 + 2] = (byte) (this.rankScore[i] >> 16);
			this.saveData[42 + i * 4 + 3] = (byte) (this.rankScore[i] >> 24);
		}
		this.writeSave();
	}

	/**
	 * An entry lower than the last one is rejected with -1. Otherwise it replaces the last entry
	 * and is swapped upward while it beats the one above, equal IQ with equal or higher score
	 * counting as better. With IQs 30, 27, 24, ... a new 28 stops at index 1.
	 */
	public final int insertScore(int iq, int score) {
		if (this.rankIq[9] > iq) {
			return -1;
		}
		if (this.rankIq[9] == iq && this.rankScore[9] > score) {
			return -1;
		}
		this.rankIq[9] = iq;
		this.rankScore[9] = score;
		int pos;
		// bubble the new entry up to its place
		for (pos = 9; pos > 0; pos--) {
			// The loop stops at the first entry the new one does not beat, so pos is the new
			// entry's final index.
			boolean higher = false;
			if (this.rankIq[pos] > this.rankIq[pos - 1]) {
				higher = true;
			} else if (this.rankIq[pos] == this.rankIq[pos - 1] && this.rankScore[pos] >= this.rankScore[pos - 1]) {
				higher = true;
			}
			if (!higher) {
				break;
			}
			int iqHere = this.rankIq[pos];
			int iqAbove = this.rankIq[pos - 1];
			this.rankIq[pos] = iqAbove;
			this.rankIq[pos - 1] = iqHere;
			int scoreHere = this.rankScore[pos];
			int scoreAbove = this.rankScore[pos - 1];
			this.rankScore[pos] = scoreAbove;
			this.rankScore[pos - 1] = scoreHere;
		}
		return pos;
	}

	/**
	 * Moves to the next wall of the stage; callers check hasMoreStages first.
	 */
	public final void advanceStage() {
		++this.puzzleIndex;
	}

	/**
	 * Moves to the next stage and its first wall.
	 */
	public final void countAttempt() {
		++stageNumber;
		this.puzzleIndex = 0;
	}

	public final void loadUnlocked() {
		this.unlockedLevel = this.saveData[1];
	}

	/**
	 * Raises the stored unlocked level only; a lower or equal level neither changes it nor writes
	 * the record.
	 */
	public final void unlockLevel(int level) {
		if (level <= this.unlockedLevel) {
			return;
		}
		this.unlockedLevel = level;
		this.saveData[1] = (byte) this.unlockedLevel;
		this.writeSave();
	}

	/**
	 * Returns the slot of the id in puzzleSetIds, or -1 when it is absent.
	 */
	public final int indexOfPuzzle(int id) {
		int[] ids = this.puzzleSetIds;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public final int getAttempts() {
		return stageNumber;
	}

	/**
	 * True while a wall follows the current one in this stage.
	 */
	public final boolean hasMoreStages() {
		return this.puzzleIndex + 1 < this.puzzleDepths.length;
	}

	/**
	 * True once the stage number has reached the stage count from the info file.
	 */
	public final boolean isFinalAttempt() {
		return stageNumber >= this.stageCount;
	}

	/**
	 * Records the set id before reading, so enterPuzzle will not reload the same id even when the
	 * read fails; returns false for an unreadable or unknown set.
	 */
	public final boolean loadPuzzleInfo(int id) {
		byte[] data = null;
		this.puzzleSetId = id;
		if (this.puzzleSetId < 0) {
			switch (this.puzzleSetId) {
				case -3: {
					data = this.readResource("info_rule");
					break;
				}
				case -2: {
					data = this.readResource("info_trial");
					break;
				}
				case -1: {
					data = this.readResource("info");
					break;
				}
				default:
					break;
			}
		} else {
			// External sets are read from resource id 400 plus their slot in puzzleSetIds.
			data = IqGameScreen.readJarResource(400 + this.indexOfPuzzle(this.puzzleSetId), "info");
		}
		if (data == null) {
			return false;
		}
		return this.parseInfo(data);
	}

	/**
	 * Reads comma-separated lines by their first field: +Ed ends the file, +Ca is read and
	 * ignored, +Fi sizes the tables, +St opens the next stage with width and length, and -sd adds
	 * a depth and variant to that stage. Returns false when more stages or walls appear than +Fi
	 * allowed.
	 */
	private boolean parseInfo(byte[] data) {
		CsvReader reader = new CsvReader(5);
		int stageSlot = 1;
		int puzzleSlot = 0;
		reader.setData(data);
		while (reader.readLine()) {
			if (reader.fieldCount < 1) {
				continue;
			}
			String tag = reader.getField(0).trim();
			if (tag.equals("+Ed")) {
				break;
			}
			if (tag.equals("+Ca")) {
				reader.getIntField(1, 10);
				continue;
			}
			if (tag.equals("+Fi")) {
				// For "+Fi,3,7": 3 walls per stage and 7 stages, giving tables of length 8 so
				// slots 1-7 can be used.
				int perStage = reader.getIntField(1, 10);
				int count = reader.getIntField(2, 10);
				this.stageCount = count;
				this.puzzlesPerStage = perStage;
				this.stageWidths = new int[count + 1];
				this.stageLengths = new int[count + 1];
				this.stageDepths = new int[count + 1][perStage];
				this.stageVariants = new int[count + 1][perStage];
				for (int i = 0; i < count; i++) {
					this.stageDepths[i] = new int[perStage];
					this.stageVariants[i] = new int[perStage];
				}
				continue;
			}
			// Stage slots start at 1, so the first +St fills slot 1 and the wall counter restarts
			// for each stage.
			if (tag.equals("+St")) {
				int width = reader.getIntField(1, 10);
				int length = reader.getIntField(2, 10);
				puzzleSlot = 0;
				if (stageSlot >= this.stageWidths.length) {
					return false;
				}
				this.stageWidths[stageSlot] = width;
				this.stageLengths[stageSlot] = length;
				stageSlot++;
				continue;
			}
			// Depth lines are written into the stage opened by the last +St.
			if (tag.equals("-sd")) {
				int depth = reader.getIntField(1, 10);
				int variant = reader.getIntField(2, 10);
				if (puzzleSlot >= this.stageDepths[stageSlot - 1].length) {
					return false;
				}
				this.stageDepths[stageSlot - 1][puzzleSlot] = depth;
				this.stageVariants[stageSlot - 1][puzzleSlot] = variant;
				puzzleSlot++;
			}
		}
		return true;
	}

	/**
	 * Tile files hold "[IQ]", then width, depth and record size in bytes 4-6, then fixed-size
	 * records from byte 7. For 55 bytes with size 16 there are (55 - 7) / 16 = 3 tiles and tile 2
	 * starts at 7 + 32 = 39. Returns null on a missing file, a wrong header or size, or an index
	 * out of range.
	 */
	public final byte[] loadTile(int puzzleID, int width, int depth, int index) {
		byte[] data;
		if ((data = this.loadTileData(puzzleID, width, depth)) == null) {
			return null;
		}
		if (!new String(data, 0, 4).equals("[IQ]")) {
			return null;
		}
		if (data[4] == width && data[5] == depth) {
			byte size = data[6];
			int count = (data.length - 7) / size;
			if (index >= 0 && index < count) {
				int offset = 7 + size * index;
				byte[] tile = new byte[size];
				for (int i = 0; i < size; i++) {
					tile[i] = data[offset + i];
				}
				return tile;
			}
			return null;
		}
		return null;
	}

	public final byte[] loadTileData(int puzzleID, int width, int depth) {
		// The name joins width and depth, each after "0": width 4 and depth 3 give "Q_04x03".
		String name = "Q_0" + width + "x0" + depth;
		if (puzzleID < 0) {
			return this.readResource(name);
		}
		return IqGameScreen.readJarResource(400 + this.indexOfPuzzle(puzzleID), name);
	}

	/**
	 * Same header checks as loadTile; returns 0 when the file is missing or does not match.
	 */
	public final int tileCount(int puzzleID, int width, int depth) {
		byte[] data;
		if ((data = this.loadTileData(puzzleID, width, depth)) == null) {
			return 0;
		}
		if (!new String(data, 0, 4).equals("[IQ]")) {
			return 0;
		}
		if (data[4] == width && data[5] == depth) {
			byte size = data[6];
			return (data.length - 7) / size;
		}
		return 0;
	}

	/**
	 * Copies the stage's board size and wall depths for the given slot, resolves each wall's
	 * variant and loads the block texture with that stage's palette.
	 */
	public final boolean setupPuzzle(int slot) {
		this.gridWidth = this.stageWidths[slot];
		this.gridLength = this.stageLengths[slot];
		// The height limit is set to the stage width.
		this.gridLimit = this.stageWidths[slot];
		this.puzzleDepths = this.stageDepths[slot];
		this.puzzleVariants = new int[this.puzzlesPerStage];
		Random random = new Random();
		int[] variants = this.stageVariants[slot];
		// A fixed variant is copied as given; -1 asks for a random tile of the wall's depth.
		for (int i = 0; i < variants.length; i++) {
			if (variants[i] != -1) {
				this.puzzleVariants[i] = variants[i];
			} else {
				// -1 picks a random tile not used yet for this depth
				int variant = 0;
				int depth = this.puzzleDepths[i];
				int count = this.tileCount(this.puzzleSetId, this.gridWidth, depth);
				// Tiles of this depth not used yet; once none are left a tile may repeat, and with
				// no tile at all variant 0 makes buildStage use its fallback pattern.
				int left = count;
				for (int j = 0; j < i; j++) {
					if (depth == this.puzzleDepths[j]) {
						left--;
					}
				}
				// The random draw is skipped when no tile of this depth exists, leaving variant 0.
				boolean unique = count == 0;
				while (!unique) {
					int value;
					// Negative random values are flipped before the modulo, so the variant lies in
					// 0..count-1.
					if ((value = random.nextInt()) < 0) {
						value *= -1;
					}
					variant = value % count;
					unique = true;
					// The duplicate check runs only while unused tiles of this depth remain; with
					// left at 0 or below, the first draw is kept.
					for (int j = 0; j < i && left > 0; j++) {
						if (variant == this.puzzleVariants[j] && depth == this.puzzleDepths[j]) {
							unique = false;
							break;
						}
					}
				}
				this.puzzleVariants[i] = variant;
			}
		}
		// Stage palettes are named by slot, iqcol_0 followed by the slot number; the rule set
		// keeps palette 00.
		if (this.puzzleSetId != -3) {
			this.blockTexture = IqGameScreen.buildTexture(this.readResource("iqcol_00.img"), this.readResource("iqcol_0" + slot + ".plt"), true);
		} else {
			this.blockTexture = IqGameScreen.buildTexture(this.readResource("iqcol_00.img"), this.readResource("iqcol_00.plt"), true);
		}
		return true;
	}

	/**
	 * Sets the stage number, the puzzle index and the single-stage flag. The info file is reloaded
	 * only when the set id changes, so re-entering the same set keeps its parsed tables.
	 */
	public final void enterPuzzle(int puzzleID, int stage, int puzzle, boolean singleStage) {
		stageNumber = stage;
		this.puzzleIndex = puzzle;
		this.singleStage = singleStage;
		if (this.puzzleSetId != puzzleID) {
			this.loadPuzzleInfo(puzzleID);
		}
	}

	/**
	 * Loads the current wall's tile into the block wall; when no tile is found, a built-in pattern
	 * is made instead.
	 */
	public final void buildStage() {
		int setId = this.puzzleSetId;
		int variant = this.puzzleVariants[this.puzzleIndex];
		int width = this.gridWidth;
		int depth = this.puzzleDepths[this.puzzleIndex];
		byte[] data = this.loadTile(setId, width, depth, variant);
		if (data == null) {
			// Pattern length is the bits for width * depth two-bit cells, rounded up to whole
			// bytes, plus one lead byte. For 4x3: (24 + 7) & ~7 = 24, / 8 = 3, plus 1 gives 4
			// bytes, the first 0 and the rest -86.
			data = new byte[(width * depth * 2 + 7 & ~7) / 8 + 1];
			data[0] = 0;
			for (int i = 1; i < data.length; i++) {
				data[i] = -86;
			}
		}
		// The tile bytes are handed to the wall together with the variant, width, depth and 16.
		this.cubes.load(variant, width, depth, 16, data);
	}

	public final void restoreSoundFlag() {
		this.soundOn = this.saveData[0] == 1;
	}

	public final void saveSoundFlag() {
		this.saveData[0] = this.soundOn ? (byte) 1 : (byte) 0;
		this.writeSave();
	}

	/**
	 * Paints only the bands above and below the viewport; drawScene fills the viewport itself.
	 */
	public final void drawBackdrop(Graphics g) {
		g.setColor(0x3A3A3A);
		g.fillRect(0, 0, BaseCanvas.areaWidth, viewY);
		g.fillRect(0, viewBottom, BaseCanvas.areaWidth, BaseCanvas.areaHeight - viewBottom);
	}

	/**
	 * The rule and trial sets have fixed titles; other sets show the stage number before the last
	 * stage and texts[8] on it.
	 */
	public final void drawStageTitle(Graphics g, int stage) {
		String label;
		switch (this.puzzleSetId) {
			case -3: {
				label = BaseCanvas.texts[6];
				break;
			}
			case -2: {
				label = BaseCanvas.texts[5];
				break;
			}
			default: {
				if (this.stageCount > stage) {
					label = BaseCanvas.texts[7] + "     " + stage;
					break;
				}
				label = BaseCanvas.texts[8];
				break;
			}
		}
		int y = BaseCanvas.screenHeight - this.fonts[6].getHeight() >> 1;
		this.drawCentered(g, BaseCanvas.areaWidth, y, label, 6, 0);
	}

	/**
	 * Blue caption below par, plain at par and red above it, centred vertically.
	 */
	public final void drawStageProgress(Graphics g, int current, int target) {
		int font;
		String label;
		if (current < target) {
			font = 7;
			label = BaseCanvas.texts[10];
		} else if (current == target) {
			font = 6;
			label = BaseCanvas.texts[9];
		} else {
			font = 8;
			label = BaseCanvas.texts[11];
		}
		int y = BaseCanvas.screenHeight - this.fonts[font].getHeight() >> 1;
		this.drawCentered(g, BaseCanvas.areaWidth, y, label, font, 0);
	}

	/**
	 * Draws the timer label and, one small line lower, the mm'ss time.
	 */
	public final void drawTimer(Graphics g, int x, int y) {
		String time = this.formatTime(this.elapsedSeconds());
		this.fonts[0].draw(g, BaseCanvas.texts[23] + ":", x, y, 0);
		int nextY = y + (this.fonts[0].getHeight() + 3);
		this.fonts[0].draw(g, time, x, nextY, 0);
	}

	/**
	 * Renders the board base into the buffers and flushes it before filling them again with the
	 * board cells and the wall, then draws the main buffer, the marks and the actor with the
	 * camera transform. The viewport is cleared first, and g3d is released even after an
	 * exception.
	 */
	public final void drawScene(Graphics g, AffineTrans cameraTrans, Vector3D cameraPos) {
		try {
			BaseCanvas.clipTo(g, viewX, viewY, viewWidth, viewHeight);
			g.setColor(0);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
			BaseCanvas.g3d.bind(g);
			this.figureLayout.setAffineTrans(cameraTrans);
			this.board.render(this.mainBuffer, this.markBuffer, cameraPos);
			this.mainBuffer.render(BaseCanvas.g3d, this.blockTexture, this.figureLayout, this.effect);
			try {
				BaseCanvas.g3d.flush();
			} catch (Exception ex) {
			}
			// The second pass reuses the same buffers after the base has been flushed.
			this.board.renderCells(this.mainBuffer, this.markBuffer, cameraPos);
			this.cubes.render(this.mainBuffer, this.markBuffer, cameraPos);
			this.mainBuffer.render(BaseCanvas.g3d, this.blockTexture, this.figureLayout, this.effect);
			this.markBuffer.render(BaseCanvas.g3d, this.blockTexture, this.figureLayout, this.effect);
			this.actor.render(BaseCanvas.g3d, this.figureLayout, this.effect, cameraTrans);
			try {
				BaseCanvas.g3d.flush();
			} catch (Exception ex) {
			}
			BaseCanvas.resetClip(g);
		} catch (Exception ex) {
		}
		BaseCanvas.g3d.release(g);
	}

	/**
	 * Adds a floor strip, a column at the right edge and a front wall, all sliding in from behind
	 * the last row as floor grows.
	 */
	public final void buildGrid(PrimitiveBuffer pb, int floor, int alternate, int depth) {
		int step = depth / alternate;
		int width = this.board.getWidth();
		int height = this.board.getHeight();
		int rows = this.board.getRows();
		int edgeX = width << 9;
		// For 6 rows, depth 2560 and 10 steps: step 256, so floor 0 puts the strip at 3072 + 2560
		// = 5632 and floor 10 at 3072, just behind the last row.
		int baseZ = (rows << 9) + depth - floor * step;
		int[] vtx = new int[12];
		for (int col = 0; col < width; col++) {
			int cellX = col << 9;
			vtx[0] = 0 + cellX;
			vtx[1] = 0;
			vtx[2] = 0 + baseZ;
			vtx[3] = 0 + cellX;
			vtx[4] = 0;
			vtx[5] = 512 + baseZ;
			vtx[6] = 512 + cellX;
			vtx[7] = 0;
			vtx[8] = 512 + baseZ;
			vtx[9] = 512 + cellX;
			vtx[10] = 0;
			vtx[11] = 0 + baseZ;
			pb.append(vtx, null, floorUvs[0], 0);
		}
		// One 512-unit square per level on the x = width * 512 plane, going up from height 0.
		for (int level = 0; level < height; level++) {
			vtx[0] = 0 + edgeX;
			vtx[1] = 0 - (level << 9);
			vtx[2] = 0 + baseZ;
			vtx[3] = 0 + edgeX;
			vtx[4] = 0 - (level << 9);
			vtx[5] = 512 + baseZ;
			vtx[6] = 0 + edgeX;
			vtx[7] = -512 - (level << 9);
			vtx[8] = 512 + baseZ;
			vtx[9] = 0 + edgeX;
			vtx[10] = -512 - (level << 9);
			vtx[11] = 0 + baseZ;
			pb.append(vtx, null, floorUvs[0], 0);
		}
		// The front wall stands one cell behind the floor strip and covers every column and level.
		int frontZ = baseZ + 512;
		for (int level = 0; level < height; level++) {
			int cellY = level << 9;
			for (int col = 0; col < width; col++) {
				int cellX = col << 9;
				vtx[0] = 0 + cellX;
				vtx[1] = 0 - cellY;
				vtx[2] = 0 + frontZ;
				vtx[3] = 0 + cellX;
				vtx[4] = -512 - cellY;
				vtx[5] = 0 + frontZ;
				vtx[6] = 512 + cellX;
				vtx[7] = -512 - cellY;
				vtx[8] = 0 + frontZ;
				vtx[9] = 512 + cellX;
				vtx[10] = 0 - cellY;
				vtx[11] = 0 + frontZ;
				pb.append(vtx, null, floorUvs[0], 0);
			}
		}
	}

	/**
	 * Draws the HUD around the viewport: stage and score counter above left, turns over par above
	 * right, step bars below right and, for external sets only, the timer.
	 */
	public final void drawHud(Graphics g) {
		this.drawMoveCounter(g, viewX + 6, viewY - 28);
		this.drawStageProgressBars(g, viewRight - 24, viewY - (this.fonts[3].getHeight() << 1) - 1, this.cubes.turns, this.cubes.par);
		int barX = viewRight - 6;
		int barY = viewBottom + 3;
		int score = this.board.getScore();
		int limit = Stage.getLimit();
		// Step bars show the score within the current step limit, for example score 7 with limit 5
		// fills 2.
		this.drawStepBars(g, barX, barY, score % limit, limit);
		int timerX = BaseCanvas.screenWidth - this.fonts[0].measure(BaseCanvas.texts[23] + ":000");
		int timerY = barY + 7;
		if (this.puzzleSetId > 0) {
			this.drawTimer(g, timerX, timerY);
		}
	}

	/**
	 * Draws a 16 px box with the stage label (fixed texts for the rule and trial sets and for the
	 * last stage), one 7x10 box per wall filled up to the current one, and the total score
	 * right-aligned under them.
	 */
	private void drawMoveCounter(Graphics g, int x, int y) {
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, 16, 16);
		int attempt = this.getAttempts();
		String label;
		if (this.puzzleSetId == -3) {
			label = BaseCanvas.texts[34];
		} else if (this.puzzleSetId == -2) {
			label = BaseCanvas.texts[35];
		} else if (attempt == this.stageCount) {
			label = BaseCanvas.texts[36];
		} else {
			label = "" + attempt;
		}
		int labelWidth = this.fonts[6].measure(label);
		int labelHeight = this.fonts[6].getHeight();
		this.fonts[6].draw(g, label, x + (16 - labelWidth >> 1) + 1, y + (16 - labelHeight >> 1), 0);
		int boxX = x + 18 + 1;
		int boxY = y;
		int count = this.puzzlesPerStage;
		int current = this.puzzleIndex;
		// Walls up to and including the current index are filled, so the first wall already shows
		// one filled box.
		for (int i = 0; i < count; i++) {
			if (i <= current) {
				g.setColor(0x00C3FF);
				g.fillRect(boxX + 9 * i, boxY, 7, 10);
				g.setColor(0xFFFFFF);
				g.drawRect(boxX + 9 * i, boxY, 7, 10);
			} else {
				g.setColor(0xFFFFFF);
				g.drawRect(boxX + 9 * i, boxY, 7, 10);
			}
		}
		int total = this.scoreHud.totalScore;
		String text = "" + total;
		int right;
		// With fewer than six walls the score still ends 54 px after the first box, the width of
		// six boxes.
		if (count >= 6) {
			right = boxX + 9 * count;
		} else {
			right = boxX + 54;
		}
		int textX = right - this.fonts[0].measure(text);
		this.fonts[0].draw(g, "" + total, textX, boxY + 12, 0);
	}

	/**
	 * Draws current over target as a fraction with an 18 px rule, blue below target, white at it
	 * and red above.
	 */
	public final void drawStageProgressBars(Graphics g, int x, int y, int current, int target) {
		int lineY = y + this.fonts[3].getHeight();
		int font = 3;
		if (current < target) {
			font = 4;
			g.setColor(0x00C3FF);
			g.drawLine(x, lineY, x + 18, lineY);
		} else if (current == target) {
			g.setColor(0xFFFFFF);
			g.drawLine(x, lineY, x + 18, lineY);
		} else {
			font = 5;
			g.setColor(0xFF6A74);
			g.drawLine(x, lineY, x + 18, lineY);
		}
		String top = "" + current;
		int topWidth = this.fonts[font].measure(top);
		this.fonts[font].draw(g, top, x + (18 - topWidth >> 1), y, 0);
		String bottom = "" + target;
		int bottomWidth = this.fonts[font].measure(bottom);
		this.fonts[font].draw(g, bottom, x + (18 - bottomWidth >> 1), lineY, 0);
	}

	/**
	 * Draws totalSteps - 1 bars leftward from x, 12 px apart; the first actualSteps are red and
	 * the rest white.
	 */
	public final void drawStepBars(Graphics g, int x, int y, int actualSteps, int totalSteps) {
		for (int i = 0; i < totalSteps - 1; i++) {
			if (i < actualSteps) {
				g.setColor(0xFF6A74);
				int barX = x - (i + 1) * 12;
				g.fillRect(barX, y, 10, 4);
				g.setColor(0);
				g.drawRect(barX, y, 10, 4);
			} else {
				g.setColor(0xFFFFFF);
				int barX = x - (i + 1) * 12;
				g.fillRect(barX, y, 10, 4);
				g.setColor(0);
				g.drawRect(barX, y, 10, 4);
			}
		}
	}

	/**
	 * Centres the heading and the items vertically with a half-line gap after the heading, and
	 * draws the item at selected in the font two slots higher; -1 highlights nothing.
	 */
	public final void drawMenu(Graphics g, String[] lines, int selected, int size) {
		int y = BaseCanvas.screenHeight - this.fonts[size].getHeight() * (lines.length + 1) - (this.fonts[size].getHeight() >> 1) >> 1;
		this.drawCentered(g, BaseCanvas.areaWidth, y, lines[0], size, 0);
		y += this.fonts[size].getHeight() + (this.fonts[size].getHeight() >> 1);
		for (int i = 1; i < lines.length; i++) {
			// selected counts from the first item after the heading, hence i - 1.
			int font = selected == i - 1 ? size + 2 : size;
			this.drawCentered(g, BaseCanvas.areaWidth, y, lines[i], font, 0);
			y += this.fonts[font].getHeight();
		}
	}

	/**
	 * Appends the names of the set bits 1 to 2048 to src, separated by commas; for 10 this adds
	 * "1,3", and for a mask with none of those bits src is returned unchanged.
	 */
	public final String appendKeyNames(String src, int mask) {
		int[] bits = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048 };
		String[] names = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#" };
		boolean any = false;
		for (int i = 0; i < bits.length; i++) {
			if ((mask & bits[i]) != 0) {
				if (any) {
					src = src + ",";
				}
				src = src + names[i];
				any = true;
			}
		}
		return src;
	}

	/**
	 * Draws the string centred in width with the given font and returns its left x, which
	 * drawLevelSelect uses to place the arrows.
	 */
	private int drawCentered(Graphics g, int width, int y, String str, int font, int anchor) {
		int x = width - this.fonts[font].measure(str) >> 1;
		this.fonts[font].draw(g, str, x, y, anchor);
		return x;
	}

	/**
	 * Reads four bytes with one read call; swap false joins them low byte first and true high byte
	 * first. A failure returns 0.
	 */
	public static final int readInt(InputStream is, boolean swap) {
		try {
			byte[] buf = new byte[4];
			is.read(buf);
			int value;
			// Each byte is masked to 0..255 before shifting, so high bits do not spread into the
			// other bytes.
			if (!swap) {
				value = buf[0] & 0xff | (buf[1] & 0xff) << 8 | (buf[2] & 0xff) << 16 | (buf[3] & 0xff) << 24;
			} else {
				value = (buf[0] & 0xff) << 24 | (buf[1] & 0xff) << 16 | (buf[2] & 0xff) << 8 | buf[3] & 0xff;
			}
			return value;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Writes val as four bytes, low byte first unless swap is set; failures are ignored.
	 */
	public static final void writeInt(OutputStream os, int val, boolean swap) {
		try {
			byte[] buf = new byte[4];
			if (!swap) {
				buf[0] = (byte) (val >> 0 & 0xff);
				buf[1] = (byte) (val >> 8 & 0xff);
				buf[2] = (byte) (val >> 16 & 0xff);
				buf[3] = (byte) (val >> 24 & 0xff);
			} else {
				buf[3] = (byte) (val >> 0 & 0xff);
				buf[2] = (byte) (val >> 8 & 0xff);
				buf[1] = (byte) (val >> 16 & 0xff);
				buf[0] = (byte) (val >> 24 & 0xff);
			}
			os.write(buf, 0, buf.length);
		} catch (Exception ex) {
		}
	}

	// Combines an indexed image and a palette into an 8-bit BMP texture.
	public static final Texture buildTexture(byte[] imageData, byte[] paletteData, boolean forModel) {
		ByteArrayInputStream stream = null;
		byte[] word = new byte[2];
		byte[] magic = new byte[4];
		int bits = 0;
		int width = 0;
		int height = 0;
		int colors = 0;
		try {
			(stream = new ByteArrayInputStream(imageData)).read(magic);
			// The image resource starts with the magic "MIMG" and then the bit depth, width and
			// height as little-endian ints, 16 bytes in all.
			if (!new String(magic).equals("MIMG")) {
				return null;
			}
			bits = IqGameScreen.readInt(stream, false);
			width = IqGameScreen.readInt(stream, false);
			height = IqGameScreen.readInt(stream, false);
			stream.close();
			stream = null;
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e_) {
			}
		}
		System.gc();
		try {
			(stream = new ByteArrayInputStream(paletteData)).read(magic);
			// The palette resource starts with "MPLT" and a little-endian colour count, 8 bytes in
			// all.
			if (!new String(magic).equals("MPLT")) {
				return null;
			}
			colors = IqGameScreen.readInt(stream, false);
			stream.close();
			stream = null;
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e_) {
			}
		}
		System.gc();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			word[0] = 'B';
			word[1] = 'M';
			out.write(word, 0, word.length);
			// BMP headers take 54 bytes, 14 for the file header and 40 for the info header, plus 4
			// bytes per palette entry: 256 colours give 54 + 1024 = 1078.
			int headerSize = 54 + 4 * colors;
			int pixelSize = width * height * (bits / 8);
			IqGameScreen.writeInt(out, headerSize + pixelSize, false);
			IqGameScreen.writeInt(out, 0, false);
			IqGameScreen.writeInt(out, headerSize, false);
			IqGameScreen.writeInt(out, 40, false);
			IqGameScreen.writeInt(out, width, false);
			IqGameScreen.writeInt(out, height, false);
			// One plane, and the bit count is written as 8 whatever bits said.
			word[0] = 1;
			word[1] = 0;
			out.write(word, 0, word.length);
			word[0] = 8;
			word[1] = 0;
			out.write(word, 0, word.length);
			IqGameScreen.writeInt(out, 0, false);
			IqGameScreen.writeInt(out, pixelSize, false);
			IqGameScreen.writeInt(out, 0, false);
			IqGameScreen.writeInt(out, 0, false);
			IqGameScreen.writeInt(out, colors, false);
			IqGameScreen.writeInt(out, 0, false);
			// The palette follows its 8-byte header and the pixels follow the image's 16-byte
			// header, both copied as stored.
			out.write(paletteData, 8, paletteData.length - 8);
			out.write(imageData, 16, imageData.length - 16);
			byte[] bmp = out.toByteArray();
			return new Texture(bmp, forModel);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Formats seconds as mm'ss with two digits each, capping at 5999; 125 gives "02'05" and 6000
	 * or more gives "99'59".
	 */
	public final String formatTime(int seconds) {
		if (seconds <= 0) {
			return "00'00";
		}
		if (seconds >= 6000) {
			seconds = 5999;
		}
		int minutes = seconds / 60;
		int rest = seconds % 60;
		String minuteText = "" + minutes;
		String secondText = "" + rest;
		String result = "";
		for (int i = 0; i < 2 - minuteText.length(); i++) {
			result = result + "0";
		}
		result = result + minuteText;
		result = result + "'";
		for (int i = 0; i < 2 - secondText.length(); i++) {
			result = result + "0";
		}
		return result + secondText;
	}

	/**
	 * Restarts the clock from now; a true argument starts it paused, so it reads 0 until
	 * resumeClock.
	 */
	public final void setClockRunning(boolean paused) {
		this.clockStart = System.currentTimeMillis();
		if (!paused) {
			this.clockPausedAt = 0L;
			this.clockPaused = false;
			return;
		}
		this.clockPausedAt = this.clockStart;
		this.clockPaused = true;
	}

	/**
	 * Freezes the reading at the current time.
	 */
	public final void pauseClock() {
		this.clockPausedAt = System.currentTimeMillis();
		this.clockPaused = true;
	}

	/**
	 * Moves the start forward by the paused time, so pausing at 10000 ms and resuming at 13000 ms
	 * shifts the start by 3000 ms.
	 */
	public final void resumeClock() {
		long now = System.currentTimeMillis();
		this.clockStart += now - this.clockPausedAt;
		this.clockPaused = false;
	}

	/**
	 * Running clocks measure up to now, paused ones up to the pause time.
	 */
	public final long elapsedMillis() {
		if (!this.clockPaused) {
			return System.currentTimeMillis() - this.clockStart;
		}
		return this.clockPausedAt - this.clockStart;
	}

	/**
	 * Whole seconds, capped at 5999 to match formatTime.
	 */
	public final int elapsedSeconds() {
		int seconds = (int) (this.elapsedMillis() / 1000L);
		if (seconds < 6000) {
			return seconds;
		}
		return 5999;
	}

	/**
	 * Reads a resource of another application by numeric id and name; any failure returns null,
	 * and the connection and stream are closed either way.
	 */
	public static final byte[] readJarResource(int id, String name) {
		Connection connection = null;
		InputStream stream = null;
		try {
			InputConnection input = (InputConnection) Connector.open("jar://" + id + "/" + name, Connector.READ);
			connection = input;
			stream = input.openInputStream();
			// Read to the end of the stream, since available() need not report the full length.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int read;
			while ((read = stream.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads a resource from this application's jar; getResourceAsStream gives null for a missing
	 * name, and the resulting exception leaves the result null.
	 */
	private byte[] readResource(String name) {
		InputStream stream = null;
		byte[] data = null;
		try {
			stream = this.getClass().getResourceAsStream("/" + name);
			byte[] buffer = new byte[256];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;
			while ((read = stream.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, read);
			}
			data = out.toByteArray();
		} catch (Exception ex) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex) {
			}
		}
		return data;
	}

	static {
		new AffineTrans();
		// Monospace system fonts used for the loading caption and the tutorial text.
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Five rows of eight texture coordinates each.
		blockUvs = new int[][] {
			new int[] { 96, 96, 96, 96, 96, 96, 96, 96 },
			new int[] { 64, 0, 64, 63, 127, 63, 127, 0 },
			new int[] { 0, 0, 0, 63, 63, 63, 63, 0 },
			new int[] { 0, 64, 0, 127, 63, 127, 63, 64 },
			new int[] { 96, 96, 96, 127, 127, 127, 127, 96 } };
		// buildFloor and buildGrid use only row 0.
		floorUvs = new int[][] {
			new int[] { 64, 0, 64, 63, 127, 63, 127, 0 },
			new int[] { 64, 64, 64, 95, 95, 95, 95, 64 },
			new int[] { 96, 64, 96, 95, 127, 95, 127, 64 },
			new int[] { 96, 64, 96, 95, 127, 95, 127, 64 },
			new int[] { 64, 96, 64, 127, 95, 127, 95, 96 } };
		markUvs = new int[] { 96, 96, 96, 127, 127, 127, 127, 96 };
		// Replay byte positions at which the tutorial stops to show text, one per tutorial text.
		// They are compared with replayPos, which starts at 8, so 7 frames play before the first
		// text at 15.
		tutorialFrames = new int[] { 15, 25, 45, 489, 560, 580, 660, 1180, 1218, 1450, 1512, 1686, 1740, 1750 };
		logoFrame = 0;
		stageNumber = 0;
	}
}
