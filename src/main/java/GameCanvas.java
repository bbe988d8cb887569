import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static Resources resources = null;
	private static DirectGraphics directGraphics;

	public static boolean active = true;

	public static GameState gameState;
	public static Dialog gameConfig;

	private static Slots animator;

	public static Item[] items;

	private static Image backgroundImage;

	static boolean paused;

	private static String[] gliNames;

	final static byte[][] slotRules = {
			 { 12, -99, 9 }
		,  { 6, 9 }, { -99, 9 }, { -99, 9 }, { -99, 9 }
		,  { 16, -99, 17, -99, 9 }
	};
	static int gliCount;

	public static Npc[] entities;

	static SpriteData[] actors;
	static byte[] byteTable;
	static int[] sectionOffsets;
	static short[] sectionBounds;
	private static int resourceCount;

	static Actor[] actors2;
	static short[] actorNext;
	private static short[] actorPrev;
	static int activeHead;
	private static int freeHead;
	private static short[] actorState;
	private static int loadStep;
	private static int[] actorIds;
	private static int activeCount;
	private static int[] thumbWidths;
	private static int[] thumbHeights;
	private static int[] fullWidths;
	private static int[] fullHeights;
	static int frameCounter = 0;
	private static int layerCount;
	private static short[] layerIds;
	private static byte[] layerFrameCounts;
	private static short[][] layerFrameIds;
	static byte[][][] mapData;
	static int roundTimer;
	static int sceneIndex;
	static int scriptTick;
	static int scriptActorId;
	static Actor battle;
	private static boolean hasTarget;
	private static int lastTargetX;
	private static int lastTargetY;
	private static int scrollDeltaX;
	private static int scrollDeltaY;
	static int cameraX;
	static int cameraY;
	private static short[] resetBuffer = new short[4];
	private static int viewCenterX;
	private static int viewCenterY;
	private static boolean skipFlag = false;
	private static int bufferSize2;
	static int[] scoreTable;
	static int lives;

	private static short[] actorSlots;
	private static int activeCount2;
	private static int focusActor = -1;
	private static boolean dirty = false;
	private static int shakeTicks = 0;
	private static int shakeAmplitude = 4;
	static int actionCount;
	private static int pendingCount;
	static int bufferSize;

	private int tickCount;
	private Image bgCache;
	public static int creditCount;

	private static int screenHeight;
	private static byte exitCode =  0;
	static boolean confirmed;
	private static long startTime;
	private static long endTime;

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
	private int hudX;
	private int hudY;
	private int hudOffsetX;
	private int hudOffsetY;
	static boolean dirtyFlag;
	static int selectedSlot = 0;
	static int activeSlot = 1;
	private static short[] slotHp = new short[2];
	private static short[] slotMp = new short[2];
	private static short[] slotExp = new short[2];
	private static short minX = 0;
	private static short minY = 0;
	private static short maxX = 0;
	private static short maxY = 0;
	private static short offsetX = 0;
	private static short offsetY = 0;
	private int scrollX;
	private int scrollY;
	static boolean[] flags = new boolean[2];
	static int countdown;
	private static short[] clipRect = { 13, 34, 212, 191, };
	private static short[] clipHeights = { 58, 58, 58, 58, };
	private static int trackPhase;
	private static int trackIndex;
	private static int trackStep;
	static int bestCount;
	private static int damageAccum;
	private static int comboCount;
	private static int damageBonus;
	private static int damageExtra;
	private static boolean comboActive = false;
	static short hpSnapshot;
	static short attackSnapshot;
	static short defenseSnapshot;
	static short speedSnapshot;
	private boolean exitRequested;
	static boolean aborted;
	static int levelMode;
	static boolean[] pressedFlags = new boolean[2];
	static int lastKey;
	static int frameTimer;
	static int animTick;
	static boolean confirmed2;
	static boolean dragging = false;
	static short[][] tileMapA = new short[0][0];
	static short[][] frameTiles = new short[0][0];
	private static int stepIndex;
	private static int stepTicks;
	private static int stepCount;
	private static boolean stepDone = false;
	static byte mode = 0;
	private static int currentChar;
	static int animCounter;
	static boolean eventPending = false;
	static boolean[] keyStates = new boolean[2];
	static int keyHoldTime = 0;
	private static short cursorX;
	private static short cursorY;
	static short cursorFrame;
	static boolean tutorialBlocked;
	static int tutorialStep;
	private static Actor tutorialActor;
	private static int tutorialTimer;
	static short[][] tutorialSteps;
	static int tutorialStride;
	private static int menuIndex = 0;
	static int cursorRow;
	static int menuOffset = 0;
	private static int menuCount;
	static Graphics graphics;
	private int blinkTimer;
	private static int loadProgress = 0;
	private boolean loadFinished;
	private static Actor lockedActor = null;
	static byte difficulty = 0;
	static byte soundLevel = 0;
	private static byte lastSound = -1;
	private static int soundTimer = 0;
	private static boolean soundPlaying = false;
	private static int vibrateTime;
	private static int vibrateStrength;
	private int transitionStep;
	private boolean transitionIn;
	private boolean transitionOut;
	private static int flashTimer = 0;
	private Image titleImage;
	static Image fontImage = null;
	private Image logoImage;
	private int logoTimer;
	private Image arrowImage;
	private Image frameImage;
	private Image panelImage;
	private byte panelIndex;
	private byte[] panelStates;
	private Image iconImage;
	private byte iconIndex;
	private Image portraitImage;
	private int portraitFrame;
	private Actor portraitActor;
	private Image faceImage;
	private Image nameImage;
	private short nameIndex;
	private Image cursorImage;
	private boolean cursorVisible;
	private int cursorBlink;
	private static int[][] slideOffsets = {
			{ -240, -200, -160, -120, -60, -40, 0, 3, 7, 10, 7, 3, 0 },
			{ 0, -3, -7, -10, -7, -3, 0, 30, 140, 240, 250 },
			{ 120, 70, 30, 0, -10, -7, -3, 0 },
			{ 0, 3, 7, 10, 7, 3, 0, -30, -140, -240, -250 }
	};
	private int slideIndex;
	private int slideStep;
	private boolean sliding;
	private boolean slideDone;
	private int stageIndex;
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
	private static Random random = new Random();
	private int shakeX;
	private int shakeY;
	private boolean showHelp;
	private boolean showPause;
	private boolean showConfirm;
	private int confirmIndex;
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
	private int textScroll;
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
	private boolean soundOn;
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
	private Image coinImage;
	private Image buyImage;
	private Image soldImage;
	private boolean purchased;
	private static int barWidth = 190;
	private static int barHeight = 4;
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
	private static short[] speedSteps = { 0, 0, 1, 1 };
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
	static Image shadowImage = null;
	private int shadowOffset;
	private Image splashImage;
	static Image loadingImage;
	private static Vector textCache;
	private static int textCacheSize;
	private static Font font = Font.getFont(0, 0, 8);
	private static int fontHeight;
	private static int fontAscent;
	private static int textLeft;
	private static int textTop;
	private static int textRight;
	private static int textBottom;
	private static int textWidth;
	private static int lineSpacing;
	private static int pageLines;
	private static int[] pageStarts = new int[6];
	private static int pageIndex;
	private static int pageCount;
	private static byte[] itemCounts = new byte[7];
	private static byte[] itemLimits = { 5, 5, 8, 1, 1, 1 };
	private static int itemCursor;
	static int itemTotal;
	private static byte[] saveData;
	private static int saveSize;
	public static String[] strings;
	private static short[][] stringOffsets;
	private static byte[] stringData;
	static boolean firstRun = true;
	static char[][][] wrappedLines;
	static char[][][] wrappedPages;
	static int languageIndex = 0;
	private static DataInputStream dataStream;
	private static int currentTrack = -1;
	private static Player player = null;
	private static String[] trackNames = { "/game_menu", "/game_menu", "/game_win", "/game_lose", "/game_menu",
			"/hero05", "/hero05", "/hero05", "/hero05", "/hero05", "/hero05", "/hero05", "/hero05", "/hero05",
			"/hero05", "/hero05" };
	private byte[] unlockFlags;
	private boolean[] seenFlags;
	private static int volume;
	private static int volumeLevel = 2;
	private int frameDelay;

	static {
		Font.getFont(0, 1, 16);
		byte[] waveTable = { 0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1, 0 };
		short[][] buttonSpots = { { 111, 280 }, { 76, 270 }, { 145, 270 }, { 40, 255 }, { 111, 255 }, { 182, 255 } };
		int[][] buttonRects = {
				{ 0, 291, 50, 30 }, { 190, 291, 50, 30 }, { 0, 236, 45, 46 }, { 46, 264, 50, 50 },
				{ 144, 264, 48, 50 }, { 96, 264, 48, 50 }, { 194, 236, 46, 46 }, { 64, 270, 113, 44 }
		};
	}

	private static void initActorPool() {
		// The pool size 30 is repeated in resetActorList, and it must stay below 64 for the
		// negative-id encoding to work.
		actors2 = new Actor[30];
		actorNext = new short[30];
		actorPrev = new short[30];
		actorState = new short[30];
		actorIds = new int[30];
		for (int i = 0; i < 30; i++) {
			actors2[i] = new Actor();
		}
		resetActorList();
	}

	// Links all shells into the free list; the active list starts empty.
	private static void resetActorList() {
		activeCount = 0;
		for (int i = 0; i < 30; i++) {
			actorNext[i] = (short) (i + 1);
			actorPrev[i] = (short) (i - 1);
			actors2[i].slot = -1;
			actors2[i].reset();
			// Anonymous ids are negative, with the shell index in the low 6 bits. For example,
			// shell 5 gets -69, and 69 & 0x3F is 5.
			actorIds[i] = (-64) - i;
		}
		actorPrev[0] = -1;
		actorNext[29] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * Returns null when the pool is exhausted (freeHead < 0) or the activation is refused.
	 */
	static Actor activateActor(int actorId, boolean forceNew) {
		new StringBuffer("actor #").append(actorId).append(" has been already activated.").toString();
		short shellIndex;
		if ((shellIndex = (short)freeHead) < 0) {
			return null;
		}
		int ok;
		// Refuses a placed id that already has a shell unless forceNew is set. Anonymous ids
		// always get a fresh shell. If the shell's activate() fails, the lists are left untouched.
		if ((ok = (actorId < 0 || forceNew || actorSlots[actorId] < 0)? 1 : 0) != 0 && actors2[shellIndex].activate(shellIndex, actorId)) {
			if (actorId >= 0) {
				actorSlots[actorId] = shellIndex;
			} else {
				actorId = actors2[shellIndex].index = actorIds[shellIndex];
			}
			// Unlinks the shell from the head of the free list and pushes it onto the head of the
			// active list, so the newest actor is updated first.
			if ((freeHead = actorNext[shellIndex]) >= 0) {
				actorPrev[freeHead] = -1;
			}
			actorNext[shellIndex] = (short) activeHead;
			if (activeHead >= 0) {
				actorPrev[activeHead] = shellIndex;
			}
			activeHead = shellIndex;
			activeCount++;
			new StringBuffer(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(shellIndex).append(", pos = (").append(actors2[shellIndex].posX >> 8).append(", ").append(actors2[shellIndex].posY >> 8).append(")").append(", class = ").append((actorId < 0)? "unknown now" : new StringBuffer(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](").append(0).append(")").toString()).toString();
			// Only placed actors (id >= 0) get onActivate.
			if (actorId >= 0) {
				actors2[shellIndex].onActivate();
			}
			return actors2[shellIndex];
		}
		return null;
	}

	/**
	 * Takes a shell index, not an actor id. Returns null without touching the lists if the shell
	 * declines to deactivate or anything throws.
	 */
	static Actor deactivateActor(int actorIndex) {
		try {
			if (!actors2[actorIndex].deactivate()) {
				return null;
			}
			int groupSlot;
			// A placed actor's slot is freed so the spawn loop can bring it back later.
			if ((groupSlot = actors2[actorIndex].index) >= 0) {
				actorSlots[groupSlot] = -1;
			} else {
				// Pushes the id 64 further negative, keeping the low 6 bits. Shell 5 goes from -69
				// to -133, and 133 & 0x3F is still 5, so ids from earlier uses no longer match.
				actorIds[actorIndex] -= 64;
			}
			// Unlinks the shell from the active list, then pushes it onto the head of the free
			// list.
			if (actorPrev[actorIndex] >= 0) {
				actorNext[actorPrev[actorIndex]] = actorNext[actorIndex];
			} else {
				activeHead = actorNext[actorIndex];
			}
			if (actorNext[actorIndex] >= 0) {
				actorPrev[actorNext[actorIndex]] = actorPrev[actorIndex];
			}
			actorPrev[actorIndex] = -1;
			actorNext[actorIndex] = (short) freeHead;
			if (freeHead >= 0) {
				actorPrev[freeHead] = (short) actorIndex;
			}
			freeHead = actorIndex;
			activeCount--;
			new StringBuffer(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(groupSlot).append(" : shellID = ").append(actorIndex).append(", pos = (").append(actors2[actorIndex].posX >> 8).append(", ").append(actors2[actorIndex].posY >> 8).append(")").append(", class = ").append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(").append(0).append(")").toString();
			return actors2[actorIndex];
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * Returns the first layer whose frame id list contains id, or -1 when no layer does.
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

	private static void resetScroll() {
		scrollDeltaX = 0;
		scrollDeltaY = 0;
		lastTargetX = -1;
		lastTargetY = -1;
		cameraX = 0;
		cameraY = 0;
	}

	/**
	 * The slot table is cleared up to bufferSize2, so actorSlots must be at least that long. The
	 * view rect is zeroed until the camera sets it again.
	 */
	private static void resetLevel() {
		resetActorList();
		activeCount2 = 0;
		for (int i = 0; i < bufferSize2; i++) {
			actorSlots[i] = -1;
		}
		roundTimer = -1;
		sceneIndex = -1;
		scriptActorId = -1;
		battle = null;
		hasTarget = false;
		resetScroll();
		dirty = false;
		resetBuffer[0] = 0;
		resetBuffer[1] = 0;
		resetBuffer[2] = 0;
		resetBuffer[3] = 0;
		System.gc();
	}

	private static void updateGame() {
		// While a script holds a target, one key bit can release it, and the remaining input is
		// discarded.
		if (paused && hasTarget) {
			if (isKeyDown(131072)) {
				hasTarget = false;
			}
			resetInput2();
		}
		int headIndex = activeHead;
		// Tutorial: advance once the player performs the requested input or action.
		if (checkMode(1) && !tutorialBlocked) {
			// Each slot has its own run of steps, tutorialStride entries apart.
			short[] step = tutorialSteps[tutorialStep + selectedSlot * tutorialStride];
			if (tutorialActor.action != 17) {
				// In type 0, step[1] picks input bit 1 << (4 + step[1]), accepted only while the
				// player's state is 0. Values 30 and 40 use explicit masks, because a Java int
				// shift uses only the low 5 bits, so 1 << 34 would equal 4. Steps 2 and 5 also
				// accept a second input bit.
				if (step[0] == 0) {
					if (Actor.player.state == 0) {
						if (step[1] == 30) {
							if (actorHasInput(Actor.player, 16384)) {
								advanceTutorial();
							}
						} else if (step[1] == 40) {
							if (actorHasInput(Actor.player, 32768)) {
								advanceTutorial();
							}
						} else if (step[1] == 2) {
							if (actorHasInput(Actor.player, 1 << (4 + step[1]))) {
								advanceTutorial();
							} else if (actorHasInput(Actor.player, 1)) {
								advanceTutorial();
							}
						} else if (step[1] == 5) {
							if (actorHasInput(Actor.player, 1 << (4 + step[1]))) {
								advanceTutorial();
							} else if (actorHasInput(Actor.player, 1048576)) {
								advanceTutorial();
							}
						} else if (actorHasInput(Actor.player, 1 << (4 + step[1]))) {
							advanceTutorial();
						}
					}
				} else if (step[0] == 1) {
					// Types 1 and 2 expect action step[1] (animation step[2]) while the player is
					// left of the opponent. Otherwise they expect step[3] (animation step[4]) when
					// the step has them. Type 2 also requires flag 5 to be clear on the player.
					if (Actor.player.posX < Actor.opponent.posX) {
						tutorialActor.setAnimation(step[2], false);
						if (Actor.player.action == step[1]) {
							advanceTutorial();
						}
					} else if (step.length > 3) {
						tutorialActor.setAnimation(step[4], false);
						if (Actor.player.action == step[3]) {
							advanceTutorial();
						}
					} else if (Actor.player.action == step[1]) {
						advanceTutorial();
					}
				} else if (step[0] == 2) {
					if (Actor.player.posX < Actor.opponent.posX) {
						tutorialActor.setAnimation(step[2], false);
						if (Actor.player.action == step[1] && !Actor.player.checkFlag(5)) {
							advanceTutorial();
						}
					} else if (step.length > 3) {
						tutorialActor.setAnimation(step[4], false);
						if (Actor.player.action == step[3] && !Actor.player.checkFlag(5)) {
							advanceTutorial();
						}
					} else if (Actor.player.action == step[1] && !Actor.player.checkFlag(5)) {
						advanceTutorial();
					}
				}
			}
		}
		for (; headIndex >= 0; headIndex = loadStep) {
			// Reads the successor before updating, because update() may deactivate this actor and
			// relink its next pointer into the free list.
			loadStep = actorNext[headIndex];
			Actor ld = actors2[headIndex];
			if (paused && ld.scriptIndex >= 0 && hasTarget) {
				for (int i = 0; i < layerFrameCounts[roundTimer]; i++) {
					if (layerFrameIds[roundTimer][i] == ld.index) {
						ld.updateScript();
					}
				}
			} else if (mode == 0) {
				ld.update();
			}
		}
		if (roundTimer >= 0) {
			// A negative sceneIndex means this script has not started. It first clears scriptIndex
			// on all actors, then binds every id listed for roundTimer, activating placed actors
			// that are not present.
			if (sceneIndex < 0) {
				for (int node = activeHead; node >= 0; node = actorNext[node]) {
					actors2[node].scriptIndex = -1;
				}
				sceneIndex = 0;
				scriptTick = 0;
				for (int i2 = 0; i2 < layerFrameCounts[roundTimer]; i2++) {
					short id = layerFrameIds[roundTimer][i2];
					int found;
					if (id >= 0) {
						found = actorSlots[id];
					} else {
						// Negative ids carry the shell index in their low 6 bits, so the pool must
						// stay under 64 shells. A stale id (one whose shell was freed and reused)
						// no longer equals actorIds[slotIndex], so it yields -1 instead of binding
						// to the wrong actor.
						int slotIndex = -id & 0x3F;
						found = ((id == actorIds[slotIndex]) ? slotIndex : -1);
					}
					Actor ld;
					if (found < 0) {
						if (id >= 0) {
							ld = activateActor(id, true);
						} else {
							ld = null;
						}
					} else {
						ld = actors2[found];
					}
					ld.scriptIndex = i2;
					ld.scriptPos = 0;
					ld.subState = 0;
					ld.updateScript();
				}
				sceneIndex = 1;
				// From here the scene advances one step and 3 script ticks per frame until
				// sceneIndex reaches layerIds[roundTimer].
				scriptTick = 3;
				hasTarget = true;
				hasTarget = true;
			} else {
				scriptTick += 3;
				if (++sceneIndex >= layerIds[roundTimer]) {
					roundTimer = -1;
					sceneIndex = -1;
					short target;
					if ((target = actorSlots[scriptActorId]) >= 0) {
						// Bit 0x40 is set on the scripted actor's entry before its shell is
						// released.
						scoreTable[scriptActorId] |= 0x40;
						deactivateActor(actors2[target].slot);
					}
					scriptActorId = -1;
					battle = null;
					hasTarget = false;
					paused = false;
					focusActor = -1;
				}
			}
		}
		for (int i = 0; i < bufferSize2; i++) {
			int flagValue = scoreTable[i];
			if (actorSlots[i] < 0) {
				// Actors without 0x10 must have their bounds intersect the view rect. In view with
				// neither 0x4 nor 0x400, they spawn at once. Out of view, or flagged 0x4, they
				// spawn only while they are focusActor. Flag 0x400 keeps them from spawning here
				// at all.
				skipActor:{
					checkBounds:{
						if ((flagValue & 0x10) == 0) {
							short[] viewRect = resetBuffer;
							short[] bounds = Actor.bounds;
							int idx = i;
							bounds[0] = sectionBounds[idx << 2];
							bounds[1] = sectionBounds[(idx << 2) + 1];
							bounds[2] = sectionBounds[(idx << 2) + 2];
							bounds[3] = sectionBounds[(idx << 2) + 3];
							if (!Util.rectsIntersect(viewRect, bounds)) {
								break checkBounds;
							}
						}
						if ((flagValue & 0x4) == 0 && (flagValue & 0x400) == 0) {
							break skipActor;
						}
					}
					if (focusActor != i || (flagValue & 0x400) != 0) {
						continue;
					}
				}
				activateActor(i, false);
			}
		}
		if (battle != null) {
			int targetX;
			int targetY;
			if (paused) {
				targetX = ((scrollDeltaX < 0)? lastTargetX : (battle.posX >> 8));
				targetY = ((scrollDeltaY < 0)? lastTargetY : (battle.posY >> 8));
			} else {
				targetX = ((scrollDeltaX < 0)? lastTargetX : (battle.posX >> 8));
				targetY = ((scrollDeltaY < 0)? lastTargetY : (battle.posY >> 8));
			}
			// Positions are 8.8 fixed point. This centres the target on a 240-px-wide view. For
			// example, posX 0x6400 is 100 px, and 100 - 120 = -20 clamps to 0.
			if ((targetX -= 120) <= 0) {
				targetX = 0;
			}
			if (targetX >= fullWidths[0] - 240) {
				targetX = thumbWidths[0] * 10 - 240;
			}
			int targetYAdj;
			// Outside cursorRow 36, the view is centred as if it were 38 px taller, which shows
			// the target 19 px lower than centre.
			if (cursorRow != 36) {
				targetYAdj = targetY - (Viewport.height + 38) / 2;
			} else {
				targetYAdj = targetY - Viewport.height / 2;
			}
			if (targetYAdj <= 0) {
				targetYAdj = 0;
			}
			if (targetYAdj >= fullHeights[0] - Viewport.height) {
				targetYAdj = thumbHeights[0] * 10 - Viewport.height;
			}
			cameraX = targetX;
			cameraY = targetYAdj;
			if (dirty) {
				// The shake runs while shakeTicks stays non-negative. Flipping the amplitude's
				// sign each frame moves the camera alternately up and down by that amount.
				dirty = (--shakeTicks >= 0);
				cameraY += (shakeAmplitude = -shakeAmplitude);
			}
			// View rect as left, top, right, bottom in world pixels, used by the spawn bounds
			// test. It changes only while battle is set.
			resetBuffer[0] = (short) cameraX;
			resetBuffer[1] = (short) cameraY;
			resetBuffer[2] = (short) (cameraX + 240);
			resetBuffer[3] = (short) (cameraY + Viewport.height);
			viewCenterX = cameraX + 120;
			viewCenterY = cameraY + Viewport.height / 2;
			viewCenterX = cameraX + 120;
			viewCenterY = cameraY + Viewport.height / 2;
			scrollDeltaX = 0;
			scrollDeltaY = 0;
			lastTargetX = -1;
			lastTargetY = -1;
		}
		// Hold the camera on the target's current position for the next frame.
		if (battle != null && hasTarget) {
			int bx = battle.posX >> 8;
			// The block above has just zeroed scrollDeltaX and scrollDeltaY, so both branches
			// always run here.
			if (-5 < scrollDeltaX) {
				scrollDeltaX = -5;
				lastTargetX = bx;
			}
			int by = battle.posY >> 8;
			if (-5 < scrollDeltaY) {
				scrollDeltaY = -5;
				lastTargetY = by;
			}
		}
		// Counts calls to updateGame.
		activeCount2++;
	}
}
