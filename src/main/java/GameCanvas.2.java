import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas that draws and steps the game. Every clip and layout constant assumes a
 * 240x320 screen. Most state is static, so there is one shared set of game state, not one per
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static Keys levelData = null;
    public static GameState gameState;
    public static Dialog gameConfig;
    private static Image backgroundImage;
    static boolean paused;
    public static Npc[] entities;
    static SpriteData[] actors;
    static byte[] byteTable;
    static Actor[] actors2;
    static short[] actorNext;
    static int activeHead;
    private static short[] actorState;
    private static int loadStep;
    static int frameCounter = 0;
    static byte[][][] mapData;
    static int roundTimer;
    static int sceneIndex;
    static int cameraX;
    static int cameraY;
    static Actor battle;
    static int gameSpeed;
    static int cursorIndex;
    static int lives;
    static int actionCount;
    private static int leftSpawnY;
    static int bufferSize;
    private int unitH;
    private Image bgCache;
    public static int creditCount;
    private static byte shakeTimer = 0;
    static boolean confirmed;
    private static long frameStart;
    private static long lastRepaint;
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
    static short[][] tileGrid;
    private static Image menuImage;
    private static Image digitsImage;
    private static Image num06Image;
    private static Image bonusImage;
    private int hudX;
    private int hudY;
    private int hudOffsetX;
    private int hudOffsetY;
    static boolean dirtyFlag;
    static int selectedSlot;
    static int activeSlot;
    private static short[] hpBarX;
    private static short[] spBarX;
    private static short[] tpBarX;
    private static short hpBarDelay;
    private static short hpBarDelay2;
    private static short spBarDelay;
    private static short spBarDelay2;
    private static short barDelay;
    private static short barDelay2;
    private int scrollX;
    private int scrollY;
    static boolean[] blinkFlags;
    private static short[] itemXs;
    private static short[] itemYs;
    private static int trackPhase;
    private static int bonusIcon;
    private static int lastBonus;
    static int bestCount;
    private static int comboCount;
    private boolean exitRequested;
    static int lastKey;
    static int frameTimer;
    static int animTick;
    static boolean confirmed2;
    static byte mode;
    private static int lastDrawX;
    static int counterTick;
    private static Actor eventSink;
    private static int loadState;
    static int currentMenuId;
    static int cursorCol;
    private static int menuState;
    static Graphics screenGraphics;
    private int lastSelection;
    private boolean keyHeld;
    private static int queuedValue;
    private static boolean queued;
    private static int returnScene;
    private int pageIndex;
    private boolean inMainMenu;
    private boolean hasBonus;
    private static int frameTick;
    private Image logoImage;
    private Image splashImage;
    private int splashTimer;
    private Image anyKeyImage;
    private Image menuBgImage;
    private Image menuCursorImage;
    private byte arrowFrame;
    private byte[] arrowOffsets;
    private byte arrowStep;
    private int choiceIndex;
    private Actor focusActor;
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
    private boolean slideDone;
    private boolean slideBack;
    private int flashTimer;
    private int flashCount;
    private boolean confirmShown;
    private boolean exitShown;
    private boolean helpShown;
    private int helpPage;
    private static int randomValue1;
    private boolean beeVisible;
    private int beeX;
    private Image beeImage;
    private static int iconFrame;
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
    private static int dragStep;
    private int boxLeft;
    private int boxTop;
    private int boxRight;
    private int boxBottom;
    private int boxOffsetX;
    private int boxOffsetY;
    private int boxSelection;
    private String[] portraitPaths;
    private Image portraitImage;
    private String[] menuTabNames;
    private Image tabImage;
    private static int tabMode;
    private boolean tabChanged;
    private boolean tabLocked;
    private boolean tabPressed;
    private Image slotImage;
    private int slotWidth;
    private int slotHeight;
    private Image bagImage;
    private Image bagCursorImage;
    private Image bagFrameImage;
    private boolean bagOpen;
    private Image itemIconImage;
    private Image itemFrameImage;
    private Image itemArrowImage;
    private int[] itemCursor;
    private Image priceImage;
    private short itemCount;
    private short itemTotal;
    private byte itemPage;
    private byte itemRow;
    private String[] itemCategoryNames;
    private int shopIndex;
    private int shopPage;
    private int shopScroll;
    private boolean shopOpen;
    private boolean firstVisit;
    private boolean buyConfirm;
    private boolean sellConfirm;
    private boolean notEnoughMoney;
    private int messageTimer;
    private boolean messageShown;
    private int messageIndex;
    private Image resultImage;
    private Image resultNumImage;
    private Image resultStarImage;
    private Image resultFrameImage;
    private int resultTimer;
    private Image resultBgImage;
    static char[][][] sceneTexts;
    static char[][][] gameFont;
    static int textIndex;
    private byte[] flagBytes;

    private void initPlayers() {
        // Centres the 240-pixel view on a stage creditCount pixels wide. With 480 this gives
        // gameSpeed 120, so the players start at x 180 and x 420, each 60 pixels in from a screen
        // edge. Positions are passed in 24.8 fixed point, which is why they are shifted by 8.
        gameSpeed = creditCount - 240 >> 1;
        cursorIndex = 0;
        leftSpawnY = 240;
        unitH = 240;
        actionCount = gameSpeed + 60;
        bufferSize = gameSpeed + 240 - 60;
        // The pool is cleared before the two players are created, so they are the only live actors
        // when playersReady is set.
        Actor.clearAll();
        Actor first = Actor.create(0 + selectedSlot, 0, actionCount << 8, leftSpawnY << 8, false);
        Actor second = Actor.create(0 + activeSlot, 0, bufferSize << 8, unitH << 8, true);
        first.bindAsFirst();
        second.bindAsSecond();
        Actor.playersReady = true;
    }

    private void drawWorld(Graphics graphics) {
        // screen shake: alternate the vertical offset while the counter runs down
        if (queued) {
            // The shake counter is decremented before it is tested, so queuedValue 1 runs one last
            // step and then stops. queuedValue << 8 >> 9 is queuedValue / 2. For example, 6 adds
            // 3, 5 subtracts 2, 4 adds 2, 3 subtracts 1.
            queued = --queuedValue > 0;
            if (queuedValue % 2 == 0) {
                cursorIndex += queuedValue << 8 >> 9;
            } else {
                cursorIndex -= queuedValue << 8 >> 9;
            }
        }
        // While shakeTimer is positive, mode is held at 0. When the timer runs out, mode counts
        // down by one per frame. When mode goes below zero, it is pinned at 0 and the timer is
        // rearmed to 3.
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
        graphics.setClip(0, 0, 240, 320);

        // Enough background copies to span creditCount pixels, scrolled left by gameSpeed and up
        // by cursorIndex. For example, creditCount 480 with a 200-pixel image gives 3 copies.
        for (byte tile = 0; tile < ((creditCount / bgCache.getWidth()) + 1); tile++) {
            screenGraphics.drawImage(bgCache, 0
                    + (bgCache.getWidth() * tile) - gameSpeed, 0 - cursorIndex, 0);
        }
        // link the visible actors into a list ordered by draw depth
        int head = -1;
        // Builds a second linked list through actorState, sorted by ascending drawMode, out of the
        // active list that runs through actorNext. Actors with a negative drawMode are left out
        // and not drawn. The walk stops at the first entry whose depth is not lower, so a new
        // actor goes in front of earlier actors with the same depth.
        for (int index = activeHead; index >= 0; index = actorNext[index]) {
            int depth;
            if ((depth = actors2[index].drawMode) >= 0) {
                int cursor = head;
                int prev = -1;
                for (; cursor >= 0 && actors2[cursor].drawMode < depth; cursor = actorState[cursor]) {
                    prev = cursor;
                }
                if (prev < 0) {
                    head = index;
                } else {
                    actorState[prev] = (short) index;
                }
                actorState[index] = (short) cursor;
            }
        }

        // loadStep is a static cursor over the sorted list. It ends at -1, and actorState holds
        // the next link for each entry.
        loadStep = head;
        boolean overlayDone = false;
        boolean bubbleDone = false;
        while (loadStep >= 0) {
            // The clip is reset before each actor because paint and drawFrame may leave their own
            // clip on the shared Graphics.
            screenGraphics.setClip(0, 0, 240, 320);
            // The list is sorted, so this fires between the last actor of depth 10 or less and the
            // first deeper one. That puts the full-screen fill over the lower layers only.
            // Clearing confirmed2 limits the fill to one frame per request.
            if (!overlayDone && actors2[loadStep].drawMode > 10) {
                overlayDone = true;
                if (Actor.hud[19] != -1 && confirmed2) {
                    screenGraphics.setColor(lastKey, frameTimer, animTick);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    confirmed2 = false;
                }
            }
            // At most one text bubble per frame. It appears when the first player-slot or
            // second-player-slot actor is reached while flag 1 is set, and it sits just below
            // eventSink's fixed-point Y.
            if ((selectedSlot == actors2[loadStep].kind || activeSlot == actors2[loadStep].kind) && hasFlag(1) && !bubbleDone) {
                if (eventSink.state != 17) {
                    int frameY = (eventSink.posY >> 8) + 3;
                    drawFrame(screenGraphics, 0, frameY, 240, 70);
                    drawTextLines(sceneTexts[0 + counterTick], screenGraphics, 120, (eventSink.posY >> 8) + 6, 222, 19, 2, 16777215);
                }
                bubbleDone = true;
            }
            // Actors of kind 15 stay in the depth list but are never painted here.
            if (actors2[loadStep].kind != 15) {
                actors2[loadStep].paint(graphics);
            }
            loadStep = actorState[loadStep];
        }
        screenGraphics.setClip(0, 0, 240, 320);
    }

    public GameCanvas() {
        int[] keyMasks = {32, 128, 2048, 8192};
        hudX = 0;
        hudOffsetX = 0;
        scrollX = 0;
        scrollY = 0;
        exitRequested = false;
        lastSelection = -99;
        pageIndex = 0;
        inMainMenu = false;
        hasBonus = false;
        logoImage = null;
        splashImage = null;
        splashTimer = 0;
        anyKeyImage = null;
        menuBgImage = null;
        menuCursorImage = null;
        arrowFrame = 0;
        // A 0,1,2,3,4,3,2,1,0 triangle of pixel offsets that the arrow steps through to bob back
        // and forth.
        byte[] offsets = new byte[9];
        offsets[1] = 1;
        offsets[2] = 2;
        offsets[3] = 3;
        offsets[4] = 4;
        offsets[5] = 3;
        offsets[6] = 2;
        offsets[7] = 1;
        arrowOffsets = offsets;
        arrowStep = 0;
        choiceIndex = 0;
        focusActor = null;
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
        beeImage = null;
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
        Font.getFont(32, 0, 8);
        Font.getFont(32, 0, 0);
        Font.getFont(32, 0, 16);
        portraitPaths = new String[]{"/p00.img", "/p01.img", "/p02.img", "/p10.img", "/p11.img", "/p12.img"};
        portraitImage = null;
        menuTabNames = new String[]{"\u72b6\u6001", "\u80cc\u5305", "\u5546\u5e97"};
        tabImage = null;
        tabChanged = false;
        tabLocked = false;
        tabPressed = false;
        slotImage = null;
        slotWidth = 30;
        slotHeight = 26;
        bagImage = null;
        bagCursorImage = null;
        bagFrameImage = null;
        bagOpen = false;
        itemIconImage = null;
        itemFrameImage = null;
        itemArrowImage = null;
        itemCursor = new int[2];
        priceImage = null;
        itemCount = 0;
        itemTotal = 0;
        itemPage = 0;
        itemRow = 0;
        itemCategoryNames = new String[]{"\u836f\u54c1", "\u9053\u5177", "\u4eba\u5076"};
        shopIndex = 0;
        shopPage = 0;
        shopScroll = 0;
        shopOpen = false;
        firstVisit = true;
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
        (levelData = new Keys(Main.instance, 240, 320)).init();
        levelData.setSoftKeys(-6, -7);
        beeImage = loadImage("/mifeng.img");
        anyKeyImage = loadImage("/anykeystart.img");
        initActorPool();
        loadResources();
        loadGliNames();
        // The start-up scene is chosen before the title image loads and before full-screen mode is
        // switched on.
        changeScene(138);
        backgroundImage = loadImage("/title.img");
        setFullScreenMode(true);
    }

    final void start() {
        // loadState is reset before the loop thread starts, so the first pass loads from the
        // beginning.
        loadState = 0;
        new Thread(this).start();
    }

    private static void exitApp() {
        Main.instance.destroyApp(true);
    }

    public final void run() {
        frameStart = System.currentTimeMillis();
        if (!confirmed) {
            if (!Keys.loaded) {
                levelData.update();
            } else if (frameStart >= lastRepaint + 80L || frameStart < lastRepaint) {
                if (currentMenuId == 9) {
                    // Scene 9 backdates the stamp by 75 ms, so its next repaint comes about 5 ms
                    // later. In effect scene 9 repaints on every 20 ms tick.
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
            // thread. Each pass sleeps 20 ms first. Once confirmed is set, the chain stops and the
            // app is destroyed.
            Display.getDisplay(Main.instance).callSerially(this);
            return;
        }
        stopMusic();
        Main.instance.destroyApp(true);
    }

    protected final void hideNotify() {
        resetInput2();
        // Hiding the canvas marks a key as held, except in scenes 133 to 135.
        if (currentMenuId != 133 && currentMenuId != 134 && currentMenuId != 135) {
            keyHeld = true;
        }
        // In scenes 10 and 62 to 66, hiding remembers the scene in returnScene before startGame is
        // called. In every other scene, only the music stops.
        if (currentMenuId != 10 && currentMenuId != 62 && currentMenuId != 63
                && currentMenuId != 64 && currentMenuId != 65 && currentMenuId != 66) {
            stopMusic();
            return;
        }
        stopMusic();
        returnScene = currentMenuId;
        startGame();
    }

    protected final void showNotify() {
    }

    static void changeScene(int scene) {
        // menuState keeps the scene being left.
        menuState = currentMenuId;
        currentMenuId = scene;
        switch (scene) {
            case 71:
                if (tabMode == 0) {
                    gameState.setMode((byte) -1);
                } else {
                    gameState.setMode((byte) 0);
                }
                buildItemList(0);
                break;

            case 136:
                levelData.finish();
                break;

            default:
                break;
        }
        // Scene 61 keeps its counters and load state. Every other scene restarts them and picks a
        // new iconFrame.
        if (currentMenuId == 61) {
            return;
        }
        randomValue1 = 0;
        frameTick = 0;
        loadState = 0;
        iconFrame = randomIndex(0, 11);
    }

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
        sceneTexts = null;
        bgCache = null;
    }

    private static void drawBanner() {
        int bannerOffset;
        // The banner bobs between 1 and 2 pixels above the bottom-right corner as cursorCol
        // alternates.
        if (cursorCol % 2 == 0) {
            bannerOffset = 1;
        } else {
            bannerOffset = 2;
        }
        screenGraphics.drawImage(menuImage, 240 - menuImage.getWidth() - 1, 320
                        - menuImage.getHeight() - 1 - bannerOffset, 0);
    }

    private void initBars() {
        actors[13].npc = entities[13];
        hpBarX[0] = 4;
        hpBarX[1] = (short) hp01Width;
    }

    private void drawStatusBars() {
        dirtyFlag = true;

        actors[13].draw(0, 0, 120, 13, false, false);

        int barH = tpImage.getHeight() >> 1;
        // The TP fill is anchored on the right edge of a bar that starts at x 3. For example,
        // tpWidth 80 at half of limit gives fillA 40 and fillAX 43. The lower half of the image is
        // the empty track and the upper half is the fill.
        int fillA = Actor.hud[13] * tpWidth / Actor.limit;
        int fillAX = 3 + (tpWidth - fillA);
        screenGraphics.setClip(tpBarX[0], 47, tpWidth, barH);
        drawClippedImage(tpImage, 0, barH, tpImage.getWidth(), barH, 0, 3, 47, 0);
        // The trailing mark moves right 3 pixels per frame toward fillAX. It snaps to fillAX once
        // it reaches or passes it. Because the delay threshold is 1, it moves on every frame.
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

        // The second TP bar is anchored at x 158 and its trailing width grows by 3 per frame
        // toward fillB.
        int fillB = Actor.hud[14] * tpWidth / Actor.limit;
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
        // Health is split into two halves of startValue, shown on different images. For example,
        // with startValue 200, hp 150 is drawn as 50 of 100 on hp01Image, filling half the width.
        // hp 60 is drawn as 60 of 100 on hp02Image.
        int lowHp = 0;
        int half = Actor.startValue >> 1;
        int hp;
        if ((hp = Actor.hud[0]) < half) {
            lowHp = 1;
        } else {
            hp -= half;
        }
        // Moving between halves resets the trailing mark to the bar's start so it does not trail
        // from the other half's position.
        if (scrollX != lowHp) {
            hpBarX[0] = 4;
            scrollX = lowHp;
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
        int absP = Math.abs(hp) * hp01Width / half;
        int hpFillX = 4 + (hp01Width - absP);
        screenGraphics.setClip(hpFillX, 31, absP, barHalfH);
        // In the low half, once the remaining fill is narrower than hp03Image, the bar blinks on
        // alternate cursorCol values.
        if (absP < hp03Image.getWidth() && lowHp == 1) {
            if (cursorCol % 2 == 0) {
                screenGraphics.drawImage(hp03Image, hpFillX, 31, 0);
            } else {
                drawClippedImage(hp02Image, 0, 0, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
            }
        } else if (lowHp == 0) {
            drawClippedImage(hp01Image, 0, 0, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
        } else {
            drawClippedImage(hp02Image, 0, 0, hp01Image.getWidth(), barHalfH, 0, 4, 31, 0);
        }
        // Any change in the fill width restarts a 6-frame hold. The trailing mark only starts
        // catching up after the hold ends, so recent damage stays visible briefly.
        if (hudX != absP) {
            hudY = 0;
            hudX = absP;
        }
        hudY++;
        if (hudY >= 6) {
            hudY = 6;
        }
        if (hudY == 6) {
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
        // State 32 flashes the whole track over the bar on even cursorCol values.
        if (Actor.firstActor != null && Actor.firstActor.hasState(32)) {
            screenGraphics.setClip(4, 31, hp01Image.getWidth(), barHalfH);
            if (cursorCol % 2 == 0) {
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
        // at the full hp01Width and shrinks by 3 per frame down to absP2.
        int half2 = Actor.startValue >> 1;
        int hp2;
        if ((hp2 = Actor.hud[1]) < half2) {
            lowHp2 = 1;
        } else {
            hp2 -= half2;
        }
        if (scrollY != lowHp2) {
            hpBarX[1] = (short) hp01Width;
            scrollY = lowHp2;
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
        int absP2 = Math.abs(hp2) * hp01Width / half2;
        screenGraphics.setClip(150, 31, absP2, barHalfH);
        if (absP2 < hp03Image.getWidth() && lowHp2 == 1) {
            if (cursorCol % 2 == 0) {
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
        if (hudOffsetX != absP2) {
            hudOffsetY = 0;
            hudOffsetX = absP2;
        }
        hudOffsetY++;
        if (hudOffsetY >= 6) {
            hudOffsetY = 6;
        }
        if (hudOffsetY == 6) {
            if (hpBarX[1] > absP2) {
                if (++hpBarDelay2 >= 1) {
                    hpBarX[1] -= 3;
                    hpBarDelay2 = 0;
                }
            } else {
                hpBarX[1] = (short) absP2;
            }
        }
        if (Actor.secondActor != null && Actor.secondActor.hasState(32)) {
            screenGraphics.setClip(150, 31, hp01Image.getWidth(), barHalfH);
            if (cursorCol % 2 == 0) {
                if (lowHp2 == 0) {
                    drawClippedImage(hp01Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
                } else {
                    drawClippedImage(hp02Image, 0, barHalfH, hp01Image.getWidth(), barHalfH, 2, 150, 31, 0);
                }
            }
        }
        drawDigits(num03Image, Actor.hud[8] / 12, 120, 23, 0, 2, screenGraphics);
        // The lower panel is drawn only while the menu flag is active, and is hidden when flag 4
        // is set and gameConfig is visible.
        if ((!hasFlag(4) || !gameConfig.isVisible()) && Actor.menuActive) {
            actors[13].draw(0, 1, 120, 264, false, false);

            // The left SP bar fills from x 0. The right one is anchored at 170 + spWidth and grows
            // leftwards. Both trailing widths rise by 3 per frame and snap once they reach the
            // target.
            int mpFill = Actor.hud[6] * spWidth / Actor.cooldownMax;
            int spH = spImage.getHeight() >> 1;
            screenGraphics.setClip(0, 284, mpFill, spH);
            drawClippedImage(spImage, 0, spH, spImage.getWidth(), spH, 0, 0, 284, 0);
            screenGraphics.setClip(0, 284, spBarX[0], spH);
            drawClippedImage(spImage, 0, 0, spImage.getWidth(), spH, 0, 0, 284, 0);
            if (spBarX[0] < mpFill) {
                if (++spBarDelay >= 1) {
                    spBarX[0] += 3;
                    spBarDelay = 0;
                }
            } else {
                spBarX[0] = (short) mpFill;
                spBarDelay = 0;
            }

            // State 64 flashes the full SP track on even cursorCol values.
            if (Actor.firstActor != null && Actor.firstActor.hasState(64) && cursorCol % 2 == 0) {
                screenGraphics.setClip(0, 284, spImage.getWidth(), spH);
                drawClippedImage(spImage, 0, spH, spImage.getWidth(), spH, 0, 0, 284, 0);
            }

            int spFill2 = Actor.hud[7] * spWidth / Actor.cooldownMax;
            screenGraphics.setClip(170 + (spWidth - spFill2), 284, spFill2, spH);
            drawClippedImage(spImage, 0, spH, spImage.getWidth(), spH, 2, 170, 284, 0);
            int spTarget2 = spFill2;
            screenGraphics.setClip(170 + (spWidth - spBarX[1]), 284, spBarX[1], spH);
            drawClippedImage(spImage, 0, 0, spImage.getWidth(), spH, 2, 170, 284, 0);
            if (spBarX[1] < spTarget2) {
                if (++spBarDelay2 >= 1) {
                    spBarX[1] += 3;
                    spBarDelay2 = 0;
                }
            } else {
                spBarX[1] = (short) spTarget2;
                spBarDelay2 = 0;
            }
            if (Actor.secondActor != null && Actor.secondActor.hasState(64) && cursorCol % 2 == 0) {
                screenGraphics.setClip(170, 284, spImage.getWidth(), spH);
                drawClippedImage(spImage, 0, spH, spImage.getWidth(), spH, 2, 170, 284, 0);
            }
            screenGraphics.setClip(0, 0, 240, 320);
            if (!hasFlag(8)) {
                // The second side's icons start at itemXs index 2, so the two sides use separate x
                // positions while sharing itemYs.
                for (int slot = 0; slot < Actor.hud[15]; slot++) {
                    actors[13].draw(0, 2, itemXs[slot], itemYs[slot], false, false);
                }
                for (int slot = 0; slot < Actor.hud[16]; slot++) {
                    actors[13].draw(0, 2, itemXs[slot + 2], itemYs[slot], false, false);
                }
            } else {
                // With flag 8, Ticker.tick icons are laid out in one row. The spacing is the gap
                // between the first two itemXs entries.
                for (int slot = 0; slot < Ticker.tick; slot++) {
                    actors[13].draw(0, 2, itemXs[0] + slot * (itemXs[1] - itemXs[0]), itemYs[0], false, false);
                }
            }
            Image leftDigits;
            // Each blink flag is cleared once it has been read for a frame.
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

        gameConfig.paintPending(screenGraphics, 120, 303);
        // The bonus count appears only from 2 upwards. lastBonus records the last count shown,
        // which resetBonus then scores.
        if (Actor.hud[22] > 1) {
            drawDigits(numImage, Actor.hud[22], 10, 75, 0, 0, screenGraphics);
            screenGraphics.setClip(0, 0, 240, 320);

            actors[8].npc = entities[8];
            actors[8].draw(0, bonusIcon, lastDrawX + 5, 70, false, false);

            if (lastBonus != Actor.hud[22] && bonusIcon != 21 && bonusIcon != 21) {
                bonusIcon = 21;
            } else {
                bonusIcon = 21;
            }
            lastBonus = Actor.hud[22];
        }
        dirtyFlag = false;
    }

    private void drawHelpPanel(Graphics graphics) {
        actors[15].npc = entities[15];
        actors[15].draw(0, 6, 120, 176, false, false);
        drawFrame(graphics, 0, 140, 240, 85);
        drawTextLines(sceneTexts[20], graphics, 120, 156, 320, dragStep, 2, 16777215);
        drawTextLines(sceneTexts[21], graphics, 120, 182, 320, dragStep, 2, 16777215);
        drawSoftKeys(0);
    }

    private void backToTitle() {
        menuStep = 0;
        this.hasBonus = false;
        this.inMainMenu = false;

        gameState.reset();
        changeScene(121);
    }

    private static void drawPanelLabel() {
        if (Actor.menuActive) {
            drawText(gameFont[161], screenGraphics, 208, 301, 240, 19, 0, 0);
        }
    }

    static void resetBonus() {
        Actor.hud[22] = 0;
        bonusIcon = 21;
        if (trackPhase == 2) {
            // Adds the triangular number of the last count, 1 + 2 + ... + n. For example,
            // lastBonus 4 adds 10. This happens only when trackPhase is 2.
            comboCount += ((lastBonus + 1) * lastBonus) / 2;
        }
        lastBonus = 0;
        trackPhase = 0;
    }
}
