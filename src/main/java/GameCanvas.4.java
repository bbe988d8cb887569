import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static Keys levelData = null;
    private static DirectGraphics directGraphics;
    public static boolean active = true;
    public static GameState gameState;
    public static Dialog gameConfig;
    private static Slots animator;
    private static Image backgroundImage;
    static boolean stateFlag;
    public static Npc[] entities;
    static byte[] byteTable;
    static short[] actorNext;
    private static short[] actorPrev;
    static int activeHead;
    private static int freeHead;
    static int frameCounter = 0;
    static byte[][][] mapData;
    static int roundTimer;
    static int sceneIndex;
    static int cameraX;
    static int cameraY;
    static Actor cursorActor;
    private static boolean hasTarget;
    static int cursorZ;
    static int cursorRow;
    static int[] cursorParams;
    static int counter0;
    static int counter1;
    static int counter2;
    public static int counter3;
    static boolean dirtyFlag;
    static short[][] tileGrid;
    static boolean redrawFlag;
    static int heroCursor;
    static int activeSlot;
    static int timerValue;
    private static int damageAccum;
    private static int comboCount;
    private static int damageBonus;
    private static int damageExtra;
    private static boolean discardFlag;
    static short accumRow;
    static short boxCount;
    static short scoreCounter;
    static short hpCounter;
    static boolean resetFlag;
    static int levelMode;
    static boolean[] flags;
    static int alphaCounter;
    static int counterAB;
    static int frameTimer;
    static boolean eventPending;
    static boolean eventDone;
    static short[][] frameTiles;
    static byte mode;
    static int animCounter;
    static boolean variantFlag;
    static boolean[] doorOpen;
    static int coinCount;
    private static short bonusA;
    private static short scoreRight;
    static short bonusB;
    static boolean autoPlay;
    static int counterTick;
    static short[][] gridRows;
    static int animFrame;
    private static int loadState;
    static int gameStatus;
    static int cursorColumn;
    static Graphics screenGraphics;
    private int lastStatus;
    private static int shakeFrames;
    private boolean keyHeld;
    private static Actor activeBattle;
    static byte menuIndex;
    static byte menuIndex2;
    private static int idleTicks;
    private boolean startAfterSettings;
    private static int loadingStep;
    private Image panelImage;
    static Image arrowsImage;
    private Image buttonImage;
    private Image logoImage;
    private Image splashTop;
    private Image splashBottom;
    private byte bounceIndex;
    private byte[] bounceOffsets;
    private Image secondLogo;
    private byte logoTimer;
    private Image firstLogo;
    private int mainMenuIndex;
    private Actor backdrop;
    private Image titleImage;
    private short titleWidth;
    private Image textPanelImage;
    private boolean exitConfirm;
    private int pendingAction;
    private static int modeIndex;
    static byte livesLeft;
    private boolean tutorialMode;
    private static int textViewHeight;
    private int listCursor;
    private int pageIndex;
    private int listScroll;
    private int arrowBob;
    private static boolean showingDetail;
    private int selectStage;
    private Image heroFrames;
    private Image selectMarker;
    private Image confirmImage;
    private boolean heroesReady;
    private boolean framesReady;
    private int rollCount;
    private int rollTick;
    private boolean heroChosen;
    private boolean rolling;
    private boolean rollDone;
    private int confirmIndex;
    private static int transitionTick;
    private int imageAnchor;
    private Vector candidateList;
    private int rolledSlot;
    private boolean showHintOnce;
    private int softKeyMode;
    private int soundChoice;
    private int selectedLine;
    private static int scrollStep;
    private int textAreaX;
    private int textAreaY;
    private int textAreaWidth;
    private int textAreaHeight;
    private int textScroll;
    private int textBottom;
    private Image pageArrows;
    private static int returnState;
    private boolean statusBusy;
    private boolean shopBusy;
    private boolean subMenuOpen;
    private boolean itemSelected;
    private boolean confirmOpen;
    private Image listFrame;
    private boolean bagBusy;
    private boolean bagSelected;
    static Image iconImage;
    static Image iconImageB;
    private static int keyBits;
    private static Font menuFont;
    private static int stateBits;
    static int spareCounter;
    public static String[] labels;
    static char[][][] gameFont;
    static char[][][] fontGlyphs;
    static int glyphIndex;
    private byte[] flagBytes;
    private boolean[] keyFlags;
    private static int keyCount;
    private static int soundLevel;

    protected final void paint(Graphics graphics) {
        graphics.setFont(menuFont);
        try {
            // screen shake
            if (shakeFrames > 0) {
                // The switch reads shakeFrames before the decrement, so a shake set to 8 plays 8
                // frames: four of ±2 pixels, then four of ±1. Each pair has opposite signs. Values
                // above 8 only count down, with no offset.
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
            // While keyHeld is set, only the black prompt screen draws. The return skips all state
            // updates, so the game stays frozen until keyHeld clears.
            if (this.keyHeld) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(-1);
                graphics.drawString("按确定键继续", 120, 144, 17);
                return;
            }
            // directGraphics is rebuilt every frame to wrap this paint call's Graphics.
            // screenGraphics keeps that Graphics for the static draw helpers.
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            screenGraphics = graphics;
            // levelData is updated before anything else. When it asks to exit, the state is saved
            // before quitGame so the save still runs.
            levelData.update();
            if (levelData.exitRequested) {
                gameState.save();
                quitGame();
            }
            // Keys are polled first and then discarded while the dialog is visible. Every state
            // below therefore sees no presses under a dialog; the dialog itself is painted last,
            // above the state's output.
            pollKeyQueue();
            if (gameConfig.isVisible()) {
                clearKeyQueue();
            }
            // In mode flag 4, outside states 9 and 72, each keyFlags entry latches true when
            // keyBits equals its even-indexed flagBytes value (stride 2). Nothing here ever clears
            // the flags.
            if (hasFlag(4) && gameStatus != 9 && gameStatus != 72) {
                for (int i = 0; i < keyCount; i++) {
                    if (keyBits == this.flagBytes[i << 1] && !this.keyFlags[i]) {
                        this.keyFlags[i] = true;
                    }
                }
            }
            // The status is logged only on a change; lastStatus is refreshed every frame so each
            // change prints once.
            if (this.lastStatus != gameStatus) {
                System.out.println("s_gameStatus=" + gameStatus);
            }
            this.lastStatus = gameStatus;
            switch (gameStatus) {
                case 0:
                    // The compound assignment stores the new stateBits and passes that same value
                    // on.
                    applyStateBits(stateBits |= 0x20000);
                    pollKeyQueue();
                    break;
                case 1:
                    clearScreen();
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                    this.drawFlash();
                    if (anyKeyHeld()) {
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
                    // to levelData as key -6 instead. The last item never confirms directly; OK on
                    // it opens the exit confirmation.
                    final int[] menuTargets = {67, -1, 18, 22, 6, 800};
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120 - this.getCursorX(), 160);
                    this.drawCursorSprite(0);
                    this.drawMainMenu(this.getCursorX());
                    this.advanceCursor();
                    if (this.exitConfirm) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        this.drawBackgroundOnly();
                        setSpritePosition(this.backdrop, 120, 160);
                        this.drawCursorSprite(4);
                        drawText(fontGlyphs[66], screenGraphics, 120, 152, 240, 19, 2, 16777215);
                    }
                    drawSoftKeys(0);
                    // Input is read only after the cursor animation step completes, so presses
                    // during a slide are ignored.
                    if (this.isStepDone()) {
                        if (this.isStepDone() && this.isConfirmed()) {
                            this.setLayoutRow(0);
                            if (menuTargets[this.mainMenuIndex] == 18) {
                                // Entering settings sets soundChoice from the current level: 5
                                // maps to choice 0, anything else to choice 1.
                                this.soundChoice = soundLevel == 5 ? 0 : 1;
                            }
                            setGameStatus(menuTargets[this.mainMenuIndex]);
                        }
                        if (isKeyPressed(65)) {
                            if (!this.exitConfirm) {
                                // Menu movement wraps at both ends and is frozen while the exit
                                // confirmation is showing.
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
                            if (isKeyPressed(1114624)) {
                                // A second OK while the confirmation is open exits. With
                                // multitask, sound is muted and state 136 shows instead of ending
                                // the app. Without it, the game saves before destroyApp.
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
                                        levelData.pressKey(-6);
                                        levelData.setActive(true);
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
                                // Back with the confirmation open only closes it and re-enters the
                                // main menu.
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
                    // Music stops only on the first loading frame (loadState 0). loadGameResources
                    // is then called once per frame until loading moves the status on.
                    if (loadState == 0) {
                        stopMusic();
                    }
                    drawLoadingBar();
                    loadGameResources();
                    break;
                case 10:
                    processInput();
                    // processInput may switch the status to 11 itself, and music is not restarted
                    // in that case.
                    if (gameStatus != 11 && (hasFlag(16) || hasFlag(64) || hasFlag(4))) {
                        playMusic(5 + activeSlot, -1);
                    }
                    // The game logic advances only while running. Actors, the world and effects
                    // still update and draw, so a paused scene stays on screen.
                    if (isRunning()) {
                        updateGame();
                    }
                    Actor.updateAll();
                    paintWorld(graphics);
                    drawEffects();
                    drawForeground();
                    updateEffects();
                    break;
                case 11:
                    active = false;
                    updateLoading();
                    if (isKeyPressed(131072)) {}
                    break;
                case 16:
                    paintWorld(graphics);
                    drawForeground();
                    if (activeBattle != null) {
                        activeBattle.update();
                    }
                    // && binds tighter than ||. The battle ends when a present battle reports
                    // Actor.finished, or when there is no battle and no dialog is showing.
                    if (activeBattle != null && Actor.finished || activeBattle == null && !gameConfig.isVisible()) {
                        Actor.running = false;
                        setGameStatus(113);
                    }
                    break;
                case 18:
                case 88: {
                    clearScreen();
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120 - this.getCursorX(), 160);
                    this.drawCursorSprite(2);
                    this.drawSettingsMenu(this.getCursorX());
                    this.drawTitleBanner((240 - this.titleWidth) / 2, 90, 1, this.getCursorX());
                    drawSoftKeys(this.softKeyMode);
                    this.advanceCursor();
                    if (this.isStepDone()) {
                        if (this.isStepDone() && this.isConfirmed()) {
                            // When settings were opened on the way into a game, confirming applies
                            // them, prepares the game and goes to loading state 11. Otherwise it
                            // returns to the main menu.
                            if (this.startAfterSettings) {
                                this.applySettings();
                                this.prepareGame();
                                this.startAfterSettings = false;
                                setGameStatus(11);
                                this.setSubState(-1);
                            } else {
                                this.setLayoutRow(0);
                                setGameStatus(7);
                            }
                        }
                        // Choice 0 sets soundLevel 5 and choice 1 sets 0 and stops music, wrapping
                        // over two values. On the pre-game path, turning sound on does not start
                        // music here; the menu path resumes the current track at once.
                        if (this.startAfterSettings) {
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
                                playMusic(currentMusicTrack(), -1);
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
                                playMusic(currentMusicTrack(), -1);
                            } else {
                                soundLevel = 0;
                                stopMusic();
                            }
                        } else if (!isKeyPressed(1114624) && isKeyPressed(131072)) {
                            if (this.soundChoice == 0) {
                                soundLevel = 5;
                                playMusic(currentMusicTrack(), -1);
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
                    if (gameStatus != 123) {
                        processInput();
                    }
                    if (gameStatus == 61 && (hasFlag(16) || hasFlag(64) || hasFlag(4))) {
                        playMusic(5 + activeSlot, -1);
                    }
                    paintWorld(graphics);
                    drawForeground();
                    if (animCounter <= 0) {
                        if (gameStatus == 123) {
                            setGameStatus(113);
                        } else {
                            setGameStatus(62);
                        }
                    } else {
                        // The step grows with cursorColumn: 15 + 2 * cursorColumn. With
                        // cursorColumn at 10 this frame removes 35. The state changes once
                        // animCounter is at or below zero.
                        animCounter -= 15 + (cursorColumn << 1);
                    }
                    drawLetterbox();
                    Actor.updateAll();
                    break;
                case 62:
                    processInput();
                    paintWorld(graphics);
                    updateGame();
                    drawForeground();
                    updateEffects();
                    if (doorOpen[0] && doorOpen[1]) {
                        if (hasFlag(4) && Actor.hud[10] == 0 && !variantFlag) {
                            // + binds tighter than <<, so the x value is (120 + cursorZ) << 8;
                            // with cursorZ 0 that is 30720. 48640 equals 190 << 8 in the same
                            // scale. The kind is hud[10] * 2. In this branch variantFlag is false,
                            // so no +1 applies.
                            Actor.spawn(8, 0 + (Actor.hud[10] << 1), 120 + cursorZ << 8, 48640, false);
                            setGameStatus(64);
                        } else {
                            // variantFlag is consumed here: it adds 1 to the kind once and is
                            // cleared, so the next spawn uses the even kind again.
                            int kind = 0 + (Actor.hud[10] << 1);
                            if (variantFlag) {
                                variantFlag = false;
                                kind++;
                            }
                            Actor.spawn(8, kind, 120 + cursorZ << 8, 48640, false);
                            setGameStatus(64);
                        }
                    }
                    Actor.updateAll();
                    break;
                case 63:
                    paintWorld(graphics);
                    updateGame();
                    drawForeground();
                    if (Actor.finished) {
                        Actor.spawn(8, 0 + (Actor.hud[10] << 1), 120 + cursorZ << 8, 48640, false);
                        setGameStatus(64);
                    }
                    break;
                case 64:
                    processInput();
                    paintWorld(graphics);
                    updateGame();
                    drawForeground();
                    updateRoundStart();
                    updateEffects();
                    Actor.updateAll();
                    break;
                case 65:
                    processInput();
                    updateGame();
                    paintWorld(graphics);
                    drawForeground();
                    idleTicks++;
                    if (Actor.roundEnded) {
                        onRoundOver();
                    }
                    // Once idleTicks reaches 60, the round result branches on the mode flag: story
                    // (8), challenge (64) or the default result screen. Modes 4 and 16 go to the
                    // score screen only when hud[15] is at least 2.
                    if (idleTicks / 60 > 0) {
                        animCounter = 0;
                        if (!hasFlag(4) && !hasFlag(16)) {
                            if (hasFlag(8)) {
                                boolean handled = true;
                                if (levelMode == 0) {
                                    if (((Record) null).isActive()) {
                                        if (((Record) null).hasNext()) {
                                            setGameStatus(116);
                                            ((Record) null).advance();
                                        } else {
                                            handled = false;
                                        }
                                    } else {
                                        Record.start();
                                        addFlag(32);
                                        this.continueStory();
                                        removeFlag(32);
                                    }
                                } else {
                                    handled = false;
                                }
                                if (!handled) {
                                    setGameStatus(115);
                                }
                            } else if (hasFlag(64)) {
                                if (levelMode == 0) {
                                    scoreRight++;
                                }
                                // The hud values are copied before the score screen so they
                                // survive the actor reset that follows.
                                accumRow = Actor.hud[0];
                                scoreCounter = Actor.hud[4];
                                boxCount = Actor.hud[6];
                                hpCounter = Actor.hud[13];
                                setGameStatus(76);
                            } else {
                                setGameStatus(66);
                            }
                        } else if (Actor.hud[15] >= 2) {
                            // The three bonuses are added on top of the running total, which only
                            // the retry path below resets to 0.
                            damageAccum += comboCount + damageBonus + damageExtra;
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
                    // The intro keeps running while hud[16] is below 2; the result screen and its
                    // keys appear once it reaches 2.
                    if (Actor.hud[15] < 2 && Actor.hud[16] < 2 || Actor.hud[16] < 2) {
                        updateIntro();
                    } else {
                        waiting = false;
                        paintResult(screenGraphics);
                    }
                    if (!waiting) {
                        if (!isKeyPressed(65536) && !isKeyPressed(1048576) && !isKeyPressed(512)) {
                            if (isKeyPressed(131072)) {
                                backToMenu();
                            }
                        } else {
                            // A retry costs a life only in mode flag 4, and the count never goes
                            // below 0. The reset calls then clear the level, actors, players and
                            // timers before re-entering state 61.
                            if (hasFlag(4) && --livesLeft < 0) {
                                livesLeft = 0;
                            }
                            resetLevel();
                            Actor.clearAll();
                            resetPlayers();
                            resetTimers();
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
                    // The targets are parallel to modeNames. pendingAction picks the setup run
                    // once the slide finishes; case 4 is the back path back to the main menu.
                    final int[] modeTargets = {107, 131, 108, 124};
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120 - this.getCursorX(), 160);
                    this.drawCursorSprite(0);
                    this.drawTitleBanner((240 - this.titleWidth) / 2, 75, 0, this.getCursorX());
                    this.drawModeMenu(this.getCursorX());
                    this.advanceCursor();
                    drawSoftKeys(0);
                    if (this.isStepDone()) {
                        if (this.isStepDone() && this.isConfirmed()) {
                            this.setLayoutRow(0);
                            switch (this.pendingAction) {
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
                                    discardFlag = false;
                                    this.resetSlides();
                                    this.initHeroMenuItems();
                                    setGameMode(16);
                                    setGameStatus(modeTargets[modeIndex]);
                                    break;
                                case 3:
                                    playMusic(4, -1);
                                    this.resetSlides();
                                    this.initHeroMenuItems();
                                    // Challenge mode starts with bonusA, scoreRight and bonusB at
                                    // 0; scoreRight then counts wins while levelMode is 0.
                                    bonusA = 0;
                                    scoreRight = 0;
                                    bonusB = 0;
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
                                // Locked brawl or challenge entries ignore OK, with no feedback.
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
                        loadFont("/menufont.bin");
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
                    screenGraphics.drawImage(null, (240 - ((Image) null).getWidth()) / 2,
                            160 - ((Image) null).getHeight() - 15 + this.bounceOffsets[this.bounceIndex], this.imageAnchor);
                    drawRegion((Image) null, 0, 0, ((Image) null).getWidth(), ((Image) null).getHeight(), 0,
                            (240 - ((Image) null).getWidth()) / 2, 166, 0);
                    drawRegion((Image) null, 0, 0, ((Image) null).getWidth() / 6, ((Image) null).getHeight(), 0, 5,
                            320 - ((Image) null).getHeight() - 5, 0);
                    drawRegion((Image) null, ((Image) null).getWidth() / 6, 0, ((Image) null).getWidth() / 6,
                            ((Image) null).getHeight(), 0, 240 - ((Image) null).getWidth() / 6 - 5,
                            320 - ((Image) null).getHeight() - 5, 0);
                    this.bounceIndex++;
                    if (this.bounceIndex > this.bounceOffsets.length - 1) {
                        this.bounceIndex = 0;
                    }
                    // OK starts with sound on (level 5) and music 0, back starts muted. Both free
                    // the splash images and go to state 126.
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
                    // either mask, but only while subMenuOpen is false.
                    if (isKeyPressed(131072) | isKeyPressed(1) && !subMenuOpen) {
                        setGameStatus(71);
                        statusBusy = false;
                        subMenuOpen = false;
                        itemSelected = false;
                        confirmOpen = false;
                    }
                    break;
                case 103:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    paintBagPanel();
                    if (isKeyPressed(131072) | isKeyPressed(1) && !bagBusy) {
                        setGameStatus(71);
                        bagBusy = false;
                        bagSelected = false;
                        subMenuOpen = false;
                    }
                    break;
                case 104:
                    paintEquipPanel(screenGraphics);
                    break;
                case 105:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    paintShopPanel();
                    if (isKeyPressed(131072) | isKeyPressed(1) && !shopBusy) {
                        setGameStatus(71);
                        bagBusy = false;
                    }
                    break;
                case 107:
                case 108: {
                    clearScreen();
                    this.drawBackground();
                    if (this.rolling) {
                        // A new random slot is drawn every second frame. After 15 draws, about 30
                        // frames, the roll stops. The tutorial skips the confirm step and goes
                        // straight to state 111.
                        this.rollTick++;
                        if (this.rollTick % 2 == 0) {
                            activeSlot = this.randomSlot();
                            this.rollCount++;
                        }
                        if (this.rollCount == 15) {
                            this.rolling = false;
                            this.rollDone = true;
                            this.confirmIndex = 0;
                            this.rolledSlot = activeSlot;
                            if (this.tutorialMode) {
                                setGameStatus(111);
                            }
                        }
                    }
                    drawSoftKeys(0);
                    if (!this.rollDone) {
                        this.drawHeroGrid();
                    } else if (this.rollDone) {
                        screenGraphics.drawImage(this.confirmImage, (240 - this.confirmImage.getWidth()) / 2, 130, 20);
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
                    // overlay draws only when both images are loaded.
                    if (this.framesReady & this.heroesReady) {
                        if (!this.rollDone) {
                            if (gameState.isHeroLocked(heroCursor)) {
                                // heroFrames is a sheet of 2 columns by 6 rows. Row n draws at y =
                                // 80 + n * (rowHeight + 5), so with rowHeight 20 hero 2 sits at
                                // 130. The last argument picks the locked column.
                                drawFrame(this.heroFrames, (240 - this.heroFrames.getWidth() / 2) / 2,
                                        80 + heroCursor * (this.heroFrames.getHeight() / 6 + 5),
                                        this.heroFrames.getWidth() / 2, this.heroFrames.getHeight() / 6, heroCursor, 1, 1);
                            } else {
                                drawFrame(this.heroFrames, (240 - this.heroFrames.getWidth() / 2) / 2,
                                        80 + heroCursor * (this.heroFrames.getHeight() / 6 + 5),
                                        this.heroFrames.getWidth() / 2, this.heroFrames.getHeight() / 6, heroCursor, 1, 0);
                            }
                            this.drawHeroInfo();
                            drawFrame(this.selectMarker, (240 - this.selectMarker.getWidth() / 2) / 2 - 20,
                                    80 + heroCursor * (this.heroFrames.getHeight() / 6 + 5) - 5, this.selectMarker.getWidth(),
                                    this.selectMarker.getHeight() / 2, 0, 1, 0);
                            drawFrame(this.selectMarker, (240 - this.selectMarker.getWidth() / 2) / 2 - 13,
                                    80 + activeSlot * (this.heroFrames.getHeight() / 6 + 5) - 5, this.selectMarker.getWidth(),
                                    this.selectMarker.getHeight() / 2, 1, 1, 0);
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                    }
                    // While either page mask (260 or 1032) is pressed, all other input on this
                    // screen is ignored for the frame.
                    if (!isKeyPressed(260) && !isKeyPressed(1032)) {
                        if (isKeyPressed(65)) {
                            if (this.selectStage == 0) {
                                // heroCursor wraps over the six heroes, 0 to 5.
                                if (--heroCursor < 0) {
                                    heroCursor = 5;
                                }
                            } else if (this.selectStage == 3) {
                                // In mode 0 the confirm option stays on 0; other modes toggle
                                // between 0 (start) and 1 (ready menu).
                                if (modeIndex == 0) {
                                    this.confirmIndex = 0;
                                } else {
                                    this.confirmIndex--;
                                    if (this.confirmIndex < 0) {
                                        this.confirmIndex = 1;
                                    }
                                }
                            }
                        } else if (isKeyPressed(4098)) {
                            if (this.selectStage == 0) {
                                if (++heroCursor > 5) {
                                    heroCursor = 0;
                                }
                            } else if (this.selectStage == 3) {
                                if (modeIndex == 0) {
                                    this.confirmIndex = 0;
                                } else {
                                    this.confirmIndex++;
                                    if (this.confirmIndex > 1) {
                                        this.confirmIndex = 0;
                                    }
                                }
                            }
                        } else if (isKeyPressed(131072)) {
                            // Back after a hero is chosen cancels the roll and reopens the grid.
                            // Back before that leaves the screen: brawl returns to mode select,
                            // challenge to its intro, and the tutorial returns to mode select.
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
                            // A locked hero shows dialog 3 and cannot be picked.
                            if (gameState.isHeroLocked(heroCursor)) {
                                gameConfig.show(3, (byte) 2);
                            } else if (!this.heroChosen) {
                                this.selectStage = 3;
                                this.pickHero(heroCursor);
                                this.heroChosen = true;
                                this.rolling = true;
                            } else if (this.selectStage == 3 && this.rollDone) {
                                if (this.confirmIndex == 0) {
                                    this.selectStage = -1;
                                    this.prepareBattle();
                                    transitionTick = 0;
                                    setGameStatus(9);
                                } else {
                                    // Option 1 opens the ready menu (state 71) with returnState 2.
                                    this.startAfterSettings = false;
                                    returnState = 2;
                                    setGameStatus(71);
                                }
                            }
                        }
                    }
                    break;
                }
                case 109:
                    paintCraftPanel(screenGraphics);
                    break;
                case 110: {
                    clearScreen();
                    // tutorial: wait for the key sequence of the current step, then show its follow-up text
                    Slots script = animator;
                    int textId = 0;
                    if (script.awaitingKeys) {
                        textId = script.promptTexts[script.step];
                    } else if (script.showingText) {
                        textId = script.followTexts[script.step];
                    }
                    // With neither flag set there is nothing to prompt or show, so the frame ends
                    // after the clear.
                    if (!script.awaitingKeys && !script.showingText) {
                        break;
                    }
                    if (textId != -1) {
                        drawText(fontGlyphs[textId], screenGraphics, 0, 0, script.textWidth, 19, 0, 16777215);
                    }
                    byte step = script.step;
                    // keyMask is computed before the awaitingKeys test, so keySequences[step] must
                    // hold an entry at keyProgress[step] even while follow-up text is showing.
                    // Each entry is a bit position, so 3 gives mask 8.
                    int keyMask = 1 << script.keySequences[step][script.keyProgress[step]];
                    if (script.awaitingKeys) {
                        if (isKeyPressed(keyMask)) {
                            script.keyProgress[step]++;
                            // Finishing a step's key sequence resets its progress to 0, so
                            // replaying that step starts from its first key.
                            if (script.keyProgress[step] > script.keySequences[step].length - 1) {
                                script.keyProgress[step] = 0;
                                script.awaitingKeys = false;
                                script.showingText = true;
                                // A follow-up text id of -1 means the step has no text stage, and
                                // the script moves straight to the next step's keys.
                                if (script.followTexts[script.step] == -1) {
                                    script.step++;
                                    script.showingText = false;
                                    script.awaitingKeys = true;
                                    // After the last step the script wraps to step 0 with both
                                    // flags false. From then on this state only clears the screen
                                    // each frame, until something outside this state starts the
                                    // script again.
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
                case 113:
                    updateGame();
                    paintWorld(graphics);
                    drawForeground();
                    drawCurtain();
                    if (!hasTarget) {
                        animCounter = 0;
                        cursorColumn = 0;
                        setGameStatus(114);
                    }
                    break;
                case 114:
                    paintWorld(graphics);
                    drawForeground();
                    drawCurtain();
                    if (animCounter > 160) {
                        finishTransition();
                    } else {
                        // State 113 zeroes cursorColumn, and the end of that frame raises it to 1.
                        // From animCounter 0 the totals then run 17, 36, 57, 80, 105, 132, 161, so
                        // finishTransition runs on the ninth frame in this state.
                        animCounter += 15 + (cursorColumn << 1);
                    }
                    drawLetterbox();
                    break;
                case 115:
                    paintWorld(screenGraphics);
                    this.drawForeground();
                    if (isKeyPressed(1114624)) {
                        Record.resume();
                        removeFlag(32);
                        this.continueStory();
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
                    drawTiledBar(this.panelImage, 44, 110, 150, this.getCursorX());
                    drawTiledBar(this.buttonImage, 55, 220, 50, this.getCursorX());
                    drawTiledBar(this.buttonImage, 135, 220, 50, this.getCursorX());
                    drawFrame(arrowsImage, 70, 223, arrowsImage.getWidth(), arrowsImage.getHeight() / 2, 0, 1, 0);
                    drawFrame(arrowsImage, 150, 223, arrowsImage.getWidth(), arrowsImage.getHeight() / 2, 1, 1, 0);
                    drawText(fontGlyphs[60], screenGraphics, 50, 115, 140, 19, 0, 65280);
                    this.drawTitleBanner((240 - this.titleWidth) / 2, 75, 4, this.getCursorX());
                    break;
                case 120: {
                    clearScreen();
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120, 160);
                    this.drawCursorSprite(0);
                    if (!showingDetail) {
                        drawTiledBar(this.listFrame, 42, 90, 155, this.getCursorX());
                        drawRegion(this.pageArrows, 0, 0, this.pageArrows.getWidth(), this.pageArrows.getHeight(), 7,
                                (240 - this.pageArrows.getWidth()) / 2, 250 + this.arrowBob, 20);
                        // arrowBob cycles 0 to 3, moving the page arrows down one pixel a frame
                        // before snapping back.
                        if (this.arrowBob < 4) {
                            this.arrowBob++;
                            if (this.arrowBob >= 4) {
                                this.arrowBob = 0;
                            }
                        }
                    } else {
                        drawTiledBar(this.listFrame, 42, 90, 155, this.getCursorX());
                        this.selectedIndex();
                        Record entry = this.getRecord(this.selectedIndex());
                        drawIcon(iconImage, entry.getIconFrame(), 97, 193, 1, 0, screenGraphics);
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
                        // pageIndex is clamped to 0..2, and selectPage takes it one-based. At a
                        // bound the press does nothing.
                        this.pageIndex--;
                        if (this.pageIndex < 0) {
                            this.pageIndex = 0;
                            break;
                        }
                        this.selectPage(this.pageIndex + 1);
                        break;
                    }
                    if (isKeyPressed(1032)) {
                        this.pageIndex++;
                        if (this.pageIndex > 2) {
                            this.pageIndex = 2;
                            break;
                        }
                        this.selectPage(this.pageIndex + 1);
                        break;
                    }
                    if (isKeyPressed(65)) {
                        // listCursor moves over the 5 visible rows, 0 to 4. Past an edge the list
                        // scrolls instead, with maxScroll = size - 5, never below 0; 8 entries
                        // give a maximum of 3.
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
                            if (this.listCursor + this.listScroll < ((Vector) null).size() && ((Record) null).getOwner() == -1) {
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
                    // Loading spreads work over frames by step count: images at 20, font and
                    // strings at 30, audio at 50, and menu entry at 100. Each frame advances one
                    // step.
                    if (loadingStep == 20) {
                        resetSlides();
                        loadMenuImages();
                    } else if (loadingStep == 30) {
                        loadFont("/menufont.bin");
                        loadStrings();
                    } else if (loadingStep == 50) {
                        initAudio();
                    } else if (loadingStep == 100) {
                        playMusic(1, -1);
                        // The hint dialog shows at most once, since showHintOnce is cleared after
                        // use.
                        if (showHintOnce) {
                            gameConfig.show(2, (byte) 0);
                            showHintOnce = false;
                        }
                        setGameStatus(67);
                    }
                    loadingStep++;
                    break;
                case 122:
                    clearScreen();
                    drawLoadingBackground();
                    drawLoadingBar();
                    // This boot path sets up audio at step 20 and strings at 50, then reaches the
                    // title at step 100.
                    if (loadingStep == 20) {
                        initAudio();
                    } else if (loadingStep != 22) {
                        if (loadingStep == 50) {
                            loadStrings();
                        } else if (loadingStep != 70 && loadingStep == 100) {
                            setGameStatus(1);
                            playMusic(1, -1);
                        }
                    }
                    loadingStep++;
                    break;
                case 124: {
                    clearScreen();
                    this.drawBackground();
                    setSpritePosition(this.backdrop, 120 - this.getCursorX(), 160);
                    this.drawCursorSprite(0);
                    screenGraphics.drawImage(this.titleImage, (240 - this.titleWidth) / 2 - this.getCursorX(), 20, 20);
                    drawRegion(this.titleImage, 0, 0, this.titleImage.getWidth(), this.titleImage.getHeight(), 2,
                            0 + (this.titleWidth >> 1) + (240 - this.titleWidth) / 2 - this.getCursorX(), 20, 20);
                    int offset = this.getCursorX();
                    drawTextOutlined(fontGlyphs[155], screenGraphics, 120 - offset, 33, 240, 19, 2, 0);
                    drawTiledBar(this.textPanelImage, 15, 80, 210, this.getCursorX());
                    screenGraphics.setClip(this.textAreaX - this.getCursorX(), this.textAreaY, this.textAreaWidth + 20, textViewHeight);
                    this.textBottom = this.drawParagraph(this.textAreaX, this.textAreaY - this.textScroll, this.getCursorX());
                    screenGraphics.setClip(0, 0, 240, 320);
                    drawTiledBar(this.buttonImage, 55, 220, 50, this.getCursorX());
                    drawTiledBar(this.buttonImage, 135, 220, 50, this.getCursorX());
                    drawFrame(arrowsImage, 70 - this.getCursorX(), 223, arrowsImage.getWidth(), arrowsImage.getHeight() / 2, 0, 1, 0);
                    drawFrame(arrowsImage, 150 - this.getCursorX(), 223, arrowsImage.getWidth(), arrowsImage.getHeight() / 2, 1, 1, 0);
                    // The scroll hint appears when the paragraph runs past the visible height,
                    // textViewHeight.
                    if (this.textBottom > this.textAreaY + textViewHeight) {
                        this.drawScrollHint(this.getCursorX());
                    }
                    this.advanceCursor();
                    if (this.isStepDone() && this.isConfirmed()) {
                        this.setLayoutRow(0);
                        switch (this.pendingAction) {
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
                    // extends past textAreaHeight, and each press moves by scrollStep.
                    if (isKeyPressed(65)) {
                        this.textScroll -= scrollStep;
                        if (this.textScroll < 0) {
                            this.textScroll = 0;
                        }
                        break;
                    }
                    if (isKeyPressed(4098)) {
                        if (this.textBottom > this.textAreaY + this.textAreaHeight) {
                            this.textScroll += scrollStep;
                        }
                        break;
                    }
                    if (isKeyPressed(131072)) {
                        this.selectedLine = -1;
                        this.textScroll = 0;
                        this.setMainMode(1);
                        this.confirmStep();
                        this.setSubState(0);
                        break;
                    }
                    // Starting a challenge costs 100 coins, spent before the slide. With fewer
                    // coins, dialog 27 shows and nothing is spent.
                    if (isKeyPressed(1114112)) {
                        if (gameState.getCoins() >= 100) {
                            gameState.spendCoins(100);
                            this.setMainMode(0);
                            this.confirmStep();
                            this.setSubState(1);
                        } else {
                            gameConfig.show(27, (byte) 2);
                        }
                    }
                    break;
                }
                case 125:
                    drawScrollingPanel(screenGraphics, 52, true);
                    break;
                case 126:
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    this.drawFlash();
                    // Any key frees the title images, stops music and continues to boot loading
                    // state 122.
                    if (anyKeyHeld()) {
                        backgroundImage = null;
                        this.logoImage = null;
                        stopMusic();
                        setGameStatus(122);
                    }
                    break;
                case 127:
                    paintWorld(graphics);
                    drawForeground();
                    updateEffects();
                    if (animCounter > 160) {
                        finishTransition();
                    } else {
                        // This state uses a fixed step of 15 instead of the accelerating one, so
                        // from 0 it passes 160 after 11 increments.
                        animCounter += 15;
                    }
                    drawLetterboxFrame();
                    break;
                case 128:
                    paintWorld(graphics);
                    drawForeground();
                    if (animCounter < 0) {
                        setGameStatus(113);
                    } else {
                        animCounter -= 15;
                    }
                    drawLetterbox();
                    break;
                case 129:
                    processInput();
                    playMusic(5 + activeSlot, -1);
                    paintWorld(graphics);
                    drawForeground();
                    // This state counts down with the accelerating step and then hands over to
                    // state 130.
                    if (animCounter <= 0) {
                        setGameStatus(130);
                    } else {
                        animCounter -= 15 + (cursorColumn << 1);
                    }
                    drawLetterbox();
                    Actor.updateAll();
                    break;
                case 130:
                    processInput();
                    paintWorld(graphics);
                    updateGame();
                    drawForeground();
                    updateEffects();
                    // The spawn fires only when both doors are open in mode flag 4 with hud[10] at
                    // 0 and no variant; otherwise the state keeps running.
                    if (doorOpen[0] && doorOpen[1] && hasFlag(4) && Actor.hud[10] == 0 && !variantFlag) {
                        Actor.spawn(10, 0, 120 + cursorZ << 8, 48640, false);
                        setGameStatus(63);
                    }
                    Actor.updateAll();
                    break;
                case 131:
                    updateStoryMode();
                    break;
                case 132:
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(null, 120, 160, 3);
                    this.logoTimer++;
                    // Each logo stays for 21 frames (logoTimer above 20). State 137 resets the
                    // timer before 132, so the second logo gets the same length.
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
                    levelData.paintMenu(screenGraphics);
                    // Back quits; OK forwards key -6 to levelData.
                    if (isKeyPressed(131072)) {
                        quitGame();
                        break;
                    }
                    if (isKeyPressed(65536)) {
                        levelData.pressKey(-6);
                        levelData.setActive(true);
                    }
                    break;
                case 137:
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(null, 120, 160, 3);
                    this.logoTimer++;
                    if (this.logoTimer > 20) {
                        this.firstLogo = null;
                        this.logoTimer = 0;
                        setGameStatus(132);
                    }
                    break;
                case 138:
                    levelData.paintDialog(screenGraphics);
                    // Keys are read only in Keys mode 1. OK turns sound on and forwards -6; back
                    // mutes and forwards -7.
                    if (Keys.getMode() == 1) {
                        if (isKeyPressed(65536)) {
                            soundLevel = 5;
                            levelData.handleKey(-6);
                        } else if (isKeyPressed(131072)) {
                            soundLevel = 0;
                            levelData.handleKey(-7);
                        }
                    }
                    break;
                default:
                    break;
            }
            gameConfig.paint(screenGraphics);
            // cursorColumn goes up once per completed frame. The letterbox states use it so their
            // animCounter step speeds up over time.
            cursorColumn++;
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
        // cursorColumn increment.
        graphics.setColor(16777215);
    }
}
