/*
 * Runs a fighting game on one 240x320 canvas. run() sleeps 20 ms, asks for a repaint at most every
 * 80 ms and then re-queues itself with callSerially. paint() takes one queued key state and
 * switches on gameStatus to a case that both draws that screen and reacts to its keys. Level
 * loading is spread over many frames by loadGameResources, which fills static tables of sprites,
 * entities, properties, fonts and one level chunk. In a fight, updateGame steps scripts and spawns
 * section actors from a fixed pool of 30 shells linked through index arrays, paintWorld draws them
 * sorted by depth over a tiled background, and drawForeground adds the HUD. Menus share one slide
 * animation (setLayoutRow, advanceSlide, confirmStep) that holds each choice back until the
 * slide-out ends, and screens pass state to each other through static fields such as gameStatus,
 * stateFlags and selectedSlot.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen game canvas that draws and steps the game. Every clip and layout constant assumes a
 * 240x320 screen. Most state is static, so there is one shared set of game state, not one per
 * instance.
 * Screens draw through the shared static screenGraphics. Each update method both paints a frame
 * and handles that frame's keys.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Created in the constructor for the 240x320 screen. paint calls its update before any screen
	 * logic, and when it sets exitRequested the game state is saved and the app destroyed. Screens
	 * 136 and 138 paint its menu or dialog and forward the soft keys to it.
	 */
	private static Keys resources = null;
	/**
	 * Taken again from the Graphics passed to paint on every frame, so it always wraps the current
	 * target. drawClippedImage draws through it for every transform other than 0.
	 */
	private static DirectGraphics directGraphics;
	/**
	 * Cleared while the pause menu (state 11) is drawn, and set again by resumeGame and when the
	 * detail view backs out into a fight.
	 */
	public static boolean active = true;
	/**
	 * Money, inventory, equipment and unlock state. It is created once in loadResources and saved
	 * at exit, after purchases and upgrades, and at story checkpoints.
	 */
	public static GameState gameState;
	/**
	 * Shared message overlay. While it is visible, keyPressed hands keys to it instead of the
	 * queue and paint clears the frame's key state, so no screen reacts to keys beneath it.
	 */
	public static Dialog dialog;
	/**
	 * Key script of three steps (built with 3) that state 110 walks: each step waits for a
	 * sequence of keys and may then show a follow-up text.
	 */
	private static Slots keyScript;
	/**
	 * Every item definition, indexed by item number. loadItems builds it from the property table.
	 * Shop lists and the inventory store these indexes as decimal strings.
	 */
	public static Item[] items;
	private static Image backgroundImage;
	static boolean paused;
	/**
	 * Names read from /GLIName.lst, indexed by GLI number. loadGli passes the name to Npc.load
	 * when it creates that entity.
	 */
	private static String[] gliNames;
	// GLI indexes that belong to each hero slot
	final static byte[][] slotGlis = {
			 { 12, -99, 9 }
		,  { 6, 9 }, { -99, 9 }, { -99, 9 }, { -99, 9 }
		,  { 16, -99, 17, -99, 9 }
	};
	/**
	 * Number of names read from /GLIName.lst, which is also the length of entities and the upper
	 * end of the GLI loading steps.
	 */
	static int gliCount;
	/**
	 * One entity per GLI, null until loadGli creates it. resetLevel(true) nulls all of them, so
	 * every level load creates again the entities it needs.
	 */
	public static Npc[] entities;
	/**
	 * Sprite table parsed from /a.bin. An entry whose flag has the high bit set holds the same
	 * object as an earlier entry, so giving one of them a renderer also changes the shared ones.
	 */
	static SpriteData[] sprites;
	/**
	 * Bytes of the current level's chunk of /c.bin. loadMapData parses it into sections and script
	 * layers, and resetLevel(true) drops it.
	 */
	static byte[] levelData;
	/**
	 * Start byte of each section record inside levelData.
	 */
	static int[] sectionOffsets;
	/**
	 * Four shorts per section, read in the same order as viewBounds. The spawn loop copies them
	 * into Actor.bounds and tests them against the view.
	 */
	static short[] sectionBounds;
	private static int spriteCount;
	/**
	 * The 30 actor shells. They are allocated once and recycled through the free and active lists,
	 * never replaced.
	 */
	static Actor[] actorPool;
	/**
	 * Forward link of whichever list a shell is on, free or active. -1 ends a list.
	 */
	static short[] actorNext;
	/**
	 * Backward link matching actorNext. -1 marks the head of a list.
	 */
	private static short[] actorPrev;
	/**
	 * First shell of the active list, or -1 when no actor is active. New actors are pushed at the
	 * front, so updateGame visits the newest first.
	 */
	static int activeHead;
	/**
	 * First shell of the free list, or -1 when all 30 shells are in use.
	 */
	private static int freeHead;
	/**
	 * Draw-order links rebuilt on every paintWorld call. They are valid only for that frame's
	 * sorted list.
	 */
	private static short[] drawNext;
	/**
	 * Shared cursor for the update loop in updateGame and the draw loop in paintWorld. updateGame
	 * reads the next link into it before calling update, so an actor that removes itself does not
	 * cut the walk short.
	 */
	private static int nextActor;
	/**
	 * Id given to the shell-only actor in each shell. It starts at -64 - i, and each deactivation
	 * subtracts 64, which changes the id while keeping -id & 0x3F equal to the shell index.
	 */
	private static int[] actorIds;
	/**
	 * Number of shells on the active list, raised by activateActor and lowered by deactivateActor.
	 */
	private static int activeCount;
	/**
	 * World size divided by 10, with one entry set at load step 71. The camera's right and bottom
	 * clamps multiply it by 10 again; with the 360x320 stage this equals fullWidths and
	 * fullHeights.
	 */
	private static int[] thumbWidths;
	private static int[] thumbHeights;
	/**
	 * Full world size in pixels; the camera compares against it before clamping.
	 */
	private static int[] fullWidths;
	private static int[] fullHeights;
	static int frameCounter = 0;
	/**
	 * Number of script layers read from the level data; clearLayers sets it to 0.
	 */
	private static int layerCount;
	/**
	 * Per script layer, the step count read from the level data. updateGame ends the running
	 * script once sceneIndex reaches this value.
	 */
	private static short[] layerIds;
	/**
	 * Per layer, how many actor ids follow in layerFrameIds.
	 */
	private static byte[] layerFrameCounts;
	/**
	 * Per layer, the ids of the actors a script binds. Non-negative ids are section numbers;
	 * negative ids name shell-only actors.
	 */
	private static short[][] layerFrameIds;
	/**
	 * Per layer and bound id, a raw block of 8 bytes per tile copied from levelData.
	 */
	static byte[][][] mapData;
	/**
	 * Index of the running script layer, or -1 when none runs.
	 */
	static int activeLayer;
	/**
	 * Script progress: -1 before the script starts, then one more each frame.
	 */
	static int sceneIndex;
	/**
	 * Set to 0 when a script starts and raised by 3 on every later frame.
	 */
	static int scriptTick;
	/**
	 * Section whose actor is removed and flagged 0x40 when the running script ends.
	 */
	static int scriptActorId;
	/**
	 * Actor the camera follows; null leaves cameraX and cameraY as last set.
	 */
	static Actor cameraTarget;
	/**
	 * True while a script holds the game. The camera then keeps the target's position from the
	 * previous frame, and back can release it while paused.
	 */
	private static boolean hasTarget;
	/**
	 * Target position saved for the next camera step, -1 when none is saved.
	 */
	private static int lastTargetX;
	private static int lastTargetY;
	/**
	 * Negative when the camera should use the saved target position; the camera step resets it to
	 * 0.
	 */
	private static int scrollDeltaX;
	private static int scrollDeltaY;
	/**
	 * World x of the screen's left edge. Actor and background drawing subtract it.
	 */
	static int cameraX;
	static int cameraY;
	private static short[] viewBounds = new short[4];
	/**
	 * Centre of the current view, recomputed together with viewBounds.
	 */
	private static int viewCenterX;
	private static int viewCenterY;
	private static boolean skipFlag = false;
	/**
	 * Number of section records in the level; it sizes actorSlots and sectionFlags.
	 */
	private static int sectionCount;
	/**
	 * Flag word per section. The spawn loop reads bits 0x4, 0x10 and 0x400, and bit 0x40 is set
	 * when a script removes the section's actor.
	 */
	static int[] sectionFlags;
	static int level;
	/**
	 * Per section, the shell index of its active actor, or -1 when it has none. activateActor sets
	 * it and deactivateActor clears it.
	 */
	private static short[] actorSlots;
	/**
	 * Counts updateGame calls since the last level reset.
	 */
	private static int updateCount;
	/**
	 * Section that may spawn even when out of view or flagged 0x4; -1 selects none.
	 */
	private static int focusActorIndex = -1;
	/**
	 * Vertical camera shake driven by shakeTicks. shakeAmplitude flips sign every frame, so the
	 * view moves by 4 pixels alternately up and down.
	 */
	private static boolean cameraShaking = false;
	private static int shakeTicks = 0;
	private static int shakeAmplitude = 4;
	/**
	 * Spawn positions in world pixels set by initPlayers. Each is 60 pixels in from its screen
	 * edge.
	 */
	static int leftSpawnX;
	private static int pendingCount;
	static int rightSpawnX;
	/**
	 * Background image tiled horizontally by paintWorld. Loading step 2 loads it and unloadAll
	 * drops it.
	 */
	private Image bgCache;
	/**
	 * Stage width in pixels, set to 360 during loading. initPlayers centres the view on it and
	 * paintWorld tiles enough background to cover it.
	 */
	public static int worldWidth;
	private static int worldHeight;
	private static byte exitCode =  0;
	static boolean quitRequested;
	private static long startTime;
	private static long endTime;
	/**
	 * HP bar images: hp01 for the upper half of health, hp02 for the lower half, and hp03 for the
	 * blinking tip. The first two are each two bars stacked vertically, and drawForeground picks
	 * one half by its source y.
	 */
	private Image hp01Image;
	private Image hp02Image;
	private Image hp03Image;
	private int hp01Width;
	private Image spImage;
	private int spWidth;
	private Image tpImage;
	private int tpWidth;
	private Image num03Image;
	private Image numImage;
	static short[][] tileGrid = {
			{ 0, 54, 104, 68 }, { 0, 52, 75, 68 }, { 0, 28, 81, 68 },
			{ 0, 21, 116, 68 }, { 0, 26, 83, 68 }, { 0, 34, 102, 68 }
	};
	private static Image menuImage;
	private static Image digitsImage;
	private static Image num06Image;
	private static Image bonusImage;
	/**
	 * First HP bar's fill width on the previous frame. A change restarts hpHoldTicks, so the
	 * trailing bar waits 6 frames before moving.
	 */
	private int hpFillWidth;
	private int hpHoldTicks;
	private int hpFillWidth2;
	private int hpHoldTicks2;
	static boolean dirtyFlag;
	static int selectedSlot = 0;
	static int activeSlot = 1;
	/**
	 * Trailing-bar state: index 0 is an x position for the left bar and index 1 a width for the
	 * mirrored right bar.
	 */
	private static short[] hpBarX = new short[2];
	private static short[] spBarX = new short[2];
	private static short[] tpBarX = new short[2];
	/**
	 * Counters that gate the trailing bars. Each reaches 1 on its first increment, so the bars
	 * move 3 pixels on every frame.
	 */
	private static short hpBarDelay = 0;
	private static short hpBarDelay2 = 0;
	private static short spBarDelay = 0;
	private static short spBarDelay2 = 0;
	private static short barDelay = 0;
	private static short barDelay2 = 0;
	private int hpHalf2;
	/**
	 * One flag per side, cleared each time the stock digits are drawn.
	 */
	static boolean[] blinkFlags = new boolean[2];
	/**
	 * Round clock in frames. checkRoundEnd lowers it by one per frame and scores the round when it
	 * reaches 0.
	 */
	static int countdown;
	/**
	 * Win mark positions: entries 0 and 1 for the first side's marks, 2 and 3 for the second
	 * side's.
	 */
	private static short[] winMarkXs = { 13, 34, 212, 191, };
	private static short[] winMarkYs = { 58, 58, 58, 58, };
	/**
	 * Which actor the running combo follows: 0 none, 1 firstActor, 2 secondActor.
	 */
	private static int comboSide;
	/**
	 * Sprite frame drawn beside the combo counter; both branches that set it choose 21.
	 */
	private static int bonusIcon;
	/**
	 * Combo count seen on the previous frame; resetBonus turns it into a triangular bonus.
	 */
	private static int lastBonus;
	/**
	 * Longest run of secondActor moves counted by countMove. paintScoreScreen turns it into
	 * points.
	 */
	static int bestCount;
	/**
	 * Sum of the combo, time and HP bonuses over a match, added after each match won.
	 */
	private static int damageAccum;
	private static int comboCount;
	private static int timeBonus;
	private static int hpBonus;
	private static boolean brawlCleared = false;
	/**
	 * Values copied from the HUD at the end of a challenge fight; hpSnapshot grows by a tenth of
	 * maxHp after each win.
	 */
	static short hpSnapshot;
	static short spSnapshot;
	static short stockSnapshot;
	static short tpSnapshot;
	private boolean exitRequested;
	/**
	 * Stops checkRoundEnd from counting. It is set when the clock runs out and also by startRound.
	 */
	static boolean clockStopped;
	/**
	 * Outcome of the round: 0 first side, 1 second side, 2 draw. checkLevelGoal also handles 3 and
	 * 4.
	 */
	static int roundWinner;
	/**
	 * Set per fighter once it has settled. When both are set and no flash runs, updateRound ends
	 * the round.
	 */
	static boolean[] fightersSettled = new boolean[2];
	/**
	 * Colour of the full-screen flash that paintWorld draws between the layers of depth 10 and
	 * below and the deeper ones.
	 */
	static int flashRed;
	static int flashGreen;
	static int flashBlue;
	/**
	 * Asks paintWorld for one flash frame; paintWorld clears it after drawing.
	 */
	static boolean flashPending;
	/**
	 * True while updateRound steps through flashTimings.
	 */
	static boolean flashRunning = false;
	/**
	 * Rows of {ticks, repeats} for the flash sequence. Both tables start empty.
	 */
	static short[][] flashTimings = new short[0][0];
	/**
	 * Per flashTimings row, the colour read as {green, blue, red}.
	 */
	static short[][] flashColors = new short[0][0];
	/**
	 * Position in the flash sequence: row, frame within the step, and repeats done.
	 */
	private static int stepIndex;
	private static int stepTicks;
	private static int stepCount;
	private static boolean stepDone = false;
	/**
	 * Logic gate for actors: updateGame calls actor.update only while it is 0, and paintWorld
	 * lowers it.
	 */
	static byte mode = 0;
	/**
	 * x just past the last digit of the most recent drawDigits call.
	 */
	private static int digitsEndX;
	/**
	 * Height of each black bar at the top and bottom; 160 covers the whole screen, and 0 shows it
	 * all.
	 */
	static int letterboxHeight;
	/**
	 * Set when the clock runs out with equal HP. The next banner spawn in state 62 uses the odd
	 * kind and clears it.
	 */
	static boolean roundDrawn = false;
	/**
	 * One flag per fighter; both must be set before state 62 or 130 spawns the round banner.
	 */
	static boolean[] entranceDone = new boolean[2];
	static int keyHoldTime = 0;
	static short cursorFrame;
	/**
	 * Tutorial progress: tutorialStep counts steps done and tutorialDone marks the end.
	 */
	static boolean tutorialDone;
	static int tutorialStep;
	/**
	 * Guide actor created for the tutorial. Its y places the text bubble and its action gates the
	 * step checks.
	 */
	private static Actor tutorialActor;
	/**
	 * Mode bits. The mode menu sets 1 for tutorial, 4 for story, 16 for brawl and 64 for
	 * challenge; screens test 8 and 32 as well.
	 */
	private static int stateFlags;
	/**
	 * Tutorial rows: tutorialStride rows per hero, each starting with a step kind.
	 */
	static short[][] tutorialSteps;
	/**
	 * Rows per hero in tutorialSteps, taken from property row 0.
	 */
	static int tutorialStride;
	/**
	 * Level loading step for state 9, from 0 up to 100.
	 */
	private static int loadStep = 0;
	/**
	 * Current screen. setGameStatus is the only writer shown, and every paint switches on it.
	 */
	static int gameStatus;
	/**
	 * Raised once per completed frame. Blinks test its parity and the letterbox speeds scale with
	 * it.
	 */
	static int frameTick = 0;
	/**
	 * Screen left by the last setGameStatus call; the detail view returns to it.
	 */
	private static int previousStatus;
	static Graphics graphics;
	private int blinkTimer;
	private boolean loadFinished;
	/**
	 * Actor of the running cut-in dialogue, set by loadScene. State 16 ends when it reports
	 * Actor.finished.
	 */
	private static Actor cutInActor = null;
	/**
	 * Page count and current page of the cut-in text; menuIndex comes from Dialog.paginate.
	 */
	static byte menuIndex = 0;
	static byte menuIndex2 = 0;
	/**
	 * Speaker of the previous cut-in record. A change of speaker makes loadScene create the actor
	 * with its intro variant.
	 */
	private static byte lastSpeaker = -1;
	/**
	 * Hit shake: hitShakeTicks counts down and hitShaking stays true while it is above 0.
	 */
	private static int hitShakeTicks = 0;
	private static boolean hitShaking = false;
	/**
	 * Screen to return to after pause. pauseGame and hideNotify store it and resumeGame restores
	 * it.
	 */
	private static int returnScene;
	private static int vibrateStrength;
	private int transitionStep;
	private boolean transitionIn;
	private boolean transitionOut;
	private Image titleImage;
	static Image arrowsImage = null;
	private Image logoImage;
	private Image arrowImage;
	private Image frameImage;
	private Image panelImage;
	private byte panelIndex;
	private byte[] panelStates;
	private byte iconIndex;
	private Image portraitImage;
	private int portraitFrame;
	private Actor backdrop;
	private Image faceImage;
	private Image nameImage;
	private short dialogWidth;
	private Image cursorImage;
	private boolean cursorVisible;
	private int cursorBlink;
	/**
	 * Slide offsets, one per frame. Rows 0 and 1 are used when mainMode is 0, rows 2 and 3 when it
	 * is 1. Row 0 starts content 240 pixels to the right, overshoots by 10 and settles at 0. Row 1
	 * bounces, then moves it out to 250 pixels left.
	 */
	private static int[][] layoutTable = {
			{ -240, -200, -160, -120, -60, -40, 0, 3, 7, 10, 7, 3, 0 },
			{ 0, -3, -7, -10, -7, -3, 0, 30, 140, 240, 250 },
			{ 120, 70, 30, 0, -10, -7, -3, 0 },
			{ 0, 3, 7, 10, 7, 3, 0, -30, -140, -240, -250 }
	};
	private int slideIndex;
	private int slideStep;
	private boolean sliding;
	private boolean slideDone;
	private int stageCount;
	private static int unlockedStage = 0;
	static byte gameMode = 0;
	private boolean stageCleared;
	private static int timeLimit = 120;
	private int timeLeft;
	private int timeTicks;
	private int resultScore;
	private int resultBonus;
	private static boolean resultShown = false;
	private int resultStep;
	private Image resultImage;
	private Image winImage;
	private Image loseImage;
	private Image rankImage;
	private Image starImage;
	private int rankIndex;
	private int starCount;
	private boolean newRecord;
	private boolean recordSaved;
	/**
	 * Shared generator for hero rolls and tip choice.
	 */
	private static Random random = new Random();
	private int shakeX;
	private int shakeY;
	private boolean showHelp;
	private boolean showPause;
	private boolean showConfirm;
	private int bottomSelection;
	private static int confirmResult;
	private boolean helpLoaded;
	private int helpPage;
	private Image helpImage;
	private static int helpScroll = 0;
	private int helpLines;
	private Vector helpText;
	private int textX;
	private int textY;
	private boolean textWrapped;
	private byte textColor;
	private Image textBoxImage;
	private int textBoxX;
	private int textBoxY;
	private int textBoxWidth;
	private int textBoxHeight;
	private int textLineCount;
	/**
	 * Line spacing of scrolling paragraphs and the step of one scroll press.
	 */
	private static int lineHeight = 21;
	private int listX;
	private int listY;
	private int listTop;
	private int listSelected;
	private int listCount;
	private int listVisible;
	private int listScroll;
	private String[] listItems;
	private boolean listLoaded;
	private Image listImage;
	private String[] optionNames;
	private Image optionImage;
	private static int optionIndex = 0;
	private boolean vibrationOn;
	private boolean optionsChanged;
	private Image shopImage;
	private int shopIndex;
	private int shopCount;
	private int shopX;
	private int shopY;
	private int shopPrice;
	private int shopStock;
	private int shopPage;
	private int shopPageCount;
	private Image itemBoxImage;
	private Image buyImage;
	private Image soldImage;
	private boolean purchased;
	/**
	 * x of the scrolling description text; it restarts at 190 after leaving the box, and
	 * panelOffset is the step per frame.
	 */
	private static int panelX = 190;
	private static int panelOffset = 4;
	private Image barImage;
	private Image barFillImage;
	private Image barEdgeImage;
	private int barValue;
	private boolean barFlash;
	private boolean barFull;
	private boolean barEmpty;
	private int[] barColors;
	private Image effectImage;
	private short effectX;
	private short effectY;
	private byte effectFrame;
	private byte effectType;
	private String[] messages;
	private boolean messageShown;
	private boolean messageWaiting;
	private int messageIndex;
	private int messageTimer;
	private int messageX;
	private static short speedFactor = 1;
	private boolean fastMode;
	private static short speedTimer;
	/**
	 * Cursor animation: two frames, each shown for two calls.
	 */
	private static short[] cursorFrames = { 0, 0, 1, 1 };
	private static boolean slowMotion;
	private boolean bossMode;
	private boolean bossDefeated;
	private boolean bossWarning;
	private boolean bossEntered;
	private int bossTimer;
	private boolean continueShown;
	private int continueTimer;
	private Image continueImage;
	private Image yesImage;
	private Image noImage;
	private Image gameOverImage;
	private int shadowOffset;
	private Image splashImage;
	static Image propsImage;
	private static Vector itemNames;
	private static int textCacheSize;
	/**
	 * Font set on the Graphics at the start of every paint.
	 */
	private static Font menuFont = Font.getFont(0, 0, 8);
	private static int fontHeight;
	private static int fontAscent;
	private static int textLeft;
	private static int textTop;
	private static int textRight;
	private static int textWidth;
	private static int lineSpacing;
	private static int pageLines;
	/**
	 * Ring buffer of key-state snapshots written by enqueueKey and read by pollKeyQueue.
	 */
	private static int[] keyQueue = new int[6];
	private static int pageCount;
	/**
	 * Story level table, indexed by storyStage when a story fight loads.
	 */
	private static byte[] levelOrder = new byte[7];
	/**
	 * Chunks in /c.bin per level. The sizes of all levels below the current one are summed to find
	 * its chunk; for level 2 that is 5 + 5 = 10.
	 */
	private static byte[] groupSizes = { 5, 5, 8, 1, 1, 1 };
	private static byte[] saveData;
	private static int saveSize;
	/**
	 * UTF strings read from /s.bin.
	 */
	public static String[] labels;
	/**
	 * Property table from /properties.bin. Row 0 holds the tutorial stride and row 73 the item
	 * count, with item records from row 74; rows are nulled after use.
	 */
	private static short[][] packedData;
	/**
	 * One flag byte per sprite entry from /a.bin. The high bit means the entry shares the sprite
	 * at the index in the low seven bits.
	 */
	private static byte[] spriteFlags;
	static boolean firstRun = true;
	/**
	 * Glyph strings. Each string is an array of one-character arrays, the form drawGlyph takes;
	 * gameFont comes from the menu or game font file.
	 */
	static char[][][] gameFont;
	/**
	 * Glyph strings from /loadingfont.bin, used for the menu, help and tip texts.
	 */
	static char[][][] fontGlyphs;
	static int languageIndex = 0;
	private static DataInputStream resourceStream;
	/**
	 * Track index currently playing, -1 when none. playMusic returns early when asked for this
	 * track.
	 */
	private static int currentMusic = -1;
	/**
	 * Player of the current track; stopMusic closes it and sets it to null.
	 */
	private static Player player = null;
	/**
	 * Base names of the tracks. Fights play index 5 plus the opponent or hero slot.
	 */
	private static String[] musicNames = { "/game_menu", "/game_menu", "/game_win", "/game_lose", "/game_menu",
			"/hero05", "/hero05", "/hero05", "/hero05", "/hero05", "/hero05", "/hero05", "/hero05", "/hero05",
			"/hero05", "/hero05" };
	/**
	 * Pairs of bytes. keyCount is half the length, and paint compares keyBits with the first byte
	 * of each pair.
	 */
	private byte[] flagBytes;
	/**
	 * One flag per flagBytes pair, created when a story run starts.
	 */
	private boolean[] keyFlags;
	private static int keyCount;
	/**
	 * Sound setting: 5 plays music and 0 keeps silent; playMusic does nothing for any other value.
	 */
	private static int soundLevel = 2;
	private int frameDelay;
    private static int leftSpawnY;
    private int rightSpawnY;
    private static byte shakeTimer = 0;
    /**
     * Time at the start of the current run() tick.
     */
    private static long frameStart;
    /**
     * Time of the last repaint request; run() compares frameStart against it.
     */
    private static long lastRepaint;
    private int hpHalf;
    /**
     * Graphics of the frame being painted, set at the start of paint. The static drawing helpers
     * all draw into it.
     */
    static Graphics screenGraphics;
    private int lastSelection;
    /**
     * Set when the canvas is hidden. paint then only draws the resume prompt, and keyPressed
     * swallows keys until FIRE or 5.
     */
    private boolean waitingForResume;
    private int pageIndex;
    /**
     * True while the pause menu's quit confirmation shows.
     */
    private boolean quitConfirmOpen;
    /**
     * True while a screen was entered from the pause menu, so backing out returns there instead of
     * to the main menu.
     */
    private boolean fromPauseMenu;
    private int splashTimer;
    private Image menuBgImage;
    private Image menuCursorImage;
    private byte arrowFrame;
    private int choiceIndex;
    private Image dialogImage;
    private Image headImage;
    private Image nameBoxImage;
    private boolean dialogOpen;
    private static int menuStep;
    private boolean loadingDone;
    private int loadProgress;
    private int loadTarget;
    private int scrollPos;
    private int scrollTarget;
    private int scrollSpeed;
    private Image mapImage;
    private Image mapMarkImage;
    private Image mapFrameImage;
    private Image mapIconImage;
    private Image mapPathImage;
    private int slideInX;
    private int slideInY;
    private boolean slideBack;
    private int flashTimer;
    private int flashCount;
    private boolean confirmShown;
    private boolean exitShown;
    private boolean helpShown;
    private static int randomValue1;
    private boolean beeVisible;
    private int beeX;
    private static int tipIndex;
    private int beeFrame;
    private int beeTimer;
    private boolean tipShown;
    private byte tipFrame;
    private Image tipImage;
    private int tipX;
    private int tipY;
    private int stepSize;
    private int stepLimit;
    private int stepCounter;
    private int lastStep;
    private int boxLeft;
    private int boxTop;
    private int boxRight;
    private int boxBottom;
    private int boxOffsetX;
    private int boxOffsetY;
    private int boxSelection;
    private String[] portraitPaths;
    private Image tabImage;
    private boolean tabChanged;
    private boolean tabLocked;
    private boolean tabPressed;
    private Image slotImage;
    private Image bagImage;
    private Image bagCursorImage;
    private Image bagFrameImage;
    private boolean bagOpen;
    private Image itemIconImage;
    private Image itemFrameImage;
    private Image itemArrowImage;
    private Image priceImage;
    private short itemCount;
    private short itemTotal;
    private byte itemPage;
    private byte itemRow;
    private int shopScroll;
    private boolean buyConfirm;
    private boolean sellConfirm;
    private boolean notEnoughMoney;
    private Image resultNumImage;
    private Image resultStarImage;
    private Image resultFrameImage;
    private int resultTimer;
    private Image resultBgImage;
    static int textIndex;
    private static short challengeFights;
    private static short challengeWins;
    static short challengeRound;
	private static int idleTicks;
	private Vector itemList;
    private int pendingIndex;
    private int resultIndex;
    static int cursorX;
    static boolean stateFlag;
    static int counter1;
    static int counter2;
    static boolean redrawFlag;
    static boolean resetFlag;
    static int counterAB;
    static int coinCount;
    private int lastStatus;
    private static int shakeFrames;
    /**
     * Step counter of the menu loaders 121 and 122, up to 100. setGameStatus resets it.
     */
    private static int loadingStep;
    private Image buttonImage;
    private Image splashTop;
    private Image splashBottom;
    private Image soundKeysImage;
    private byte bounceIndex;
    /**
     * Vertical bounce of the sound title on screen 100, one entry per frame: 0 up to 4 and back.
     */
    private byte[] bounceOffsets;
    private Image secondLogo;
    private byte logoTimer;
    private Image firstLogo;
    /**
     * Highlighted entry of the main menu, 0 to 5.
     */
    private int mainMenuIndex;
    /**
     * True while the main menu's exit confirmation shows.
     */
    private boolean exitConfirm;
    /**
     * Highlighted entry of the mode menu: 0 tutorial, 1 story, 2 brawl, 3 challenge.
     */
    private static int modeIndex;
    /**
     * Lives in story mode; retrying after a lost match spends one, never below 0.
     */
    static byte livesLeft;
    private boolean tutorialMode;
    private int listCursor;
    private int arrowBob;
    private static boolean showingDetail;
    /**
     * Stage of hero select: 0 choosing the hero, 3 choosing the bottom option, -1 after the battle
     * starts.
     */
    private int selectStage;
    /**
     * Opponent roll: rolling is true while it runs, and rollCount counts draws up to 15.
     */
    private int rollCount;
    private int rollTick;
    private boolean heroChosen;
    private boolean rolling;
    /**
     * True once the roll has finished and the bottom options show.
     */
    private boolean listOpened;
    private static int transitionTick;
    private int imageAnchor;
    private Vector candidateList;
    /**
     * Opponent chosen by the last roll.
     */
    private int rolledSlot;
    /**
     * Makes the menu loader show hint text 2 once; it is set the first time the ending is shown.
     */
    private boolean showHintOnce;
    /**
     * Sound option on the settings screen: 0 on, 1 off.
     */
    private int soundChoice;
    /**
     * Ready menu column: 0 status, 1 bag, 2 shop.
     */
    private static int columnIndex;
    private Image listFrame;
    static Image menuDigitsImage;
    /**
     * Key word compared with flagBytes in story mode.
     */
    private static int keyBits;
    private static int stateBits;
    static int spareCounter;
    static int glyphIndex;
    private static int bobAmount;
    private Image activateBackImg;
    /**
     * Current horizontal shift of the sliding menu. Screens draw at x - slideOffset.
     */
    private int slideOffset;
    private Image flashIcon;
    private Image chooseBoxImg;
    /**
     * Slide progress: step indexes the layoutTable row, done is set after its last entry, and
     * finished marks a confirmed slide-out.
     */
    private int step;
    private int row;
    private boolean done;
    private boolean finished;
    /**
     * Chooses the pair of layoutTable rows: 0 for rows 0 and 1, 1 for rows 2 and 3.
     */
    private int mainMode;
    /**
     * Action chosen on a menu, run once the slide-out completes.
     */
    private int nextState;
    /**
     * Story progress. Loading a story fight reads levelOrder at this index and then raises it.
     */
    static byte storyStage;
    private int inputIndex;
    private int inputOffset;
    private static boolean ignoreInput;
    /**
     * Selected row of the hero, opponent and AI-level selector on the training screen.
     */
    private int debugRow;
    private Image heroNameImg;
    private Image heroIconImg;
    private Image heroChooseBoxImg;
    private Image rezhanBarImg;
    private Image backgroundImg;
    /**
     * Slide positions of the hero columns, from -50 and 290 toward the centre in steps of 5.
     */
    private int slideX;
    private int slideRight;
    private boolean leftDone;
    private boolean rightDone;
    private static int glowX;
    private int glowFrame;
    private Image glowImage;
    private int flashIndex;
    private int scrollOffset;
    private Image trainingModeChooseImg;
    /**
     * Text viewport of the help, about and challenge screens: dragBaseX, dragBaseY, dragWidth and
     * dragHeight give the clip box.
     */
    private int dragWidth = 180;
    private Image boxDownImage;
    private Image selectedSlotImage;
    private Image bannerImage;
    /**
     * Text id of the current cut-in record; its glyph string is 28 + sceneTextId.
     */
    private static int sceneTextId;
    private static int powerLevel;
    /**
     * Highlighted pause menu entry, 0 to 4.
     */
    private int pauseCursor;
	/**
	 * Highlighted entry of the story menu, 0 or 1.
	 */
	private byte titleCursor;
	private int tutorialIndex;
	/**
	 * Soft-key labels for help, about and settings: 2 draws only the right-hand label.
	 */
	private int softKeyType = 2;
	/**
	 * Sub-state of the help screen; -1 shows the scrolling text.
	 */
	private int dragStart = -1;
	private int dragBaseX = 30;
	private int dragBaseY = 80;
	private int dragHeight = 120;
	/**
	 * Scroll of the viewport text in pixels, moved by lineHeight per press and never below 0.
	 */
	private int dragOffset;
	/**
	 * y just below the drawn text. Scrolling down is allowed while it lies past dragBaseY +
	 * dragHeight.
	 */
	private int dragEnd;
	/**
	 * Sub-state of the about screen; -1 shows the scrolling text.
	 */
	private int listState = -1;
	/**
	 * Set by loadReadyMenuImages; drawHeroSlots draws nothing until it is true.
	 */
	private boolean imagesLoaded;
	/**
	 * Three ready-menu columns; their count bounds columnIndex.
	 */
	private String[] menuItems;
	private Image highlightImage;
	/**
	 * One flag per ready-menu panel, set when that panel is opened with OK.
	 */
	private boolean statusPanelOpen;
	private boolean bagPanelOpen;
	private boolean shopPanelOpen;
	private Image cursorBoxImage;
	private int cursorBaseX;
	private int cursorBaseY;
	private int itemCursorX;
	private int itemCursorY;
	private Image heroItemsBack;
	private Image heroItemsChoose;
	/**
	 * Picks the cell image for drawGrid: heroItemsBack when true, itemBoxImage otherwise.
	 */
	private boolean drawBackdrop;
	private Image labelImage;
	/**
	 * x where the scrolling description text starts. Cursor moves set it to 220 so the text
	 * restarts at the right.
	 */
	private int textScrollX;
	/**
	 * True while the cursor is on an item grid.
	 */
	private boolean gridFocused;
	/**
	 * Status panel: choosingSlot picks one of the four equipment slots, inSubMenu picks an
	 * inventory item.
	 */
	private boolean choosingSlot;
	/**
	 * Inventory row cursor: the visible column (0 to 4) plus the scroll gives the list index.
	 */
	private short visibleColumn;
	private short columnOffset;
	private byte indexX;
	private byte indexY;
	/**
	 * True while the bag or shop tab bar has focus.
	 */
	private boolean menuActive;
	/**
	 * True while the bag panel's tabs are being chosen.
	 */
	private boolean choosingTab;
	/**
	 * Bounce phase of the arrows, 0 to 3.
	 */
	private int arrowTick;
	/**
	 * Selected tab: 0, 1 or 2.
	 */
	private int tabIndex;
	/**
	 * Row scroll of the bag and shop grids, starting at 1; the first visible row is scrollRow - 1.
	 */
	private static short scrollRow;
	private Image moneyBackImage;
	private Image moneyIconImage;
	private Image detailImage;
	private Image shopingStrImage;
	private int visitedIndex;
  static int tickCount;
  static boolean soundEnabled;
  private int boxRows;
  private int boxCols;
  private int cellWidth;
  private int cellHeight;
  /**
   * True while the status panel is choosing an item for the selected slot.
   */
  private boolean inSubMenu;
  /**
   * Copy of the item cursor position, written each status panel frame.
   */
  private int[] tilePos;
  /**
   * Three inventory tab names; their count bounds tabIndex.
   */
  private String[] menuLabels;
  private int tabArrowTick;
  /**
   * True while the bag's item confirm panel shows.
   */
  private boolean confirmMode;
  /**
   * Index into cursorFrames, advanced on each cursor draw.
   */
  private static short cursorAnimFrame;
  /**
   * True while the detail view shows the selected item's panel.
   */
  private static boolean inDetailView;
  /**
   * Index of the item under the cursor, recomputed from the cursor position while a grid has
   * focus.
   */
  private int itemIndex;
  static boolean needsRepaint;
  static int textCount;
  /**
   * Description ids step by this factor: an item with text id t uses glyph string 84 + 2 * (t -
   * 1).
   */
  private static final int TEXT_LINE_FACTOR = 2;
  /**
   * Line height in pixels passed to drawTextLines by most text calls.
   */
  private static final int TEXT_LINE_SPACING_FACTOR = 19;
    static boolean initialized;
    private static String[] textLines;
    static int tick;
    private static short[] animTable;
    static boolean soundOn;
    static short[][] mapLayers;
    static boolean vibrateOn;
    /**
     * Makes actorHasInput, isHeld and isDoubleTapped return false for every actor.
     */
    static boolean inputLocked;
    private int gridRowCount;
    private int gridCols;
    /**
     * Shop state: tradeChoiceOpen shows the buy or sell choice, detailActive the item panel, and
     * buying selects the buy list.
     */
    private boolean tradeChoiceOpen;
    private boolean detailActive;
    private boolean arrowVisible;
    /**
     * Buy or sell choice, stored as the arrow's y offset: 0 for buy, 32 for sell.
     */
    private int menuChoice;
    private boolean buying;
    private int arrowOffset;
    /**
     * Input for actors other than firstActor, filled through addScriptPress, addScriptHold and
     * addScriptDoubleTap.
     */
    private static int scriptPressedKeys;
    private static int scriptDoubleTapKeys;
    private static int scriptHeldKeys;
    /**
     * Keys down in the state taken this frame.
     */
    private static int heldKeys;
    /**
     * Keys that went down this frame; screens test them through isKeyPressed.
     */
    private static int pressedKeys;
    /**
     * Keys reported as a double tap on this frame only.
     */
    private static int doubleTapKeys;
    /**
     * Last press that could start a double tap, with framesSincePress counting frames since it.
     */
    private static int lastPressedKeys;
    private static int framesSincePress;
    /**
     * Live key state, updated on every key event. It is queued on each change and reused when the
     * queue is empty.
     */
    private static int keyQueueFallback;
    /**
     * Queue ends: head is read, tail is written, and both equal means empty.
     */
    private static int queueTail;
    private static int queueHead;
    static boolean fontLoaded;
	private int innerColor;
	static boolean hasExtra;
	public static boolean repaintAll = true;
	private static Image backImage;
	static short[] mapCells;
	static short[] mapTiles;
	private static short[] mapLinks;
	static int mapWidth;
	private static int mapHeight;
	private static short[] mapExtra;
	private static int mapExtraCount;
	static int worldTick;
	static int stageIndex;
	private int hudScrollX;
	private int hpBarStep;
	private int hudScrollY;
	private int spBarStep;
	/**
	 * Index of the current level's chunk in /c.bin, summed from groupSizes; resetLevel(true) sets
	 * it to 0.
	 */
	private static int sceneGroup;
	static int stateTimer;
	/**
	 * Table of 4-byte end offsets from /c.bin, one per chunk.
	 */
	private static byte[] chunkOffsets;
	private static int chunkCount;
	static boolean fromMenu;
	static {
		// The returned Font is not kept.
		Font.getFont(0, 1, 16);
	}
	/**
	 * Allocates the 30 shells and their parallel link and id arrays once. resetActorList then
	 * threads every shell onto the free list.
	 */
	private static void initActorPool() {
		actorPool = new Actor[30];
		actorNext = new short[30];
		actorPrev = new short[30];
		drawNext = new short[30];
		actorIds = new int[30];
		for (int i = 0; i < 30; i++) {
			actorPool[i] = new Actor();
		}
		resetActorList();
	}
	// Links all shells into the free list; the active list starts empty.
	private static void resetActorList() {
		activeCount = 0;
		for (int i = 0; i < 30; i++) {
			actorNext[i] = (short) (i + 1);
			actorPrev[i] = (short) (i - 1);
			actorPool[i].slot = -1;
			actorPool[i].reset();
			// Shell 3 starts with id -67, and -(-67) & 0x3F gives back 3, which updateGame uses to
			// find the shell from an id.
			actorIds[i] = (-64) - i;
		}
		// Closes both ends of the free list, which runs 0, 1, ..., 29.
		actorPrev[0] = -1;
		actorNext[29] = -1;
		activeHead = -1;
		freeHead = 0;
	}
	/**
	 * Moves the head of the free list to the front of the active list. A non-negative actorId is a
	 * section: it gets a shell only when it has no actor yet or forceNew is set, and actorSlots
	 * records the shell. A negative actorId makes a shell-only actor that takes its id from
	 * actorIds. It returns null with both lists unchanged when no shell is free or the shell's
	 * activate refuses.
	 */
	static Actor activateActor(int actorId, boolean forceNew) {
		short shellIndex;
		// freeHead -1 means all 30 shells are in use.
		if ((shellIndex = (short)freeHead) < 0) {
			return null;
		}
		// activate runs before any link changes, so a refusal leaves the shell at the head of the
		// free list.
		if ((actorId < 0 || forceNew || actorSlots[actorId] < 0) && actorPool[shellIndex].activate(shellIndex, actorId)) {
			if (actorId >= 0) {
				actorSlots[actorId] = shellIndex;
			} else {
				// The shell's current id from actorIds becomes both the actor's index and the
				// local actorId, which is negative, so onActivate is not called below.
				actorId = actorPool[shellIndex].index = actorIds[shellIndex];
			}
			// Unlinks the shell from the free list; the new free head loses its back link.
			if ((freeHead = actorNext[shellIndex]) >= 0) {
				actorPrev[freeHead] = -1;
			}
			// Pushes the shell in front of the old active head.
			actorNext[shellIndex] = (short) activeHead;
			if (activeHead >= 0) {
				actorPrev[activeHead] = shellIndex;
			}
			activeHead = shellIndex;
			activeCount++;
			// onActivate runs only for section actors.
			if (actorId >= 0) {
				actorPool[shellIndex].onActivate();
			}
			return actorPool[shellIndex];
		}
		return null;
	}
	/**
	 * Returns a shell to the head of the free list after the actor's deactivate agrees. It returns
	 * null when deactivate refuses or the index is outside the pool, whose exception is swallowed.
	 */
	static Actor deactivateActor(int actorIndex) {
		try {
			if (!actorPool[actorIndex].deactivate()) {
				return null;
			}
			int actorId;
			if ((actorId = actorPool[actorIndex].index) >= 0) {
				// The section loses its actor, so the spawn loop in updateGame may activate it
				// again later.
				actorSlots[actorId] = -1;
			} else {
				// The shell's next id moves 64 lower while -id & 0x3F stays the shell index: -67
				// becomes -131, and 131 & 0x3F is still 3. An old id kept by a script then no
				// longer matches actorIds and is skipped.
				actorIds[actorIndex] -= 64;
			}
			// Unlinks from the active list, moving activeHead when the shell was first.
			if (actorPrev[actorIndex] >= 0) {
				actorNext[actorPrev[actorIndex]] = actorNext[actorIndex];
			} else {
				activeHead = actorNext[actorIndex];
			}
			if (actorNext[actorIndex] >= 0) {
				actorPrev[actorNext[actorIndex]] = actorPrev[actorIndex];
			}
			// Pushes the shell onto the front of the free list, so the shell just freed is the
			// next one used.
			actorPrev[actorIndex] = -1;
			actorNext[actorIndex] = (short) freeHead;
			if (freeHead >= 0) {
				actorPrev[freeHead] = (short) actorIndex;
			}
			freeHead = actorIndex;
			activeCount--;
			return actorPool[actorIndex];
		} catch (Exception e1) {
			return null;
		}
	}
	/**
	 * Returns the first script layer whose id list contains id, or -1 when no layer lists it.
	 */
	static int findActorGroup(int id) {
		for (int layer = 0; layer < layerCount; layer++) {
			for (int k = 0; k < layerFrameCounts[layer]; k++) {
				if (layerFrameIds[layer][k] == id) {
					return layer;
				}
			}
		}
		return -1;
	}
	/**
	 * Clears the saved camera target: deltas 0 and positions -1 mean nothing is saved.
	 */
	private static void resetScroll() {
		scrollDeltaX = 0;
		scrollDeltaY = 0;
		lastTargetX = -1;
		lastTargetY = -1;
		cameraX = 0;
		cameraY = 0;
	}
	/**
	 * The slot table is cleared up to sectionCount, so actorSlots must be at least that long. The
	 * view rect is zeroed until the camera sets it again.
	 */
	private static void resetLevel() {
		resetActorList();
		updateCount = 0;
		for (int i = 0; i < sectionCount; i++) {
			actorSlots[i] = -1;
		}
		activeLayer = -1;
		sceneIndex = -1;
		scriptActorId = -1;
		cameraTarget = null;
		hasTarget = false;
		resetScroll();
		cameraShaking = false;
		viewBounds[0] = 0;
		viewBounds[1] = 0;
		viewBounds[2] = 0;
		viewBounds[3] = 0;
		System.gc();
	}
	/**
	 * Runs one logic frame in a fixed order: back key during a script, tutorial step checks, actor
	 * or script updates, script start or advance, spawning of section actors near the view, then
	 * the camera. The spawn test uses viewBounds from the previous frame's camera step, since the
	 * camera moves only at the end.
	 */
	private static void updateGame() {
		if (paused && hasTarget) {
			// While a script holds the game (paused and hasTarget), back (131072) releases
			// hasTarget. All key state is then cleared so the press does nothing else this frame.
			if (isKeyPressed(131072)) {
				hasTarget = false;
			}
			clearKeyState();
		}
		int headIndex = activeHead;
		// Tutorial: advance once the player performs the requested input or action.
		if (hasFlag(1) && !tutorialDone) {
			// Each hero has its own block of tutorialStride rows; with stride 10, hero 2 at step 3
			// reads row 23.
			short[] step = tutorialSteps[tutorialStep + selectedSlot * tutorialStride];
			// No step is checked while tutorialActor.action is 17, the animation advanceTutorial
			// starts after each step.
			if (tutorialActor.action != 17) {
				if (step[0] == 0) {
					if (Actor.firstActor.state == 0) {
						// Kind 0 waits for an input while firstActor is in state 0. step[1] 30
						// expects the star mask and 40 the pound mask. Other values expect bit 4 +
						// step[1], so 3 expects 128, the key 3 mask. Value 2 also accepts up and
						// value 5 also accepts FIRE.
						if (step[1] == 30) {
							if (actorHasInput(Actor.firstActor, 16384)) {
								advanceTutorial();
							}
						} else if (step[1] == 40) {
							if (actorHasInput(Actor.firstActor, 32768)) {
								advanceTutorial();
							}
						} else if (step[1] == 2) {
							if (actorHasInput(Actor.firstActor, 1 << (4 + step[1]))) {
								advanceTutorial();
							} else if (actorHasInput(Actor.firstActor, 1)) {
								advanceTutorial();
							}
						} else if (step[1] == 5) {
							if (actorHasInput(Actor.firstActor, 1 << (4 + step[1]))) {
								advanceTutorial();
							} else if (actorHasInput(Actor.firstActor, 1048576)) {
								advanceTutorial();
							}
						} else if (actorHasInput(Actor.firstActor, 1 << (4 + step[1]))) {
							advanceTutorial();
						}
					}
				} else if (step[0] == 1) {
					// Kind 1 waits for an action and depends on the side: when firstActor is left
					// of secondActor, step[1] and step[2] apply. Otherwise rows longer than 3 use
					// step[3] and step[4], and shorter rows fall back to step[1].
					if (Actor.firstActor.posX < Actor.secondActor.posX) {
						tutorialActor.setAnimation(step[2], false);
						if (Actor.firstActor.action == step[1]) {
							advanceTutorial();
						}
					} else if (step.length > 3) {
						tutorialActor.setAnimation(step[4], false);
						if (Actor.firstActor.action == step[3]) {
							advanceTutorial();
						}
					} else if (Actor.firstActor.action == step[1]) {
						advanceTutorial();
					}
				} else if (step[0] == 2) {
					// Kind 2 is kind 1 with the added rule that firstActor's flag 5 must be clear.
					if (Actor.firstActor.posX < Actor.secondActor.posX) {
						tutorialActor.setAnimation(step[2], false);
						if (Actor.firstActor.action == step[1] && !Actor.firstActor.checkFlag(5)) {
							advanceTutorial();
						}
					} else if (step.length > 3) {
						tutorialActor.setAnimation(step[4], false);
						if (Actor.firstActor.action == step[3] && !Actor.firstActor.checkFlag(5)) {
							advanceTutorial();
						}
					} else if (Actor.firstActor.action == step[1] && !Actor.firstActor.checkFlag(5)) {
						advanceTutorial();
					}
				}
			}
		}
		for (; headIndex >= 0; headIndex = nextActor) {
			nextActor = actorNext[headIndex];
			Actor actor = actorPool[headIndex];
			// During a script, only actors whose index is listed for the active layer step their
			// script. An id listed twice steps that script twice.
			if (paused && actor.scriptIndex >= 0 && hasTarget) {
				for (int i = 0; i < layerFrameCounts[activeLayer]; i++) {
					if (layerFrameIds[activeLayer][i] == actor.index) {
						actor.updateScript();
					}
				}
			} else if (mode == 0) {
				// Outside a script, actors update only while mode is 0.
				actor.update();
			}
		}
		if (activeLayer >= 0) {
			// A negative sceneIndex means this script has not started. It first clears scriptIndex
			// on all actors, then binds every id listed for activeLayer, activating placed actors
			// that are not present. An id that gets no actor is skipped.
			if (sceneIndex < 0) {
				for (int node = activeHead; node >= 0; node = actorNext[node]) {
					actorPool[node].scriptIndex = -1;
				}
				sceneIndex = 0;
				scriptTick = 0;
				for (int i = 0; i < layerFrameCounts[activeLayer]; i++) {
					short id = layerFrameIds[activeLayer][i];
					int found;
					if (id >= 0) {
						found = actorSlots[id];
					} else {
						// A negative id carries its shell in the low six bits, but it still has to
						// equal the shell's current actorIds entry. It fails once that shell has
						// been recycled.
						int slotIndex = -id & 0x3F;
						found = ((id == actorIds[slotIndex]) ? slotIndex : -1);
					}
					Actor actor;
					if (found < 0) {
						if (id >= 0) {
							// A listed section without an actor is activated with forceNew, so it
							// joins the script at once.
							actor = activateActor(id, true);
						} else {
							actor = null;
						}
					} else {
						actor = actorPool[found];
					}
					if (actor == null) {
						continue;
					}
					actor.scriptIndex = i;
					actor.scriptPos = 0;
					actor.scriptTicks = 0;
					actor.updateScript();
				}
				sceneIndex = 1;
				// From here the scene advances one step and 3 script ticks per frame until
				// sceneIndex reaches layerIds[activeLayer].
				scriptTick = 3;
				hasTarget = true;
			} else {
				scriptTick += 3;
				// layerIds of the active layer is the script's length. At the end the script's own
				// section is flagged 0x40 and its actor removed, and the camera, pause and focus
				// are all released.
				if (++sceneIndex >= layerIds[activeLayer]) {
					activeLayer = -1;
					sceneIndex = -1;
					short target;
					if ((target = actorSlots[scriptActorId]) >= 0) {
						sectionFlags[scriptActorId] |= 0x40;
						deactivateActor(actorPool[target].slot);
					}
					scriptActorId = -1;
					cameraTarget = null;
					hasTarget = false;
					paused = false;
					focusActorIndex = -1;
				}
			}
		}
		for (int i = 0; i < sectionCount; i++) {
			int flagValue = sectionFlags[i];
			if (actorSlots[i] < 0) {
				// Actors without 0x10 must have their bounds intersect the view rect. In view with
				// neither 0x4 nor 0x400, they spawn at once. Out of view, or flagged 0x4, they
				// spawn only while they are focusActorIndex. Flag 0x400 keeps them from spawning here
				// at all.
				skipActor:{
					checkBounds:{
						if ((flagValue & 0x10) == 0) {
							// Actor.bounds is a shared scratch rectangle, overwritten for each
							// section.
							short[] bounds = Actor.bounds;
							bounds[0] = sectionBounds[i << 2];
							bounds[1] = sectionBounds[(i << 2) + 1];
							bounds[2] = sectionBounds[(i << 2) + 2];
							bounds[3] = sectionBounds[(i << 2) + 3];
							if (!Util.rectsIntersect(viewBounds, bounds)) {
								break checkBounds;
							}
						}
						if ((flagValue & 0x4) == 0 && (flagValue & 0x400) == 0) {
							break skipActor;
						}
					}
					if (focusActorIndex != i || (flagValue & 0x400) != 0) {
						continue;
					}
				}
				activateActor(i, false);
			}
		}
		// Follows cameraTarget, clamped to the world. A negative delta means the position saved on
		// the previous frame is used instead of the live one.
		if (cameraTarget != null) {
			int targetX = ((scrollDeltaX < 0)? lastTargetX : (cameraTarget.posX >> 8));
			int targetY = ((scrollDeltaY < 0)? lastTargetY : (cameraTarget.posY >> 8));
			// Centres horizontally and clamps. With worldWidth 360, target x 200 gives 80, and any
			// x from 240 on pins cameraX at 120.
			if ((targetX -= 120) <= 0) {
				targetX = 0;
			}
			if (targetX >= fullWidths[0] - 240) {
				targetX = thumbWidths[0] * 10 - 240;
			}
			int targetYAdj;
			// Outside gameStatus 36, the view is centred as if it were 38 px taller, which shows
			// the target 19 px lower than centre.
			if (gameStatus != 36) {
				targetYAdj = targetY - (Config.screenHeight + 38) / 2;
			} else {
				targetYAdj = targetY - Config.screenHeight / 2;
			}
			if (targetYAdj <= 0) {
				targetYAdj = 0;
			}
			if (targetYAdj >= fullHeights[0] - Config.screenHeight) {
				targetYAdj = thumbHeights[0] * 10 - Config.screenHeight;
			}
			cameraX = targetX;
			cameraY = targetYAdj;
			// Each shake frame flips the sign of shakeAmplitude before adding it, so cameraY moves
			// -4, +4, -4 until shakeTicks drops below 0.
			if (cameraShaking) {
				cameraShaking = (--shakeTicks >= 0);
				cameraY += (shakeAmplitude = -shakeAmplitude);
			}
			// View rect as left, top, right, bottom in world pixels, used by the spawn bounds
			// test. It changes only while cameraTarget is set.
			viewBounds[0] = (short) cameraX;
			viewBounds[1] = (short) cameraY;
			viewBounds[2] = (short) (cameraX + 240);
			viewBounds[3] = (short) (cameraY + Config.screenHeight);
			viewCenterX = cameraX + 120;
			viewCenterY = cameraY + Config.screenHeight / 2;
			scrollDeltaX = 0;
			scrollDeltaY = 0;
			lastTargetX = -1;
			lastTargetY = -1;
		}
		// Hold the camera on the target's current position for the next frame.
		if (cameraTarget != null && hasTarget) {
			int bx = cameraTarget.posX >> 8;
			// Saves the target position and marks both deltas negative, so the next frame's camera
			// step reads the saved values and then resets them.
			if (-5 < scrollDeltaX) {
				scrollDeltaX = -5;
				lastTargetX = bx;
			}
			int by = cameraTarget.posY >> 8;
			if (-5 < scrollDeltaY) {
				scrollDeltaY = -5;
				lastTargetY = by;
			}
		}
		// Counts completed logic frames since the last reset.
		updateCount++;
	}
    /**
     * Places both fighters for a new round. Both spawn at y 240, the second is created with its
     * last argument true, the two are bound as first and second, and Actor.playersReady is set
     * last.
     */
    private void initPlayers() {
        // Centres the 240-pixel view on a stage worldWidth pixels wide. With 480 this gives
        // cameraX 120, so the players start at x 180 and x 420, each 60 pixels in from a screen
        // edge. Positions are passed in 24.8 fixed point, which is why they are shifted by 8.
        cameraX = worldWidth - 240 >> 1;
        cameraY = 0;
        leftSpawnY = 240;
        rightSpawnY = 240;
        leftSpawnX = cameraX + 60;
        rightSpawnX = cameraX + 240 - 60;
        // Every actor of the previous round is cleared before the two players are created.
        Actor.clearAll();
        Actor first = Actor.create(selectedSlot, 0, leftSpawnX << 8, leftSpawnY << 8, false);
        Actor second = Actor.create(activeSlot, 0, rightSpawnX << 8, rightSpawnY << 8, true);
        first.bindAsFirst();
        second.bindAsSecond();
        Actor.playersReady = true;
    }
    /**
     * Draws the fight world for one frame. It applies the hit shake to cameraY, ticks the mode and
     * shakeTimer pair, tiles the background, builds a depth-sorted draw list, and paints the
     * actors in that order. One flash fill and one tutorial bubble may be inserted into the
     * sequence.
     */
    private void paintWorld(Graphics graphics) {
        // screen shake: alternate the vertical offset while the counter runs down
        if (hitShaking) {
            // The shake counter is decremented before it is tested, so hitShakeTicks 1 runs one
            // last step and then stops. hitShakeTicks << 8 >> 9 is hitShakeTicks / 2. For example,
            // 6 adds 3, 5 subtracts 2, 4 adds 2, 3 subtracts 1.
            hitShaking = --hitShakeTicks > 0;
            if (hitShakeTicks % 2 == 0) {
                cameraY += hitShakeTicks << 8 >> 9;
            } else {
                cameraY -= hitShakeTicks << 8 >> 9;
            }
        }
        // While shakeTimer is still above 0 after its decrement, mode is forced to 0. When it
        // reaches 0, mode steps down by one (floored at 0), and once mode is 0 the timer restarts
        // at 3. updateGame calls actor.update only while mode is 0.
        shakeTimer--;
        if (shakeTimer <= 0) {
            shakeTimer = 0;
            mode--;
            if (mode < 0) {
                mode = 0;
                shakeTimer = 3;
            }
        } else {
            mode = 0;
        }
        // Resets the clip in case the previous frame's drawing left a smaller one.
        graphics.setClip(0, 0, 240, 320);

        // Enough background copies to span worldWidth pixels, scrolled left by cameraX and up
        // by cameraY. For example, worldWidth 480 with a 200-pixel image gives 3 copies.
        for (byte tile = 0; tile < ((worldWidth / bgCache.getWidth()) + 1); tile++) {
            screenGraphics.drawImage(bgCache, 0
                    + (bgCache.getWidth() * tile) - cameraX, -cameraY, 0);
        }
        // link the visible actors into a list ordered by draw depth
        int head = -1;
        // Builds a second linked list through drawNext, sorted by ascending depth, out of the
        // active list that runs through actorNext. Actors with a negative depth are left out
        // and not drawn. The walk stops at the first entry whose depth is not lower, so a new
        // actor goes in front of earlier actors with the same depth.
        for (int index = activeHead; index >= 0; index = actorNext[index]) {
            int depth;
            if ((depth = actorPool[index].depth) >= 0) {
                int cursor = head;
                int prev = -1;
                for (; cursor >= 0 && actorPool[cursor].depth < depth; cursor = drawNext[cursor]) {
                    prev = cursor;
                }
                // No earlier entry had a lower depth, so this actor becomes the new head.
                if (prev < 0) {
                    head = index;
                } else {
                    drawNext[prev] = (short) index;
                }
                drawNext[index] = (short) cursor;
            }
        }

        // nextActor is a static cursor over the sorted list. It ends at -1, and drawNext holds
        // the next link for each entry.
        nextActor = head;
        boolean overlayDone = false;
        boolean bubbleDone = false;
        while (nextActor >= 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            // The list is sorted, so this fires between the last actor of depth 10 or less and the
            // first deeper one. That puts the full-screen fill over the lower layers only.
            // Clearing flashPending limits the fill to one frame per request.
            if (!overlayDone && actorPool[nextActor].depth > 10) {
                overlayDone = true;
                if (Actor.hud[19] != -1 && flashPending) {
                    screenGraphics.setColor(flashRed, flashGreen, flashBlue);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    flashPending = false;
                }
            }
            // At most one text bubble per frame. It appears when the first player-slot or
            // second-player-slot actor is reached while flag 1 is set, and it sits just below
            // tutorialActor's fixed-point Y.
            if ((selectedSlot == actorPool[nextActor].kind || activeSlot == actorPool[nextActor].kind) && hasFlag(1) && !bubbleDone) {
                // The bubble is skipped while tutorialActor.state is 17. bubbleDone is still set,
                // so no later actor retries this frame.
                if (tutorialActor.state != 17) {
                    int frameY = (tutorialActor.posY >> 8) + 3;
                    drawFrame(screenGraphics, 0, frameY, 240, 70);
                    drawTextLines(gameFont[tutorialStep], screenGraphics, 120, (tutorialActor.posY >> 8) + 6, 222, TEXT_LINE_SPACING_FACTOR, 2, 16777215);
                }
                bubbleDone = true;
            }
            // Actors of kind 15 stay in the sorted list but are not painted by this loop.
            if (actorPool[nextActor].kind != 15) {
                actorPool[nextActor].paint(graphics);
            }
            nextActor = drawNext[nextActor];
        }
        screenGraphics.setClip(0, 0, 240, 320);
    }
    /**
     * Sets every per-instance default, builds the bounce and key-flag tables, creates the Keys
     * helper and the logo images, then loads the actor pool, the packed resources and the GLI
     * names before starting at screen 138. Fields not listed here keep Java's defaults.
     */
    public GameCanvas() {
        hpFillWidth = 0;
        hpFillWidth2 = 0;
        hpHalf = 0;
        hpHalf2 = 0;
        exitRequested = false;
        lastSelection = -99;
        pageIndex = 0;
        quitConfirmOpen = false;
        fromPauseMenu = false;
        logoImage = null;
        splashImage = null;
        splashTimer = 0;
        flashIcon = null;
        menuBgImage = null;
        menuCursorImage = null;
        arrowFrame = 0;
        // Offsets 0,1,2,3,4,3,2,1,0 move the sound title on screen 100 down by up to 4 pixels and
        // back over nine frames.
        byte[] offsets = new byte[9];
        offsets[1] = 1;
        offsets[2] = 2;
        offsets[3] = 3;
        offsets[4] = 4;
        offsets[5] = 3;
        offsets[6] = 2;
        offsets[7] = 1;
        bounceOffsets = offsets;
        bounceIndex = 0;
        choiceIndex = 0;
        backdrop = null;
        dialogImage = null;
        headImage = null;
        nameBoxImage = null;
        dialogOpen = false;
        loadingDone = false;
        loadProgress = 0;
        loadTarget = 0;
        scrollPos = 0;
        scrollTarget = 0;
        scrollSpeed = 0;
        mapImage = null;
        mapMarkImage = null;
        mapFrameImage = null;
        mapIconImage = null;
        mapPathImage = null;
        slideInX = -50;
        slideInY = 290;
        slideDone = false;
        slideBack = false;
        flashTimer = 0;
        flashCount = 0;
        confirmShown = false;
        exitShown = false;
        helpShown = false;
        helpPage = 0;
        beeVisible = false;
        beeX = 0;
        firstLogo = null;
        beeFrame = 0;
        beeTimer = 0;
        tipShown = false;
        tipFrame = 0;
        tipImage = null;
        tipX = 0;
        tipY = 0;
        stepSize = 1;
        stepLimit = 2;
        stepCounter = 0;
        lastStep = -1;
        boxLeft = 20;
        boxTop = 85;
        boxRight = 190;
        boxBottom = 115;
        boxOffsetX = 0;
        boxOffsetY = 0;
        boxSelection = -1;
        // These Font results are not kept.
        Font.getFont(32, 0, 8);
        Font.getFont(32, 0, 0);
        Font.getFont(32, 0, 16);
        portraitPaths = new String[]{"/p00.img", "/p01.img", "/p02.img", "/p10.img", "/p11.img", "/p12.img"};
        portraitImage = null;
        menuItems = new String[]{"\u72b6\u6001", "\u80cc\u5305", "\u5546\u5e97"};
        tabImage = null;
        tabChanged = false;
        tabLocked = false;
        tabPressed = false;
        slotImage = null;
        cellWidth = 30;
        cellHeight = 26;
        bagImage = null;
        bagCursorImage = null;
        bagFrameImage = null;
        bagOpen = false;
        itemIconImage = null;
        itemFrameImage = null;
        itemArrowImage = null;
        tilePos = new int[2];
        priceImage = null;
        itemCount = 0;
        itemTotal = 0;
        itemPage = 0;
        itemRow = 0;
        menuLabels = new String[]{"\u836f\u54c1", "\u9053\u5177", "\u4eba\u5076"};
        shopIndex = 0;
        shopPage = 0;
        shopScroll = 0;
        confirmMode = false;
        tradeChoiceOpen = true;
        buyConfirm = false;
        sellConfirm = false;
        notEnoughMoney = false;
        messageTimer = 0;
        messageShown = false;
        messageIndex = 0;
        resultImage = null;
        resultNumImage = null;
        resultStarImage = null;
        resultFrameImage = null;
        resultTimer = 0;
        resultBgImage = null;
        // 26 bytes form 13 pairs. paint compares keyBits only with the first byte of each pair: 0,
        // 11, 25 and so on.
        byte[] flagData = new byte[26];
        flagData[1] = 11;
        flagData[2] = 11;
        flagData[3] = 12;
        flagData[4] = 25;
        flagData[5] = 13;
        flagData[6] = 41;
        flagData[7] = 11;
        flagData[8] = 55;
        flagData[9] = 13;
        flagData[10] = 60;
        flagData[11] = 13;
        flagData[12] = 70;
        flagData[13] = 13;
        flagData[14] = 74;
        flagData[15] = 12;
        flagData[16] = 84;
        flagData[17] = 12;
        flagData[18] = 90;
        flagData[19] = 8;
        flagData[20] = 94;
        flagData[21] = 8;
        flagData[22] = 113;
        flagData[23] = 13;
        flagData[24] = 116;
        flagData[25] = 14;
        flagBytes = flagData;
        (resources = new Keys(Main.instance, 240, 320)).init();
        // Keys is built for the 240x320 screen and initialised before the soft keys are set to -6
        // and -7, the codes keyCodeToFlag maps to 65536 and 131072.
        resources.setSoftKeys(-6, -7);
        firstLogo = createImageSafe("/mifeng.img");
        secondLogo = createImageSafe("/logo.img");
        splashTop = createImageSafe("/soundtitle.img");
        splashBottom = createImageSafe("/soundbox.img");
        soundKeysImage = createImageSafe("/soundkeys.img");
        flashIcon = createImageSafe("/anykeystart.img");
        // The pool must exist before any Actor.create. loadResources fills the sprites,
        // properties, fonts, strings, items, gameState, dialog and keyScript the first screens
        // rely on.
        initActorPool();
        loadResources();
        loadGliNames();
        // The first screen shown is 138, the Keys dialog, followed by the logos.
        setGameStatus(138);
        backgroundImage = createImageSafe("/title.img");
        setFullScreenMode(true);
    }
    final void start() {
        // loadStep is reset before the loop thread starts, so the first pass loads from the
        // beginning.
        loadStep = 0;
        new Thread(this).start();
    }
    private static void quitGame() {
        Main.instance.destroyApp(true);
    }
    /**
     * One tick of the main loop, first run on the thread from start and then queued on the display
     * thread.
     */
    public final void run() {
        frameStart = System.currentTimeMillis();
        if (!quitRequested) {
            // Until Keys reports loaded, only resources.update runs and nothing is repainted.
            if (!Keys.loaded) {
                resources.update();
            } else if (frameStart >= lastRepaint + 80L || frameStart < lastRepaint) {
                // During loading (state 9) lastRepaint is set 75 ms in the past, so the next
                // repaint is due 5 ms later and loading steps come as fast as the 20 ms sleep
                // allows.
                if (gameStatus == 9) {
                    lastRepaint = System.currentTimeMillis() + 5L - 80L;
                } else {
                    lastRepaint = System.currentTimeMillis();
                }
                repaint();
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {}
            // The loop continues by queuing itself on the display thread rather than looping on a
            // thread. Each pass sleeps 20 ms first. Once quitRequested is set, the chain stops and
            // the app is destroyed.
            Display.getDisplay(Main.instance).callSerially(this);
            return;
        }
        stopMusic();
        Main.instance.destroyApp(true);
    }
    protected final void hideNotify() {
        clearKeyState();
        // Outside screens 133 to 135, showing the canvas again brings up the resume prompt until
        // FIRE or 5 is pressed.
        if (gameStatus != 133 && gameStatus != 134 && gameStatus != 135) {
            waitingForResume = true;
        }
        // In scenes 10 and 62 to 66, hiding remembers the scene in returnScene before pauseGame is
        // called. In every other scene, only the music stops.
        if (gameStatus != 10 && gameStatus != 62 && gameStatus != 63
                && gameStatus != 64 && gameStatus != 65 && gameStatus != 66) {
            stopMusic();
            return;
        }
        stopMusic();
        returnScene = gameStatus;
        pauseGame();
    }
    protected final void showNotify() {
    }
    static void setGameStatus(int scene) {
        // previousStatus keeps the scene being left.
        previousStatus = gameStatus;
        gameStatus = scene;
        // Screen 71 refilters the inventory for its column (type -1 for column 0, type 0
        // otherwise) and rebuilds the shop list of type 0.
        switch (scene) {
            case 71:
                if (columnIndex == 0) {
                    gameState.filterByType((byte) -1);
                } else {
                    gameState.filterByType((byte) 0);
                }
                buildItemList(0);
                break;

            // Keys is told to finish before screen 136 paints its menu.
            case 136:
                resources.finish();
                break;

            default:
                break;
        }
        // Scene 61 keeps its counters and load state. Every other scene restarts them and picks a
        // new tipIndex.
        if (gameStatus == 61) {
            return;
        }
        randomValue1 = 0;
        loadingStep = 0;
        loadStep = 0;
        // randomIndex ignores its bounds and always returns 0 to 11.
        tipIndex = randomIndex(0, 11);
    }
    /**
     * Drops the level and HUD images before a level loads. resetLevel(true) also clears the
     * entities, sprite renderers and levelData, and gameFont is nulled so the game font is read
     * again.
     */
    private void unloadAll() {
        resetLevel(true);
        hp01Image = null;
        hp03Image = null;
        spImage = null;
        tpImage = null;
        num03Image = null;
        numImage = null;

        menuImage = null;
        digitsImage = null;
        num06Image = null;
        bonusImage = null;

        System.gc();
        gameFont = null;
        bgCache = null;
    }
    private static void drawBanner() {
        int bannerOffset;
        // The banner bobs between 1 and 2 pixels above the bottom-right corner as frameTick
        // alternates.
        if (frameTick % 2 == 0) {
            bannerOffset = 1;
        } else {
            bannerOffset = 2;
        }
        screenGraphics.drawImage(menuImage, 240 - menuImage.getWidth() - 1, 320
                        - menuImage.getHeight() - 1 - bannerOffset, 0);
    }
    /**
     * Binds the HUD sprite (13) to its entity and resets the trailing HP bars: the left one starts
     * at x 4, the right one at full width, from which it shrinks toward the fill.
     */
    private void initBars() {
        sprites[13].renderer = entities[13];
        hpBarX[0] = 4;
        hpBarX[1] = (short) hp01Width;
    }
    /**
     * Draws the fight HUD. The top frame, the two TP bars and the two HP bars with trailing bars
     * are followed by the round number. While Actor.menuActive it also draws the lower SP panel,
     * win marks and stock digits. Pending dialog and the combo counter come last.
     */
    private void drawForeground() {
        // dirtyFlag stays true only while this HUD is being drawn.
        dirtyFlag = true;

        sprites[13].draw(0, 0, 120, 13, false, false);

        int barH = tpImage.getHeight() >> 1;
        // The TP fill is anchored on the right edge of a bar that starts at x 3. For example,
        // tpWidth 80 at half of tpMax gives fillA 40 and fillAX 43. The lower half of the image is
        // the empty track and the upper half is the fill.
        int fillA = Actor.hud[13] * tpWidth / Actor.tpMax;
        int fillAX = 3 + (tpWidth - fillA);
        // The track half is drawn under a clip that starts at the trailing x tpBarX[0], which
        // moves right 3 pixels per frame until it reaches the fill edge fillAX and snaps there
        // when the fill grows.
        screenGraphics.setClip(tpBarX[0], 47, tpWidth, barH);
        drawClippedImage(tpImage, 0, barH, tpImage.getWidth(), barH, 0, 3, 47, 0);
        if (tpBarX[0] < fillAX) {
            if (++barDelay >= 1) {
                tpBarX[0] += 3;
                barDelay = 0;
            }
        } else {
            tpBarX[0] = (short) fillAX;
            barDelay = 0;
        }
        screenGraphics.setClip(fillAX, 47, fillA, barH);
        drawClippedImage(tpImage, 0, 0, tpImage.getWidth(), barH, 0, 3, 47, 0);

        // The second TP bar is mirrored from x 158 and fills from its left edge. Its trailing
        // width grows 3 pixels per frame up to fillB and snaps down at once when fillB shrinks.
        int fillB = Actor.hud[14] * tpWidth / Actor.tpMax;
        screenGraphics.setClip(158, 47, tpBarX[1], barH);
        drawClippedImage(tpImage, 0, barH, tpImage.getWidth(), barH, 0, 158, 47, 0);
        if (tpBarX[1] < fillB) {
            if (++barDelay2 >= 1) {
                tpBarX[1] += 3;
                barDelay2 = 0;
            }
        } else {
            tpBarX[1] = (short) fillB;
            barDelay2 = 0;
        }
        screenGraphics.setClip(158, 47, fillB, barH);
        drawClippedImage(tpImage, 0, 0, tpImage.getWidth(), barH, 2, 158, 47, 0);

        // first player's health; below half it is drawn with the second image set
        int barHalfH = hp01Image.getHeight() >> 1;
        // Health is split into two halves of maxHp, shown on different images. For example,
        // with maxHp 200, hp 150 is drawn as 50 of 100 on hp01Image, filling half the width.
        // hp 60 is drawn as 60 of 100 on hp02Image.
        int lowHp = 0;
        int half = Actor.maxHp >> 1;
        int hp;
        if ((hp = Actor.hud[0]) < half) {
            lowHp = 1;
        } else {
            hp -= half;
        }
        // Crossing the halfway mark restarts the trailing bar at x 4, so the new image set does
        // not show an old trail.
        if (hpHalf != lowHp) {
            hpBarX[0] = 4;
            hpHalf = lowHp;
        }
        if (lowHp == 0) {
            screenGraphics.setClip(4, 31, hp01Image.getWidth(), hp01Image.getWidth());
            drawClippedImage(hp02Image, 0, 0, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
        }
        screenGraphics.setClip(hpBarX[0], 31, hp01Width, barHalfH);
        if (lowHp == 0) {
            drawClippedImage(hp01Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
        } else {
            drawClippedImage(hp02Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
        }
        if (hp <= 0) {
            hp = 0;
        }
        // The fill is right-aligned inside the bar. With hp01Width 100 and 25 of 100, fillWidth is
        // 25 and hpFillX is 79.
        int fillWidth = Math.abs(hp) * hp01Width / half;
        int hpFillX = 4 + (hp01Width - fillWidth);
        screenGraphics.setClip(hpFillX, 31, fillWidth, barHalfH);
        // In the low half, once the remaining fill is narrower than hp03Image, the bar blinks on
        // alternate frameTick values.
        if (fillWidth < hp03Image.getWidth() && lowHp == 1) {
            if (frameTick % 2 == 0) {
                screenGraphics.drawImage(hp03Image, hpFillX, 31, 0);
            } else {
                drawClippedImage(hp02Image, 0, 0, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
            }
        } else if (lowHp == 0) {
            drawClippedImage(hp01Image, 0, 0, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
        } else {
            drawClippedImage(hp02Image, 0, 0, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
        }
        // The trail waits 6 frames after the fill last changed, then moves 3 pixels per frame
        // toward hpFillX.
        if (hpFillWidth != fillWidth) {
            hpHoldTicks = 0;
            hpFillWidth = fillWidth;
        }
        hpHoldTicks++;
        if (hpHoldTicks >= 6) {
            hpHoldTicks = 6;
        }
        if (hpHoldTicks == 6) {
            if (hpBarX[0] < hpFillX) {
                if (++hpBarDelay >= 1) {
                    hpBarX[0] += 3;
                    hpBarDelay = 0;
                }
            } else {
                hpBarX[0] = (short) hpFillX;
                hpBarDelay = 0;
            }
        }
        // State 32 flashes the whole track over the bar on even frameTick values.
        if (Actor.firstActor != null && Actor.firstActor.hasFlags(32)) {
            screenGraphics.setClip(4, 31, hp01Image.getWidth(), barHalfH);
            if (frameTick % 2 == 0) {
                if (lowHp == 0) {
                    drawClippedImage(hp01Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
                } else if (lowHp == 1) {
                    drawClippedImage(hp02Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
                }
            }
        }

        // second player's health, mirrored on the right
        int lowHp2 = 0;
        // This mirrors the first player's bar, anchored at x 150. Here the trailing width starts
        // at the full hp01Width and shrinks by 3 per frame down to fillWidth2.
        int half2 = Actor.maxHp >> 1;
        int hp2;
        if ((hp2 = Actor.hud[1]) < half2) {
            lowHp2 = 1;
        } else {
            hp2 -= half2;
        }
        if (hpHalf2 != lowHp2) {
            hpBarX[1] = (short) hp01Width;
            hpHalf2 = lowHp2;
        }
        if (lowHp2 == 0) {
            screenGraphics.setClip(150, 31, hp01Width, hp01Image.getHeight());
            drawClippedImage(hp02Image, 0, 0, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
        }
        screenGraphics.setClip(150, 31, hpBarX[1], hp01Image.getHeight());
        if (lowHp2 == 0) {
            drawClippedImage(hp01Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
        } else if (lowHp2 == 1) {
            drawClippedImage(hp02Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
        }
        if (hp2 <= 0) {
            hp2 = 0;
        }
        // The right bar fills from x 150 toward the right, drawn mirrored with transform 2.
        int fillWidth2 = Math.abs(hp2) * hp01Width / half2;
        screenGraphics.setClip(150, 31, fillWidth2, barHalfH);
        if (fillWidth2 < hp03Image.getWidth() && lowHp2 == 1) {
            if (frameTick % 2 == 0) {
                drawClippedImage(hp03Image, 0, 0, hp03Image.getWidth(), hp03Image.getHeight(), 2, 150, 31, 0);
            } else if (lowHp2 == 0) {
                drawClippedImage(hp01Image, 0, 0, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
            } else {
                drawClippedImage(hp02Image, 0, 0, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
            }
        } else if (lowHp2 == 0) {
            drawClippedImage(hp01Image, 0, 0, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
        } else {
            drawClippedImage(hp02Image, 0, 0, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
        }
        if (hpFillWidth2 != fillWidth2) {
            hpHoldTicks2 = 0;
            hpFillWidth2 = fillWidth2;
        }
        hpHoldTicks2++;
        if (hpHoldTicks2 >= 6) {
            hpHoldTicks2 = 6;
        }
        if (hpHoldTicks2 == 6) {
            // After the 6-frame hold the right trail shrinks by 3 per frame. It never grows
            // gradually; it snaps to fillWidth2 when HP rises.
            if (hpBarX[1] > fillWidth2) {
                if (++hpBarDelay2 >= 1) {
                    hpBarX[1] -= 3;
                    hpBarDelay2 = 0;
                }
            } else {
                hpBarX[1] = (short) fillWidth2;
            }
        }
        if (Actor.secondActor != null && Actor.secondActor.hasFlags(32)) {
            screenGraphics.setClip(150, 31, hp01Image.getWidth(), barHalfH);
            if (frameTick % 2 == 0) {
                if (lowHp2 == 0) {
                    drawClippedImage(hp01Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
                } else {
                    drawClippedImage(hp02Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
                }
            }
        }
        // hud[8] divided by 12 is drawn centred on x 120 (align 2, no spacing).
        drawDigits(num03Image, Actor.hud[8] / 12, 120, 23, 0, 2, screenGraphics);
        // The lower panel is drawn only while the menu flag is active, and is hidden when flag 4
        // is set and dialog is visible.
        if ((!hasFlag(4) || !dialog.isVisible()) && Actor.menuActive) {
            sprites[13].draw(0, 1, 120, 264, false, false);

            // SP fill for the first side, anchored at x 0. The lower half is clipped to spFill and
            // the upper half to the trailing width spBarX[0], which grows 3 pixels per frame and
            // snaps down when spFill falls.
            int spFill = Actor.hud[6] * spWidth / Actor.spMax;
            int spH = spImage.getHeight() >> 1;
            screenGraphics.setClip(0, 284, spFill, spH);
            drawClippedImage(spImage, 0, spH, spImage.getWidth(), spH, 0, 0, 284, 0);
            screenGraphics.setClip(0, 284, spBarX[0], spH);
            drawClippedImage(spImage, 0, 0, spImage.getWidth(), spH, 0, 0, 284, 0);
            if (spBarX[0] < spFill) {
                if (++spBarDelay >= 1) {
                    spBarX[0] += 3;
                    spBarDelay = 0;
                }
            } else {
                spBarX[0] = (short) spFill;
                spBarDelay = 0;
            }

            // State 64 flashes the full SP track on even frameTick values.
            if (Actor.firstActor != null && Actor.firstActor.hasFlags(64) && frameTick % 2 == 0) {
                screenGraphics.setClip(0, 284, spImage.getWidth(), spH);
                drawClippedImage(spImage, 0, spH, spImage.getWidth(), spH, 0, 0, 284, 0);
            }

            // The second SP bar is mirrored at x 170 and right-aligned: its clips start at 170 +
            // spWidth minus the width.
            int spFill2 = Actor.hud[7] * spWidth / Actor.spMax;
            screenGraphics.setClip(170 + (spWidth - spFill2), 284, spFill2, spH);
            drawClippedImage(spImage, 0, spH, spImage.getWidth(), spH, 2, 170, 284, 0);
            screenGraphics.setClip(170 + (spWidth - spBarX[1]), 284, spBarX[1], spH);
            drawClippedImage(spImage, 0, 0, spImage.getWidth(), spH, 2, 170, 284, 0);
            if (spBarX[1] < spFill2) {
                if (++spBarDelay2 >= 1) {
                    spBarX[1] += 3;
                    spBarDelay2 = 0;
                }
            } else {
                spBarX[1] = (short) spFill2;
                spBarDelay2 = 0;
            }
            if (Actor.secondActor != null && Actor.secondActor.hasFlags(64) && frameTick % 2 == 0) {
                screenGraphics.setClip(170, 284, spImage.getWidth(), spH);
                drawClippedImage(spImage, 0, spH, spImage.getWidth(), spH, 2, 170, 284, 0);
            }
            screenGraphics.setClip(0, 0, 240, 320);
            if (!hasFlag(8)) {
                // The second side's icons start at winMarkXs index 2, so the two sides use separate
                // x positions while sharing winMarkYs.
                for (int slot = 0; slot < Actor.hud[15]; slot++) {
                    sprites[13].draw(0, 2, winMarkXs[slot], winMarkYs[slot], false, false);
                }
                for (int slot = 0; slot < Actor.hud[16]; slot++) {
                    sprites[13].draw(0, 2, winMarkXs[slot + 2], winMarkYs[slot], false, false);
                }
            } else {
                // With flag 8, Ticker.tick icons are laid out in one row. The spacing is the gap
                // between the first two winMarkXs entries.
                for (int slot = 0; slot < Ticker.tick; slot++) {
                    sprites[13].draw(0, 2, winMarkXs[0] + slot * (winMarkXs[1] - winMarkXs[0]), winMarkYs[0], false, false);
                }
            }
            Image leftDigits;
            if (blinkFlags[0]) {
                leftDigits = num06Image;
                blinkFlags[0] = false;
            } else {
                leftDigits = num06Image;
            }
            drawDigits(leftDigits, Actor.hud[4], 5, 267, 0, 0, screenGraphics);
            Image rightDigits;
            if (blinkFlags[1]) {
                rightDigits = num06Image;
                blinkFlags[1] = false;
            } else {
                rightDigits = num06Image;
            }
            drawDigits(rightDigits, Actor.hud[5], 238, 267, 0, 1, screenGraphics);
        }

        dialog.paintPending(screenGraphics, 120, 303);
        // The combo counter appears only from 2 hits up. The icon sits 5 pixels after the last
        // digit, using digitsEndX from that drawDigits call.
        if (Actor.hud[22] > 1) {
            drawDigits(numImage, Actor.hud[22], 10, 75, 0, 0, screenGraphics);
            screenGraphics.setClip(0, 0, 240, 320);

            sprites[8].renderer = entities[8];
            sprites[8].draw(0, bonusIcon, digitsEndX + 5, 70, false, false);

            if (lastBonus != Actor.hud[22] && bonusIcon != 21 && bonusIcon != 21) {
                bonusIcon = 21;
            } else {
                bonusIcon = 21;
            }
            lastBonus = Actor.hud[22];
        }
        dirtyFlag = false;
    }
    /**
     * Shown by state 66 once hud[16] reaches 2: the result sprite frame 6, a black frame and text
     * strings 20 and 21 centred.
     */
    private void paintResult(Graphics graphics) {
        sprites[15].renderer = entities[15];
        sprites[15].draw(0, 6, 120, 176, false, false);
        drawFrame(graphics, 0, 140, 240, 85);
        drawTextLines(gameFont[20], graphics, 120, 156, 320, lineHeight, 2, 16777215);
        drawTextLines(gameFont[21], graphics, 120, 182, 320, lineHeight, 2, 16777215);
        drawSoftKeys(0);
    }
    /**
     * Leaves a fight for the menus. It resets the menu step, the pause and quit flags and
     * gameState, then goes to the menu loader 121, which ends on the mode menu 67.
     */
    private void clearBattle() {
        menuStep = 0;
        this.fromPauseMenu = false;
        this.quitConfirmOpen = false;

        gameState.reset();
        setGameStatus(121);
    }
    private static void drawPanelLabel() {
        if (Actor.menuActive) {
            drawText(fontGlyphs[161], screenGraphics, 208, 301, 240, 19, 0, 0);
        }
    }
    /**
     * Ends a combo: clears the HUD counter and comboSide, banking the triangular bonus only when
     * comboSide is 2.
     */
    static void resetBonus() {
        Actor.hud[22] = 0;
        bonusIcon = 21;
        if (comboSide == 2) {
            // Adds the triangular number of the last count, 1 + 2 + ... + n. For example,
            // lastBonus 4 adds 10. This happens only when comboSide is 2.
            comboCount += ((lastBonus + 1) * lastBonus) / 2;
        }
        lastBonus = 0;
        comboSide = 0;
    }
	/**
	 * Counts consecutive moves by the same actor in hud[22]. comboSide 1 follows firstActor and 2
	 * follows secondActor. A move by the other actor only switches the phase; it neither counts
	 * nor resets hud[22]. Only secondActor's moves raise bestCount.
	 */
	static void countMove(Actor actor) {
        if (comboSide == 0) {
            Actor.hud[22]++;
            if (actor == Actor.firstActor) {
                comboSide = 1;
            } else {
                comboSide = 2;
            }
        } else if ((comboSide == 1 && actor == Actor.firstActor) || (comboSide == 2 && actor == Actor.secondActor)) {
            Actor.hud[22]++;
        } else if (actor == Actor.firstActor) {
            comboSide = 1;
        } else {
            comboSide = 2;
        }
        if (actor == Actor.secondActor && Actor.hud[22] > bestCount) {
            bestCount = Actor.hud[22];
        }
    }
	/**
	 * Clears the three score parts that paintScoreScreen turns into points.
	 */
	static void resetCounters() {
        comboCount = 0;
        timeBonus = 0;
        hpBonus = 0;
    }
    /**
     * Shows the result of a match and handles its keys. Outside challenge mode (flag 64) it lists
     * combo, HP and time points and a total. Challenge mode shows fights, wins and a money score
     * instead. Confirm keys bank money and move on to the next fight or back to the menus,
     * depending on the mode flags.
     */
    private void paintScoreScreen() {
        int white = 0xFFFFFF;
        boolean firstSideWon = roundWinner == 0;

        paintWorld(screenGraphics);
        drawForeground();

        // bestCount n gives n(n + 1) / 10 points, so 4 gives 2.
        int bestPart = (1 + bestCount) * bestCount / 10;
        // Halved, then divided by 6, so hpBonus 30 gives 15/6 = 2.
        int hpPart = (hpBonus >> 1) / 6;
        // Halved, then divided by 2, so timeBonus 10 gives 5/2 = 2.
        int timePart = (timeBonus >> 1) / 2;

        int totalPoints = bestPart + hpPart + timePart;
        // A non-zero Config.level doubles the total.
        if (Config.level != 0) {
            totalPoints = totalPoints + totalPoints;
        }

        int scoreSum = 0;
        // The first pass adds 50 and each later pass doubles, so challengeWins 3 gives 50, 100,
        // 200. challengeWins 0 or less leaves 0. Past 26 passes the value no longer fits in an int
        // and wraps.
        for (short index = 0; index < challengeWins; index++) {
            if (index == 0) {
                scoreSum = scoreSum + (index + 1) * 50;
            } else {
                scoreSum = scoreSum << 1;
            }
        }
        if (Config.level != 0) {
            scoreSum = scoreSum + scoreSum;
        }

        if (!hasFlag(64)) {
            sprites[15].draw(0, 5, 120, 176, false, false);
            drawFrame(screenGraphics, 0, 93, 240, 151);
            drawText(gameFont[24], screenGraphics, 120, 112, 240, 19, 2, white);

            for (byte slot = 0; slot < 3; slot++) {
                drawText(gameFont[slot + 24], screenGraphics, 60, 147 + slot * 23, 240, 19, 2, white);
            }

            drawDigits(digitsImage, bestPart, 118, 150, 1, 0, screenGraphics);
            drawDigits(digitsImage, hpPart, 118, 173, 1, 0, screenGraphics);
            drawDigits(digitsImage, timePart, 118, 195, 1, 0, screenGraphics);
            drawDigits(num06Image, totalPoints, 127, 219, 1, 0, screenGraphics);

            screenGraphics.drawImage(bonusImage, 69, 216, 0);
            drawSoftKeys(resultIndex);
        } else {
            sprites[15].draw(0, 7, 120, 154, false, false);
            drawFrame(screenGraphics, 0, 0, 240, 320);

            if (firstSideWon) {
                drawTextLines(gameFont[14], screenGraphics, 30, 30, 180, TEXT_LINE_SPACING_FACTOR, 0, white);
            } else {
                // Unless the first side won, the bonus is dropped, so the score added on key
                // 0x20000 below is 0.
                scoreSum = 0;
                drawTextLines(gameFont[15], screenGraphics, 30, 30, 180, TEXT_LINE_SPACING_FACTOR, 0, white);
            }

            drawTextLines(gameFont[16], screenGraphics, 40, 130, 240, TEXT_LINE_SPACING_FACTOR, 0, white);
            drawNumber(challengeFights, screenGraphics, 123, 130, white);
            drawTextLines(gameFont[17], screenGraphics, 40, 150, 240, TEXT_LINE_SPACING_FACTOR, 0, white);
            drawNumber(challengeWins, screenGraphics, 123, 150, white);
            drawTextLines(gameFont[18], screenGraphics, 40, 170, 240, TEXT_LINE_SPACING_FACTOR, 0, white);

            if (firstSideWon) {
                drawNumber(scoreSum, screenGraphics, 123, 170, 0xFF0000);
            } else {
                drawNumber(0, screenGraphics, 123, 170, 0xFF0000);
            }

            drawTextLines(gameFont[19], screenGraphics, 40, 190, 240, TEXT_LINE_SPACING_FACTOR, 0, white);

            if (firstSideWon) {
                drawNumber(scoreSum << 1, screenGraphics, 123, 190, white);
            } else {
                drawNumber(0, screenGraphics, 123, 190, white);
            }

            drawClippedImage(
                    arrowsImage,
                    0,
                    0,
                    arrowsImage.getWidth(),
                    arrowsImage.getHeight() >> 1,
                    0,
                    2,
                    318 - (arrowsImage.getHeight() >> 1),
                    0);

            if (firstSideWon) {
                drawClippedImage(
                        arrowsImage,
                        0,
                        arrowsImage.getHeight() >> 1,
                        arrowsImage.getWidth(),
                        arrowsImage.getHeight() >> 1,
                        0,
                        238 - arrowsImage.getWidth(),
                        318 - (arrowsImage.getHeight() >> 1),
                        0);
            }
        }

        if (hasFlag(64)) {
            if (exitRequested) {
                if (dialog.isEmpty()) {
                    clearBattle();
                }
                return;
            }
        } else if (hasFlag(16) && brawlCleared) {
            if (dialog.isEmpty()) {
                clearBattle();
            }
            return;
        }

        // Only 0x10000, 0x100000 and 0x200 (OK, FIRE and 5) go on. Back (0x20000) on a won
        // challenge banks scoreSum, shows it and waits for the dialog to empty.
        if (!isKeyPressed(0x10000) && !isKeyPressed(0x100000) && !isKeyPressed(0x200)) {
            if (isKeyPressed(0x20000) && hasFlag(64) && firstSideWon) {
                gameState.addMoney(scoreSum);
                dialog.addValue(9, scoreSum);
                exitRequested = true;
            }
            return;
        }

        // Story mode banks the points and opens state 127, which closes the letterbox from 0 and
        // then calls applyMenuChoice.
        if (hasFlag(4)) {
            gameState.addMoney(totalPoints);
            letterboxHeight = 0;
            setGameStatus(127);
            return;
        }

        // Brawl removes the beaten opponent from the pool and draws the next one at random. An
        // empty pool ends the brawl with a 1000 money bonus.
        if (hasFlag(16)) {
            gameState.addMoney(totalPoints);
            pickHero(pendingIndex);
            activeSlot = pickRandomItem();
            pendingIndex = activeSlot;

            if (itemList.size() > 0) {
                resetCounters();
                setGameStatus(9);
            } else {
                // With no items left, brawlCleared routes later frames into the wait-and-close
                // branch above instead of handling keys again.
                brawlCleared = true;
                dialog.addValue(10, 1000);
                gameState.addMoney(1000);
            }
            return;
        }

        // A challenge win removes the opponent from the pool. The pool is refilled without the
        // player's hero once empty, and the stored HP grows by a tenth of maxHp for the next
        // fight. A loss only shows 0 and waits for the dialog.
        if (hasFlag(64)) {
            if (firstSideWon) {
                addFlags(32);
                pickHero(pendingIndex);
                activeSlot = pickRandomItem();
                pendingIndex = activeSlot;

                if (itemList.size() <= 0) {
                    initHeroMenuItems();
                    pickHero(selectedSlot);
                    activeSlot = pickRandomItem();
                    pendingIndex = activeSlot;
                }

                hpSnapshot = (short) (hpSnapshot + Actor.maxHp / 10);
                resetCounters();
                setGameStatus(9);
            } else {
                dialog.addValue(9, 0);
                exitRequested = true;
            }
        }
    }
    /**
     * Each flashTimings row is {ticks, repeats}. stepDone is true for one frame after every ticks+1
     * frames, and that happens repeats times before the next row. Row {3, 2} therefore lasts 9
     * frames, the last one advancing the index.
     */
    private void updateRound() {
        // The clock check runs before the settle test, so a round scored this frame can end on the
        // same frame.
        checkRoundEnd();

        // Once both fighters have settled the round ends, but not while a flash sequence runs.
        if (fightersSettled[0] && fightersSettled[1] && !flashRunning) {
            endRound();
            setGameStatus(65);
            idleTicks = 0;
        }

        if (flashRunning) {
            if (stepIndex < flashTimings.length) {
                if (stepCount < flashTimings[stepIndex][1]) {
                    if (stepTicks < flashTimings[stepIndex][0]) {
                        stepTicks++;
                        stepDone = false;
                    } else {
                        stepDone = true;
                        stepTicks = 0;
                        stepCount++;
                    }
                } else {
                    stepIndex++;
                    stepTicks = 0;
                    stepCount = 0;

                    if (stepIndex >= flashTimings.length) {
                        flashRunning = false;
                        stepDone = true;
                    }
                }
            }

            // Rechecked because the last row clears flashRunning, which keeps stepIndex inside
            // flashColors. flashColors needs at least as many rows as flashTimings.
            if (flashRunning) {
                flashPending = true;
                flashGreen = flashColors[stepIndex][0];
                flashBlue = flashColors[stepIndex][1];
                flashRed = flashColors[stepIndex][2];
            }
        }
    }
	/**
	 * Spawns the result banner once the deciding fighter's animation has ended. Cases 0 and 3 wait
	 * on firstActor, 1 on secondActor, 2 on both grounded and 4 on firstActor grounded. Each spawn
	 * clears Actor.resultPending, and case 0 also banks time and HP for the score.
	 */
	private static void checkLevelGoal() {
        switch (roundWinner) {
            case 0:
                if (Actor.isActive(Actor.firstActor) && Actor.firstActor.animEnded) {
                    playMusic(2, 1);
                    // Shift binds looser than +, so x is (120 + cameraX) << 8. 48640 is 190 << 8
                    // in the same 8-bit fixed point.
                    Actor.create(8, 7, 120 + cameraX << 8, 48640, false);
                    Actor.resultPending = false;
                    timeBonus += Actor.hud[8] / 12;
                    hpBonus += Actor.hud[0];
                }
                break;
            case 1:
                if (Actor.isActive(Actor.secondActor) && Actor.secondActor.animEnded) {
                    playMusic(3, 1);
                    Actor.create(8, 9, 120 + cameraX << 8, 48640, false);
                    Actor.resultPending = false;
                }
                break;
            case 2:
                if (Actor.isGrounded(Actor.secondActor) && Actor.secondActor.animEnded
                        && Actor.isGrounded(Actor.firstActor) && Actor.firstActor.animEnded) {
                    Actor.create(8, 8, 120 + cameraX << 8, 48640, false);
                    Actor.resultPending = false;
                }
                break;
            case 3:
                if (Actor.isActive(Actor.firstActor) && Actor.firstActor.animEnded) {
                    Actor.create(8, 7, 120 + cameraX << 8, 48640, false);
                    Actor.resultPending = false;
                }
                break;
            case 4:
                if (Actor.isGrounded(Actor.firstActor) && Actor.firstActor.animEnded) {
                    Actor.create(8, 9, 120 + cameraX << 8, 48640, false);
                    Actor.resultPending = false;
                }
                break;
        }
    }
	/**
	 * Counts down only while flag 2 is clear, no abort is set and gameStatus is 10. A tie gives
	 * mode 2. After the tie test, >= behaves as >, so mode 0 means hud[0] led and mode 1 means
	 * hud[1] led. clockStopped stops any further counting.
	 */
	private static void checkRoundEnd() {
        if (hasFlag(2) || clockStopped || gameStatus != 10) {
            return;
        }
        countdown--;
        if (countdown <= 0) {
            countdown = 0;
            if (Actor.hud[0] == Actor.hud[1]) {
                roundDrawn = true;
                roundWinner = 2;
            } else if (Actor.hud[0] >= Actor.hud[1]) {
                roundWinner = 0;
                Actor.hud[15]++;
            } else if (Actor.hud[0] < Actor.hud[1]) {
                roundWinner = 1;
                Actor.hud[16]++;
            }
            flashRunning = false;
            clockStopped = true;
        }
	}
	/**
	 * Starts the flash sequence from its first row. stepDone true makes isTransitionDone report
	 * ready on the first check.
	 */
	static void startRound() {
        // clockStopped stays set, so checkRoundEnd does not count down until it is cleared.
        clockStopped = true;
        flashRunning = true;
        stepIndex = 0;
        stepTicks = 0;
        stepCount = 0;
        stepDone = true;
	}
	/**
	 * Asks for one flash frame with green set to kind and red and blue 0. first and second are not
	 * read.
	 */
	static void setFrame(int kind, int first, int second) {
        flashPending = true;
        flashGreen = kind;
        flashBlue = 0;
        flashRed = 0;
	}
	/**
	 * Always true outside a flash sequence; during one, true only on the frames where a step
	 * completed.
	 */
	static boolean isTransitionDone() {
        if (flashRunning) {
            return stepDone;
        }
        return true;
	}
	// The image is a strip of ten equal-width digit glyphs, 0 to 9.
	static void drawDigits(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String text = Integer.toString(value);

        // Align 0 writes left to right from x, align 1 right-aligns so the last digit ends at x,
        // and align 2 centres on x. spacing goes between glyphs. With digit width 8, value 42 and
        // align 2 at x 120, drawing starts at 112.
        if (align == 0) {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                // The whole strip is drawn shifted left by digit * digitWidth, so only the wanted
                // glyph falls inside the clip.
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x = x + digitWidth + spacing;
            }
        } else if (align == 1) {
            for (int i = text.length() - 1; i >= 0; i--) {
                int digitX = x - digitWidth;
                int digit = text.charAt(i) - 48;
                graphics.setClip(digitX, y, digitWidth, height);
                graphics.drawImage(image, digitX + -digit * digitWidth, y, 0);
                x = digitX - spacing;
            }
        } else if (align == 2) {
            x = x - text.length() * digitWidth / 2;
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x = x + digitWidth + spacing;
            }
        }

        // Where a following glyph would go. drawForeground places the combo icon from it.
        digitsEndX = x;
        graphics.setClip(0, 0, 240, 320);
	}
	/**
	 * Prepares a round intro: the letterbox fully closed at 160, entrance flags cleared, and
	 * frameTick at 0 so the opening speed-up starts slow.
	 */
	private static void resetGame() {
        letterboxHeight = 160;
        entranceDone = new boolean[2];
        frameTick = 0;
        if (Actor.secondActor != null) {
            Actor.secondActor.resetState();
        }
        if (Actor.firstActor != null) {
            Actor.firstActor.resetState();
        }
	}
	private static void drawLetterbox() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, letterboxHeight);
        screenGraphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
	}
	/**
	 * Closes the letterbox 15 pixels per frame. Once it covers the screen, it either restarts the
	 * next round through state 61 or, after the first side's second win, loads the next fight.
	 * hud[10] counts rounds and does not rise after a draw.
	 */
	private void updateIntro() {
        if (letterboxHeight >= 320) {
            if (!roundDrawn) {
                Actor.hud[10]++;
            }
            // hud[15] and hud[16] are the win counts for roundWinner 0 and 1. The match continues
            // until either reaches 2.
            if (Actor.hud[15] < 2 && Actor.hud[16] < 2) {
                clearKeyState();
                resetLevel();
                initPlayers();
                resetCounters();
                resetGame();
                setGameStatus(61);
            } else {
                stopMusic();
                if (Actor.hud[15] >= 2) {
                    resetCounters();
                    setGameStatus(9);
                    pickHero(pendingIndex);
                    activeSlot = pickRandomItem();
                    pendingIndex = activeSlot;
                }
            }
        } else {
            letterboxHeight += 15;
        }
	}
	private static void drawLetterboxFrame() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, letterboxHeight);
        screenGraphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
	}
	/**
	 * Gives the first player action 39. Kind 0 is also moved past the right edge; every other kind
	 * only faces right (flipX false).
	 */
	static void moveLeftPlayer() {
        Actor.firstActor.action = 39;
        switch (Actor.firstActor.kind) {
            case 0:
                // (cameraX + 350) << 8 puts this kind past the right edge, facing left.
                Actor.firstActor.posX = cameraX + 240 + 110 << 8;
                Actor.firstActor.flipX = true;
                break;
            case 1:
                Actor.firstActor.flipX = false;
                break;
            case 2:
                Actor.firstActor.flipX = false;
                break;
            case 3:
                Actor.firstActor.flipX = false;
                break;
            case 4:
                Actor.firstActor.flipX = false;
                break;
            case 5:
                Actor.firstActor.flipX = false;
                break;
        }
        Actor.applyAction(Actor.firstActor);
	}
	/**
	 * Gives the second player action 39. Kind 0 is also moved past the left edge; every other kind
	 * only faces left (flipX true).
	 */
	static void moveRightPlayer() {
        Actor.secondActor.action = 39;
        switch (Actor.secondActor.kind) {
            case 0:
                // (cameraX - 110) << 8 puts this kind past the left edge, facing right.
                Actor.secondActor.posX = cameraX - 110 << 8;
                Actor.secondActor.flipX = false;
                break;
            case 1:
                Actor.secondActor.flipX = true;
                break;
            case 2:
                Actor.secondActor.flipX = true;
                break;
            case 3:
                Actor.secondActor.flipX = true;
                break;
            case 4:
                Actor.secondActor.flipX = true;
                break;
            case 5:
                Actor.secondActor.flipX = true;
                break;
        }
        Actor.applyAction(Actor.secondActor);
	}
	/**
	 * Replaces all mode bits with flags.
	 */
	private static void setGameMode(int flags) {
        stateFlags = 0;
        addFlags(flags);
	}
	private static void addFlags(int flags) {
        stateFlags |= flags;
	}
	static boolean hasFlag(int flag) {
        if ((stateFlags & flag) != 0) {
            return true;
        }
        return false;
	}
	// Always clears bit 0x20, whatever flag is passed.
	private static void removeFlag(int flag) {
        stateFlags &= ~0x20;
	}
	static void initLevelData() {
        tutorialStride = packedData[0][0];
        // One block of tutorialStride frames is loaded per actor type.
        tutorialSteps = Util.loadPropertyArrays(1, tutorialStride * Actor.typeCount);
	}
	/**
	 * Event 17 is re-enabled on every call. tutorialDone turns on once tutorialStep reaches
	 * tutorialStride and is never turned off here.
	 */
	private static void advanceTutorial() {
        tutorialStep++;
        tutorialActor.setAnimation(17, true);
        if (tutorialStep >= tutorialStride) {
            tutorialDone = true;
        }
	}
	/**
	 * Draws a one-pixel yellow border around a black box. width is not read: the box is always 240
	 * wide starting at x.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xFFFF00);
        graphics.fillRect(x - 1, y - 1, 242, height + 2);
        graphics.setColor(0);
        graphics.fillRect(x, y, 240, height);
	}
	private Ticker getRecord(int hash) {
        for (byte index = 0; index < ((Object[]) null).length; index++) {
            if (((Ticker) null).getProgress() == hash) {
                return null;
            }
        }
        return null;
	}
	private void collectByType(int type) {
        ((Vector) null).removeAllElements();
        for (int index = 0; index < ((Object[]) null).length; index++) {
            if (((Ticker) null).getStage() == type) {
                ((Vector) null).addElement(new StringBuffer().append(((Ticker) null).getProgress()).toString());
            }
        }
	}
	/**
	 * Restarts the current match from its intro: clears keys and the level's actors, places both
	 * players, clears the score parts, closes the letterbox and enters state 61.
	 */
	private void resetAndStart() {
        clearKeyState();
        resetLevel();
        initPlayers();
        resetCounters();
        resetGame();
        setGameStatus(61);
	}
    /**
     * Renders one frame and runs its logic: shake offset, resume prompt, Keys update, one
     * key-queue step, then a switch on gameStatus whose cases both draw and handle keys. The
     * dialog is painted last and frameTick raised. An exception aborts the rest of the frame after
     * printing its trace.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(menuFont);
        try {
            // screen shake
            if (shakeFrames > 0) {
                // shakeFrames counts down from at most 8. Frames 8 to 5 jolt the view by 2 pixels
                // and 4 to 1 by 1 pixel, alternating direction.
                switch (shakeFrames--) {
                    case 1:
                        graphics.translate(-1, 1);
                        break;
                    case 2:
                        graphics.translate(1, -1);
                        break;
                    case 3:
                        graphics.translate(-1, 1);
                        break;
                    case 4:
                        graphics.translate(1, -1);
                        break;
                    case 5:
                        graphics.translate(2, 2);
                        break;
                    case 6:
                        graphics.translate(-2, -2);
                        break;
                    case 7:
                        graphics.translate(2, 2);
                        break;
                    case 8:
                        graphics.translate(-2, -2);
                        break;
                    default:
                        break;
                }
            } else {
                graphics.translate(0, 0);
            }
            // While waitingForResume is set, only the black prompt screen draws. The return skips
            // all state updates, so the game stays frozen until waitingForResume clears.
            if (this.waitingForResume) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(-1);
                graphics.drawString("按确定键继续", 120, 144, 17);
                return;
            }
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            screenGraphics = graphics;
            // resources is updated before anything else. When it asks to exit, the state is saved
            // before quitGame so the save still runs.
            resources.update();
            if (resources.exitRequested) {
                gameState.save();
                quitGame();
            }
            // One queued key state is consumed per frame, which gives pressedKeys its one-frame
            // lifetime.
            pollKeyQueue();
            if (dialog.isVisible()) {
                clearKeyState();
            }
            // In story mode, outside loading and the story intro, each flagBytes pair whose first
            // byte equals keyBits has its flag set once.
            if (hasFlag(4) && gameStatus != 9 && gameStatus != 72) {
                for (int i = 0; i < keyCount; i++) {
                    if (keyBits == this.flagBytes[i << 1] && !this.keyFlags[i]) {
                        this.keyFlags[i] = true;
                    }
                }
            }
            if (this.lastStatus != gameStatus) {
                System.out.println("s_gameStatus=" + gameStatus);
            }
            this.lastStatus = gameStatus;
            switch (gameStatus) {
                case 0:
                    applyStateBits(stateBits |= 0x20000);
                    pollKeyQueue();
                    break;
                // Title screen: any key opens the main menu with the slide-in row.
                case 1:
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    this.drawFlash();
                    if (anyKeyPressed()) {
                        this.setLayoutRow(0);
                        setGameStatus(7);
                    }
                    break;
                case 5:
                    if (isKeyPressed(1048576)) {
                        stopMusic();
                        quitGame();
                    }
                    break;
                case 6:
                    paintAbout();
                    break;
                case 7: {
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    final String[] menuItems = {"开始游戏", "更多游戏", "设置", "帮助", "关于", "退出"};
                    // The targets are parallel to menuItems, and the chosen entry's target is
                    // applied once the confirm animation finishes. Item 1 with multitask is handed
                    // to resources as key -6 instead. The last item never confirms directly; OK on
                    // it opens the exit confirmation.
                    final int[] menuTargets = {67, -1, 18, 22, 6, 800};
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120 - this.getSlideOffset(), 160);
                    this.drawCursorSprite(0);
                    this.drawMenuButtons(this.getSlideOffset());
                    this.advanceSlide();
                    if (this.exitConfirm) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        this.drawBackgroundOnly();
                        setSpritePosition(this.backdrop, 120, 160);
                        this.drawCursorSprite(4);
                        drawText(fontGlyphs[66], screenGraphics, 120, 152, 240, 19, 2, 16777215);
                    }
                    drawSoftKeys(0);
                    // Keys are taken only once the slide-in has finished.
                    if (this.isStepDone()) {
                        if (this.isStepDone() && this.isConfirmed()) {
                            this.setLayoutRow(0);
                            if (menuTargets[this.mainMenuIndex] == 18) {
                                // The settings cursor opens on the current sound state: soundLevel
                                // 5 selects choice 0.
                                this.soundChoice = soundLevel == 5 ? 0 : 1;
                            }
                            setGameStatus(menuTargets[this.mainMenuIndex]);
                        }
                        if (isKeyPressed(65)) {
                            if (!this.exitConfirm) {
                                this.mainMenuIndex--;
                                if (this.mainMenuIndex < 0) {
                                    this.mainMenuIndex = menuItems.length - 1;
                                }
                            }
                        } else if (isKeyPressed(4098)) {
                            if (!this.exitConfirm) {
                                this.mainMenuIndex++;
                                if (this.mainMenuIndex > menuItems.length - 1) {
                                    this.mainMenuIndex = 0;
                                }
                            }
                        } else {
                            // 1114624 is FIRE, OK and 5 together (1048576 + 65536 + 512); 65 is up
                            // and key 2, and 4098 is down and key 8.
                            if (isKeyPressed(1114624)) {
                                if (this.exitConfirm) {
                                    if (Platform.multiTask) {
                                        soundLevel = 0;
                                        stopMusic();
                                        setGameStatus(136);
                                    } else {
                                        gameState.save();
                                        Main.instance.destroyApp(true);
                                    }
                                }
                                if (this.mainMenuIndex != menuItems.length - 1) {
                                    if (Platform.multiTask && this.mainMenuIndex == 1) {
                                        resources.pressKey(-6);
                                        resources.setActive(true);
                                        break;
                                    }
                                    this.setMainMode(0);
                                    this.confirmStep();
                                    break;
                                }
                            } else {
                                if (!isKeyPressed(131072)) {
                                    break;
                                }
                                if (this.exitConfirm) {
                                    this.exitConfirm = false;
                                    setGameStatus(7);
                                    break;
                                }
                            }
                            // OK on the last item, or back, opens the exit confirmation
                            this.exitConfirm = true;
                        }
                    }
                    break;
                }
                case 9:
                    clearScreen();
                    // Music stops only on the first loading frame (loadStep 0). loadGameResources
                    // is then called once per frame until loading moves the status on.
                    if (loadStep == 0) {
                        stopMusic();
                    }
                    drawLoadingBar();
                    loadGameResources();
                    break;
                // Fight in progress: pause key, fight music for story, brawl and challenge, logic,
                // actor animation, world, HUD and round state.
                case 10:
                    handlePauseKey();
                    // handlePauseKey may switch the status to 11 itself, and music is not restarted
                    // in that case.
                    if (gameStatus != 11 && (hasFlag(16) || hasFlag(64) || hasFlag(4))) {
                        playMusic(5 + activeSlot, -1);
                    }
                    // Actor.running gates the logic step, while Actor.updateAll below still
                    // animates the actors.
                    if (isRunning()) {
                        updateGame();
                    }
                    Actor.updateAll();
                    paintWorld(graphics);
                    drawBanner();
                    drawForeground();
                    updateEffects();
                    break;
                // Pause menu; drawPauseMenu draws it and handles its keys.
                case 11:
                    active = false;
                    drawPauseMenu();
                    if (isKeyPressed(131072)) {}
                    break;
                case 16:
                    paintWorld(graphics);
                    drawForeground();
                    if (cutInActor != null) {
                        cutInActor.update();
                    }
                    // && binds tighter than ||. The scene ends when a present cut-in reports
                    // Actor.finished, or when there is no cut-in and no dialog is showing.
                    if (cutInActor != null && Actor.finished || cutInActor == null && !dialog.isVisible()) {
                        Actor.running = false;
                        setGameStatus(113);
                    }
                    break;
                case 18:
                case 88: {
                    clearScreen();
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120 - this.getSlideOffset(), 160);
                    this.drawCursorSprite(2);
                    this.drawSettingsMenu(this.getSlideOffset());
                    this.drawTitleBanner((240 - this.dialogWidth) / 2, 90, 1, this.getSlideOffset());
                    drawSoftKeys(this.softKeyType);
                    this.advanceSlide();
                    if (this.isStepDone()) {
                        if (this.isStepDone() && this.isConfirmed()) {
                            // When settings were opened from the pause menu, sliding out returns
                            // to the pause menu 11. Otherwise it returns to the main menu.
                            if (this.fromPauseMenu) {
                                this.applySettings();
                                this.prepareGame();
                                this.fromPauseMenu = false;
                                setGameStatus(11);
                                this.setSubState(-1);
                            } else {
                                this.setLayoutRow(0);
                                setGameStatus(7);
                            }
                        }
                        // Choice 0 sets soundLevel 5 and choice 1 sets 0 and stops music, wrapping
                        // over two values. From the pause menu, turning sound on does not start
                        // music here (resuming the fight does); the menu path resumes the current
                        // track at once.
                        if (this.fromPauseMenu) {
                            if (isKeyPressed(65)) {
                                this.soundChoice--;
                                if (this.soundChoice < 0) {
                                    this.soundChoice = 1;
                                }
                                if (this.soundChoice == 0) {
                                    soundLevel = 5;
                                } else {
                                    soundLevel = 0;
                                    stopMusic();
                                }
                            } else if (isKeyPressed(4098)) {
                                this.soundChoice++;
                                if (this.soundChoice > 1) {
                                    this.soundChoice = 0;
                                }
                                if (this.soundChoice == 0) {
                                    soundLevel = 5;
                                } else {
                                    soundLevel = 0;
                                    stopMusic();
                                }
                            } else if (!isKeyPressed(1114624) && isKeyPressed(131072)) {
                                if (this.soundChoice == 0) {
                                    soundLevel = 5;
                                } else {
                                    soundLevel = 0;
                                    stopMusic();
                                }
                                this.setMainMode(1);
                                this.confirmStep();
                            }
                        } else if (isKeyPressed(65)) {
                            this.soundChoice--;
                            if (this.soundChoice < 0) {
                                this.soundChoice = 1;
                            }
                            if (this.soundChoice == 0) {
                                soundLevel = 5;
                                playMusic(getResumeMusic(), -1);
                            } else {
                                soundLevel = 0;
                                stopMusic();
                            }
                        } else if (isKeyPressed(4098)) {
                            this.soundChoice++;
                            if (this.soundChoice > 1) {
                                this.soundChoice = 0;
                            }
                            if (this.soundChoice == 0) {
                                soundLevel = 5;
                                playMusic(getResumeMusic(), -1);
                            } else {
                                soundLevel = 0;
                                stopMusic();
                            }
                        } else if (!isKeyPressed(1114624) && isKeyPressed(131072)) {
                            if (this.soundChoice == 0) {
                                soundLevel = 5;
                                playMusic(getResumeMusic(), -1);
                            } else {
                                soundLevel = 0;
                                stopMusic();
                            }
                            this.setMainMode(1);
                            this.confirmStep();
                        }
                    }
                    break;
                }
                case 22:
                case 89:
                    paintHelp();
                    break;
                case 52:
                    return;
                case 61:
                case 123:
                    // State 123 plays the same opening without the pause key or music and leads to
                    // 113 instead of 62.
                    if (gameStatus != 123) {
                        handlePauseKey();
                    }
                    if (gameStatus == 61 && (hasFlag(16) || hasFlag(64) || hasFlag(4))) {
                        playMusic(5 + activeSlot, -1);
                    }
                    paintWorld(graphics);
                    drawForeground();
                    if (letterboxHeight <= 0) {
                        if (gameStatus == 123) {
                            setGameStatus(113);
                        } else {
                            setGameStatus(62);
                        }
                    } else {
                        // The step grows with frameTick: 15 + 2 * frameTick. With
                        // frameTick at 10 this frame removes 35. The state changes once
                        // letterboxHeight is at or below zero.
                        letterboxHeight -= 15 + (frameTick << 1);
                    }
                    drawLetterbox();
                    Actor.updateAll();
                    break;
                case 62:
                    handlePauseKey();
                    paintWorld(graphics);
                    updateGame();
                    drawForeground();
                    updateEffects();
                    if (entranceDone[0] && entranceDone[1]) {
                        if (hasFlag(4) && Actor.hud[10] == 0 && !roundDrawn) {
                            // + binds tighter than <<, so the x value is (120 + cameraX) << 8;
                            // with cameraX 0 that is 30720. 48640 equals 190 << 8 in the same
                            // scale. The kind is hud[10] * 2. In this branch roundDrawn is false,
                            // so no +1 applies.
                            Actor.create(8, Actor.hud[10] << 1, 120 + cameraX << 8, 48640, false);
                            setGameStatus(64);
                        } else {
                            // roundDrawn is consumed here: it adds 1 to the kind once and is
                            // cleared, so the next spawn uses the even kind again.
                            int kind = Actor.hud[10] << 1;
                            if (roundDrawn) {
                                roundDrawn = false;
                                kind++;
                            }
                            Actor.create(8, kind, 120 + cameraX << 8, 48640, false);
                            setGameStatus(64);
                        }
                    }
                    Actor.updateAll();
                    break;
                // Waits for the cut-in spawned by state 130 to finish, then spawns the round
                // banner and enters 64.
                case 63:
                    paintWorld(graphics);
                    updateGame();
                    drawForeground();
                    if (Actor.finished) {
                        Actor.create(8, Actor.hud[10] << 1, 120 + cameraX << 8, 48640, false);
                        setGameStatus(64);
                    }
                    break;
                case 64:
                    handlePauseKey();
                    paintWorld(graphics);
                    updateGame();
                    drawForeground();
                    updateRound();
                    updateEffects();
                    Actor.updateAll();
                    break;
                // After the round: the result banner spawns once Actor.roundEnded, and after 60
                // frames the flow branches by mode.
                case 65:
                    handlePauseKey();
                    updateGame();
                    paintWorld(graphics);
                    drawForeground();
                    // idleTicks / 60 > 0 first holds on the 60th frame in this state.
                    idleTicks++;
                    if (Actor.roundEnded) {
                        checkLevelGoal();
                    }
                    if (idleTicks / 60 > 0) {
                        letterboxHeight = 0;
                        if (!hasFlag(4) && !hasFlag(16)) {
                            if (hasFlag(8)) {
                                boolean handled = true;
                                if (roundWinner == 0) {
                                    if (((Ticker) null).isRunning()) {
                                        if (((Ticker) null).hasNext()) {
                                            setGameStatus(116);
                                            ((Ticker) null).dropItems();
                                        } else {
                                            handled = false;
                                        }
                                    } else {
                                        Ticker.resetTick();
                                        addFlags(32);
                                        this.resetAndStart();
                                        removeFlag(32);
                                    }
                                } else {
                                    handled = false;
                                }
                                if (!handled) {
                                    setGameStatus(115);
                                }
                            } else if (hasFlag(64)) {
                                if (roundWinner == 0) {
                                    challengeWins++;
                                }
                                // Challenge mode carries HP, stock, SP and TP into the next fight
                                // through these snapshots.
                                hpSnapshot = Actor.hud[0];
                                stockSnapshot = Actor.hud[4];
                                spSnapshot = Actor.hud[6];
                                tpSnapshot = Actor.hud[13];
                                setGameStatus(76);
                            } else {
                                setGameStatus(66);
                            }
                        } else if (Actor.hud[15] >= 2) {
                            // Story and brawl: once a match is won, that match's combo, time and
                            // HP bonuses go into damageAccum.
                            damageAccum += comboCount + timeBonus + hpBonus;
                            setGameStatus(76);
                        } else {
                            setGameStatus(66);
                        }
                    }
                    Actor.updateAll();
                    break;
                case 66: {
                    updateGame();
                    paintWorld(graphics);
                    drawForeground();
                    boolean waiting = true;
                    // The condition reduces to hud[16] < 2: the next-round path runs unless the
                    // second side has two wins, which shows the result panel.
                    if (Actor.hud[15] < 2 && Actor.hud[16] < 2 || Actor.hud[16] < 2) {
                        updateIntro();
                    } else {
                        waiting = false;
                        paintResult(screenGraphics);
                    }
                    if (!waiting) {
                        if (!isKeyPressed(65536) && !isKeyPressed(1048576) && !isKeyPressed(512)) {
                            if (isKeyPressed(131072)) {
                                // As with quitting from the pause menu, the story steps back to
                                // the lost fight, so continue loads it again.
                                if (hasFlag(4)) {
                                    storyStage--;
                                }
                                clearBattle();
                            }
                        } else {
                            // Retry on the result panel: story mode spends a life (not below 0),
                            // and the match restarts from the intro with the bonus total cleared.
                            if (hasFlag(4) && --livesLeft < 0) {
                                livesLeft = 0;
                            }
                            resetLevel();
                            Actor.clearAll();
                            initPlayers();
                            resetCounters();
                            resetGame();
                            damageAccum = 0;
                            setGameStatus(61);
                        }
                    }
                    if (waiting) {
                        drawLetterboxFrame();
                    }
                    Actor.updateAll();
                    break;
                }
                case 67: {
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    final String[] modeNames = {"教学模式", "剧情模式", "乱斗模式", "挑战模式"};
                    // The targets are parallel to modeNames. nextState picks the setup run
                    // once the slide finishes; case 4 is the back path back to the main menu.
                    final int[] modeTargets = {107, 131, 108, 124};
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120 - this.getSlideOffset(), 160);
                    this.drawCursorSprite(0);
                    this.drawTitleBanner((240 - this.dialogWidth) / 2, 75, 0, this.getSlideOffset());
                    this.drawModeMenu(this.getSlideOffset());
                    this.advanceSlide();
                    drawSoftKeys(0);
                    if (this.isStepDone()) {
                        if (this.isStepDone() && this.isConfirmed()) {
                            this.setLayoutRow(0);
                            switch (this.nextState) {
                                case 0:
                                    this.tutorialMode = true;
                                    playMusic(4, -1);
                                    this.resetInput();
                                    this.resetSlides();
                                    this.initHeroMenuItems();
                                    setGameMode(1);
                                    setGameStatus(modeTargets[modeIndex]);
                                    break;
                                case 1:
                                    setGameStatus(modeTargets[modeIndex]);
                                    break;
                                case 2:
                                    playMusic(4, -1);
                                    brawlCleared = false;
                                    this.resetSlides();
                                    this.initHeroMenuItems();
                                    setGameMode(16);
                                    setGameStatus(modeTargets[modeIndex]);
                                    break;
                                case 3:
                                    playMusic(4, -1);
                                    this.resetSlides();
                                    this.initHeroMenuItems();
                                    // Challenge mode starts with challengeFights, challengeWins and
                                    // challengeRound at 0; challengeWins then counts wins while
                                    // roundWinner is 0.
                                    challengeFights = 0;
                                    challengeWins = 0;
                                    challengeRound = 0;
                                    setGameMode(64);
                                    setGameStatus(modeTargets[modeIndex]);
                                    break;
                                case 4:
                                    playMusic(1, -1);
                                    modeIndex = 0;
                                    this.setSubState(-1);
                                    setGameStatus(7);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (isKeyPressed(65)) {
                            if (--modeIndex < 0) {
                                modeIndex = modeNames.length - 1;
                            }
                        } else if (isKeyPressed(4098)) {
                            if (++modeIndex > modeNames.length - 1) {
                                modeIndex = 0;
                            }
                        } else if (isKeyPressed(131072)) {
                            this.setSubState(4);
                            this.setMainMode(1);
                            this.confirmStep();
                        } else if (isKeyPressed(1114624)) {
                            if (modeIndex == 0) {
                                this.setMainMode(0);
                                this.confirmStep();
                                this.setSubState(0);
                            } else if (modeIndex == 1) {
                                this.setMainMode(0);
                                this.confirmStep();
                                this.setSubState(1);
                            } else if (modeIndex == 2) {
                                // Brawl and challenge need their unlocks; a locked mode ignores
                                // OK.
                                if (gameState.isBrawlUnlocked()) {
                                    this.setMainMode(0);
                                    this.confirmStep();
                                    this.setSubState(2);
                                }
                            } else if (modeIndex == 3 && GameState.isChallengeUnlocked()) {
                                this.setMainMode(0);
                                this.confirmStep();
                                this.setSubState(3);
                            }
                        }
                    }
                    break;
                }
                // Ready menu drawn with plain text, then handleReadyMenu draws the selected panel
                // and takes the keys.
                case 71:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("格斗模式", 0, 0, 0);
                    screenGraphics.drawString("战备", 0, 20, 0);
                    screenGraphics.drawString("1 状态", 0, 40, 0);
                    screenGraphics.drawString("2 背包", 0, 60, 0);
                    screenGraphics.drawString("3 装备", 0, 80, 0);
                    screenGraphics.drawString("4 商店", 0, 100, 0);
                    screenGraphics.drawString("5 合成", 0, 120, 0);
                    screenGraphics.drawString("0 进入游戏", 0, 140, 0);
                    handleReadyMenu();
                    break;
                case 72:
                    drawScrollingPanel(screenGraphics, 0, false);
                    break;
                case 76:
                    paintScoreScreen();
                    break;
                case 81:
                case 92:
                case 93:
                case 96:
                    loadMenuImages();
                    if (gameFont == null) {
                        loadGameFont("/menufont.bin");
                    }
                    break;
                case 99:
                    Actor.resetAll();
                    updateGame();
                    setGameStatus(123);
                    break;
                case 100: {
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawImage(this.splashTop, (240 - this.splashTop.getWidth()) / 2,
                            160 - this.splashTop.getHeight() - 15 + this.bounceOffsets[this.bounceIndex], this.imageAnchor);
                    drawClippedImage(this.splashBottom, 0, 0, this.splashBottom.getWidth(), this.splashBottom.getHeight(), 0,
                            (240 - this.splashBottom.getWidth()) / 2, 166, 0);
                    drawClippedImage(this.soundKeysImage, 0, 0, this.soundKeysImage.getWidth() / 6, this.soundKeysImage.getHeight(), 0, 5,
                            320 - this.soundKeysImage.getHeight() - 5, 0);
                    drawClippedImage(this.soundKeysImage, this.soundKeysImage.getWidth() / 6, 0, this.soundKeysImage.getWidth() / 6,
                            this.soundKeysImage.getHeight(), 0, 240 - this.soundKeysImage.getWidth() / 6 - 5,
                            320 - this.soundKeysImage.getHeight() - 5, 0);
                    this.bounceIndex++;
                    if (this.bounceIndex > this.bounceOffsets.length - 1) {
                        this.bounceIndex = 0;
                    }
                    if (isKeyPressed(65536)) {
                        soundLevel = 5;
                        this.splashTop = null;
                        this.splashBottom = null;
                        transitionTick = 0;
                        playMusic(0, -1);
                        setGameStatus(126);
                        break;
                    }
                    if (isKeyPressed(131072)) {
                        soundLevel = 0;
                        this.splashTop = null;
                        this.splashBottom = null;
                        transitionTick = 0;
                        setGameStatus(126);
                    }
                    break;
                }
                case 102:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    paintStatusPanel();
                    // | binds tighter than &&, and both key checks always run. The panel closes on
                    // either mask, but only while gridFocused is false.
                    if (isKeyPressed(131072) | isKeyPressed(1) && !gridFocused) {
                        setGameStatus(71);
                        statusPanelOpen = false;
                        gridFocused = false;
                        choosingSlot = false;
                        inSubMenu = false;
                    }
                    break;
                case 103:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    paintBagPanel();
                    if (isKeyPressed(131072) | isKeyPressed(1) && !menuActive) {
                        setGameStatus(71);
                        menuActive = false;
                        choosingTab = false;
                        gridFocused = false;
                    }
                    break;
                case 104:
                    paintEquipPanel(screenGraphics);
                    break;
                case 105:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    paintShopPanel();
                    if (isKeyPressed(131072) | isKeyPressed(1) && !shopPanelOpen) {
                        setGameStatus(71);
                        menuActive = false;
                    }
                    break;
                case 107:
                case 108: {
                    clearScreen();
                    this.drawBackground();
                    // While rolling, activeSlot is drawn from the pool every second frame. After
                    // 15 draws the last one stays as the opponent, and the tutorial goes straight
                    // to its fight.
                    if (this.rolling) {
                        this.rollTick++;
                        if (this.rollTick % 2 == 0) {
                            activeSlot = this.pickRandomItem();
                            this.rollCount++;
                        }
                        if (this.rollCount == 15) {
                            this.rolling = false;
                            this.listOpened = true;
                            this.bottomSelection = 0;
                            this.rolledSlot = activeSlot;
                            if (this.tutorialMode) {
                                setGameStatus(111);
                            }
                        }
                    }
                    drawSoftKeys(0);
                    if (!this.listOpened) {
                        this.drawHeroGrid();
                    } else if (this.listOpened) {
                        screenGraphics.drawImage(this.rezhanBarImg, (240 - this.rezhanBarImg.getWidth()) / 2, 130, Graphics.LEFT | Graphics.TOP);
                        this.drawHeroInfo();
                        if (!this.tutorialMode) {
                            if (modeIndex == 3) {
                                this.drawChallengeOptions();
                            } else {
                                this.drawVersusOptions();
                            }
                        }
                    }
                    // The non-short-circuit & evaluates both readiness flags; the hero grid
                    // overlay draws only once both slide-ins have arrived.
                    if (this.rightDone & this.leftDone) {
                        if (!this.listOpened) {
                            if (gameState.isHeroLocked(selectedSlot)) {
                                // heroIconImg is a sheet of 2 columns by 6 rows. Row n draws at y =
                                // 80 + n * (rowHeight + 5), so with rowHeight 20 hero 2 sits at
                                // 130. The last argument picks the locked column.
                                drawImageFrame(this.heroIconImg, (240 - this.heroIconImg.getWidth() / 2) / 2,
                                        80 + selectedSlot * (this.heroIconImg.getHeight() / 6 + 5),
                                        this.heroIconImg.getWidth() / 2, this.heroIconImg.getHeight() / 6, selectedSlot, 1, 1);
                            } else {
                                drawImageFrame(this.heroIconImg, (240 - this.heroIconImg.getWidth() / 2) / 2,
                                        80 + selectedSlot * (this.heroIconImg.getHeight() / 6 + 5),
                                        this.heroIconImg.getWidth() / 2, this.heroIconImg.getHeight() / 6, selectedSlot, 1, 0);
                            }
                            this.drawHeroInfo();
                            drawImageFrame(this.heroChooseBoxImg, (240 - this.heroChooseBoxImg.getWidth() / 2) / 2 - 20,
                                    80 + selectedSlot * (this.heroIconImg.getHeight() / 6 + 5) - 5, this.heroChooseBoxImg.getWidth(),
                                    this.heroChooseBoxImg.getHeight() / 2, 0, 1, 0);
                            drawImageFrame(this.heroChooseBoxImg, (240 - this.heroChooseBoxImg.getWidth() / 2) / 2 - 13,
                                    80 + activeSlot * (this.heroIconImg.getHeight() / 6 + 5) - 5, this.heroChooseBoxImg.getWidth(),
                                    this.heroChooseBoxImg.getHeight() / 2, 1, 1, 0);
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                    }
                    // Left and right (260 and 1032) are ignored on this screen.
                    if (!isKeyPressed(260) && !isKeyPressed(1032)) {
                        if (isKeyPressed(65)) {
                            if (this.selectStage == 0) {
                                // selectedSlot wraps over the six heroes, 0 to 5.
                                if (--selectedSlot < 0) {
                                    selectedSlot = 5;
                                }
                            } else if (this.selectStage == 3) {
                                if (modeIndex == 0) {
                                    this.bottomSelection = 0;
                                } else {
                                    this.bottomSelection--;
                                    if (this.bottomSelection < 0) {
                                        this.bottomSelection = 1;
                                    }
                                }
                            }
                        } else if (isKeyPressed(4098)) {
                            if (this.selectStage == 0) {
                                if (++selectedSlot > 5) {
                                    selectedSlot = 0;
                                }
                            } else if (this.selectStage == 3) {
                                if (modeIndex == 0) {
                                    this.bottomSelection = 0;
                                } else {
                                    this.bottomSelection++;
                                    if (this.bottomSelection > 1) {
                                        this.bottomSelection = 0;
                                    }
                                }
                            }
                        } else if (isKeyPressed(131072)) {
                            if (this.heroChosen) {
                                this.candidateList = null;
                                this.initHeroMenuItems();
                                this.rolling = false;
                                this.resetSlides();
                            } else {
                                if (modeIndex == 2) {
                                    playMusic(1, -1);
                                    setGameStatus(67);
                                } else if (modeIndex == 3) {
                                    setGameStatus(124);
                                }
                                if (this.tutorialMode) {
                                    this.tutorialMode = false;
                                    playMusic(1, -1);
                                    setGameStatus(67);
                                }
                                this.resetInput();
                                this.resetSlides();
                            }
                        } else if (isKeyPressed(1114624)) {
                            // A locked hero only shows message 3.
                            if (gameState.isHeroLocked(selectedSlot)) {
                                dialog.addText(3, (byte) 2);
                            } else if (!this.heroChosen) {
                                // First OK fixes the hero, removes it from the pool and starts the
                                // opponent roll.
                                this.selectStage = 3;
                                this.pickHero(selectedSlot);
                                this.heroChosen = true;
                                this.rolling = true;
                            } else if (this.selectStage == 3 && this.listOpened) {
                                // Option 0 starts the battle through the level loader.
                                if (this.bottomSelection == 0) {
                                    this.selectStage = -1;
                                    this.prepareBattle();
                                    transitionTick = 0;
                                    setGameStatus(9);
                                } else {
                                    // Option 1 opens the ready menu (state 71) with columnIndex 2.
                                    this.fromPauseMenu = false;
                                    columnIndex = 2;
                                    setGameStatus(71);
                                }
                            }
                        }
                    }
                    break;
                }
                case 109:
                    paintDetailView();
                    break;
                case 110: {
                    clearScreen();
                    // tutorial: wait for the key sequence of the current step, then show its follow-up text
                    Slots script = keyScript;
                    int textId = 0;
                    if (script.awaitingKeys) {
                        textId = script.promptTexts[script.step];
                    } else if (script.showingText) {
                        textId = script.followTexts[script.step];
                    }
                    if (!script.awaitingKeys && !script.showingText) {
                        break;
                    }
                    if (textId != -1) {
                        drawText(fontGlyphs[textId], screenGraphics, 0, 0, script.textWidth, 19, 0, 16777215);
                    }
                    byte step = script.step;
                    // keySequences holds bit numbers, and 1 << value gives the mask this step
                    // waits for.
                    int keyMask = 1 << script.keySequences[step][script.keyProgress[step]];
                    if (script.awaitingKeys) {
                        if (isKeyPressed(keyMask)) {
                            script.keyProgress[step]++;
                            // After the last key of a step, its follow-up text shows. A step
                            // without one (-1) moves straight to the next step, and after the last
                            // step both flags are false, so this case draws nothing more.
                            if (script.keyProgress[step] > script.keySequences[step].length - 1) {
                                script.keyProgress[step] = 0;
                                script.awaitingKeys = false;
                                script.showingText = true;
                                if (script.followTexts[script.step] == -1) {
                                    script.step++;
                                    script.showingText = false;
                                    script.awaitingKeys = true;
                                    if (script.step > script.stepCount - 1) {
                                        script.step = 0;
                                        script.awaitingKeys = false;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    if (script.showingText && isKeyPressed(1049088)) {
                        script.step++;
                        script.showingText = false;
                        script.awaitingKeys = true;
                        if (script.step > script.stepCount - 1) {
                            script.step = 0;
                            script.awaitingKeys = false;
                        }
                    }
                    break;
                }
                case 111:
                    tutorialMode = false;
                    prepareBattle();
                    setGameStatus(9);
                    break;
                // Runs the script until it releases hasTarget, then restarts frameTick and opens
                // state 114 from a letterbox height of 0.
                case 113:
                    updateGame();
                    paintWorld(graphics);
                    drawForeground();
                    drawLetterboxFrame();
                    if (!hasTarget) {
                        letterboxHeight = 0;
                        frameTick = 0;
                        setGameStatus(114);
                    }
                    break;
                case 114:
                    paintWorld(graphics);
                    drawForeground();
                    drawLetterboxFrame();
                    if (letterboxHeight > 160) {
                        applyMenuChoice();
                    } else {
                        // State 113 zeroes frameTick, and the end of that frame raises it to 1.
                        // From letterboxHeight 0 the totals then run 17, 36, 57, 80, 105, 132, 161,
                        // so applyMenuChoice runs on the ninth frame in this state.
                        letterboxHeight += 15 + (frameTick << 1);
                    }
                    drawLetterbox();
                    break;
                // Waits for a confirm key, then ticks Ticker and restarts the fight with bit 0x20
                // cleared.
                case 115:
                    paintWorld(screenGraphics);
                    this.drawForeground();
                    if (isKeyPressed(1114624)) {
                        Ticker.tick();
                        removeFlag(32);
                        this.resetAndStart();
                    }
                    break;
                case 116:
                    paintWorld(screenGraphics);
                    this.drawForeground();
                    break;
                case 119:
                    clearScreen();
                    this.drawBackground();
                    this.drawBackgroundOnly();
                    setSpritePosition(this.backdrop, 120, 160);
                    this.drawCursorSprite(1);
                    drawTiledBar(this.panelImage, 44, 110, 150, this.getSlideOffset());
                    drawTiledBar(this.buttonImage, 55, 220, 50, this.getSlideOffset());
                    drawTiledBar(this.buttonImage, 135, 220, 50, this.getSlideOffset());
                    drawImageFrame(arrowsImage, 70, 223, arrowsImage.getWidth(), arrowsImage.getHeight() / 2, 0, 1, 0);
                    drawImageFrame(arrowsImage, 150, 223, arrowsImage.getWidth(), arrowsImage.getHeight() / 2, 1, 1, 0);
                    drawText(fontGlyphs[60], screenGraphics, 50, 115, 140, 19, 0, 65280);
                    this.drawTitleBanner((240 - this.dialogWidth) / 2, 75, 4, this.getSlideOffset());
                    break;
                case 120: {
                    clearScreen();
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120, 160);
                    this.drawCursorSprite(0);
                    if (!showingDetail) {
                        drawTiledBar(this.listFrame, 42, 90, 155, this.getSlideOffset());
                        drawClippedImage(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 7,
                                (240 - this.arrowImage.getWidth()) / 2, 250 + this.arrowBob, Graphics.LEFT | Graphics.TOP);
                        if (this.arrowBob < 4) {
                            this.arrowBob++;
                            if (this.arrowBob >= 4) {
                                this.arrowBob = 0;
                            }
                        }
                    } else {
                        drawTiledBar(this.listFrame, 42, 90, 155, this.getSlideOffset());
                        this.selectedIndex();
                        Ticker entry = this.getRecord(this.selectedIndex());
                        drawDigits(menuDigitsImage, entry.getStatus(), 97, 193, 1, 0, screenGraphics);
                    }
                    drawSoftKeys(0);
                    if (showingDetail) {
                        if (isKeyPressed(1048576)) {
                            setGameStatus(107);
                            break;
                        }
                        if (isKeyPressed(65536)) {
                            setGameStatus(107);
                            showingDetail = false;
                            break;
                        }
                        if (isKeyPressed(131072)) {
                            showingDetail = false;
                        }
                        break;
                    }
                    if (isKeyPressed(260)) {
                        this.pageIndex--;
                        if (this.pageIndex < 0) {
                            this.pageIndex = 0;
                            break;
                        }
                        this.collectByType(this.pageIndex + 1);
                        break;
                    }
                    if (isKeyPressed(1032)) {
                        this.pageIndex++;
                        if (this.pageIndex > 2) {
                            this.pageIndex = 2;
                            break;
                        }
                        this.collectByType(this.pageIndex + 1);
                        break;
                    }
                    if (isKeyPressed(65)) {
                        this.listCursor--;
                        if (this.listCursor < 0) {
                            this.listCursor = 0;
                            this.listScroll--;
                            if (this.listScroll < 0) {
                                this.listScroll = 0;
                            }
                        }
                        break;
                    }
                    if (isKeyPressed(4098)) {
                        this.listCursor++;
                        if (this.listCursor > 4) {
                            this.listCursor = 4;
                            int maxScroll;
                            if ((maxScroll = ((Vector) null).size() - 5) < 0) {
                                maxScroll = 0;
                            }
                            this.listScroll++;
                            if (this.listScroll > maxScroll) {
                                this.listScroll = maxScroll;
                            }
                        }
                        break;
                    }
                    if (!isKeyPressed(1048576)) {
                        if (isKeyPressed(65536)) {
                            if (this.listCursor + this.listScroll < ((Vector) null).size() && ((Ticker) null).getTimer() == -1) {
                                showingDetail = true;
                            }
                        } else if (isKeyPressed(131072)) {
                            setGameStatus(67);
                            showingDetail = false;
                        }
                    }
                    break;
                }
                case 121:
                    clearScreen();
                    drawLoadingBackground();
                    drawLoadingBar();
                    // Menu loader: one step per frame, with work at steps 20, 30, 50 and 100.
                    // drawLoadingBar shows loadingStep out of 100.
                    if (loadingStep == 20) {
                        resetSlides();
                        loadMenuImages();
                    } else if (loadingStep == 30) {
                        loadGameFont("/menufont.bin");
                        loadStrings();
                    } else if (loadingStep == 50) {
                        initAudio();
                    } else if (loadingStep == 100) {
                        playMusic(1, -1);
                        if (showHintOnce) {
                            dialog.addText(2, (byte) 0);
                            showHintOnce = false;
                        }
                        setGameStatus(67);
                    }
                    loadingStep++;
                    break;
                // Title loader: audio, loading font, strings and menu images over 100 frames, then
                // the title screen 1 with menu music.
                case 122:
                    clearScreen();
                    drawLoadingBackground();
                    drawLoadingBar();
                    if (loadingStep == 20) {
                        initAudio();
                    } else if (loadingStep == 22) {
                        loadLoadingFont();
                    } else {
                        if (loadingStep == 50) {
                            loadStrings();
                        } else if (loadingStep == 70) {
                            loadMenuImages();
                        } else if (loadingStep == 100) {
                            backgroundImage = createImageSafe("/title.img");
                            setGameStatus(1);
                            playMusic(1, -1);
                        }
                    }
                    loadingStep++;
                    break;
                case 124: {
                    clearScreen();
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120 - this.getSlideOffset(), 160);
                    this.drawCursorSprite(0);
                    screenGraphics.drawImage(this.dialogImage, (240 - this.dialogWidth) / 2 - this.getSlideOffset(), 20, Graphics.LEFT | Graphics.TOP);
                    drawClippedImage(this.dialogImage, 0, 0, this.dialogImage.getWidth(), this.dialogImage.getHeight(), 2,
                            (this.dialogWidth >> 1) + (240 - this.dialogWidth) / 2 - this.getSlideOffset(), 20, Graphics.LEFT | Graphics.TOP);
                    drawText(fontGlyphs[155], screenGraphics, 120 - this.getSlideOffset(), 33, 240, 19, 2, 0);
                    drawTiledBar(this.listImage, 15, 80, 210, this.getSlideOffset());
                    screenGraphics.setClip(this.dragBaseX - this.getSlideOffset(), this.dragBaseY, this.dragWidth + 20, dragHeight);
                    this.dragEnd = this.drawParagraph(this.dragBaseX, this.dragBaseY - this.dragOffset, this.getSlideOffset());
                    screenGraphics.setClip(0, 0, 240, 320);
                    drawTiledBar(this.buttonImage, 55, 220, 50, this.getSlideOffset());
                    drawTiledBar(this.buttonImage, 135, 220, 50, this.getSlideOffset());
                    drawImageFrame(arrowsImage, 70 - this.getSlideOffset(), 223, arrowsImage.getWidth(), arrowsImage.getHeight() / 2, 0, 1, 0);
                    drawImageFrame(arrowsImage, 150 - this.getSlideOffset(), 223, arrowsImage.getWidth(), arrowsImage.getHeight() / 2, 1, 1, 0);
                    // The scroll hint appears when the paragraph runs past the visible height,
                    // dragHeight.
                    if (this.dragEnd > this.dragBaseY + dragHeight) {
                        this.drawScrollArrows(this.getSlideOffset());
                    }
                    this.advanceSlide();
                    if (this.isStepDone() && this.isConfirmed()) {
                        this.setLayoutRow(0);
                        switch (this.nextState) {
                            case 0:
                                playMusic(1, -1);
                                setGameStatus(67);
                                break;
                            case 1:
                                setGameStatus(108);
                                this.setSubState(-1);
                                break;
                            default:
                                break;
                        }
                    }
                    // Scrolling up stops at 0. Scrolling down continues only while the text still
                    // extends past dragHeight, and each press moves by lineHeight.
                    if (isKeyPressed(65)) {
                        this.dragOffset -= lineHeight;
                        if (this.dragOffset < 0) {
                            this.dragOffset = 0;
                        }
                        break;
                    }
                    if (isKeyPressed(4098)) {
                        if (this.dragEnd > this.dragBaseY + this.dragHeight) {
                            this.dragOffset += lineHeight;
                        }
                        break;
                    }
                    if (isKeyPressed(131072)) {
                        this.dragStart = -1;
                        this.dragOffset = 0;
                        this.setMainMode(1);
                        this.confirmStep();
                        this.setSubState(0);
                        break;
                    }
                    // 1114112 is FIRE and OK. A challenge run costs 100 money; with less, message
                    // 27 shows.
                    if (isKeyPressed(1114112)) {
                        if (gameState.getMoney() >= 100) {
                            gameState.spendMoney(100);
                            this.setMainMode(0);
                            this.confirmStep();
                            this.setSubState(1);
                        } else {
                            dialog.addText(27, (byte) 2);
                        }
                    }
                    break;
                }
                // Story intro text scroll from gameFont 52; it ends by loading the first story
                // fight.
                case 125:
                    drawScrollingPanel(screenGraphics, 52, true);
                    break;
                // Splash screen: any key drops its images, stops music and starts the title loader
                // 122.
                case 126:
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    this.drawFlash();
                    if (anyKeyPressed()) {
                        backgroundImage = null;
                        this.logoImage = null;
                        stopMusic();
                        setGameStatus(122);
                    }
                    break;
                // Story: letterbox closes 15 pixels per frame, then applyMenuChoice picks the next
                // fight.
                case 127:
                    paintWorld(graphics);
                    drawForeground();
                    updateEffects();
                    if (letterboxHeight > 160) {
                        applyMenuChoice();
                    } else {
                        letterboxHeight += 15;
                    }
                    drawLetterboxFrame();
                    break;
                // Opens the letterbox 15 pixels per frame, then hands over to the script state
                // 113.
                case 128:
                    paintWorld(graphics);
                    drawForeground();
                    if (letterboxHeight < 0) {
                        setGameStatus(113);
                    } else {
                        letterboxHeight -= 15;
                    }
                    drawLetterbox();
                    break;
                // Story opening: the same letterbox opening as 61, always with fight music,
                // leading to 130.
                case 129:
                    handlePauseKey();
                    playMusic(5 + activeSlot, -1);
                    paintWorld(graphics);
                    drawForeground();
                    if (letterboxHeight <= 0) {
                        setGameStatus(130);
                    } else {
                        letterboxHeight -= 15 + (frameTick << 1);
                    }
                    drawLetterbox();
                    Actor.updateAll();
                    break;
                // Story round start: once both entrances are done on round 0 without a draw, a
                // cut-in actor is spawned and state 63 waits for it.
                case 130:
                    handlePauseKey();
                    paintWorld(graphics);
                    updateGame();
                    drawForeground();
                    updateEffects();
                    if (entranceDone[0] && entranceDone[1] && hasFlag(4) && Actor.hud[10] == 0 && !roundDrawn) {
                        Actor.create(10, 0, 120 + cameraX << 8, 48640, false);
                        setGameStatus(63);
                    }
                    Actor.updateAll();
                    break;
                case 131:
                    updateStoryMode();
                    break;
                // Second logo for 21 frames on white, then the sound choice screen 100.
                case 132:
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(this.secondLogo, 120, 160, 3);
                    this.logoTimer++;
                    if (this.logoTimer > 20) {
                        this.secondLogo = null;
                        setGameStatus(100);
                    }
                    break;
                case 133:
                    updateEndingScreen();
                    break;
                case 134:
                    updateEndingScreen();
                    break;
                case 136:
                    resources.paintMenu(screenGraphics);
                    // Back saves and quits; OK forwards key -6 to resources.
                    if (isKeyPressed(131072)) {
                        gameState.save();
                        quitGame();
                        break;
                    }
                    if (isKeyPressed(65536)) {
                        resources.pressKey(-6);
                        resources.setActive(true);
                    }
                    break;
                // First logo for 21 frames on white; the timer is reset for the second logo.
                case 137:
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(this.firstLogo, 120, 160, 3);
                    this.logoTimer++;
                    if (this.logoTimer > 20) {
                        this.firstLogo = null;
                        this.logoTimer = 0;
                        setGameStatus(132);
                    }
                    break;
                // Keys dialog: OK turns sound on and back turns it off, each forwarded as the
                // matching soft key.
                case 138:
                    resources.paintDialog(screenGraphics);
                    if (Keys.getMode() == 1) {
                        if (isKeyPressed(65536)) {
                            soundLevel = 5;
                            resources.handleKey(-6);
                        } else if (isKeyPressed(131072)) {
                            soundLevel = 0;
                            resources.handleKey(-7);
                        }
                        // Once the kit's dialog is answered, the logos follow.
                        if (Keys.getMode() != 1) {
                            setGameStatus(137);
                        }
                    }
                    break;
                default:
                    break;
            }
            dialog.paint(screenGraphics);
            // frameTick goes up once per completed frame. The letterbox states use it so their
            // letterboxHeight step speeds up over time.
            frameTick++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isKeyPressed(65536)) {
            keyReleased(-6);
        } else if (isKeyPressed(131072)) {
            keyReleased(-7);
        }

        // After the frame, a pressed OK mask (65536) is reported as keyReleased(-6) and a back
        // mask (131072) as keyReleased(-7). OK wins when both are set. The key-held overlay and
        // state 52 return early, so they skip this step along with the dialog paint and the
        // frameTick increment.
        graphics.setColor(16777215);
    }
    /**
     * Does nothing while a slide is still running. Otherwise it starts the slide-out row and sets
     * finished, so that row's completion is what triggers the dispatch in drawPauseMenu.
     */
    private void confirmStep() {
        if (done) {
            setLayoutRow(1);
            finished = true;
        }
    }
    /**
     * Resumes the paused scene: story mode (flag 4) restarts the fight music of activeSlot, the
     * tutorial (flag 1) that of selectedSlot. The backdrop actor is released before the scene
     * changes.
     */
    private void resumeGame() {
        if (hasFlag(4)) {
            playMusic(5 + activeSlot, -1);
        } else if (hasFlag(1)) {
            playMusic(5 + selectedSlot, -1);
        }
        active = true;
        deactivateActor(backdrop.slot);
        setGameStatus(returnScene);
    }
    static void loadScene(String scene) {
        short[] data;
        cutInActor = null;
        // The first short selects the record kind: 0 opens a dialog with an actor, 1 adds a timed
        // entry, 2 only starts a hit shake. Kind 0 reads up to index 5, so its record needs at
        // least six shorts.
        if ((data = Util.parseShorts(scene))[0] == 0) {
            Actor.speaker = (byte) data[1];
            // lastSpeaker remembers the previous speaker. The first record of a new speaker creates
            // the actor with 0 as its second argument; repeats use 1 and take slideOffset from
            // data[3].
            if (lastSpeaker != Actor.speaker) {
                // Positions are 8.8 fixed point: (120 + cameraX) << 8 is x = 120 + cameraX
                // pixels, and 48640 is 190 << 8, so y = 190.
                cutInActor = Actor.create(10, 0, (120 + cameraX) << 8, 48640, false);
                lastSpeaker = Actor.speaker;
            } else {
                cutInActor = Actor.create(10, 1, (120 + cameraX) << 8, 48640, false);
                if (data[3] == 0) {
                    Actor.slideOffset = 0;
                } else {
                    Actor.slideOffset = 200;
                }
            }
            cutInActor.hidden = false;
            sceneTextId = data[4];
            menuIndex2 = 0;
            menuIndex = (byte) Dialog.paginate(28 + sceneTextId, 0, 203, 60);
            startHitShake(data[5]);
            return;
        }
        if (data[0] == 1) {
            sceneTextId = data[4];
            dialog.addTimed(28 + sceneTextId, (byte) 0);
            return;
        }
        if (data[0] == 2) {
            startHitShake(data[5]);
        }
    }
    /**
     * Only the first positive id is kept until hitShaking is cleared elsewhere, and later ids are
     * dropped. Odd ids are rounded down, so 7 becomes 6. Zero or negative ids are ignored.
     */
    static void startHitShake(int id) {
        if (id > 0 && !hitShaking) {
            if (id % 2 != 0) {
                id--;
            }
            hitShakeTicks = id;
            hitShaking = true;
            return;
        }
    }
    /**
     * Back during a fight opens the pause menu with cursor 0 and the slide-in row of mainMode 0.
     */
    private void handlePauseKey() {
        if (isKeyPressed(131072)) {
            pauseCursor = 0;
            mainMode = 0;
            setLayoutRow(0);
            pauseGame();
        }
    }
    /**
     * The current gameStatus is stored as returnScene before the switch to scene 11, so
     * resumeGame can go back to it.
     */
    private void pauseGame() {
        stopMusic();
        initMainSprite();
        returnScene = gameStatus;
        setGameStatus(11);
    }
    private void drawBackgroundOnly() {
        drawBackground();
    }
    /**
     * The renderer for slot 15 is assigned before the actor is created, in the same order as in
     * loadMenuImages.
     */
    private void initMainSprite() {
        sprites[15].renderer = entities[15];
        backdrop = Actor.create(15, 0, 0, 0, false);
    }
    /**
     * Pause menu: five boxes with texts 145 to 149. Keys pick nextState, and once the slide-out
     * finishes the choice is carried out. Entry 4 opens a quit confirmation instead of sliding.
     */
    private void drawPauseMenu() {
        fromPauseMenu = true;
        drawBackground();
        setSpritePosition(backdrop, 120 - slideOffset, 160);
        drawCursorSprite(3);
        byte yGap = (byte) (chooseBoxImg.getHeight() / 2 + 5);
        for (int index = 0; index < 5; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, 75 + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            int textId = index + 145;
            if (pauseCursor == index) {
                drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, 75 + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                drawText(fontGlyphs[textId], screenGraphics, 120 - slideOffset, 78 + index * 31, 240, 19, 2, 0);
            } else {
                drawText(fontGlyphs[textId], screenGraphics, 120 - slideOffset, 78 + index * 31, 240, 19, 2, 0);
            }
        }
        drawSoftKeys(0);
        advanceSlide();
        if (!done) {
            return;
        }
        if (done && finished) {
            // nextState 5 marks a cancelled quit; the slide is not restarted for it.
            if (nextState != 5) {
                setLayoutRow(0);
            }
            switch (nextState) {
                case 0:
                    resumeGame();
                    break;

                case 1:
                    fromPauseMenu = true;
                    setGameStatus(71);
                    break;

                case 2:
                    fromPauseMenu = true;
                    setGameStatus(22);
                    break;

                case 3:
                    fromPauseMenu = true;
                    setGameStatus(18);
                    break;

                case 4:
                    resumeGame();
                    break;

                case 6:
                    resumeGame();
                    break;
            }
        }
        if (quitConfirmOpen) {
            setSpritePosition(backdrop, 120, 160);
            drawCursorSprite(4);
            drawTextLines(fontGlyphs[67], screenGraphics, 120, 152, 240, TEXT_LINE_SPACING_FACTOR, 2, 0xffffff);
            if (isKeyPressed(65536)) {
                if (hasFlag(4)) {
                    // In story mode storyStage is stepped back, so the fight quit is played again;
                    // it never drops below 0.
                    storyStage--;
                    if (storyStage < 0) {
                        storyStage = 0;
                    }
                }
                clearBattle();
                modeIndex = 0;
            } else if (isKeyPressed(131072)) {
                quitConfirmOpen = false;
                nextState = 5;
            }
        } else if (isKeyPressed(65)) {
            pauseCursor--;
            if (pauseCursor < 0) {
                pauseCursor = 4;
            }
        } else if (isKeyPressed(4098)) {
            pauseCursor++;
            if (pauseCursor > 4) {
                pauseCursor = 0;
            }
        } else if (isKeyPressed(1114624)) {
            if (pauseCursor == 0) {
                mainMode = 1;
                confirmStep();
                nextState = 0;
            } else if (pauseCursor == 1) {
                fromPauseMenu = true;
                columnIndex = 2;
                mainMode = 0;
                confirmStep();
                nextState = 1;
            } else if (pauseCursor == 2) {
                mainMode = 0;
                confirmStep();
                nextState = 2;
            } else if (pauseCursor == 3) {
                mainMode = 0;
                confirmStep();
                nextState = 3;
            } else if (pauseCursor == 4) {
                fromPauseMenu = false;
                quitConfirmOpen = true;
                nextState = 4;
            }
        } else if (isKeyPressed(131072)) {
            mainMode = 1;
            confirmStep();
            nextState = 6;
        }
    }
    private void clearScreenOnly() {
        clearScreen();
    }
    /**
     * The prompt is hidden on three of every six frames, so it blinks.
     */
    private void drawFlash() {
        flashTimer++;
        if (flashTimer % 6 != 0 && flashTimer % 6 != 1 && flashTimer % 6 != 2) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(flashIcon, 120, 283, 17);
        }
    }
    /**
     * With fromPauseMenu set, cursor 2, 3 and 4 each load their own image set, while cursors 0 and
     * 1 get only choosebox and boxdown. Some createImageSafe results are not stored.
     */
    private void loadMenuImages() {
        loadReadyMenuImages();
        if (chooseBoxImg == null) {
            chooseBoxImg = createImageSafe("/choosebox.img");
        }
        boxDownImage = createImageSafe("/boxdown.img");
        if (fromPauseMenu) {
            if (pauseCursor == 2) {
                listImage = createImageSafe("/tipBack.img");
                dialogImage = createImageSafe("/titlebox.img");
                dialogWidth = (short) (dialogImage.getWidth() << 1);
                createImageSafe("/helpchoose.img");
                backgroundImg = createImageSafe("/background1.img");
                arrowImage = createImageSafe("/arrow.img");
                return;
            } else if (pauseCursor == 3) {
                listImage = createImageSafe("/tipBack.img");
                dialogImage = createImageSafe("/titlebox.img");
                dialogWidth = (short) (dialogImage.getWidth() << 1);
                backgroundImg = createImageSafe("/background1.img");
                arrowImage = createImageSafe("/arrow.img");
                return;
            } else if (pauseCursor == 4) {
                loadHeroImages();
                try {
                    loadGli(15, true);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                listImage = createImageSafe("/tipBack.img");
                dialogImage = createImageSafe("/titlebox.img");
                dialogWidth = (short) (dialogImage.getWidth() << 1);
                chooseBoxImg = createImageSafe("/choosebox.img");
                menuDigitsImage = createImageSafe("/Num01.img");
                backgroundImg = createImageSafe("/background1.img");
                createImageSafe("/aboutchoose.img");
                createImageSafe("/helpchoose.img");
                trainingModeChooseImg = createImageSafe("/tranningmodechoose.img");
                activateBackImg = createImageSafe("/activateBack.img");
                arrowsImage = createImageSafe("/isMixing.img");
                buttonImage = createImageSafe("/isMixingBack.img");
                arrowImage = createImageSafe("/arrow.img");
                sprites[15].renderer = entities[15];
                backdrop = Actor.create(15, 0, 0, 0, false);
                return;
            }
        } else {
            loadHeroImages();
            try {
                loadGli(15, true);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            listImage = createImageSafe("/tipBack.img");
            dialogImage = createImageSafe("/titlebox.img");
            dialogWidth = (short) (dialogImage.getWidth() << 1);
            chooseBoxImg = createImageSafe("/choosebox.img");
            menuDigitsImage = createImageSafe("/Num01.img");
            backgroundImg = createImageSafe("/background1.img");
            activateBackImg = createImageSafe("/activateBack.img");
            arrowsImage = createImageSafe("/isMixing.img");
            buttonImage = createImageSafe("/isMixingBack.img");
            arrowImage = createImageSafe("/arrow.img");
            if (chooseBoxImg == null) {
                chooseBoxImg = createImageSafe("/choosebox.img");
            }
            sprites[15].renderer = entities[15];
            backdrop = Actor.create(15, 0, 0, 0, false);
        }
    }
    private void clearButtonImages() {
        activateBackImg = null;
        buttonImage = null;
    }
    private void releaseImages() {
        clearButtonImages();
        clearHeroImages();
    }
    /**
     * Frame 4 adds a 40-pixel box centred on the backdrop's y for confirmation text.
     */
    private void drawCursorSprite(int frame) {
        backdrop.draw(frame, true);
        if (backdrop != null && frame == 4) {
            drawFrame(screenGraphics, 0, (backdrop.posY >> 8) - 20, 240, 40);
        }
    }
    /**
     * Main menu buttons: text rows step 33 pixels from y 84, and the box rows step by half the box
     * height plus 7 from y 80. Entry 1 is drawn red.
     */
    private void drawMenuButtons(int slideOffset) {
        String[] menuItems = {"开始游戏", "更多游戏", "设置", "帮助", "关于", "退出"};
        int menuCount = menuItems.length;
        byte yGap = (byte) (chooseBoxImg.getHeight() / 2 + 7);
        int startY = 80;
        for (int index = 0; index < menuCount; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, startY + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            if (index == mainMenuIndex) {
                drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, startY + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
            }
            if (index == 1) {
                screenGraphics.setColor(0xff0000);
            } else {
                screenGraphics.setColor(0);
            }
            screenGraphics.drawString(menuItems[index], 120 - slideOffset, 84 + index * 33, 17);
        }
    }
    /**
     * Starts a slide from the first entry of the row. With mainMode 1 and row 0, the offset starts
     * at 120 and settles at 0.
     */
    private void setLayoutRow(int row) {
        this.row = row;
        slideOffset = layoutTable[mainMode == 0 ? this.row : this.row + 2][0];
        step = 0;
        done = false;
        finished = false;
    }
    private void setSubState(int subState) {
        nextState = subState;
    }
    private void setMainMode(int mainMode) {
        this.mainMode = mainMode;
    }
    private int getSlideOffset() {
        return slideOffset;
    }
    private boolean isStepDone() {
        return done;
    }
    private boolean isConfirmed() {
        return finished;
    }
    /**
     * Moves one entry along the current row per call. done turns true on the call after the last
     * entry, so a row of 13 entries takes 13 calls.
     */
    private void advanceSlide() {
        if (step < layoutTable[mainMode == 0 ? row : row + 2].length - 1) {
            step++;
            slideOffset = layoutTable[mainMode == 0 ? row : row + 2][step];
        } else {
            done = true;
        }
    }
    private void loadHeroImages() {
        heroNameImg = createImageSafe("/heroName.img");
        heroIconImg = createImageSafe("/heroIcon.img");
        heroChooseBoxImg = createImageSafe("/heroChooseBox.img");
        rezhanBarImg = createImageSafe("/rezhan.img");
        backgroundImg = createImageSafe("/background1.img");
        bannerImage = createImageSafe("/heroStatusBack.img");
        selectedSlotImage = createImageSafe("/titleChooseDown.img");
    }
    /**
     * Mode boxes step by half the box height plus 10 from y 110; texts 141 to 144 step 36 pixels
     * from y 115.
     */
    private void drawModeMenu(int offset) {
        byte modeCount = 4;
        byte yGap = (byte) (chooseBoxImg.getHeight() / 2 + 10);
        int startY = 110;
        for (int index = 0; index < modeCount; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset, startY + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            if (modeIndex == index) {
                drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset, startY + modeIndex * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                drawText(fontGlyphs[index + 141], screenGraphics, 120 - offset, 115 + index * 36, 240, 19, 2, 0);
            } else {
                drawText(fontGlyphs[index + 141], screenGraphics, 120 - offset, 115 + index * 36, 240, 19, 2, 0);
            }
        }
    }
    /**
     * Tiles backgroundImg across the 240-pixel width from y 0.
     */
    private void drawBackground() {
        for (byte tile = 0; tile < 240 / backgroundImg.getWidth() + 1; tile++) {
            screenGraphics.drawImage(backgroundImg, tile * backgroundImg.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        }
    }
    /**
     * The banner is the title box drawn twice side by side, the second copy with transform 2,
     * lifted 20 pixels above y. The text is centred on 120 - shiftX.
     */
    private void drawTitleBanner(int x, int y, int id, int shiftX) {
        screenGraphics.drawImage(dialogImage, x - shiftX, y - 5 - 15, Graphics.LEFT | Graphics.TOP);
        drawClippedImage(dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), 2, x + dialogImage.getWidth() - shiftX, y - 5 - 15, Graphics.LEFT | Graphics.TOP);
        drawText(fontGlyphs[id + 150], screenGraphics, 120 - shiftX, y + 6 - 15 + 2, 240, 19, 2, 0xffffff);
    }
    /**
     * Draws the two paragraphs gameFont[23] and gameFont[24], each followed by a lineHeight gap. It
     * returns the y below the second gap.
     */
    private int drawParagraph(int x, int y, int shiftX) {
        int drawY;
        drawY = y;
        for (int index = 0; index < 2; index++) {
            drawY = drawTextLines(gameFont[index + 23], screenGraphics, x - shiftX, drawY, dragWidth + 20, lineHeight, 0, 0);
            drawY = drawY + lineHeight;
        }
        return drawY;
    }
    private void resetInput() {
        ignoreInput = false;
        inputIndex = 0;
    }
    private int selectedIndex() {
        // The source vector is never assigned, so this lookup always fails.
        Vector selectedVector = null;
        return Integer.parseInt((String) selectedVector.elementAt(inputIndex + inputOffset));
    }
    private void clearHeroImages() {
        heroNameImg = null;
        heroIconImg = null;
        heroChooseBoxImg = null;
        rezhanBarImg = null;
    }
    /**
     * Draws row frame, of the given height, from the image. Mode 0 reads from the left edge and
     * mode 1 from the middle of the image. cols is not read.
     */
    private static void drawImageFrame(Image image, int x, int y, int width, int height, int frame, int cols, int mode) {
        image.getHeight();
        image.getWidth();
        if (mode == 0) {
            drawClippedImage(image, 0, frame * height, width, height, 0, x, y, 0);
        } else if (mode == 1) {
            drawClippedImage(image, image.getWidth() / 2, frame * height, width, height, 0, x, y, 0);
        }
    }
    /**
     * Both columns advance once per hero, six times per frame, so each moves 30 pixels per frame
     * until it reaches the centred x.
     */
    private void drawHeroGrid() {
        for (int index = 0; index < 6; index++) {
            boolean locked = true;
            if (!gameState.isHeroLocked(index)) {
                locked = false;
            }
            // Even heroes come in from the left and odd heroes from the right. Locked heroes use
            // the right half of the sheet (mode 1), as the cursor row does, unlocked ones the left.
            if (slideX < (240 - heroIconImg.getWidth() / 2) / 2) {
                slideX += 5;
            } else if (slideX >= (240 - heroIconImg.getWidth() / 2) / 2) {
                leftDone = true;
                slideX = (240 - heroIconImg.getWidth() / 2) / 2;
            }
            if (index % 2 == 0) {
                drawImageFrame(heroIconImg, slideX, 80 + index * (heroIconImg.getHeight() / 6 + 5), heroIconImg.getWidth() / 2, heroIconImg.getHeight() / 6, index, 1, locked ? 1 : 0);
            }
            if (slideRight > (240 - heroIconImg.getWidth() / 2) / 2) {
                slideRight -= 5;
            } else if (slideRight <= (240 - heroIconImg.getWidth() / 2) / 2) {
                rightDone = true;
                slideRight = (240 - heroIconImg.getWidth() / 2) / 2;
            }
            if (index % 2 != 0) {
                drawImageFrame(heroIconImg, slideRight, 80 + index * (heroIconImg.getHeight() / 6 + 5), heroIconImg.getWidth() / 2, heroIconImg.getHeight() / 6, index, 1, locked ? 1 : 0);
            }
        }
    }
    /**
     * Name of the player's hero at the left and of the opponent at the right, one sixth of the
     * name sheet per hero.
     */
    private void drawHeroInfo() {
        drawImageFrame(heroNameImg, 17, 154, heroNameImg.getWidth(), heroNameImg.getHeight() / 6, selectedSlot, 1, 0);
        drawImageFrame(heroNameImg, 160, 154, heroNameImg.getWidth(), heroNameImg.getHeight() / 6, activeSlot, 1, 0);
    }
    /**
     * Returns 0 to 11 whatever min and max are; >>> 1 keeps the value non-negative before the
     * modulo.
     */
    private static int randomIndex(int min, int max) {
        int id;
        id = 0;
        try {
            id = (random.nextInt() >>> 1) % 12;
        } catch (RuntimeException error) {
            error.printStackTrace();
        }
        return id;
    }
    /**
     * Returns a random hero number from itemList, or 0 when the list is empty. The mask keeps the
     * random value non-negative.
     */
    private int pickRandomItem() {
        String[] items = new String[itemList.size()];
        itemList.copyInto(items);
        if (itemList.size() == 0) {
            return 0;
        }
        return Integer.parseInt(items[(random.nextInt() & 0x7ffffff) % itemList.size()]);
    }
    /**
     * Resets hero select: player 0, opponent 4, both columns off screen at -50 and 290 so they
     * slide in again.
     */
    private void resetSlides() {
        selectedSlot = 0;
        activeSlot = 4;
        slideX = -50;
        slideRight = 290;
        heroChosen = false;
        rightDone = false;
        leftDone = false;
        selectStage = 0;
        rollCount = 0;
        listOpened = false;
    }
    /**
     * Two option boxes from y 233 with texts 162 and 163, the text rows 32 pixels apart.
     */
    private void drawChallengeOptions() {
        int bottomCount = 2;
        byte bottomGap = (byte) (chooseBoxImg.getHeight() / 2 + 5);
        int startY = 233;
        for (int index = 0; index < bottomCount; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2, startY + index * bottomGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            if (bottomSelection == index) {
                drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2, startY + index * bottomGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                drawText(fontGlyphs[index + 162], screenGraphics, 120, 237 + (index << 5), 240, 19, 2, 0);
            } else {
                drawText(fontGlyphs[index + 162], screenGraphics, 120, 237 + (index << 5), 240, 19, 2, 0);
            }
        }
    }
    private void drawVersusOptions() {
        int optionCount = 2;
        byte optionGap = (byte) (chooseBoxImg.getHeight() / 2 + 5);
        int optionStartY = 233;
        for (int index = 0; index < optionCount; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2, optionStartY + index * optionGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            if (bottomSelection == index) {
                drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2, optionStartY + index * optionGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                drawText(fontGlyphs[index + 162], screenGraphics, 120, optionStartY + 4 + (index << 5), 240, 19, 2, 0);
            } else {
                drawText(fontGlyphs[index + 162], screenGraphics, 120, optionStartY + 4 + (index << 5), 240, 19, 2, 0);
            }
        }
    }
    /**
     * Loading screen tip and glow. glowX is twice bobAmount on the menu loaders, otherwise twice
     * powerLevel, set to 260 from powerLevel 100.
     */
    private void drawGlow() {
        screenGraphics.setColor(1195503);
        drawTextLines(fontGlyphs[tipIndex + 68], screenGraphics, 20, 106, 200, lineHeight, 0, -1);
        drawText(fontGlyphs[flashIndex + 166], screenGraphics, 94, 289, 240, 19, 0, 0xffffff);
        flashIndex++;
        if (flashIndex > 3) {
            flashIndex = 0;
        }
        if (gameStatus == 121 | gameStatus == 122) {
            glowX = bobAmount << 1;
        } else {
            if (powerLevel >= 100) {
                glowX = 260;
            } else {
                glowX = powerLevel << 1;
            }
        }
        drawClippedImage(glowImage, glowFrame * (glowImage.getWidth() / 2), 0, glowImage.getWidth() / 2, glowImage.getHeight(), 0, glowX, 320 - (glowImage.getHeight() << 1), Graphics.LEFT | Graphics.TOP);
        glowFrame++;
        if (glowFrame >= 2) {
            glowFrame = 0;
        }
    }
    /**
     * Converts pixels to the 8-bit fixed point used for actor positions.
     */
    private static void setSpritePosition(Actor actor, int x, int y) {
        actor.posX = x << 8;
        actor.posY = y << 8;
    }
    private void initHeroMenuItems() {
        itemList = new Vector();
        for (int index = 0; index < 6; index++) {
            // Items are stored as decimal strings "0".."5". pickHero builds the same string
            // form because Vector.removeElement matches with equals and removes only the first
            // match.
            itemList.addElement(new StringBuffer().append(index).toString());
        }
    }
    private void pickHero(int itemId) {
        itemList.removeElement(new StringBuffer().append(itemId).toString());
    }
    /**
     * Text-only equip screen: number keys bind fixed masks to the selected hero's three skill and
     * two combo slots, key 6 clears them, and back returns to screen 71.
     */
    private void paintEquipPanel(Graphics graphics) {
        clearScreen();
        graphics.setColor(0xffffff);
        graphics.drawString("装备技能界面", 120, 0, 0);
        String[] equipmentTexts = {new StringBuffer("1装备*=").append(gameState.getSkillKey(selectedSlot, 0)).toString(), new StringBuffer("2装备0=").append(gameState.getSkillKey(selectedSlot, 1)).toString(), new StringBuffer("3装备#=").append(gameState.getSkillKey(selectedSlot, 2)).toString(), new StringBuffer("4装备7=").append(gameState.getComboKey(selectedSlot, 0)).toString(), new StringBuffer("5装备9=").append(gameState.getComboKey(selectedSlot, 1)).toString(), "6清空当前人物装备"};
        for (byte index = 0; index < equipmentTexts.length; index++) {
            graphics.drawString(equipmentTexts[index], 0, 18 + index * 18, 0);
        }
        if (isKeyPressed(32)) {
            gameState.setSkillKey(selectedSlot, 2, 0x4000);
            return;
        }
        if (isKeyPressed(64)) {
            gameState.setSkillKey(selectedSlot, 0, 0x0010);
            return;
        }
        if (isKeyPressed(128)) {
            gameState.setSkillKey(selectedSlot, 1, 0x8000);
            return;
        }
        if (isKeyPressed(256)) {
            gameState.setComboKey(selectedSlot, 1, 0x0800);
            return;
        }
        if (isKeyPressed(512)) {
            gameState.setComboKey(selectedSlot, 0, 0x2000);
            return;
        }
        if (isKeyPressed(1024)) {
            gameState.clearEquipment(selectedSlot);
            return;
        }
        if (isKeyPressed(131072)) {
            setGameStatus(71);
        }
    }
    /**
     * Scrolls a text block up 2 pixels per frame inside a 180-pixel window starting at y 76. Back
     * skips to the same end as the scroll.
     */
    private void drawScrollingPanel(Graphics graphics, int fontIndex, boolean isEnding) {
        clearScreen();
        graphics.setClip(0, 76, 240, 180);
        int lastY = drawTextLines(gameFont[fontIndex], graphics, 120, 256 - scrollOffset, 160, 24, 2, 0xf0c070);
        graphics.setClip(0, 0, 240, 320);
        drawText(fontGlyphs[161], screenGraphics, 208, 301, 240, 19, 0, 0xffffff);
        scrollOffset += 2;
        // The panel ends once the returned y is above the clip top. The story intro then goes on
        // to scene 9 with activeSlot 2; the ending is marked shown and saved only the first time.
        if (lastY < 76) {
            scrollOffset = 0;
            if (!isEnding) {
                activeSlot = 2;
                setGameStatus(9);
            } else {
                if (GameState.endingShown == 0) {
                    showHintOnce = true;
                    GameState.endingShown = 1;
                    GameState.storyCleared = 1;
                    gameState.save();
                }
                clearBattle();
            }
        }
        if (!isKeyPressed(512) && isKeyPressed(131072)) {
            scrollOffset = 0;
            if (!isEnding) {
                activeSlot = 2;
                setGameStatus(9);
                return;
            }
            if (GameState.endingShown == 0) {
                showHintOnce = true;
                GameState.endingShown = 1;
                GameState.storyCleared = 1;
                gameState.save();
            }
            clearBattle();
        }
    }
	/**
	 * Story menu with two entries. Row 0 starts a new story and row 1 continues from storyStage;
	 * back slides out to the mode menu. The chosen action runs after the slide-out.
	 */
	private void updateStoryMode() {
		clearScreen();
		drawBackground();
		setSpritePosition(backdrop, 120 - slideOffset, 160);
		drawCursorSprite(2);
		byte titleItemGap = (byte) (chooseBoxImg.getHeight() / 2 + 10);
		for (int i = 0; i < 2; i++) {
			drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, 110 + i * titleItemGap,
					chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
			if (titleCursor == i)
				drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, 110 + i * titleItemGap,
						chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
			drawText(gameFont[i + 25], screenGraphics, 120 - slideOffset, 115 + i * 36, 240, 19, 2, 0);
		}

		drawSoftKeys(0);
		advanceSlide();
		if (done && finished) {
			setLayoutRow(0);
			switch (nextState) {
				case 0:
					setGameStatus(67);
					break;
				case 1:
					playMusic(11, -1);
					keyCount = flagBytes.length >> 1;
					keyFlags = new boolean[keyCount];
					visitedIndex = 0;
					// Cursor row 0 always starts at storyStage 0 and level 2 with a reset match.
					// Row 1 keeps the stored storyStage, clamped to 0..5.
					if (titleCursor != 0) {
						if (storyStage < 0)
							storyStage = 0;
						else if (storyStage > 5)
							storyStage = 5;
						selectedSlot = 0;
						if (storyStage == 0) {
							gameState.resetMatch();
							activeSlot = 2;
							Actor.aiLevel = 2;
							setGameStatus(72);
						} else {
							selectedSlot = 0;
							// storyStage fixes the opponent slot and level: 1 gives 1/2, 2 gives
							// 5/1, 3 gives 4/1, 4 gives 3/0, 5 gives 2/0. Choice 0 instead resets
							// the match and uses slot 2 at level 2.
							if (storyStage == 1) {
								activeSlot = 1;
								Actor.aiLevel = 2;
							} else if (storyStage == 2) {
								Actor.aiLevel = 1;
								activeSlot = 5;
							} else if (storyStage == 3) {
								Actor.aiLevel = 1;
								activeSlot = 4;
							} else if (storyStage == 4) {
								Actor.aiLevel = 0;
								activeSlot = 3;
							} else if (storyStage == 5) {
								Actor.aiLevel = 0;
								activeSlot = 2;
							}
							setGameStatus(9);
						}
					} else {
						storyStage = 0;
						Actor.aiLevel = 2;
						gameState.resetMatch();
						setGameStatus(72);
					}
					// Images are released and flags set after setGameStatus in both branches.
					releaseImages();
					setGameMode(4);
					break;
				default:
					break;
			}
			titleCursor = 0;
		}

		if (isKeyPressed(65)) {
			titleCursor = (byte) (titleCursor - 1);
			if (titleCursor < 0)
				titleCursor = 1;
		} else if (isKeyPressed(4098)) {
			titleCursor = (byte) (titleCursor + 1);
			if (titleCursor > 1)
				titleCursor = 0;
		} else if (isKeyPressed(131072)) {
			mainMode = 1;
			confirmStep();
			nextState = 0;
		} else if (isKeyPressed(1114624)) {
			mainMode = 0;
			confirmStep();
			nextState = 1;
		}
	}
	/**
	 * Training menu with three entries. Above it sits a selector for hero, opponent and AI level,
	 * whose rows the up, down, left and right keys change.
	 */
	private void paintTutorial(Graphics g) {
		clearScreen();
		drawBackground();
		setSpritePosition(backdrop, 120, 160);
		drawCursorSprite(0);
		for (int j = 0; j < 3; j++) {
			drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2,
					125 + j * (chooseBoxImg.getHeight() / 2 + 15), chooseBoxImg.getWidth(),
					chooseBoxImg.getHeight() / 2, 0, 1, 0);
			drawImageFrame(trainingModeChooseImg, (240 - trainingModeChooseImg.getWidth() / 2) / 2,
					125 + j * (trainingModeChooseImg.getHeight() / 3 + 18), trainingModeChooseImg.getWidth() / 2,
					trainingModeChooseImg.getHeight() / 3, j, 1, 1);
		}
		drawTitleBanner((240 - dialogWidth) / 2, 75, 0, slideOffset);
		int k = (240 - chooseBoxImg.getWidth()) / 2;
		int m = 125 + tutorialIndex * (chooseBoxImg.getHeight() / 2 + 15);
		drawImageFrame(chooseBoxImg, k, m, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
		k = (240 - trainingModeChooseImg.getWidth() / 2) / 2;
		m = 125 + tutorialIndex * (trainingModeChooseImg.getHeight() / 3 + 18);
		drawImageFrame(trainingModeChooseImg, k, m, trainingModeChooseImg.getWidth() / 2,
				trainingModeChooseImg.getHeight() / 3, tutorialIndex, 1, 1);
		drawSoftKeys(0);
		screenGraphics.setColor(16777215);
		String[] tutorialLabels = {"1界面操作教学", "2游戏操作教学", "3试玩对战教学"};
		for (byte index = 0; index < tutorialLabels.length; index++) {
			g.drawString(tutorialLabels[index], 0, 18 + index * 18, 0);
		}
		if (isKeyPressed(65)) {
			tutorialIndex = tutorialIndex - 1 < 0 ? 0 : tutorialIndex - 1;
		} else if (isKeyPressed(4098)) {
			tutorialIndex++;
			tutorialIndex = tutorialIndex >= 2 ? 2 : tutorialIndex;
		} else if (isKeyPressed(65536)) {
			if (tutorialIndex == 0) {
				releaseImages();
				keyScript.init();
				setGameStatus(110);
			} else if (tutorialIndex == 1) {
				releaseImages();
				setGameStatus(111);
			} else if (tutorialIndex == 2) {
				releaseImages();
				setGameStatus(112);
			}
		} else if (isKeyPressed(131072)) {
			setGameStatus(67);
		}
		// debug selector for hero, enemy and AI difficulty
		String[] debugLines = {"主角ID=" + selectedSlot, "敌人ID=" + activeSlot, "AI难度=" + Actor.aiLevel};
		for (int j = 0; j < debugLines.length; j++) {
			if (j == debugRow) {
				screenGraphics.setColor(16711680);
			} else {
				screenGraphics.setColor(16777215);
			}
			screenGraphics.drawString(debugLines[j], 0, j * 18, 0);
		}
		// The debug rows keep selectedSlot and activeSlot within 0..5 and Actor.aiLevel
		// within 0..2. debugRow picks which row changes.
		if (isKeyPressed(260)) {
			if (debugRow == 0) {
				selectedSlot--;
				if (selectedSlot < 0) {
					selectedSlot = 0;
				}
			} else if (debugRow == 1) {
				activeSlot--;
				if (activeSlot < 0) {
					activeSlot = 0;
				}
			} else if (debugRow == 2) {
				Actor.aiLevel--;
				if (Actor.aiLevel < 0) {
					Actor.aiLevel = 0;
				}
			}
		} else if (isKeyPressed(1032)) {
			if (debugRow == 0) {
				selectedSlot++;
				if (selectedSlot > 5) {
					selectedSlot = 5;
				}
			} else if (debugRow == 1) {
				activeSlot++;
				if (activeSlot > 5) {
					activeSlot = 5;
				}
			} else if (debugRow == 2) {
				Actor.aiLevel++;
				if (Actor.aiLevel > 2) {
					Actor.aiLevel = 2;
				}
			}
		} else if (isKeyPressed(65)) {
			debugRow--;
			if (debugRow < 0) {
				debugRow = 0;
			}
		} else if (isKeyPressed(4098)) {
			debugRow++;
			if (debugRow > debugLines.length - 1) {
				debugRow = debugLines.length - 1;
			}
		} else if (!isKeyPressed(131072) && isKeyPressed(1049088)) {
			if (tutorialIndex == 0) {
				releaseImages();
				keyScript.init();
				setGameStatus(110);
			} else if (tutorialIndex == 1) {
				releaseImages();
				setGameStatus(111);
			} else if (tutorialIndex == 2) {
				releaseImages();
				setGameStatus(112);
			}
		}
	}
	private static void clearScreen() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
	}
	/**
	 * panelType 0 draws both soft-key labels, 1 only the left one and 2 only the right one.
	 */
	private static void drawSoftKeys(int panelType) {
		screenGraphics.setClip(0, 0, 240, 320);
		switch (panelType) {
			case 1:
				drawText(fontGlyphs[170], screenGraphics, 2, 301, 240, 19, 0, 0);
				break;
			case 2:
				drawText(fontGlyphs[171], screenGraphics, 206, 301, 240, 19, 0, 0);
				break;
			case 0:
				drawText(fontGlyphs[170], screenGraphics, 2, 301, 240, 19, 0, 0);
				drawText(fontGlyphs[171], screenGraphics, 206, 301, 240, 19, 0, 0);
				break;
		}
	}
	/**
	 * Up arrow while scrolled, down arrow while text extends past the viewport. arrowTick bobs
	 * both by 0 to 3 pixels.
	 */
	private void drawScrollArrows(int shiftX) {
		if (dragOffset != 0) {
			drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 4, (240 - arrowImage.getWidth()) / 2 - shiftX, 68 - arrowTick, Graphics.LEFT | Graphics.TOP);
		}
		if (dragEnd > dragBaseY + dragHeight) {
			drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 7, (240 - arrowImage.getWidth()) / 2 - shiftX, 215 + arrowTick, Graphics.LEFT | Graphics.TOP);
		}
		if (arrowTick < 4) {
			arrowTick++;
			if (arrowTick >= 4) {
				arrowTick = 0;
			}
		}
	}
	/**
	 * Two sound options from y 140 with texts 156 and 157, drawn 41 pixels apart.
	 */
	private void drawSettingsMenu(int shiftX) {
		byte menuItemGap = (byte) (chooseBoxImg.getHeight() / 2 + 15);
		for (int i = 0; i < 2; i++) {
			drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - shiftX, 140 + i * menuItemGap,
					chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
			if (soundChoice == i)
				drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - shiftX, 140 + i * menuItemGap,
						chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
			drawText(fontGlyphs[i + 156], screenGraphics, 120 - shiftX, 145 + i * 41, 240, 19, 2, 0);
		}
	}
	/**
	 * Help screen: text strings 42 to 64 scroll in the viewport. Back slides out to the pause menu
	 * or the main menu, depending on fromPauseMenu.
	 */
	private void paintHelp() {
		clearScreen();
		drawBackground();
		setSpritePosition(backdrop, 120 - slideOffset, 160);
		drawCursorSprite(0);
		switch (dragStart) {
			case -1:
				drawTitleBanner((240 - dialogWidth) / 2, 30, 2, slideOffset);
				drawScrollArrows(slideOffset);
				screenGraphics.setClip(dragBaseX - slideOffset, dragBaseY, dragWidth + 20, dragHeight);
				int color = 0;
				int lineX = dragBaseX - slideOffset;
				int lineY = dragBaseY - dragOffset;
				// Lines stack downward. The y returned by drawTextLines plus lineHeight is where
				// the next line starts.
				for (int line = 0; line < 23; line++) {
					boolean isHeading = line == 1 | line == 23 | line == 26 | line == 29 |
							line == 32 | line == 35 | line == 38 | line == 41;

					color = isHeading ? 4063348 : 0;
					lineY = drawTextLines(fontGlyphs[line + 42], screenGraphics, lineX, lineY, dragWidth + 15,
							lineHeight, 0, color) + lineHeight;
				}
				dragEnd = lineY;
				screenGraphics.setClip(0, 0, 240, 320);
				drawSoftKeys(softKeyType);
				break;
		}

		advanceSlide();
		if (!done) {
			return;
		}
		if (done && finished) {
			if (fromPauseMenu) {
				dragEnd = 0;
				initMainSprite();
				fromPauseMenu = false;
				setGameStatus(11);
				nextState = -1;
			} else {
				setLayoutRow(0);
				setGameStatus(7);
			}
			dragOffset = 0;
		}
		if (fromPauseMenu) {
			switch (dragStart) {
				case -1:
					if (isKeyPressed(65)) {
						dragOffset -= lineHeight;
						if (dragOffset < 0) {
							dragOffset = 0;
						}
					} else if (isKeyPressed(4098)) {
						if (dragEnd > dragBaseY + dragHeight) {
							dragOffset += lineHeight;
						}
					} else if (isKeyPressed(131072)) {
						mainMode = 1;
						confirmStep();
					}
					break;
				case 0:
					break;
				case 1:
					break;
			}
		} else {
			switch (dragStart) {
				case -1:
					if (isKeyPressed(65)) {
						dragOffset -= lineHeight;
						if (dragOffset < 0) {
							dragOffset = 0;
						}
					} else if (isKeyPressed(4098)) {
						if (dragEnd > dragBaseY + dragHeight) {
							dragOffset += lineHeight;
						}
					} else if (isKeyPressed(131072)) {
						mainMode = 1;
						confirmStep();
					}
					break;
			}
		}
	}
	/**
	 * About screen: seven text blocks scroll in the viewport. Back slides out to the main menu.
	 */
	private void paintAbout() {
		clearScreen();
		drawBackground();
		setSpritePosition(backdrop, 120 - slideOffset, 160);
		drawCursorSprite(0);
		switch (listState) {
			case -1:
				drawTitleBanner((240 - dialogWidth) / 2, 30, 3, slideOffset);
				drawScrollArrows(slideOffset);
				screenGraphics.setClip(dragBaseX - slideOffset - 5, dragBaseY, dragWidth + 20 + 5, dragHeight);
				int centerX = 120 - slideOffset;
				int lineY = dragBaseY - dragOffset;
				for (int j = 0; j < 7; j++) {
					int lineEnd;
					if (j + 9 == 15 || j + 9 == 13) {
						// glyphs laid out 14 to a row, 10 px apart, the last row centred
						char[][] glyphs = gameFont[j + 9];
						int rowCount = glyphs.length / 14;
						int remainder = glyphs.length % 14;
						int startY = lineY;
						int rowStartX = centerX - 70;
						int glyphX = 0;
						for (int row = 0; row < rowCount; row++) {
							glyphX = rowStartX;
							for (int col = 0; col < 14; col++) {
								drawGlyph(glyphs[col + row * 14], screenGraphics, glyphX, startY, 0);
								glyphX += 10;
							}
							startY += lineHeight;
						}
						if (remainder != 0) {
							// The remainder row is centred on centerX. For example, 3 glyphs span
							// 30 px, so they start 15 px left of centerX.
							glyphX = centerX - (remainder * 10 >> 1);
							for (int index = glyphs.length - remainder; index < glyphs.length; index++) {
								drawGlyph(glyphs[index], screenGraphics, glyphX, startY, 0);
								glyphX += 10;
							}
						}
						cursorX = glyphX;
						lineEnd = startY;
					} else {
						lineEnd = drawTextLines(gameFont[j + 9], screenGraphics, centerX, lineY, 140, lineHeight, 2, 0);
					}

					// Each block starts one lineHeight below where the previous one ended. The
					// final lineY becomes dragEnd, the content bottom used to limit scrolling.
					lineY = lineEnd + lineHeight;
				}
				dragEnd = lineY;
				screenGraphics.setClip(0, 0, 240, 320);
				drawSoftKeys(softKeyType);
				break;
		}

		advanceSlide();
		if (!done) {
			return;
		}
		if (done && finished) {
			dragEnd = 0;
			dragOffset = 0;
			setLayoutRow(0);
			setGameStatus(7);
		}
		switch (listState) {
			case -1:
				if (isKeyPressed(65)) {
					dragOffset -= lineHeight;
					if (dragOffset < 0) {
						dragOffset = 0;
					}
				} else if (isKeyPressed(4098)) {
					if (dragEnd > dragBaseY + dragHeight) {
						dragOffset += lineHeight;
					}
				} else if (isKeyPressed(131072)) {
					mainMode = 1;
					confirmStep();
				}
				break;
		}
	}
	/**
	 * arrowImage uses Image.createImage directly, so its IOException lands in the catch; the
	 * others go through createImageSafe. imagesLoaded is set even after a failure.
	 */
	private void loadReadyMenuImages() {
		try {
			if (arrowImage == null) {
				arrowImage = Image.createImage("/arrow.img");
			}
			boxDownImage = createImageSafe("/boxdown.img");
			labelImage = createImageSafe("/shopdownmin.img");
			highlightImage = createImageSafe("/large2Title.img");
			cursorBoxImage = createImageSafe("/chooseBox2.img");
			itemBoxImage = createImageSafe("/itmesBox.img");
			moneyBackImage = createImageSafe("/MoneyBack.img");
			moneyIconImage = createImageSafe("/MoneyICON.img");
			detailImage = createImageSafe("/itmesTipBack.img");
			panelImage = createImageSafe("/shopBack.img");
			menuDigitsImage = createImageSafe("/Num01.img");
			shopingStrImage = createImageSafe("/shopingstr.img");
			heroItemsBack = createImageSafe("/heroItemsBack.img");
			heroItemsChoose = createImageSafe("/heroItemsChooseBox.img");
			if (bannerImage == null) {
				bannerImage = createImageSafe("/heroStatusBack.img");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		imagesLoaded = true;
	}
	private void drawHeroSlots(int shiftX) {
		// Nothing is drawn until loadReadyMenuImages has run.
		if (imagesLoaded) {
			for (int i = 0; i < 3; i++) {
				if (i == columnIndex) {
					screenGraphics.setColor(16711680);
					drawImageFrame(highlightImage, 55 + i * 50 - shiftX, 72, highlightImage.getWidth() / 2,
							highlightImage.getHeight() / 3, i, 1, 0);
				} else {
					screenGraphics.setColor(65280);
					drawImageFrame(highlightImage, 55 + i * 50 - shiftX, 72, highlightImage.getWidth() / 2,
							highlightImage.getHeight() / 3, i, 1, 1);
				}
			}
			if (!(statusPanelOpen | bagPanelOpen | shopPanelOpen)) {
				drawArrows(0, slideOffset);
			}
		}
	}
	/**
	 * Ready menu: left and right pick the status, bag or shop column, whose panel is drawn here.
	 * OK opens that column's screen (102, 103 or 105). Back slides out to the pause menu when
	 * opened from there, otherwise returns to hero select.
	 */
	private void handleReadyMenu() {
		clearScreen();
		drawHeroSlots(slideOffset);
		int[] panelScenes = {102, 103, 105};
		switch (columnIndex) {
			case 0:
				paintStatusPanel();
				break;
			case 1:
				drawBackdrop = false;
				paintBagPanel();
				break;
			case 2:
				drawBackdrop = false;
				paintShopPanel();
				break;
		}

		advanceSlide();
		if (!done) {
			return;
		}
		if (done && finished) {
			setLayoutRow(0);
			clearHeroImages();
			setGameStatus(11);
			nextState = -1;
		}
		if (isKeyPressed(260)) {
			columnIndex--;
			if (columnIndex < 0) {
				columnIndex = 0;
			} else if (columnIndex == 1) {
				gameState.filterByType((byte) 0);
			}
		} else if (isKeyPressed(1032)) {
			columnIndex++;
			// menuItems has three entries, so columnIndex stays from 0 to 2.
			if (columnIndex > menuItems.length - 1) {
				columnIndex = menuItems.length - 1;
			} else if (columnIndex == 1) {
				gameState.filterByType((byte) 0);
			}
		} else if (isKeyPressed(1118722)) {
			switch (columnIndex) {
				case 0:
					setGameStatus(panelScenes[0]);
					statusPanelOpen = true;
					gridFocused = true;
					choosingSlot = true;
					drawBackdrop = true;
					setCursor(50, 100);
					visibleColumn = 0;
					columnOffset = 0;
					indexY = 0;
					indexX = 0;
					break;
				case 1:
					setGameStatus(panelScenes[1]);
					bagPanelOpen = true;
					menuActive = true;
					tabIndex = 0;
					choosingTab = true;
					setCursor(44, 110);
					gameState.filterByType((byte) 0);
					indexY = 0;
					indexX = 0;
					scrollRow = 1;
					break;
				case 2:
					setGameStatus(panelScenes[2]);
					shopPanelOpen = true;
					arrowVisible = true;
					tabIndex = 0;
					break;
				case 3:
					break;
			}
		} else if (isKeyPressed(131072)) {
			if (fromPauseMenu) {
				mainMode = 1;
				confirmStep();
			} else {
				columnIndex = 0;
				setGameStatus(107);
			}
		}
	}
	private void setCursor(int x, int y) {
		itemCursorX = x;
		itemCursorY = y;
	}
	private void setGridOrigin(int x, int y) {
		cursorBaseX = x;
		cursorBaseY = y;
	}
	private void drawGrid(int rows, int cols, int cellW, int cellH, int gap, int color, int shiftX) {
		screenGraphics.setColor(color);
		// The outer loop steps across by the cols count and the inner loop steps down by the rows
		// count. With cellW 40 and gap 4, cells sit at x offsets 0, 44, 88.
		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				if (drawBackdrop) {
					screenGraphics.drawImage(heroItemsBack, cursorBaseX + x * cellW + x * gap - shiftX, y * cellH + cursorBaseY + y * gap, Graphics.LEFT | Graphics.TOP);
				} else {
					screenGraphics.drawImage(itemBoxImage, cursorBaseX + x * cellW + x * gap - shiftX, y * cellH + cursorBaseY + y * gap, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}
	/**
	 * Builds a bar from half-width pieces: the left half as the left cap, that half mirrored as
	 * the right cap, and the right half repeated between. An image 20 wide with width 150 gives 15
	 * pieces of 10 pixels.
	 */
	private static void drawTiledBar(Image image, int x, int y, int width, int shiftX) {
		int count = width / (image.getWidth() / 2);
		for (int i = 0; i < count; i++) {
			if (i == 0) {
				drawClippedImage(image, 0, 0, image.getWidth() / 2, image.getHeight(), 0, x - shiftX, y, Graphics.LEFT | Graphics.TOP);
			} else if (i == count - 1) {
				drawClippedImage(image, 0, 0, image.getWidth() / 2, image.getHeight(), 2, x + (count - 1) * (image.getWidth() / 2) - shiftX, y, Graphics.LEFT | Graphics.TOP);
			} else {
				drawClippedImage(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), 0, x + i * (image.getWidth() / 2) - shiftX, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	/**
	 * Draws one line of text in the 140x50 box at (50, 225), 4 pixels further left than
	 * textScrollX. Once its right end passes x 50 it restarts at 190. It returns the new x for the
	 * caller to store, so textScrollX 220 starts the text at 216. Only g, textId and color are
	 * read.
	 */
	private int drawTextPanel(Graphics g, int textId, int i_buttonWidth, int i_buttonHigh, int i_buttonIndex, 
		int posiY, int dragBaseX, int dragStep, int color) {
		int stringWidth = fontGlyphs[textId].length << 4;
		// scrolling text restarts at the right edge once it has left the panel
		panelX = textScrollX;
		panelX -= panelOffset;
		if (panelX + stringWidth < 50) {
			panelX = 190;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(50, 225, 140, 50);
		drawTextLines(fontGlyphs[textId], g, panelX, 225, 960, TEXT_LINE_SPACING_FACTOR, 0, color);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return panelX;
	}
	/**
	 * The y argument is not read; titles always draw at y 45, centred on x.
	 */
	private static void drawPanelTitle(int x, int y, int titleId) {
		drawText(fontGlyphs[titleId + 158], screenGraphics, x, 45, 240, 19, 2, 0);
	}
  /**
   * Status panel with a 2x2 block of equipment slots at x 50 and 158, a five-cell inventory row at
   * y 170, a scrolling description and money. choosingSlot moves between the four slots, and
   * inSubMenu then picks the inventory item to put into the chosen slot.
   */
  private void paintStatusPanel()
  {
    int coinCount = gameState.getMoney();
    clearScreen();
    drawBackground();
    setSpritePosition(backdrop, 120 - slideOffset, 160);

    drawCursorSprite(0);
    drawPanelTitle(120 - slideOffset, 45, 0);

    tilePos[0] = itemCursorX;
    tilePos[1] = itemCursorY;
    drawTiledBar(bannerImage, 45, 95, 150, slideOffset);
    drawTiledBar(boxDownImage, 45, 70, 150, slideOffset);
    drawHeroSlots(slideOffset);
    drawSoftKeys(0);
    drawBackdrop = false;

    setGridOrigin(45, 170);
    boxCols = 5;
    boxRows = 1;
    drawGrid(boxRows, boxCols, cellWidth, cellHeight, 0x000000, 0xff00ff, slideOffset);
    gameState.drawInventory(screenGraphics, cursorBaseX, cursorBaseY, boxRows, boxCols, cellWidth, cellHeight, 0x000000, columnOffset, 0, slideOffset);

    // Slots count row by row: top left 0, top right 1, bottom left 2, bottom right 3.
    int selTile = (indexY << 1) + indexX;

    if (inSubMenu)
    {
      if (gridFocused)
      {
        int listIndex = visibleColumn + columnOffset;
        screenGraphics.setColor(0xff00);
        drawTiledBar(detailImage, 50, 223, 140, slideOffset);
        if (listIndex >= 0 && listIndex < gameState.itemIds.size())
        {
          int configIdx = Integer.parseInt((String) gameState.itemIds.elementAt(listIndex));
          int stringIdx = gameState.getItem(configIdx).getTextId();
          // The description of an item with text id t is glyph string 84 + 2 * (t - 1).
          textScrollX = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (stringIdx - 1), 50, 190, 50, 225, 140, 50, 0x502012);
        }
      }
    }
    else
    {
      if (statusPanelOpen)
      {
        drawTiledBar(detailImage, 50, 223, 140, slideOffset);
        if (gameState.slots[selTile] != null)
        {
          int stringIdx = gameState.slots[selTile].getTextId();
          textScrollX = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (stringIdx - 1), 50, 190, 50, 225, 140, 50, 0x502012);
        }
      }
    }

    drawBackdrop = true;

    setGridOrigin(50, 100);
    drawGrid(2, 1, cellWidth, cellHeight, 0x000005, 0xff00ff, slideOffset);

    setGridOrigin(158, 100);
    drawGrid(2, 1, cellWidth, cellHeight, 0x000005, 0xff00ff, slideOffset);

    if (statusPanelOpen)
    {
      screenGraphics.setColor(0xff00);
      if (itemCursorY >= 170)
      {
        // cursorBoxImage holds two frames stacked vertically. Each cursorFrames entry picks the
        // upper (0) or lower (1) half, and any other value reads outside the image.
        drawClippedImage(cursorBoxImage, 0, (cursorBoxImage.getHeight() >> 1) * cursorFrames[cursorAnimFrame], cursorBoxImage.getWidth(), cursorBoxImage.getHeight() >> 1, 0, itemCursorX, itemCursorY, Graphics.LEFT | Graphics.TOP);
        if (++cursorAnimFrame > cursorFrames.length - 1)
        {
          cursorAnimFrame = 0;
        }
      }
      else
      {
        screenGraphics.drawImage(heroItemsChoose, itemCursorX - 2, itemCursorY - 2, Graphics.LEFT | Graphics.TOP);
      }
      drawTiledBar(moneyBackImage, 50, 200, 140, slideOffset);
      screenGraphics.drawImage(moneyIconImage, 60, 205, Graphics.LEFT | Graphics.TOP);
      drawDigits(menuDigitsImage, coinCount, 80, 205, 1, 0, screenGraphics);
    }

    gameState.drawOverlay(screenGraphics, slideOffset);

    if (statusPanelOpen)
    {
      if (choosingSlot)
      {
        // Left and right both switch between the two columns, so the 2x2 block wraps.
        if (isKeyPressed(4) | isKeyPressed(256))
        {
          textScrollX = 220;
          if (itemCursorX == 50)
          {
            itemCursorX = 158;
            indexX = 1;
          }
          else if (itemCursorX == 158)
          {
            itemCursorX = 50;
            indexX = 0;
          }
        }
        else if (isKeyPressed(8) | isKeyPressed(1024))
        {
          textScrollX = 220;
          if (itemCursorX == 50)
          {
            itemCursorX = 158;
            indexX = 1;
          }
          else if (itemCursorX == 158)
          {
            itemCursorX = 50;
            indexX = 0;
          }
        }
        else if (isKeyPressed(1) | isKeyPressed(64))
        {
          textScrollX = 220;
          if (itemCursorY > 100)
          {
            itemCursorY = 100;
            indexY = 0;
          }
        }
        else if (isKeyPressed(2) | isKeyPressed(4096))
        {
          textScrollX = 220;
          if (itemCursorY <= 105 + cellHeight)
          {
            itemCursorY = 105 + cellHeight;
            indexY = 1;
          }
        }
        else if (isKeyPressed(1048576) | isKeyPressed(512) | isKeyPressed(65536))
        {
          textScrollX = 220;
          // The top two slots list type 0 items and the bottom two type 1 items.
          if (selTile == 0 || selTile == 1)
          {
            gameState.filterByType((byte)0);
          }
          else
          {
            gameState.filterByType((byte)1);
          }

          // After a slot is chosen, the cursor jumps to the start of the inventory row, which
          // matches the grid origin that setGridOrigin gives it.
          itemCursorX = 45;
          itemCursorY = 170;
          choosingSlot = false;
          inSubMenu = true;
        }
        else if (isKeyPressed(131072))
        {
          gridFocused = false;
          indexY = indexX = 0;
        }
      }
      else
      {
        if (inSubMenu)
        {
          if (isKeyPressed(4) | isKeyPressed(256))
          {
            textScrollX = 220;
            if (itemCursorX > 45)
            {
              itemCursorX -= cellWidth;
              if (itemCursorX <= 45)
              {
                itemCursorX = 45;
              }
            }
            // visibleColumn is the visible column, 0..4, and columnOffset is the scroll. Their sum
            // is the list index of the description and of equipItem. Stepping past either edge
            // scrolls the row instead of moving the column.
            visibleColumn -= 1;
            if (visibleColumn < 0)
            {
              visibleColumn = 0;
              columnOffset -= 1;
              if (columnOffset < 0)
              {
                columnOffset = 0;
              }
            }
          }
          else if (isKeyPressed(8) | isKeyPressed(1024))
          {
            textScrollX = 220;
            if (itemCursorX >= 45)
            {
              itemCursorX += cellWidth;
              if (itemCursorX >= 165)
              {
                itemCursorX = 165;
              }
            }
            visibleColumn += 1;
            if (visibleColumn > 4)
            {
              visibleColumn = 4;
              columnOffset += 1;

              // The scroll limit is size - 5 (never below 0), plus one more when at least five
              // items exist.
              short maxOffset = (short)(gameState.itemIds.size() - 5);
              if (maxOffset < 0)
              {
                maxOffset = 0;
              }
              if (gameState.itemIds.size() >= 5)
              {
                maxOffset += 1;
              }
              if (columnOffset > maxOffset)
              {
                columnOffset = maxOffset;
              }
            }
          }
          else if (isKeyPressed(1) | isKeyPressed(64))
          {
          }
          else if (isKeyPressed(2) | isKeyPressed(4096))
          {
          }
          else if (isKeyPressed(1048576) | isKeyPressed(512) | isKeyPressed(65536))
          {
            textScrollX = 220;
            itemCursorX = 50;
            itemCursorY = 100;
            choosingSlot = true;
            inSubMenu = false;

            int listIndex = visibleColumn + columnOffset;
            gameState.equipItem(listIndex, selTile);
            visibleColumn = (columnOffset = 0);
            indexX = indexY = 0;
          }
          else if (isKeyPressed(131072))
          {
            itemCursorX = 50;
            itemCursorY = 100;
            choosingSlot = true;
            inSubMenu = false;
            columnOffset = (visibleColumn = 0);
            indexX = indexY = 0;
          }
        }
      }
    }
  }
  /**
   * Two arrows, one drawn plainly and one mirrored, bounce toward each other around the selected
   * column (50 pixels apart) or tab (48 pixels apart).
   */
  private void drawArrows(int row, int offset)
  {
    switch (row)
    {
      case 0:
        screenGraphics.drawImage(arrowImage, 50 + (arrowTick + columnIndex * 50) - offset, 73, Graphics.RIGHT | Graphics.TOP);
        drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 85 - arrowTick + columnIndex * 50 - offset, 73, Graphics.LEFT | Graphics.TOP);
        if (arrowTick < 3)
        {
          arrowTick += 1;
          if (arrowTick >= 3)
          {
            arrowTick = 0;
          }
        }
        break;

      case 1:
        screenGraphics.drawImage(arrowImage, 50 + (tabArrowTick + tabIndex * 48) - offset, 93, Graphics.RIGHT | Graphics.TOP);
        drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 90 - tabArrowTick + tabIndex * 48 - offset, 93, Graphics.LEFT | Graphics.TOP);
        if (tabArrowTick < 3)
        {
          tabArrowTick += 1;
          if (tabArrowTick >= 3)
          {
            tabArrowTick = 0;
          }
        }
        break;

      default:
        break;
    }
  }
  /**
   * Three tab labels from shopingStrImage. The selected tab, while the tab bar has focus, gets a
   * highlight box and the left half of the sheet.
   */
  private void drawTabs(int offset)
  {
    screenGraphics.setColor(0x000000);
    for (int i = 0; i < 3; i++)
    {
      if (menuActive && i == tabIndex)
      {
        drawTiledBar(selectedSlotImage, 54 + i * 49, 91, 35, slideOffset);
      }
      drawClippedImage(shopingStrImage, shopingStrImage.getWidth() >> 1, i * (shopingStrImage.getHeight() / 3), shopingStrImage.getWidth() >> 1, shopingStrImage.getHeight() / 3, 0, 69 + i * 49 - offset, 98, Graphics.HCENTER | Graphics.VCENTER);

      if (menuActive && tabIndex == i)
      {
        drawClippedImage(shopingStrImage, 0, i * (shopingStrImage.getHeight() / 3), shopingStrImage.getWidth() >> 1, shopingStrImage.getHeight() / 3, 0, 69 + i * 49 - offset, 98, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    if (menuActive && !gridFocused)
    {
      drawArrows(1, slideOffset);
    }
  }
  /**
   * Bag panel: tabs filter the inventory, a 5x3 grid scrolls by rows, and OK opens a confirm
   * panel. For type 4 items that panel offers an upgrade costing 20000 money.
   */
  private void paintBagPanel()
  {
    int coinCount = gameState.getMoney();

    short pageCount = (short)(gameState.itemIds.size() / 5);
    if (pageCount != 0 && gameState.itemIds.size() % 5 != 0)
    {
      pageCount++;
    }
    // Scroll limit for scrollRow, never below 1. With 20 items, pageCount 4 gives limit 2.
    short lastPage = (short)(pageCount - 2);
    if (lastPage <= 0)
    {
      lastPage = 1;
    }

    clearScreen();
    drawBackground();

    setSpritePosition(backdrop, 120 - slideOffset, 160);

    drawCursorSprite(0);
    drawPanelTitle(120 - slideOffset, 45, 1);
    drawTiledBar(boxDownImage, 45, 70, 150, slideOffset);
    drawHeroSlots(slideOffset);

    drawTiledBar(labelImage, 42, 105, 155, slideOffset);
    drawTabs(slideOffset);

    setGridOrigin(44, 110);
    boxCols = 5;
    boxRows = 3;
    drawGrid(boxRows, boxCols, 30, 26, 0x000000, 0xff00ff, slideOffset);

    drawSoftKeys(0);

    if (bagPanelOpen)
    {
      drawTiledBar(moneyBackImage, 50, 195, 140, slideOffset);
      screenGraphics.drawImage(moneyIconImage, 60 - slideOffset, 199, Graphics.LEFT | Graphics.TOP);

      drawTiledBar(detailImage, 50, 223, 140, slideOffset);
      drawDigits(menuDigitsImage, coinCount, 80 - slideOffset, 200, 1, 0, screenGraphics);
    }

    gameState.drawInventory(screenGraphics, cursorBaseX, cursorBaseY, boxRows, boxCols, cellWidth, cellHeight, 0, 0, scrollRow - 1, slideOffset);

    if (gridFocused)
    {
      // index of the selected cell, counting five cells per row and per scrolled page
      itemIndex = (itemCursorX - 44) / cellWidth + ((itemCursorY - 110) / itemBoxImage.getHeight()) * 5 + (scrollRow - 1) * 5;
      if (itemIndex < gameState.itemIds.size())
      {
        int configIdx = Integer.parseInt((String) gameState.itemIds.elementAt(itemIndex));
        int stringIdx = gameState.getItem(configIdx).getTextId();
        textScrollX = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (stringIdx - 1), 50, 190, 50, 225, 140, 50, 0x502012);
      }
      drawClippedImage(cursorBoxImage, 0, (cursorBoxImage.getHeight() >> 1) * cursorFrames[cursorAnimFrame], cursorBoxImage.getWidth(), cursorBoxImage.getHeight() >> 1, 0, itemCursorX, itemCursorY, Graphics.LEFT | Graphics.TOP);
      if (++cursorAnimFrame > cursorFrames.length - 1)
      {
        cursorAnimFrame = 0;
      }
    }

    if (confirmMode)
    {
      if (itemIndex < gameState.itemIds.size())
      {
        Graphics gr = screenGraphics;
        int configIdx = Integer.parseInt((String) gameState.itemIds.elementAt(itemIndex));
        Item item = gameState.getItem(configIdx);
        sprites[15].draw(0, 5, 120, 160, false, false);

        drawFrame(gr, 0, 80, 240, 160);

        int height = item.drawName(gr, 120, 90, 240, 2, 0xff4455);
        height += TEXT_LINE_SPACING_FACTOR;

        drawTextLines(fontGlyphs[84 + TEXT_LINE_FACTOR * (item.getTextId() - 1)], gr, 20, height + 6, 210, TEXT_LINE_SPACING_FACTOR, 0, 0xffffff);
        if (item.getType() == 4)
        {
          drawClippedImage(arrowsImage, 0, 0, arrowsImage.getWidth(), arrowsImage.getHeight() >> 1, 0, 53, 223 - (arrowsImage.getHeight() >> 1), 0);
          drawClippedImage(arrowsImage, 0, arrowsImage.getHeight() >> 1, arrowsImage.getWidth(), arrowsImage.getHeight() >> 1, 0, 187 - arrowsImage.getWidth(), 223 - (arrowsImage.getHeight() >> 1), 0);

          int line = drawTextLines(fontGlyphs[2], gr, 120, 170, 320, TEXT_LINE_SPACING_FACTOR, 2, 0xffffff);
          line += 29;
          drawDigits(menuDigitsImage, 20000, 120, line, 1, 2, gr);
        }
      }
    }

    if (bagPanelOpen && menuActive)
    {
      if (choosingTab)
      {
        // 260 is 4 | 256, the same left pair tested separately in paintStatusPanel. 1032 is 8 | 1024,
        // 65 is 1 | 64 and 4098 is 2 | 4096.
        if (isKeyPressed(260))
        {
          tabIndex -= 1;
          if (tabIndex < 0)
          {
            tabIndex = 0;
            // Returning at the clamp skips filterInventory, so pressing against the first or last
            // tab changes nothing.
            return;
          }
          filterInventory();
        }
        else if (isKeyPressed(1032))
        {
          tabIndex += 1;
          if (tabIndex > menuLabels.length - 1)
          {
            tabIndex = menuLabels.length - 1;
            return;
          }
          filterInventory();
        }
        else if (isKeyPressed(1118722))
        {
          textScrollX = 220;
          choosingTab = false;
          gridFocused = true;
        }
        else if (isKeyPressed(131072))
        {
          menuActive = false;
          bagPanelOpen = false;
        }
      }
      else
      {
        if (gridFocused)
        {
          if (isKeyPressed(260))
          {
            textScrollX = 220;
            itemCursorX -= cellWidth;
            if (itemCursorX < 44)
            {
              itemCursorX = 44 + (cellWidth << 2);
              return;
            }
          }
          else if (isKeyPressed(1032))
          {
            textScrollX = 220;
            itemCursorX += cellWidth;
            if (itemCursorX > 44 + (cellWidth << 2))
            {
              itemCursorX = 44;
              return;
            }
          }
          else if (isKeyPressed(65))
          {
            textScrollX = 220;
            if (itemCursorY > 110)
            {
              itemCursorY -= itemBoxImage.getHeight();
              return;
            }

            // Pressing up on the top row scrolls back one step instead, with scrollRow never going
            // below 1.
            if (--scrollRow < 1)
            {
              scrollRow = 1;
              return;
            }
          }
          else if (isKeyPressed(4098))
          {
            textScrollX = 220;
            if (itemCursorY < 110 + (itemBoxImage.getHeight() << 1))
            {
              itemCursorY += itemBoxImage.getHeight();
              return;
            }
            if (++scrollRow >= lastPage)
            {
              scrollRow = lastPage;
              return;
            }
          }
          else if (isKeyPressed(1114624))
          {
            textScrollX = 220;
            if (itemIndex < gameState.itemIds.size())
            {
              confirmMode = true;
              gridFocused = false;
            }
          }
          else if (!isKeyPressed(65536) && isKeyPressed(131072))
          {
            choosingTab = true;
            gridFocused = false;
            itemCursorX = 44;
            itemCursorY = 110;
            scrollRow = 1;
          }
        }
        else if (confirmMode)
        {
          if (isKeyPressed(1114624))
          {
            if (itemIndex < gameState.itemIds.size())
            {
              int configIdx = Integer.parseInt((String) gameState.itemIds.elementAt(itemIndex));
              Item item;
              // Only type 4 items are upgraded from the confirm panel. The price of 20000 matches
              // the figure drawn in the confirm panel.
              if ((item = gameState.getItem(configIdx)).getType() == 4)
              {
                byte group = item.getGroup();
                if (gameState.hasGroup(group))
                {
                  if (gameState.getMoney() >= 20000)
                  {
                    gameState.spendMoney(20000);
                    gameState.removeItem(configIdx);
                    // upgradeIds maps a group (1-based) to an item number (1-based) in items.
                    item = items[GameState.upgradeIds[group - 1] - 1];
                    gameState.addItem(item);
                    dialog.addIcon(group + 16, (byte)1);
                    dialog.addPair(item.getId(), 1, (byte)1);
                    filterInventory();
                    if (fromPauseMenu && hasFlag(4))
                    {
                      gameState.bonusUnlocked = true;
                    }
                    gameState.save();
                    gameState.refresh();
                  }
                  else
                  {
                    dialog.addText(0, (byte)1);
                  }
                }
                else
                {
                  dialog.addText(3, (byte)1);
                }
              }
            }
            confirmMode = false;
            gridFocused = true;
          }
          if (isKeyPressed(131072))
          {
            confirmMode = false;
            gridFocused = true;
          }
        }
      }
    }
  }
  /**
   * Paints the item detail grid backed by itemNames and handles its keys. Backing out also
   * restores the screen given by previousStatus.
   */
  private void paintDetailView()
  {
    int coinCount = gameState.getMoney();

    clearScreen();
    drawBackground();
    setSpritePosition(backdrop, 120 - slideOffset, 160);

    drawCursorSprite(0);
    drawPanelTitle(120 - slideOffset, 45, 1);

    drawTiledBar(boxDownImage, 45, 70, 150, slideOffset);

    if (imagesLoaded)
    {
      for (int i = 0; i < 3; i++)
      {
        if (i == 1)
        {
          screenGraphics.setColor(0xff0000);
          drawImageFrame(highlightImage, 105 - slideOffset, 72, highlightImage.getWidth() / 2, highlightImage.getHeight() / 3, 1, 1, 0);
        }
      }
    }

    drawTiledBar(labelImage, 42, 105, 155, slideOffset);

    setGridOrigin(44, 110);
    boxCols = 5;
    boxRows = 3;
    drawGrid(boxRows, boxCols, 30, 26, 0x000000, 0xff00ff, slideOffset);
    drawItemGrid(screenGraphics, cursorBaseX, cursorBaseY, boxRows, boxCols, 30, 26, 0x000000);

    drawSoftKeys(0);

    drawTiledBar(moneyBackImage, 50, 195, 140, slideOffset);
    screenGraphics.drawImage(moneyIconImage, 60 - slideOffset, 199, Graphics.LEFT | Graphics.TOP);

    drawTiledBar(detailImage, 50, 223, 140, slideOffset);
    drawDigits(menuDigitsImage, coinCount, 80 - slideOffset, 200, 1, 0, screenGraphics);

    if (gridFocused)
    {
      itemIndex = (itemCursorX - 44) / cellWidth + ((itemCursorY - 110) / itemBoxImage.getHeight()) * 5 + (scrollRow - 1) * 5;
      drawClippedImage(cursorBoxImage, 0, (cursorBoxImage.getHeight() >> 1) * cursorFrames[cursorAnimFrame], cursorBoxImage.getWidth(), cursorBoxImage.getHeight() >> 1, 0, itemCursorX - slideOffset, itemCursorY, Graphics.LEFT | Graphics.TOP);
      if (++cursorAnimFrame > cursorFrames.length - 1)
      {
        cursorAnimFrame = 0;
      }
    }
    else
    {
      if (inDetailView)
      {
        screenGraphics.setColor(0xABCDEF);
        setSpritePosition(backdrop, 120, 145);
        drawFrame(screenGraphics, 0, 140, 240, 62);
        // itemIndex is not range-checked here. inDetailView is only set by the OK branch below,
        // after checking itemIndex against itemNames.
        Item item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
        screenGraphics.drawImage(itemBoxImage, 40, 147, Graphics.LEFT | Graphics.TOP);
        item.drawIcon(42, 149, slideOffset);
        drawTextLines(fontGlyphs[134], screenGraphics, 35 + (cellWidth << 1), 148, 40, lineHeight, 0, 0xffffff);
        item.drawName(screenGraphics, 35 + (cellWidth << 2) - 20, 148, 240, 0, 0xff0000);
      }
    }

    if (itemIndex >= 0 && itemIndex < itemNames.size())
    {
      Item item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
      int stringIdx = item.getTextId();
      textScrollX = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (stringIdx - 1), 50, 190, 50, 225, 140, 50, 0x502012);
    }

    drawCursorSprite(0);

    if (gridFocused)
    {
      if (isKeyPressed(260))
      {
        textScrollX = 220;
        itemCursorX -= cellWidth;
        if (itemCursorX < 44)
        {
          itemCursorX = 44 + (cellWidth << 2);
          return;
        }
      }
      else if (isKeyPressed(1032))
      {
        textScrollX = 220;
        itemCursorX += cellWidth;
        if (itemCursorX > 44 + (cellWidth << 2))
        {
          itemCursorX = 44;
          return;
        }
      }
      else if (isKeyPressed(65))
      {
        textScrollX = 220;
        if (itemCursorY > 110)
        {
          itemCursorY -= itemBoxImage.getHeight();
          return;
        }

        if (--scrollRow < 1)
        {
          scrollRow = 1;
          return;
        }
      }
      else if (isKeyPressed(4098))
      {
        textScrollX = 220;
        if (itemCursorY < 110 + (itemBoxImage.getHeight() << 1))
        {
          itemCursorY += itemBoxImage.getHeight();
          return;
        }

        if (++scrollRow >= 1)
        {
          scrollRow = 1;
          return;
        }
      }
      else if (isKeyPressed(1114624))
      {
        if (itemIndex < itemNames.size())
        {
          inDetailView = true;
          gridFocused = false;
        }
        textScrollX = 220;
      }
      else if (isKeyPressed(131072))
      {
        inDetailView = false;
        gridFocused = false;
        itemCursorX = 44;
        itemCursorY = 110;
        scrollRow = 1;
        if (previousStatus == 10)
        {
          if (hasFlag(4))
          {
            playMusic(5 + activeSlot, -1);
          }
          else if (hasFlag(1))
          {
            playMusic(5 + selectedSlot, -1);
          }
          GameCanvas.active = true;
          deactivateActor(backdrop.slot);
        }
        setGameStatus(previousStatus);
      }
    }
    else
    {
      if (inDetailView)
      {
        if (isKeyPressed(1114624))
        {
          if (itemIndex >= 0 && itemIndex < itemNames.size())
          {
            Item item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
            if (item.getType() == 3)
            {
              if (item.getState() == 0)
              {
                byte group = item.getRequiredGroup();
                if (!gameState.hasGroup(group))
                {
                  dialog.addText(3, (byte)1);
                }
              }
            }
            else if (item.getType() == 5 && item.getState() == 0)
            {
              if (Config.level == 1)
              {
                dialog.addText(14, (byte)1);
              }
            }
            clearKeyState();
          }
        }
        else if (isKeyPressed(131072))
        {
          inDetailView = false;
          gridFocused = true;
        }
      }
    }
  }
    /**
     * Shop panel: a buy or sell choice, then tabs, a 5x3 grid and an item panel. OK on the panel
     * buys at full price or sells for a tenth.
     */
    private void paintShopPanel() {
        int playerMoney = gameState.getMoney();
        short lastPage = 0;

        // lastPage is the row count (rows of five, rounded up) minus two, which is the last page
        // the three visible rows can start on. Example: 17 items give 3 full rows plus 1, so 4
        // rows, so pages 1 and 2. With fewer than five items the division gives 0, the increment
        // is skipped and the clamp below gives 1. When buying, lastPage stays 0, since only selling
        // pages.
        if (!buying && (lastPage = (short) (gameState.itemIds.size() / 5)) != 0 && gameState.itemIds.size() % 5 != 0) {
            lastPage++;
        }
        if (!buying) {
            lastPage = (short) (lastPage - 2);
            if (lastPage <= 0) {
                lastPage = 1;
            }
        }
        clearScreen();
        drawBackground();
        setSpritePosition(backdrop, 120 - slideOffset, 160);
        drawSoftKeys(0);
        drawPanelTitle(120 - slideOffset, 45, 2);
        drawTiledBar(boxDownImage, 45, 70, 150, slideOffset);
        drawHeroSlots(slideOffset);
        if (!tradeChoiceOpen) {
            drawTabs(slideOffset);
            drawTiledBar(labelImage, 42, 105, 155, slideOffset);
            setGridOrigin(44 - slideOffset, 110);
            gridCols = 5;
            gridRowCount = 3;
            drawGrid(gridRowCount, gridCols, 30 - slideOffset, 26, 0, 16711935, slideOffset);
            if (buying) {
                drawItemGrid(screenGraphics, cursorBaseX, cursorBaseY, gridRowCount, gridCols, 30, 26, 0);
            } else {
                // scrollRow is 1-based, while the drawer takes a zero-based first row.
                gameState.drawInventory(screenGraphics, cursorBaseX, cursorBaseY, gridRowCount, gridCols, cellWidth, cellHeight, 0, 0, scrollRow - 1, slideOffset);
            }
            if (gridFocused) {
                // Columns use cellWidth and rows use the item box image height, matching the steps
                // the cursor moves by. Example: cellWidth 30, itemCursorX 104, second row gives
                // column 2, row 1, index 7.
                itemIndex = (((itemCursorX - 44) / cellWidth) + (((itemCursorY - 110) / itemBoxImage.getHeight()) * 5));
                screenGraphics.setColor(65280);
                // The source y is half the image height times the current entry, so each entry of
                // cursorFrames picks one half-height frame.
                drawClippedImage(cursorBoxImage, 0, (cursorBoxImage.getHeight() >> 1) * cursorFrames[cursorAnimFrame], cursorBoxImage.getWidth(), cursorBoxImage.getHeight() >> 1, 0, itemCursorX, itemCursorY, Graphics.LEFT | Graphics.TOP);
                cursorAnimFrame++;
                if (cursorAnimFrame > cursorFrames.length - 1) {
                    cursorAnimFrame = 0;
                }
                drawTiledBar(detailImage, 50, 223, 140, slideOffset);
                if (buying) {
                    if (itemIndex >= 0 && itemIndex < itemNames.size()) {
                        Item item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
                        textScrollX = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (item.getTextId() - 1), 50, 190, 50, 225, 140, 50, 5251090);
                    }
                } else {
                    // The visible rows start at the current scroll page.
                    itemIndex += (scrollRow - 1) * 5;
                    if (itemIndex < gameState.itemIds.size()) {
                        Item item = gameState.getItem(Integer.parseInt((String) gameState.itemIds.elementAt(itemIndex)));
                        drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (item.getTextId() - 1), 50, 190, 50, 225, 140, 50, 5251090);
                    }
                }
            }
            if (detailActive) {
                screenGraphics.setColor(11259375);
                setSpritePosition(backdrop, 120, 145);
                Dialog.drawBackdrop(screenGraphics, 0, 120);
                Item item;
                int price;
                if (buying) {
                    // itemIndex was range-checked when OK opened this view. It is not recomputed
                    // while the view is open, because gridFocused is false.
                    item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
                    price = item.getPrice();
                } else {
                    item = gameState.getItem(Integer.parseInt((String) gameState.itemIds.elementAt(itemIndex)));
                    price = item.getPrice() / 10;
                }
                screenGraphics.drawImage(itemBoxImage, 40, 137, Graphics.LEFT | Graphics.TOP);
                item.drawIcon(42, 139, slideOffset);
                drawTextLines(fontGlyphs[134], screenGraphics, 35 + (cellWidth << 1), 130, 40, lineHeight, 0, 16777215);
                drawTextLines(fontGlyphs[135], screenGraphics, 35 + (cellWidth << 1), 133 + cellHeight - 10 + 7, 40, lineHeight, 0, 16777215);
                item.drawName(screenGraphics, 35 + (cellWidth << 2) - 20, 130, 240, 0, 16711680);
                drawDigits(menuDigitsImage, price, (35 + (cellWidth << 2)) - slideOffset - 20, 129 + cellHeight + 7, 1, 0, screenGraphics);
            }
        }
        drawCursorSprite(0);
        if (tradeChoiceOpen) {
            drawTiledBar(panelImage, 75, 100, 80, slideOffset);
            drawTiledBar(panelImage, 45, 180, 150, slideOffset);
            drawText(fontGlyphs[164], screenGraphics, 120 - slideOffset, 110, 240, 19, 2, 0);
            drawText(fontGlyphs[165], screenGraphics, 120 - slideOffset, 140, 240, 19, 2, 0);
            if (arrowVisible) {
                // menuChoice is 0 or 32, the y offset of the arrow between the buy and sell lines.
                drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 85 + arrowOffset, 115 + menuChoice, Graphics.LEFT | Graphics.TOP);
                if (arrowOffset < 4) {
                    arrowOffset++;
                    if (arrowOffset >= 4) {
                        arrowOffset = 0;
                    }
                }
            }
        }
        if (shopPanelOpen) {
            int index;
            if (tradeChoiceOpen) {
                if (isKeyPressed(65)) {
                    menuChoice = 0;
                } else if (isKeyPressed(4098)) {
                    menuChoice = 32;
                } else if (isKeyPressed(1114624)) {
                    if (menuChoice == 32) {
                        tradeChoiceOpen = false;
                        menuActive = true;
                        buying = false;
                        gameState.filterByType((byte) 0);
                        scrollRow = 1;
                        tabIndex = 0;
                    } else if (menuChoice == 0) {
                        tradeChoiceOpen = false;
                        menuActive = true;
                        buying = true;
                        buildItemList(0);
                        tabIndex = 0;
                    }
                } else if (isKeyPressed(131072)) {
                    arrowVisible = false;
                    shopPanelOpen = false;
                }
            } else if (menuActive) {
                if (isKeyPressed(260)) {
                    tabIndex--;
                    if (tabIndex < 0) {
                        tabIndex = 0;
                    } else if (buying) {
                        if (tabIndex == 0) {
                            buildItemList(0);
                        } else if (tabIndex == 1) {
                            buildItemList(1);
                        } else if (tabIndex == 2) {
                            buildItemList(4);
                        }
                    } else {
                        filterInventory();
                    }
                } else if (isKeyPressed(1032)) {
                    tabIndex++;
                    if (tabIndex > menuLabels.length - 1) {
                        tabIndex = menuLabels.length - 1;
                    } else if (buying) {
                        if (tabIndex == 0) {
                            buildItemList(0);
                        } else if (tabIndex == 1) {
                            buildItemList(1);
                        } else if (tabIndex == 2) {
                            buildItemList(4);
                        }
                    } else {
                        filterInventory();
                    }
                } else if (isKeyPressed(1118722)) {
                    textScrollX = 220;
                    gridFocused = true;
                    menuActive = false;
                    setCursor(44, 110);
                } else if (isKeyPressed(131072)) {
                    tradeChoiceOpen = true;
                    menuActive = false;
                }
            } else if (gridFocused) {
                if (isKeyPressed(260)) {
                    textScrollX = 220;
                    itemCursorX -= cellWidth;
                    if (itemCursorX < 44) {
                        itemCursorX = 44 + (cellWidth << 2);
                    }
                } else if (isKeyPressed(1032)) {
                    textScrollX = 220;
                    itemCursorX += cellWidth;
                    if (itemCursorX > 44 + (cellWidth << 2)) {
                        itemCursorX = 44;
                    }
                } else if (isKeyPressed(65)) {
                    textScrollX = 220;
                    // Past the top or bottom row, selling scrolls one row per press between page 1
                    // and lastPage. Buying has no paging.
                    if (itemCursorY > 110) {
                        itemCursorY -= itemBoxImage.getHeight();
                    } else if (!buying) {
                        scrollRow--;
                        if (scrollRow < 1) {
                            scrollRow = 1;
                        }
                    }
                } else if (isKeyPressed(4098)) {
                    textScrollX = 220;
                    if (itemCursorY < 110 + (itemBoxImage.getHeight() << 1)) {
                        itemCursorY += itemBoxImage.getHeight();
                    } else if (!buying) {
                        scrollRow++;
                        if (scrollRow >= lastPage) {
                            scrollRow = lastPage;
                        }
                    }
                } else if (isKeyPressed(1114624)) {
                    textScrollX = 220;
                    if (buying) {
                        if (itemIndex >= 0 && itemIndex < itemNames.size()) {
                            detailActive = true;
                            gridFocused = false;
                        }
                    } else if (itemIndex >= 0 && itemIndex < gameState.itemIds.size()) {
                        detailActive = true;
                        gridFocused = false;
                    }
                } else if (isKeyPressed(65536) || !isKeyPressed(131072)) {
                }
                else {
                    gridFocused = false;
                    menuActive = true;
                    scrollRow = 1;
                }
            } else if (detailActive) {
                if (isKeyPressed(1114624)) {
                    detailActive = false;
                    gridFocused = true;
                    if (buying) {
                        Item i = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
                        if (gameState.canAdd(i)) {
                            if (gameState.getMoney() >= i.getPrice()) {
                                gameState.addItem(i);
                                gameState.spendMoney(i.getPrice());
                                dialog.addPair(i.getId(), 1, (byte) 1);
                                if (fromPauseMenu && hasFlag(4)) {
                                    gameState.shopBonus = true;
                                }
                                gameState.refresh();
                            } else {
                                dialog.addText(0, (byte) 1);
                            }
                        }
                    } else {
                        // Selling pays a tenth of the price, and items priced -1 cannot be sold.
                        index = Integer.parseInt((String) gameState.itemIds.elementAt(itemIndex));
                        Item i;
                        if ((i = gameState.getItem(index)).getPrice() != -1) {
                            gameState.addMoney(i.getPrice() / 10);
                            gameState.removeItem(index);
                            if (fromPauseMenu && hasFlag(4)) {
                                gameState.shopBonus = true;
                            }
                            gameState.refresh();
                        } else {
                            dialog.addText(1, (byte) 1);
                        }
                        filterInventory();
                        setCursor(44, 110);
                    }
                } else if (isKeyPressed(131072)) {
                    detailActive = false;
                    gridFocused = true;
                }
            }
        }
        screenGraphics.setColor(65280);
        drawTiledBar(moneyBackImage, 50, 195, 140, slideOffset);
        screenGraphics.drawImage(moneyIconImage, 60 - slideOffset, 199, Graphics.LEFT | Graphics.TOP);
        drawDigits(menuDigitsImage, playerMoney, 80 - slideOffset, 200, 1, 0, screenGraphics);
    }
    /**
     * Tabs 0, 1 and 2 show item types 0, 1 and 5.
     */
    private void filterInventory() {
        if (tabIndex == 0) {
            gameState.filterByType((byte) 0);
        } else if (tabIndex == 1) {
            gameState.filterByType((byte) 1);
        } else if (tabIndex == 2) {
            gameState.filterByType((byte) 5);
        }
    }
    /**
     * Reads /a.bin into the sprite table, then the properties, tutorial table, menu font, strings
     * and items, and creates gameState, dialog and keyScript. A failure in /a.bin is logged on
     * screen and loading goes on with the rest.
     */
    private void loadResources() {
        try {
            // /a.bin holds a count, then per entry a flag byte and a 64-bit level mask, then the
            // sprite records.
            spriteFlags = new byte[spriteCount = (resourceStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin")))
                    .readUnsignedShort()];
            SpriteData.masks = new long[spriteCount];

            for (int i = 0; i < spriteCount; i++) {
                spriteFlags[i] = resourceStream.readByte();
                SpriteData.masks[i] = resourceStream.readLong();
            }
            sprites = new SpriteData[spriteCount];
            SpriteData.indices = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                // A set high bit marks an entry that shares the sprite of an earlier entry.
                if ((spriteFlags[i] & 0x80) != 0) {
                    sprites[i] = sprites[spriteFlags[i] & 0x7f];
                    SpriteData.indices[i] = resourceStream.readInt();
                } else {
                    // A 16-bit value before each sprite record is read and skipped.
                    resourceStream.readUnsignedShort();
                    SpriteData as = new SpriteData();
                    sprites[i] = as;
                    as.load(resourceStream);
                    SpriteData.indices[i] = as.frameCount;
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex3) {
            logError("CGame LoadingLogoRes", ex3);
        }
        resetInput();
        loadProperties();
        // The tutorial table is taken out of the property table once, for every tutorial run.
        initLevelData();
        loadGameFont("/menufont.bin");
        loadStrings();
        // loadItems reads its records from packedData, so loadProperties must already have filled
        // it.
        loadItems();
        gameState = new GameState();
        gameState.init();
        dialog = new Dialog();
        keyScript = new Slots((byte) 3);
    }
    private static void loadItems() {
        // packedData[73][0] holds the item count and the records follow from index 74. Each record
        // is nulled once used. Example: a count of 3 reads packedData[74] to packedData[76].
        short propCount = packedData[73][0];
        packedData[73] = null;
        items = new Item[propCount];
        for (short i = 0; i < items.length; i++) {
            int id = i + 74;
            items[i] = new Item(packedData[id]);
            packedData[id] = null;
        }
        propsImage = createImageSafe("/props.img");
    }
    public static Item getItem(int itemID) {
        return items[itemID];
    }
    /**
     * Lists indexes into items as strings. Modes 0 to 4 keep items of that type with a price above
     * 0. Mode 6 keeps types 3 and 5 whatever their price, and any other mode keeps every priced
     * item.
     */
    private static void buildItemList(int mode) {
        if (itemNames == null) {
            itemNames = new Vector();
        }
        itemNames.removeAllElements();
        for (int i = 0; i < items.length ; i++) {
            Item item = items[i];
            if (mode == 0
                    ? (item.getType() == mode)
                    : (mode == 1
                    ? (item.getType() == mode)
                    : (mode == 2
                    ? (item.getType() == mode)
                    : (mode == 3
                    ? (item.getType() == mode)
                    : (mode == 4
                    ? (item.getType() == mode)
                    : (mode != 6
                    || item.getType() == 5 || item.getType() == 3)))))) {
                if (item.getPrice() > 0) {
                    itemNames.addElement(i + "");
                } else if (mode == 6) {
                    itemNames.addElement(i + "");
                }
            }
        }
    }
    /**
     * Draws icons from itemNames row by row in 30x26 cells. iconX, iconY and index are not read.
     */
    private void drawItemGrid(Graphics g, int baseX, int baseY, int rows, int cols, int iconX, int iconY, int index) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int offset = (y * cols) + x;
                if (offset < itemNames.size()) {
                    Item item = items[Integer.parseInt((String) itemNames.elementAt(offset))];
                    item.drawIcon(baseX + 2 + x * 30 + 0, y * 26 + baseY + 2 + 0, slideOffset);
                }
            }
        }
    }
    /**
     * Scripted input for actors other than firstActor. The three query methods read these masks
     * for any actor that is not firstActor.
     */
    static void clearScriptKeys() {
        scriptDoubleTapKeys = 0;
        scriptPressedKeys = 0;
        scriptHeldKeys = 0;
    }
    static void addScriptDoubleTap(int mask) {
        scriptDoubleTapKeys |= mask;
    }
    static void addScriptPress(int mask) {
        scriptPressedKeys |= mask;
    }
    static void addScriptHold(int mask) {
        scriptHeldKeys |= mask;
    }
    static boolean isDoubleTapped(Actor actor, int mask) {
        if (inputLocked) {
            return false;
        }
        if (actor == Actor.firstActor) {
            if ((doubleTapKeys & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((scriptDoubleTapKeys & mask) != 0) {
            return true;
        }
        return false;
    }
    static boolean actorHasInput(Actor actor, int mask) {
        if (inputLocked) {
            return false;
        }
        if (actor == Actor.firstActor) {
            if ((pressedKeys & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((scriptPressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }
    static boolean isHeld(Actor actor, int mask) {
        if (inputLocked) {
            return false;
        }
        if (actor == Actor.firstActor) {
            if ((heldKeys & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((scriptHeldKeys & mask) != 0) {
            return true;
        }
        return false;
    }
    private static void clearKeyState() {
        heldKeys = 0;
        pressedKeys = 0;
        doubleTapKeys = 0;
        lastPressedKeys = 0;
        framesSincePress = 0;
        keyQueueFallback = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }
    // Ring buffer of six key states; returns false when it is full.
    private static boolean enqueueKey(int keys) {
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % 6;
        return true;
    }
    /**
     * Takes one queued key state per frame, or reuses the live state when the queue is empty.
     * pressedKeys is the keys down now that were up last frame: held 0x4 and new 0x6 give pressed
     * 0x2.
     */
    private static void pollKeyQueue() {
        int keys;
        if (queueTail == queueHead) {
            keys = keyQueueFallback;
        } else {
            keys = keyQueue[queueHead];
            queueHead = (queueHead + 1) % 6;
        }
        pressedKeys = ~heldKeys & keys;
        heldKeys = keys;
        framesSincePress++;
        if (pressedKeys != 0) {
            // The same keys pressed again within four frames count as a double tap.
            if (lastPressedKeys != 0 && framesSincePress < 4 && lastPressedKeys == pressedKeys) {
                // The double tap is reported for one frame and lastPressedKeys is cleared, so a
                // third tap starts a new pair.
                doubleTapKeys = pressedKeys;
                lastPressedKeys = 0;
                return;
            }
            framesSincePress = 0;
            doubleTapKeys = 0;
            lastPressedKeys = pressedKeys;
            return;
        }
        if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }
    }
    private static boolean anyKeyPressed() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }
    public static boolean isKeyPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }
    /**
     * Fight screens return -1, which playMusic ignores. The splash 126 gives 0, hero select and
     * challenge give 4, and other menus give 1.
     */
    private static int getResumeMusic() {
        if (gameStatus != 10 && gameStatus != 62 && gameStatus != 63 && gameStatus != 64 && gameStatus != 65 && gameStatus != 66 && gameStatus != 16 && gameStatus != 113) {
            if (gameStatus == 126) {
                return 0;
            }
            if (gameStatus != 107 && gameStatus != 108 && gameStatus != 124) {
                return 1;
            }
            return 4;
        }
        return -1;
    }
    protected final void keyPressed(int keyCode) {
        // While waitingForResume is set (after the canvas was hidden), every key is swallowed. Only
        // FIRE or '5' clears it, and outside states 11 and 9 it also restarts the music of the
        // screen.
        if (waitingForResume) {
            if (keyCodeToFlag(keyCode) == 1048576 || keyCodeToFlag(keyCode) == 512) {
                if (gameStatus != 11 && gameStatus != 9) {
                    playMusic(getResumeMusic(), -1);
                }
                waitingForResume = false;
            }
            return;
        }
        if (dialog.isVisible()) {
            dialog.update();
        } else {
            // keyQueueFallback holds every key currently down. Each change queues a snapshot, so a
            // press and release between two frames still shows for one frame.
            keyQueueFallback |= keyCodeToFlag(keyCode);
            enqueueKey(keyQueueFallback);
        }
    }
    protected final void keyReleased(int keyCode) {
        if (!dialog.isVisible()) {
            keyQueueFallback &= (keyCodeToFlag(keyCode) ^ -1);
            enqueueKey(keyQueueFallback);
        }
    }
	// Maps a touch point to a key code for the current screen; some screens only move their selection.
	private int mapPointToKey(int x, int y) {
		int inputKey = 0;
		switch (gameStatus) {
		case 22:
			if (x >= 105 && x <= 135) {
				if (y >= 57 && y <= 81) {
					inputKey = -1;
				} else if (y >= 207 && y <= 234) {
					inputKey = -2;
				}
			}
			break;
		case 67:
			if (x >= 54 && x <= 185) {
				if (y >= 110 && y <= 136) {
					modeIndex = 0;
				} else if (y >= 146 && y <= 172) {
					modeIndex = 1;
				} else if (y >= 182 && y <= 208) {
					modeIndex = 2;
				} else if (y >= 218 && y <= 244) {
					modeIndex = 3;
				}
			}
			break;
		case 71:
			if (y >= 69 && y <= 87) {
				if (x >= 52 && x <= 82) {
					columnIndex = 0;
				} else if (x >= 100 && x <= 130) {
					columnIndex = 1;
				} else if (x >= 152 && x <= 182) {
					columnIndex = 2;
				}
			}
			break;
		case 16:
			if (x >= 210 && y >= 300) {
				return -5;
			}
			break;
		case 6:
			if (x >= 110 && x <= 135) {
				if (y >= 55 && y <= 80) {
					inputKey = -1;
				} else if (y >= 207 && y <= 230) {
					inputKey = -2;
				}
			}
			break;
		case 10:
			if (y >= 270 && y <= 270) {
				if (x >= 76 && x <= 76) {
					inputKey = 55;
				} else if (x >= 145 && x <= 145) {
					inputKey = 42;
				}
			}
			break;
		case 18:
			if (x >= 54 && x <= 185) {
				if (y >= 140 && y <= 166) {
					soundChoice = 0;
				} else if (y >= 182 && y <= 206) {
					soundChoice = 1;
				}
			}
			break;
		case 11:
			if (x >= 54 && x <= 185) {
				if (y >= 75 && y <= 100) {
					pauseCursor = 0;
				} else if (y >= 108 && y <= 133) {
					pauseCursor = 1;
				} else if (y >= 141 && y <= 166) {
					pauseCursor = 2;
				} else if (y >= 174 && y <= 199) {
					pauseCursor = 3;
				} else if (y >= 207 && y <= 232) {
					pauseCursor = 4;
				}
			}
			break;
		case 124:
			if (y >= 220 && y <= 240) {
				if (x >= 60 && x <= 95) {
					inputKey = -6;
				} else if (x >= 140 && x <= 175) {
					inputKey = -7;
				}
			}
			break;
		case 126:
			if (x > 0 && y > 0) {
				return -5;
			}
			break;
		case 7:
			if (x >= 54 && x <= 185) {
				if (y >= 80 && y <= 105) {
					mainMenuIndex = 0;
				} else if (y >= 113 && y <= 138) {
					mainMenuIndex = 1;
				} else if (y >= 146 && y <= 171) {
					mainMenuIndex = 2;
				} else if (y >= 179 && y <= 204) {
					mainMenuIndex = 3;
				} else if (y >= 212 && y <= 237) {
					mainMenuIndex = 4;
				}
			}
			break;
		case 131:
			if (x >= 55 && x <= 182) {
				if (y >= 110 && y <= 135) {
					titleCursor = 0;
				}
				if (y >= 147 && y <= 171) {
					titleCursor = 1;
				}
			}
			break;
		case 102:
			if (choosingSlot) {
				if (y >= 102 && y <= 128) {
					indexY = 0;
					if (x >= 52 && x <= 80) {
						itemCursorX = 50;
						itemCursorY = 100;
						indexX = 0;
					} else if (x >= 160 && x <= 188) {
						itemCursorX = 158;
						itemCursorY = 100;
						indexX = 1;
					}
				}
				if (y >= 135 && y <= 160) {
					indexY = 1;
					if (x >= 52 && x <= 80) {
						itemCursorX = 50;
						itemCursorY = 105 + cellHeight;
						indexX = 0;
					} else if (x >= 160 && x <= 188) {
						itemCursorX = 158;
						itemCursorY = 105 + cellHeight;
						indexX = 1;
					}
				}
			}
			if (inSubMenu && y >= 170 && y <= 195) {
				if (x >= 45 && x <= 74) {
					itemCursorX = 45;
					visibleColumn = 0;
					columnOffset = 0;
				} else if (x > 75 && x <= 104) {
					itemCursorX = 45 + cellWidth;
					visibleColumn = 1;
					columnOffset = 0;
				} else if (x > 105 && x <= 134) {
					itemCursorX = 45 + 2 * cellWidth;
					visibleColumn = 2;
					columnOffset = 0;
				} else if (x > 135 && x <= 164) {
					itemCursorX = 45 + 3 * cellWidth;
					visibleColumn = 3;
					columnOffset = 0;
				} else if (x > 165 && x <= 194) {
					itemCursorX = 45 + 4 * cellWidth;
					visibleColumn = 4;
					columnOffset = 0;
				}
			}
			break;
		case 103:
			if (choosingTab) {
				if (y >= 90 && y <= 110) {
					filterInventory();
					if (x >= 54 && x <= 84) {
						tabIndex = 0;
					} else if (x >= 103 && x <= 134) {
						tabIndex = 1;
					} else if (x >= 152 && x <= 182) {
						tabIndex = 2;
					}
				}
				if (y >= 295 && x <= 45) {
					return -2;
				}
			}
			if (gridFocused) {
				if (y >= 110 && y <= 135) {
					itemCursorY = 110;
					if (x >= 45 && x <= 74) {
						itemCursorX = 45;
					} else if (x > 75 && x <= 104) {
						itemCursorX = 45 + cellWidth;
					} else if (x > 105 && x <= 134) {
						itemCursorX = 45 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						itemCursorX = 45 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						itemCursorX = 45 + 4 * cellWidth;
					}
				}
				if (y >= 136 && y <= 160) {
					// Rows are spaced by the item box image height, so a 26-pixel box puts the
					// third row at y 162.
					itemCursorY = 110 + itemBoxImage.getHeight();
					if (x >= 45 && x <= 74) {
						itemCursorX = 45;
					} else if (x > 75 && x <= 104) {
						itemCursorX = 45 + cellWidth;
					} else if (x > 105 && x <= 134) {
						itemCursorX = 45 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						itemCursorX = 45 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						itemCursorX = 45 + 4 * cellWidth;
					}
				}
				if (y >= 162 && y <= 187) {
					itemCursorY = 110 + 2 * itemBoxImage.getHeight();
					if (x >= 45 && x <= 74) {
						itemCursorX = 45;
					} else if (x > 75 && x <= 104) {
						itemCursorX = 45 + cellWidth;
					} else if (x > 105 && x <= 134) {
						itemCursorX = 45 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						itemCursorX = 45 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						itemCursorX = 45 + 4 * cellWidth;
					}
				}
			}
			break;
		case 105:
			if (tradeChoiceOpen && x >= 100 && x <= 140) {
				if (y >= 110 && y <= 130) {
					menuChoice = 0;
				}
				if (y >= 140 && y <= 160)
					menuChoice = 32;
			}
			if (menuActive) {
				if (y >= 90 && y <= 110) {
					if (x >= 54 && x <= 84) {
						tabIndex = 0;
						if (buying)
							buildItemList(0);
						else
							filterInventory();
					} else if (x >= 103 && x <= 134) {
						tabIndex = 1;
						if (buying)
							buildItemList(1);
						else
							filterInventory();
					} else if (x >= 152 && x <= 182) {
						tabIndex = 2;
						if (buying)
							buildItemList(4);
						else
							filterInventory();
					}
				}
				if (y >= 295 && x <= 45) {
					return -2;
				}
			}
			if (gridFocused) {
				if (y >= 110 && y <= 135) {
					// This screen offsets columns from 44 rather than 45, and scrollRow records
					// which of the three rows was tapped.
					itemCursorY = 110;
					scrollRow = 1;
					if (x >= 45 && x <= 74) {
						itemCursorX = 44;
					} else if (x > 75 && x <= 104) {
						itemCursorX = 44 + cellWidth;
					} else if (x > 105 && x <= 134) {
						itemCursorX = 44 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						itemCursorX = 44 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						itemCursorX = 44 + 4 * cellWidth;
					}
				}
				if (y >= 136 && y <= 160) {
					itemCursorY = 110 + itemBoxImage.getHeight();
					scrollRow = 2;
					if (x >= 45 && x <= 74) {
						itemCursorX = 44;
					} else if (x > 75 && x <= 104) {
						itemCursorX = 44 + cellWidth;
					} else if (x > 105 && x <= 134) {
						itemCursorX = 44 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						itemCursorX = 44 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						itemCursorX = 44 + 4 * cellWidth;
					}
				}
				if (y >= 162 && y <= 187) {
					itemCursorY = 110 + 2 * itemBoxImage.getHeight();
					scrollRow = 3;
					if (x >= 45 && x <= 74) {
						itemCursorX = 44;
					} else if (x > 75 && x <= 104) {
						itemCursorX = 44 + cellWidth;
					} else if (x > 105 && x <= 134) {
						itemCursorX = 44 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						itemCursorX = 44 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						itemCursorX = 44 + 4 * cellWidth;
					}
				}
			}
			break;
		case 107:
		case 108:
			// Heroes can be tapped only while none is chosen yet.
			if (!heroChosen && selectStage == 0) {
				if (x >= 104 && x <= 135) {
					if (y >= 80 && y <= 105) {
						selectedSlot = 0;
					} else if (y >= 111 && y <= 136) {
						selectedSlot = 1;
					} else if (y >= 142 && y <= 167) {
						selectedSlot = 2;
					} else if (y >= 173 && y <= 198) {
						selectedSlot = 3;
					} else if (y >= 204 && y <= 229) {
						selectedSlot = 4;
					} else if (y >= 235 && y <= 260) {
						selectedSlot = 5;
					}
				}
			}
			if (listOpened && x >= 54 && x <= 185) {
				if (y >= 230 && y <= 258)
					bottomSelection = 0;
				else if (y >= 265 && y <= 290)
					bottomSelection = 1;
			}
			if (modeIndex == 3) {
				if (listOpened && x >= 54 && x <= 185) {
					if (y >= 230 && y <= 258)
						bottomSelection = 0;
					else if (y >= 265 && y <= 290)
						bottomSelection = 1;
				}
			}
			break;
		default:
			break;
		}

		// The bottom strip maps to the soft keys on any screen, replacing a key set above unless
		// the case already returned.
		if (y >= 295) {
			if (x <= 45) {
				inputKey = -6;
			} else if (x >= 190) {
				inputKey = -7;
			}
		}
		return inputKey;
	}
	/**
	 * Touch goes through the key path. A tap that only moves a selection sends key 0, which maps
	 * to no flag.
	 */
	public final void pointerPressed(int x, int y) {
		keyPressed(mapPointToKey(x, y));
	}
	public final void pointerReleased(int x, int y) {
		keyReleased(mapPointToKey(x, y));
	}
	/**
	 * Maps device key codes to bit masks. Negative codes and some small positive ones map to
	 * directions, and FIRE (1048576) and 5 (512) are separate bits that screens usually test
	 * together.
	 */
	private static int keyCodeToFlag(int keyCode) {
		switch (keyCode) {
		case -1: // UP
		case 1: // UP
			return 1;
		case -2: // DOWN
		case 6: // DOWN
			return 2;
		case -3: // LEFT
		case 2:
			return 4;
		case -4: // RIGHT
		case 5:
			return 8;
		case -5:
		case 20:
			return 1048576;
		case KEY_NUM0:
			return 16;
		case KEY_NUM1:
			return 32;
		case KEY_NUM2:
			return 64;
		case KEY_NUM3:
			return 128;
		case KEY_NUM4:
			return 256;
		case KEY_NUM5:
			return 512;
		case -21:
		case -6: // SOFT_KEY_1
		case 21: // SOFT_KEY_1 (alt)
			return 65536;
		case -22:
		case -7: // SOFT_KEY_2
		case 22:
			return 131072;
		case KEY_NUM6:
			return 1024;
		case KEY_NUM7:
			return 2048;
		case KEY_NUM8:
			return 4096;
		case KEY_NUM9:
			return 8192;
		case KEY_POUND:
			return 32768;
		case KEY_STAR:
			return 16384;
		default:
			return 0;
		}
	}
	/**
	 * Reads levelData in order: a 2-byte section count, the section records, then the layer data.
	 * Every offset depends on the one before, so a field cannot be skipped or reordered.
	 */
	private static void loadMapData() {
		sectionCount = readBytesAsInt(levelData, 0, 2);
		sectionOffsets = new int[sectionCount];
		int pos = 2;

		sectionBounds = new short[sectionCount << 2];
		sectionFlags = new int[sectionCount];
		for (int s = 0; s < sectionCount; s++) {
			sectionOffsets[s] = pos;
			// Section record: a 2-byte name length at pos, flags at pos + 4 and bounds at pos + 14
			// to pos + 21. The next record starts 6 + name length bytes later.
			sectionFlags[s] = (short) readBytesAsInt(levelData, pos + 4, 4);

			sectionBounds[s << 2] = (short) readBytesAsInt(levelData, pos + 14, 2);
			sectionBounds[(s << 2) + 1] = (short) readBytesAsInt(levelData, pos + 16, 2);
			sectionBounds[(s << 2) + 2] = (short) readBytesAsInt(levelData, pos + 18, 2);
			sectionBounds[(s << 2) + 3] = (short) readBytesAsInt(levelData, pos + 20, 2);

			int nameLen = readBytesAsInt(levelData, pos, 2);
			pos += 6 + nameLen;
		}

		// 读图层数据
		layerCount = levelData[pos++];
		if (layerCount != 0) {
			layerIds = new short[layerCount];
			layerFrameCounts = new byte[layerCount];
			layerFrameIds = new short[layerCount][];
			mapData = new byte[layerCount][][];
			for (int l = 0; l < layerCount; l++) {
				// LayerId
				layerIds[l] = readShortAt(levelData, pos);
				pos += 2;

				// FrameCount(byte)
				byte frameCount = levelData[pos++];
				layerFrameCounts[l] = frameCount;
				layerFrameIds[l] = new short[frameCount];
				mapData[l] = new byte[frameCount][];
				for (int f = 0; f < frameCount; f++) {
					layerFrameIds[l][f] = readShortAt(levelData, pos);
					pos += 2;

					// TileCount -> byte[8 * tileCount]
					byte tileCount = levelData[pos++];
					// Each tile takes 8 bytes, so tileCount 3 copies 24 bytes.
					mapData[l][f] = new byte[tileCount << 3];
					System.arraycopy(levelData, pos, mapData[l][f], 0, mapData[l][f].length);
					pos += mapData[l][f].length;
				}
			}
		}
	}
	/**
	 * Big-endian signed 16-bit read.
	 */
	private static short readShortAt(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
	}
	/**
	 * /s.bin is a count followed by UTF strings; Actor is notified once they are in labels.
	 */
	private static void loadStrings() {
		try {
			DataInputStream dis = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
			labels = new String[dis.readUnsignedShort()];

			for (int i = 0; i < labels.length; i++) {
				labels[i] = dis.readUTF();
			}
			dis.close();
			Actor.onStringsLoaded();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * /properties.bin is a row count, then per row a length and that many 16-bit values. Values
	 * are read unsigned and cast, so 65535 becomes -1.
	 */
	private static void loadProperties() {
		try {
			DataInputStream dis = new DataInputStream("/properties.bin".getClass().getResourceAsStream("/properties.bin"));
			packedData = new short[dis.readUnsignedShort()][];
			for (int i = 0; i < packedData.length; i++) {
				packedData[i] = new short[dis.readUnsignedShort()];

				for (int j = 0; j < packedData[i].length; j++) {
					packedData[i][j] = (short) dis.readUnsignedShort();
				}
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static short[] getPropertyArray(int index) {
		return packedData[index];
	}
	public static short getPropertyFirst(int index) {
		return packedData[index][0];
	}
	public static void clearProperty(int index) {
		packedData[index] = null;
	}
	/**
	 * Runs one step of level loading and returns the reached step (100 when done).
	 */
	private int loadGameResources()
	{
		try
		{
			if (loadStep < 1)
			{
				repaintAll = true;
				unloadAll();
				if (hasFlag(4))
				{
					// levelOrder is indexed before storyStage is incremented. applyMenuChoice
					// therefore reads storyStage - 1 to get the same choice.
					level = levelOrder[storyStage];
					fromMenu = true;
					storyStage++;
				}
				else if (hasFlag(8))
				{
					((Ticker) null).pickType();
				}
				else
				{
					level = activeSlot;
				}
				if (hasFlag(64))
				{
					challengeFights++;
					challengeRound++;
				}
				exitRequested = false;
				stateTimer = 0;
				loadStep = 1;
			}
			else if (loadStep < 2)
			{
				loadGameFont("/gamefont.bin");
				resetLevel(true);
				loadStep = 2;
			}
			else if (loadStep < 3)
			{
				if (level + 1 > 3)
				{
					Progress.unlock(1, 3);
				}
				try
				{
					bgCache = Image.createImage("/bg_1.img");
				}
				catch (IOException e) {}
				worldWidth = 360;
				worldHeight = 320;
				// the data chunk of this level follows the chunks of all earlier levels
				for (int i = 0; i < groupSizes.length; i++)
				{
					if (i < level)
					{
						sceneGroup += groupSizes[i];
					}
				}
				loadStep = 3;
			}
			else if (loadStep < 3 + entities.length)
			{
				int gliIdx = loadStep - 3;
				if (!Actor.isBlocked(gliIdx))
				{
					boolean inSlot = false;
					for (int slot = 0; slot < slotGlis.length && !inSlot; slot++)
					{
						if (selectedSlot == slot || activeSlot == slot)
						{
							for (int k = 0; k < slotGlis[slot].length; k++)
							{
								if (slotGlis[slot][k] == gliIdx)
								{
									inSlot = true;
									break;
								}
							}
						}
					}
					// Besides the GLIs listed under the two fighters' slots, 13, 8, 10, 15, 18 and
					// 11 always load, and 7 in the tutorial. Other GLIs load only when their mask
					// has the level's bit.
					loadGli(gliIdx, inSlot
							|| gliIdx == 13 || gliIdx == 8 || gliIdx == 10
							|| gliIdx == 15 || gliIdx == 18
							|| (gliIdx == 7 && hasFlag(1))
							|| gliIdx == 11);
				}
				else
				{
					loadGli(gliIdx, true);
				}
				loadStep++;
			}
			else if (loadStep < 68)
			{
				// The steps after the GLIs jump straight to 68.
				loadStep = 68;
			}
			else if (loadStep == 68)
			{
				try
				{
					hp01Image = Image.createImage("/Hp01.img");
					hp02Image = Image.createImage("/Hp02.img");
					hp03Image = Image.createImage("/Hp03.img");
					hp01Width = hp01Image.getWidth();
					spImage = Image.createImage("/Sp.img");
					spWidth = spImage.getWidth();
					tpImage = Image.createImage("/Tp.img");
					tpWidth = tpImage.getWidth();
					num03Image = Image.createImage("/Num03.img");
					numImage = num03Image;
					menuImage = Image.createImage("/menu.img");
					digitsImage = Image.createImage("/Num05.img");
					num06Image = Image.createImage("/Num06.img");
					bonusImage = Image.createImage("/yuanbao.img");
					hudScrollX = 0;
					hudScrollY = 0;
					hpBarStep = 6;
					spBarStep = 6;
					hpFillWidth2 = 0;
					hpHoldTicks2 = 0;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				loadStep = 69;
			}
			else if (loadStep == 69)
			{
				loadStep = 70;
			}
			else if (loadStep == 70)
			{
				loadStep = 71;
			}
			else if (loadStep == 71)
			{
				thumbWidths = new int[1];
				thumbHeights = new int[1];
				fullWidths = new int[1];
				fullHeights = new int[1];
				thumbWidths[0] = worldWidth / 10;
				thumbHeights[0] = worldHeight / 10;
				fullWidths[0] = worldWidth;
				fullHeights[0] = worldHeight;
				loadStep = 72;
			}
			else if (loadStep == 72)
			{
				loadStep = 73;
				String path = "/c.bin";
				// c.bin: chunk count, a table of 4-byte end offsets, then the chunks
				DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
				chunkCount = dis.readUnsignedShort();
				chunkOffsets = new byte[chunkCount << 2];
				dis.readFully(chunkOffsets, 0, chunkCount << 2);
				int start = 0;
				if (sceneGroup > 0)
				{
					// Offsets are end positions: chunk g starts where entry g - 1 ends and ends at
					// entry g. sceneGroup 10 reads entries 9 and 10.
					start = readBytesAsInt(chunkOffsets, (sceneGroup - 1) << 2, 4);
				}
				dis.skipBytes(start);
				int size = readBytesAsInt(chunkOffsets, sceneGroup << 2, 4) - start;
				levelData = new byte[size];
				dis.readFully(levelData, 0, size);
				dis.close();
				System.gc();
			}
			else if (loadStep == 73)
			{
				loadStep = 80;
			}
			else if (loadStep == 80)
			{
				loadStep = 90;
			}
			else if (loadStep == 90)
			{
				loadStep++;
			}
			else if (loadStep < 99)
			{
				loadStep++;
			}
			else if (loadStep == 99)
			{
				loadMapData();
				// actorSlots is sized to the sections just read; resetLevel() clears exactly
				// sectionCount entries of it.
				actorSlots = new short[sectionCount];
				loadStep++;
			}
			else if (loadStep == 100)
			{
				// Last step: actors, players and HUD bars. The tutorial also creates its guide
				// actor at y 100 (25600 >> 8) and fills both stocks.
				Actor.initAll();
				initPlayers();
				initLevelEvents();
				initBars();
				if (hasFlag(1))
				{
					sprites[7].renderer = entities[7];
					tutorialStep = 0;
					setCameraMode(2);
					tutorialDone = false;
					short[] spawn = tutorialSteps[tutorialStep + selectedSlot * tutorialStride];
					tutorialActor = Actor.create(7, spawn[2], 0, 25600, false);
					Actor.hud[4] = (short) Actor.stockMax;
					Actor.hud[5] = (short) Actor.stockMax;
				}
				if (hasFlag(16))
				{
					Actor.aiLevel = 2;
				}
				else if (hasFlag(64))
				{
					// challengeRound is incremented in step 1 before this point. Rounds 0 to 2 get
					// difficulty 2, rounds 3 and 4 get 1, and every later round gets 0.
					switch (challengeRound)
					{
						case 0:
						case 1:
						case 2:
							Actor.aiLevel = 2;
							break;
						case 3:
						case 4:
							Actor.aiLevel = 1;
							break;
						default:
							Actor.aiLevel = 0;
							break;
					}
				}
				if (hasFlag(16) || hasFlag(64) || hasFlag(4))
				{
					playMusic(5 + activeSlot, -1);
				}
				resetGame();
				if (hasFlag(1))
				{
					if (gameStatus != 11)
					{
						playMusic(5 + selectedSlot, -1);
					}
					setGameStatus(10);
				}
				else if (hasFlag(4))
				{
					setGameStatus(129);
				}
				else
				{
					setGameStatus(61);
				}
			}
			System.gc();
		}
		catch (Exception e)
		{
			logError("CGame LoadLevel", e);
		}
		return loadStep;
	}
	/**
	 * Sets up the next story fight from storyStage - 1: AI level and opponent slot, plus a
	 * one-time item for choice 2. After a save it loads the fight. Choice 5 instead goes to the
	 * ending scroll.
	 */
	private void applyMenuChoice() {
		stateTimer = 0;

		// storyStage - 1 is the choice just loaded. Values outside 0 to 5 only reset stateTimer.
		switch(storyStage - 1) {
		case 0: {
			Actor.aiLevel = 2;
			resetCounters();
			activeSlot = 1;
			gameState.save();
			setGameStatus(9);
			break;
		}
		case 1: {
			Actor.aiLevel = 1;
			resetCounters ();
			activeSlot = 5;
			gameState.save ();
			setGameStatus (9);
			break;
		}
		case 2: {
			Actor.aiLevel = 1;
			if (GameState.bonusGiven == 0) {
				Item item = items [9];
				if (gameState.slots[2] == null) {
					gameState.slots[2] = new Item (item);
				} else {
					gameState.removeItem (gameState.slots[2]);
					gameState.slots[2] = new Item (item);
				}
				GameState.bonusGiven = 1;
				gameState.save ();
			}
			resetCounters ();
			activeSlot = 4;
			gameState.save ();
			setGameStatus (9);
			break;
		}
		case 3: {
			Actor.aiLevel = 0;
			resetCounters ();
			activeSlot = 3;
			gameState.save ();
			setGameStatus (9);
			break;
		}
		case 4: {
			Actor.aiLevel = 0;
			resetCounters ();
			activeSlot = 2;
			gameState.save ();
			setGameStatus (9);
			break;
		}
		case 5: {
			Actor.aiLevel = 0;
			// Stepping storyStage back makes the next load use the same levelOrder entry again.
			storyStage--;	//Back to the slot.
			setGameStatus (125);
		}
		}

	}
	/**
	 * Loads the glyphs of the loading screen font.
	 */
	private static void loadLoadingFont ()
	{
		try
		{
			String path = "/loadingfont.bin";
			fontGlyphs = null;
			DataInputStream dis = new DataInputStream (path.getClass ().getResourceAsStream (path) );
			char[][][] ary = fontGlyphs = new char[dis.readShort ()][][];

			for (int i = 0; i < ary.length; i++)
			{
				ary[i] = new char[dis.readShort ()][1];
				for (int iF = 0; iF < ary[i].length; iF++)
				{
					ary[i][iF][0] = dis.readChar ();
				}
			}
		}
		catch (IOException e) {}
	}
	/**
	 * Loads the glyphs of the game font from the given resource.
	 */
	private static void loadGameFont (String path)
	{
		try
		{
			gameFont = null;
			DataInputStream dis = new DataInputStream (path.getClass ().getResourceAsStream (path) );
			char[][][] ary = gameFont = new char[dis.readShort ()][][];

			for (int i = 0; i < ary.length; i++)
			{
				ary[i] = new char[dis.readShort ()][1];
				for (int iF = 0; iF < ary[i].length; iF++)
				{
					ary[i][iF][0] = dis.readChar ();
				}
			}
			dis.close ();
		}
		catch (IOException e) {}
	}
	/**
	 * Draws decimal digits 10 pixels apart with font glyphs 22 to 31 and returns the x after the
	 * last digit.
	 */
	static int drawNumber(int number, Graphics g, int x, int y, int color)
	{
		String s = String.valueOf (number);
		for (int i = 0; i < s.length (); i++)
		{
			int index = Integer.parseInt (s.substring (i, i + 1) );

			// digit glyphs start at index 22
			drawTextLines (fontGlyphs[22 + index], g, x, y, -1, TEXT_LINE_SPACING_FACTOR, 0, color);
			x += 10;
		}

		return x;
	}
	/**
	 * w and h are not read; the text always wraps at 240 with 19-pixel lines.
	 */
	private static int drawText (char[][] text, Graphics g, int x, int y, int w, int h, int type, int color)
	{
		return drawTextLines (text, g, x, y, 240, TEXT_LINE_SPACING_FACTOR, type, color);
	}
	/**
	 * Draws the glyphs left aligned and wrapped (type 0) or centred on x (type 2);
	 * returns the y of the last line.
	 */
	static int drawTextLines (char[][] text, Graphics g, int x, int y, int width, int h, int type, int color)
	{
		if (type == 0)
		{
			int startX = x;
			for (int i = 0; i < text.length; i++)
			{
				drawGlyph (text[i], g, x, y, color);
				x += 16;
				// Wraps when the next 16-pixel glyph would pass width, so width 48 holds 3 glyphs
				// per line. Width -1 never wraps.
				if ((x - startX + 16 )> width && width != -1)
				{
					y += h;
					x = startX;
				}
			}
			cursorX = x;
			return y;
		}
		else if (type == 2)
		{
			// Full lines start at x - width / 2 and the leftover line is centred on x. Width 160
			// holds 10 glyphs, so 23 glyphs give 2 full lines and 3 glyphs starting 24 pixels left
			// of x. The returned y is that of the leftover line.
			int itemsPerLine = width / 16;
			int linesRequired = text.length / itemsPerLine;
			int leftoverItems = text.length % itemsPerLine;

			int currentLine = 0;
			int baseX = x - (width >> 1);
			int currentX = 0;
			for (int lineIndex = 0; lineIndex < linesRequired; lineIndex++) {
				currentX = baseX;
				for (int n = 0; n < itemsPerLine; n++) {
					drawGlyph (text[n + currentLine * itemsPerLine], g, currentX, y, color);
					currentX += 16;
				}
				y += h;
				currentLine += 1;
			}
			if (leftoverItems != 0) {
				currentX = x - (leftoverItems*16 >> 1);
				for (int i = text.length - leftoverItems; i < text.length; i++) {
					drawGlyph (text[i], g, currentX, y, color);
					currentX += 16;
				}
			}
			cursorX = currentX;
		}
		return y;
	}
	/**
	 * Skips a glyph that starts at or past the right or bottom edge; glyphs starting left of or
	 * above the screen still draw.
	 */
	private static void drawGlyph(char[] glyph, Graphics g, int x, int y, int color)
	{
		if (x >= 240) return;
		{
			if (y >= 320) return;
			{
				g.setColor (color);
				g.drawChar (glyph[0], x, y, 0);
			}
		}
	}
	/**
	 * Drops all data of the loaded level, where resetLevel() only restarts it. Entities, sprite
	 * renderers, levelData and actorSlots are all cleared, so loading must rebuild them before the
	 * next fight. The flag is not read.
	 */
	private static void resetLevel(boolean flag)
	{
		sceneGroup = 0;
		sectionFlags = null;
		actorSlots = null;
		layerIds = null;
		layerFrameCounts = null;
		layerFrameIds = null;
		mapData = null;
		activeLayer = -1;
		sceneIndex = -1;
		scriptActorId = -1;
		hasTarget = false;
		Actor.actorList = null;
		Actor.actorCache = null;
		resetActorList ();
		clearLayers ();
		updateCount = 0;
		activeLayer = -1;
		sceneIndex = -1;
		scriptActorId = -1;
		cameraTarget = null;
		hasTarget = false;
		resetScroll ();
		cameraShaking = false;
		viewBounds[0] = 0;
		viewBounds[1] = 0;
		viewBounds[2] = 0;
		viewBounds[3] = 0;
		System.gc ();
		for (int i = 0; i < entities.length; i++)
		{
			entities[i] = null;
		}
		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i].renderer = null;
		}
		levelData = null;
		System.gc ();
	}
	/**
	 * Creates entity gliIdx from its name when it is still null. In story mode, the mask bit for
	 * sceneGroup loads it (except 14), otherwise forceLoad does. Outside story, forceLoad decides
	 * first, then the mask bit for level. A blocked GLI loads through forceLoad only as one of the
	 * two fighters.
	 */
	private static void loadGli(int gliIdx, boolean forceLoad)
	{
		if (hasFlag(4)) {
			if (( SpriteData.masks[gliIdx] & (1L << sceneGroup ) ) != 0) {
				if (gliIdx == 14) return;
				// An entity is created only when its entry is null, so resetLevel must clear
				// entities for a level to reload them.
				if (entities[gliIdx] == null) {
					entities[gliIdx] = new Npc();
					entities[gliIdx].load(gliNames[gliIdx]);
					entities[gliIdx].setPosition(0, 0);
					entities[gliIdx].init();
				}
			} else	if (forceLoad) {
				if(Actor.isBlocked(gliIdx) && selectedSlot != gliIdx && activeSlot != gliIdx) {
						return;
				}
				if (entities[gliIdx] == null) {
					entities[gliIdx] = new Npc();
					entities[gliIdx].load(gliNames[gliIdx]);
					entities[gliIdx].setPosition(0, 0);
					entities[gliIdx].init();
				}
			}
		} else {
			if (forceLoad) {
				if(Actor.isBlocked(gliIdx) && selectedSlot != gliIdx && activeSlot != gliIdx) {
					return;
				}
				if (entities[gliIdx] == null) {
					entities[gliIdx] = new Npc();
					entities[gliIdx].load(gliNames[gliIdx]);
					entities[gliIdx].setPosition(0, 0);
					entities[gliIdx].init();
				}
			} else if (( SpriteData.masks[gliIdx] & (1L << level ) ) != 0) {
				if (entities[gliIdx] == null) {
					entities[gliIdx] = new Npc();
					entities[gliIdx].load(gliNames[gliIdx]);
					entities[gliIdx].setPosition(0, 0);
					entities[gliIdx].init();
				}
			}
		}
	}
	/**
	 * Big-endian unsigned read of up to 4 bytes: 0x01 0x02 gives 258.
	 */
	static int readBytesAsInt(byte[] data, int groupStart, int byteCount)
	{
		int value = 0;
		for(int i = 0; i < byteCount; i++)
		{
			value <<= 8;
			value |= data[groupStart + i] & 0xff;
		}
		return value;
	}
	/**
	 * Big-endian signed 16-bit value from two bytes.
	 */
	static short makeShort (byte b0, byte b1)
	{
		return (short)( (b0 << 8) | (b1 & 0xff) );
	}
	/**
	 * Sets the music player to full volume; the level argument is not used.
	 */
	private static void setVolume( int level )
	{
		((VolumeControl)player.getControl("VolumeControl")).setLevel(100);
	}
	private static void playMusic( int musicIdx, int loopCount )
	{
		// Music plays only when soundLevel is 5. Asking for the track already playing returns
		// without restarting it.
		if (soundLevel != 5 || musicIdx < 0) return;
		try
		{
			if( currentMusic == musicIdx ) return;
			stopMusic ();
			currentMusic = musicIdx;
			// The track file is the musicNames entry followed by .mid.
			String path = new StringBuffer( String.valueOf( musicNames[musicIdx] ) ).append( ".mid" ).toString();
			InputStream inputStream = "".getClass().getResourceAsStream( path );
			player = Manager.createPlayer( inputStream, "audio/midi" );
			player.realize();
			player.prefetch();
			currentMusic = musicIdx;
			setVolume( soundLevel );
			// A loop count of -1 repeats the track until it is stopped.
			player.setLoopCount( loopCount );
			player.start();
			setVolume( soundLevel );
		}
		catch( Exception ex )
		{
			System.out.println( new StringBuffer( "playsound=" ).append( ex.toString() ).toString() );
		}
	}
	/**
	 * currentMusic is reset first, so the next playMusic starts its track even when closing fails.
	 */
	public static void stopMusic ()
	{
		currentMusic = -1;
		try
		{
			if( player == null )
			{return;}
			player.stop();
			player.close();
			player = null;
			System.gc();
		}
		catch( Exception ex )
		{
		}
	}
	/**
	 * Wrappers over single reads that turn checked exceptions into unchecked ones through rethrow.
	 */
	static byte readByte( DataInputStream dis )
	{
		try
		{ return dis.readByte(); }
		catch( Throwable throwable )
		{ throw rethrow (throwable); }
	}
	static int readUnsignedByte(DataInputStream dis) {
		try{
			return dis.readByte()&0xFF;
		}catch(Throwable e){
			throw rethrow(e);
		}
	}
	static int readUnsignedShort (DataInputStream dis){
		try{
			int ret = dis.readByte()&0xFF;
			ret = ret<<8;
			ret = ret | (dis.readByte()& 0xFF);
			return ret;
		}catch(Throwable e){
			throw rethrow (e);
		}
	}
	/**
	 * Big-endian signed 16-bit read built from two single bytes.
	 */
	static short readShort (DataInputStream dis){
		try{
			int ret = dis.readByte()<<8;
			ret = ret | (dis.readByte()&0xFF);
			return (short)ret;
		}catch(Throwable e){
			throw rethrow (e);
		}
	}
	static int readInt (DataInputStream dis)
	{
		try{
			int ret = (dis.readByte()&0xFF)<<24;
			ret = ret | ((dis.readByte()&0xFF)<<16);
			ret = ret | ((dis.readByte()&0xFF)<<8);
			ret = ret | (dis.readByte()&0xFF);
			return ret;
		}catch(Throwable e){
			throw rethrow (e);
		}
	}
	/**
	 * Reads len bytes into the start of b; the offset argument is not used.
	 */
	static int readBytes(DataInputStream dis, byte[] b, int off, int len)
	{
		if( b == null ) {
			return -1;
		}else if( len > b.length ) {
			return -1;
		}

		int n = 0;
		while( n < len )
		{
			try
			{
				b[n] = dis.readByte();
				n++;
			}
			catch(Exception ex){
				return -1;}
		}
		return n;
	}
	/**
	 * Draws the clipW x clipH region at (x, y) of img at (cx, cy) with the given
	 * transform; transforms with bit 4 set swap width and height.
	 */
	public static void drawClippedImage(Image img, int x, int y,
	                                    int clipW, int clipH, int transform, int cx, int cy,
	                                    int anchor)
	{
		try
		{
			Graphics g = screenGraphics;
			// Transforms 4 to 7 have bit 4 set and rotate by 90 degrees, so the anchor offsets and
			// the clip use clipH as the width and clipW as the height.
			if(( 4 & transform ) != 0)
			{
				if( anchor != 0 )
				{
					if(( anchor & Graphics.BOTTOM ) != 0)
					{
						cy -= clipW;
					}
					if(( anchor & Graphics.RIGHT ) != 0)
					{
						cx -= clipH;
					}
					if(( anchor & Graphics.HCENTER ) != 0)
					{
						cx -= clipH >> 1;
					}
					if(( anchor & Graphics.VCENTER ) != 0)
					{
						cy -= clipW >> 1;
					}
				}
				g.clipRect( cx, cy, clipH, clipW );
			}
			else
			{
				if( anchor != 0 )
				{
					if(( anchor & Graphics.BOTTOM ) != 0)
					{
						cy -= clipH;
					}
					if(( anchor & Graphics.RIGHT ) != 0)
					{
						cx -= clipW;
					}
					if(( anchor & Graphics.HCENTER ) != 0)
					{
						cx -= clipW >> 1;
					}
					if(( anchor & Graphics.VCENTER ) != 0)
					{
						cy -= clipH >> 1;
					}
				}
				g.clipRect( cx, cy, clipW, clipH );
			}

			int manipulation = 0;
			int bufferOffsetX = 0;
			int bufferOffsetY = 0;
			switch( transform )
			{
				// Transform 0 draws through Graphics, with the image shifted so region (x, y)
				// lands on (cx, cy).
				case 0 :
					g.drawImage( img, cx - x, cy - y, 0 );
					{g.setClip( 0, 0, 240, 320 ); }
					return;

				case 1 :
					// Other transforms draw through DirectGraphics. The buffer offset is where the
					// wanted region lies in the transformed image. For transform 2 with an image
					// 100 wide and a region at x 10 of width 20, it is 70, so that region lines up
					// with the clip.
					manipulation = 8372;
					bufferOffsetX = x;
					bufferOffsetY = img.getHeight() - ( y + clipH );
					break;

				case 2 :
					manipulation = 8192 ;
					bufferOffsetX = img.getWidth() - ( x + clipW );
					bufferOffsetY = y;
					break;

				case 3 :
					manipulation = 180;
					bufferOffsetX = img.getWidth() - ( x + clipW );
					bufferOffsetY = img.getHeight() - ( y + clipH );
					break;

				case 4 :
					manipulation = 8462;
					bufferOffsetX = y;
					bufferOffsetY = x;
					break;

				case 5 : //270
					manipulation = 270;
					bufferOffsetX = img.getHeight() - ( y + clipH );
					bufferOffsetY = x;
					break;

				case 6 : //90
					manipulation = 90;
					bufferOffsetX = y;
					bufferOffsetY = img.getWidth() - ( x + clipW );
					break;

				case 7 :
					manipulation = 8282;
					bufferOffsetX = img.getHeight() - ( y + clipH );
					bufferOffsetY = img.getWidth() - ( x + clipW );
					break;

				default :
					break;
			}

			directGraphics.drawImage( img,
			                          cx - bufferOffsetX,
			                          cy - bufferOffsetY,
			                          0,
			                          manipulation );
			g.setClip( 0, 0, 240, 320 );
		}
		catch( Exception e ){}
	}
	/**
	 * Draws the message and exception text in red at the top left of the current frame, then
	 * prints the trace.
	 */
	private static void logError( String msg, Exception e )
	{
		screenGraphics.setColor( 0xff0000 );
		screenGraphics.drawString( msg, 10, 10, Graphics.TOP | Graphics.LEFT );
		screenGraphics.drawString( e.toString(), 0, 50, Graphics.TOP | Graphics.LEFT );
		e.printStackTrace();
	}
	/**
	 * Returns null when the image cannot be created, after logging the path on screen.
	 */
	private static Image createImageSafe( String path )
	{
		Image img = null;
		try
		{
			img = Image.createImage( path );
		}
		catch( Exception e )
		{
			logError( new StringBuffer( "CGame createImage=" ).append( path ).toString(), e );
		}
		return img;
	}
	private void loadGliNames()
	{
		DataInputStream dis = null;
		try
		{
			// GLIName.lst holds a short count followed by that many UTF names. entities is
			// sized from the count, so a read error leaves later names null.
			short count = ( dis = new DataInputStream( getClass().getResourceAsStream( "/GLIName.lst" ) ) ).readShort();
			gliNames = new String[count];
			gliCount = count;
			entities = new Npc[count];
			for(int i = 0; i < count; i++)
			{
				gliNames[i] = dis.readUTF();
			}
			dis.close();
		}
		catch( Exception e )
		{
		}
		finally
		{
			try
			{
				if( dis != null )
				{ dis.close(); }
			}
			catch( IOException ioe )
			{
				ioe.printStackTrace();
			}
		}
	}
	// lets checked exceptions pass through methods that do not declare them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Stores the bits for later reads of stateBits.
	 */
	private static void applyStateBits(int bits) {
		stateBits = bits;
	}
	/**
	 * The sound toggles on the settings screen already applied the level, and the pause menu
	 * takes over again: on the way back from settings there is nothing left to apply or prepare.
	 */
	private void applySettings() {
	}
	private void prepareGame() {
	}
	/**
	 * playMusic creates its player for each track, so audio needs no set-up of its own.
	 */
	private static void initAudio() {
	}
	/**
	 * Fills the screen black under the loading bar.
	 */
	private static void drawLoadingBackground() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
	}
	/**
	 * The level loader counts loadStep and the menu loaders count loadingStep, both up to 100.
	 */
	private static void drawLoadingBar() {
		int step = gameStatus == 9 ? loadStep : loadingStep;
		if (step > 100) {
			step = 100;
		}
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawRect(40, 290, 160, 8);
		screenGraphics.fillRect(40, 290, 160 * step / 100, 8);
	}
	/**
	 * No menu enters the ending screens 133 and 134.
	 */
	private void updateEndingScreen() {
	}

	/**
	 * The round clock, the KO pause and the end of the round run while the fight is on (state 10);
	 * state 64 runs them itself.
	 */
	private void updateEffects() {
		if (gameStatus == 10) {
			updateRound();
		}
	}
	// The game logic advances while a fight is on; a finished cut-in (state 16) stops it.
	static boolean isRunning() {
		return Actor.running;
	}
	// The round is over: the running combo is scored before the result.
	private static void endRound() {
		resetBonus();
	}
	/**
	 * A match starts from the hero select: the rolled opponent is the one the first win takes out of
	 * the pool, and the score starts again.
	 */
	private void prepareBattle() {
		pendingIndex = activeSlot;
		resetCounters();
		damageAccum = 0;
	}
	// The fight camera is kept between the two fighters by Actor.updateAll; mode 2 (tutorial) needs no more.
	private static void setCameraMode(int mode) {
	}
	// The fight levels hold no events of their own; the scripts are read by loadMapData.
	private void initLevelEvents() {
	}
	// The script tables are dropped with the level, so no script layer is left to search.
	private static void clearLayers() {
		layerCount = 0;
	}
}
