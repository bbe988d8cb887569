import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int bobAmount;
    private Image activateBackImg;
    static Image backgroundImage2;
    private Image buttonImage;
    private int flashTimer;
    private int slideOffset;
    private static int[][] layoutTable;
    private Image flashIcon;
    private Image chooseBoxImg;
    private Image dialogImage;
    private short dialogWidth;
    private Image listImage;
    private int step;
    private int row;
    private boolean done;
    private boolean finished;
    private int mainMode;
    private int nextState;
    private static int heroIndex;
    static byte heroChoice;
    private int inputIndex;
    private int inputOffset;
    private static boolean ignoreInput;
    private int pendingTimer;
    public static boolean active = true;
    private Image heroNameImg;
    private Image heroIconImg;
    private Image heroChooseBoxImg;
    private Image rezhanBarImg;
    private Image backgroundImg;
    private int slideX;
    private int slideRight;
    private boolean leftDone;
    private boolean rightDone;
    private static Random random;
    private int blinkCounter;
    private boolean hasEntry;
    private boolean listOpened;
    private int bottomSelection;
    private static int animClock;
    private int fadeValue;
    private Image glowImage;
    private static int iconFrame;
    private int flashIndex;
    private Vector itemList;
    private int scrollOffset;
    private boolean finishedFlag;
    private Image trainingModeChooseImg;
    private static int dragStep;
    private int dragWidth;
    private Image arrowImage;
    private static int columnIndex;
    private Image boxDownImage;
    private Image selectedSlotImage;
    private Image bannerImage;
    static Image iconImage;
    private static int keyHeld2;
    static char[][][] gameFont;
    static char[][][] fontGlyphs;
    public static GameState gameState;
    public static Dialog gameConfig;
    static boolean paused;
    public static Npc[] entities;
    static SpriteData[] actors;
    static byte[] byteTable;
    static int activeHead;
    static int sceneIndex;
    static int cameraX;
    static int cameraY;
    static Actor battle;
    private Actor backdropImage;
    static int gameSpeed;
    static int cursorIndex;
    static int[] scoreTable;
    static int lives;
    static int selectedSlot;
    static int activeSlot;
    static boolean[] flags;
    private int menuCursor;
    private boolean inMainMenu;
    static int countdown;
    static int bestCount;
    static short hpSnapshot;
    static short attackSnapshot;
    static short defenseSnapshot;
    static short speedSnapshot;
    static boolean aborted;
    static int levelMode;
    static boolean[] enabledFlags;
    static int lastKey;
    static int frameTimer;
    static int animTick;
    static boolean confirmed2;
    static boolean dragging;
    static short[][] tileMapA;
    static short[][] frameTiles;
    static byte mode;
    static int animCounter;
    static boolean confirmed3;
    static boolean[] doorOpen;
    private boolean hasBonus;
    static int coinCount;
    static short bonusB;
    static boolean autoPlay;
    static int counterTick;
    static short[][] gridRows;
    static int animFrame;
    private static int powerLevel;
    static int cursorRow;
    static Graphics screenGraphics;
    private static Actor activeBattle;
    static byte menuIndex;
    static byte menuIndex2;
    private static byte lastSection;
    private static int queuedValue;
    private static boolean queued;
    private static int returnScene;
    private int menuCursor2;

    /**
     * Does nothing while a slide is still running. Otherwise it starts the slide-out row and sets
     * finished, so that row's completion is what triggers the dispatch in drawMainMenu.
     */
    private void confirmStep() {
        if (done) {
            setLayoutRow(1);
            finished = true;
        }
    }

    /**
     * When save slot 4 exists, its music choice wins over slot 1. The backdrop actor is released
     * before the scene changes.
     */
    private void returnToMenu() {
        if (hasSaveData(4)) {
            playMusic(5 + activeSlot, -1);
        } else if (hasSaveData(1)) {
            playMusic(5 + selectedSlot, -1);
        }
        active = true;
        deactivateActor(backdropImage.slot);
        setScene(returnScene);
    }

    static void loadScene(String scene) {
        short[] data;
        activeBattle = null;
        // The first short selects the record kind: 0 opens a dialog with an actor, 1 adds a timed
        // entry, 2 only queues a sound. Kind 0 reads up to index 5, so its record needs at least
        // six shorts.
        if ((data = Util.parseShorts(scene))[0] == 0) {
            Actor.mode = (byte) data[1];
            // lastSection remembers the previous mode. The first record in a new mode creates the
            // actor with 0 as its second argument; repeats use 1 and take slideOffset from
            // data[3].
            if (lastSection != Actor.mode) {
                // Positions are 8.8 fixed point: (120 + gameSpeed) << 8 is x = 120 + gameSpeed
                // pixels, and 48640 is 190 << 8, so y = 190.
                activeBattle = Actor.create(10, 0, (120 + gameSpeed) << 8, 48640, false);
                lastSection = Actor.mode;
            } else {
                activeBattle = Actor.create(10, 1, (120 + gameSpeed) << 8, 48640, false);
                if (data[3] == 0) {
                    Actor.slideOffset = 0;
                } else {
                    Actor.slideOffset = 200;
                }
            }
            activeBattle.hidden = false;
            keyHeld2 = data[4];
            menuIndex2 = 0;
            // menuIndex2 is reset before the paginated text is measured. The result is narrowed to
            // a byte.
            menuIndex = (byte) Dialog.paginate(28 + keyHeld2, 0, 203, 60);
            queueSound(data[5]);
            return;
        }
        if (data[0] == 1) {
            keyHeld2 = data[4];
            gameConfig.addTimed(28 + keyHeld2, (byte) 0);
            return;
        }
        if (data[0] == 2) {
            queueSound(data[5]);
        }
    }

    /**
     * Only the first positive id is kept until queued is cleared elsewhere, and later ids are
     * dropped. Odd ids are rounded down, so 7 becomes 6. Zero or negative ids are ignored.
     */
    static void queueSound(int id) {
        if (id > 0 && !queued) {
            if (id % 2 != 0) {
                id--;
            }
            queuedValue = id;
            queued = true;
            return;
        }
    }

    private void openMainMenu() {
        if (isKeyDown(131072)) {
            menuCursor2 = 0;
            mainMode = 0;
            setLayoutRow(0);
            startGame();
        }
    }

    /**
     * The current cursorRow is stored as returnScene before the switch to scene 11, so
     * returnToMenu can go back to it.
     */
    private void startGame() {
        stopMusic();
        initMainSprite();
        returnScene = cursorRow;
        setScene(11);
    }

    private void drawBackgroundOnly() {
        drawBackground();
    }

    /**
     * The renderer for slot 15 is assigned before the actor is created, in the same order as in
     * loadImages.
     */
    private void initMainSprite() {
        actors[15].renderer = entities[15];
        backdropImage = Actor.create(15, 0, 0, 0, false);
    }

    private void drawMainMenu() {
        hasBonus = true;
        drawBackground();
        setSpritePosition(backdropImage, 120 - slideOffset, 160);
        drawCursorSprite(3);
        byte yGap = (byte) (chooseBoxImg.getHeight() / 2 + 5);
        for (int index = 0; index < 5; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, 75 + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            int textId = index + 145;
            if (menuCursor2 == index) {
                drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, 75 + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                drawText(fontGlyphs[textId], screenGraphics, 120 - slideOffset, 78 + index * 31, 240, 19, 2, 0);
            } else {
                drawText(fontGlyphs[textId], screenGraphics, 120 - slideOffset, 78 + index * 31, 240, 19, 2, 0);
            }
        }
        drawMenuFooter(0);
        advanceCursor();
        // Input is ignored until the current slide has reached the end of its layout row.
        if (!done) {
            return;
        }
        // Reached only after a confirmed choice has finished sliding out. nextState 5 is kept out
        // of the row reset and has no case below, so it triggers nothing here.
        if (done && finished) {
            if (nextState != 5) {
                setLayoutRow(0);
            }
            switch (nextState) {
                case 0:
                    returnToMenu();
                    break;

                case 1:
                    hasBonus = true;
                    setScene(71);
                    break;

                case 2:
                    hasBonus = true;
                    setScene(22);
                    break;

                case 3:
                    hasBonus = true;
                    setScene(18);
                    break;

                case 4:
                    returnToMenu();
                    break;

                case 6:
                    returnToMenu();
                    break;
            }
        }
        // Confirmation overlay for the last menu entry. While it is open, the normal cursor keys
        // are not read.
        if (inMainMenu) {
            setSpritePosition(backdropImage, 120, 160);
            drawCursorSprite(4);
            drawTextLines(fontGlyphs[67], screenGraphics, 120, 152, 240, 19, 2, 0xffffff);
            if (isKeyDown(65536)) {
                if (hasSaveData(4)) {
                    // heroChoice is stepped back only when save slot 4 exists, and it never drops
                    // below 0.
                    heroChoice--;
                    if (heroChoice < 0) {
                        heroChoice = 0;
                    }
                }
                clearBattle();
                heroIndex = 0;
            } else if (isKeyDown(131072)) {
                inMainMenu = false;
                nextState = 5;
            }
        } else if (isKeyDown(65)) {
            // The cursor wraps within 0..4, matching the five boxes drawn above.
            menuCursor2--;
            if (menuCursor2 < 0) {
                menuCursor2 = 4;
            }
        } else if (isKeyDown(4098)) {
            menuCursor2++;
            if (menuCursor2 > 4) {
                menuCursor2 = 0;
            }
        } else if (isKeyDown(1114624)) {
            // mainMode must be set before confirmStep, because confirmStep calls setLayoutRow,
            // which picks the layout row from mainMode. Swapping the two lines would slide out
            // along the wrong row.
            if (menuCursor2 == 0) {
                mainMode = 1;
                confirmStep();
                nextState = 0;
            } else if (menuCursor2 == 1) {
                hasBonus = true;
                columnIndex = 2;
                mainMode = 0;
                confirmStep();
                nextState = 1;
            } else if (menuCursor2 == 2) {
                mainMode = 0;
                confirmStep();
                nextState = 2;
            } else if (menuCursor2 == 3) {
                mainMode = 0;
                confirmStep();
                nextState = 3;
            } else if (menuCursor2 == 4) {
                hasBonus = false;
                inMainMenu = true;
                nextState = 4;
            }
        } else if (isKeyDown(131072)) {
            mainMode = 1;
            confirmStep();
            nextState = 6;
        }
    }

    private void clearScreenOnly() {
        clearScreen();
    }

    /**
     * Of every six calls, the icon is drawn only on remainders 3, 4 and 5, which makes it blink.
     * Anchor 17 is HCENTER | TOP.
     */
    private void drawFlash() {
        flashTimer++;
        if (flashTimer % 6 != 0 && flashTimer % 6 != 1 && flashTimer % 6 != 2) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(flashIcon, 120, 283, 17);
        }
    }

    /**
     * With hasBonus set, cursor 2, 3 and 4 each load their own image set, while cursors 0 and 1
     * get only choosebox and boxdown. Some createImageSafe results are not stored.
     */
    private void loadImages() {
        if (chooseBoxImg == null) {
            chooseBoxImg = createImageSafe("/choosebox.img");
        }
        boxDownImage = createImageSafe("/boxdown.img");
        if (hasBonus) {
            if (menuCursor2 == 2) {
                listImage = createImageSafe("/tipBack.img");
                dialogImage = createImageSafe("/titlebox.img");
                // dialogWidth is twice the title box width because drawTitleBanner places a second
                // copy to the right of the first.
                dialogWidth = (short) (dialogImage.getWidth() << 1);
                createImageSafe("/helpchoose.img");
                backgroundImg = createImageSafe("/background1.img");
                arrowImage = createImageSafe("/arrow.img");
                return;
            } else if (menuCursor2 == 3) {
                listImage = createImageSafe("/tipBack.img");
                dialogImage = createImageSafe("/titlebox.img");
                dialogWidth = (short) (dialogImage.getWidth() << 1);
                backgroundImg = createImageSafe("/background1.img");
                arrowImage = createImageSafe("/arrow.img");
                return;
            } else if (menuCursor2 == 4) {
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
                iconImage = createImageSafe("/Num01.img");
                backgroundImg = createImageSafe("/background1.img");
                createImageSafe("/aboutchoose.img");
                createImageSafe("/helpchoose.img");
                trainingModeChooseImg = createImageSafe("/tranningmodechoose.img");
                activateBackImg = createImageSafe("/activateBack.img");
                backgroundImage2 = createImageSafe("/isMixing.img");
                buttonImage = createImageSafe("/isMixingBack.img");
                arrowImage = createImageSafe("/arrow.img");
                actors[15].renderer = entities[15];
                backdropImage = Actor.create(15, 0, 0, 0, false);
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
            iconImage = createImageSafe("/Num01.img");
            backgroundImg = createImageSafe("/background1.img");
            activateBackImg = createImageSafe("/activateBack.img");
            backgroundImage2 = createImageSafe("/isMixing.img");
            buttonImage = createImageSafe("/isMixingBack.img");
            arrowImage = createImageSafe("/arrow.img");
            if (chooseBoxImg == null) {
                chooseBoxImg = createImageSafe("/choosebox.img");
            }
            actors[15].renderer = entities[15];
            backdropImage = Actor.create(15, 0, 0, 0, false);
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
     * Frame 4 also draws a 40-pixel-high band centred on the actor's pixel y (posY >> 8).
     */
    private void drawCursorSprite(int frame) {
        backdropImage.draw(frame, true);
        if (backdropImage != null && frame == 4) {
            drawFrame(screenGraphics, 0, (backdropImage.posY >> 8) - 20, 240, 40);
        }
    }

    private void drawMenuButtons(int slideOffset) {
        String[] menuItems = {"开始游戏", "更多游戏", "设置", "帮助", "关于", "退出"};
        int menuCount = menuItems.length;
        byte yGap = (byte) (chooseBoxImg.getHeight() / 2 + 7);
        int startY = 80;
        for (int index = 0; index < menuCount; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - slideOffset, startY + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            if (index == menuCursor) {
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
     * In mainMode 0 the layout row is used as given; any other mode uses row + 2. Each table row
     * lists slide offsets, and this loads its first entry and restarts the slide.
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

    private int getCursorX() {
        return slideOffset;
    }

    private boolean isStepDone() {
        return done;
    }

    private boolean isConfirmed() {
        return finished;
    }

    /**
     * Steps through the current layout row one entry per call and sets done only on the call after
     * the last entry. For example, a 5-entry row takes four advancing calls, and the fifth call
     * sets done.
     */
    private void advanceCursor() {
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

    private void drawHeroMenu(int offset) {
        byte heroMenuCount = 4;
        byte yGap = (byte) (chooseBoxImg.getHeight() / 2 + 10);
        int startY = 110;
        for (int index = 0; index < heroMenuCount; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset, startY + index * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            if (heroIndex == index) {
                drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - offset, startY + heroIndex * yGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                drawText(fontGlyphs[index + 141], screenGraphics, 120 - offset, 115 + index * 36, 240, 19, 2, 0);
            } else {
                drawText(fontGlyphs[index + 141], screenGraphics, 120 - offset, 115 + index * 36, 240, 19, 2, 0);
            }
        }
    }

    /**
     * Tiles the background horizontally, using 240 / width + 1 copies so the last partial tile
     * reaches the right edge. For example, a width of 100 gives 3 tiles covering 300 pixels. The
     * image width must be nonzero.
     */
    private void drawBackground() {
        for (byte id2 = 0; id2 < 240 / backgroundImg.getWidth() + 1; id2++) {
            screenGraphics.drawImage(backgroundImg, 0 + id2 * backgroundImg.getWidth(), 0, 20);
        }
    }

    /**
     * The banner is the title box drawn twice side by side, the second copy with transform 2,
     * lifted 20 pixels above y. The text is centred on 120 - reverse.
     */
    private void drawTitleBanner(int x, int y, int id, int reverse) {
        screenGraphics.drawImage(dialogImage, x - reverse, y - 5 - 15, 20);
        drawClippedImage(dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight(), 2, x + dialogImage.getWidth() - reverse, y - 5 - 15, 20);
        drawText(fontGlyphs[id + 150], screenGraphics, 120 - reverse, y + 6 - 15 + 2, 240, 19, 2, 0xffffff);
    }

    /**
     * Draws the two paragraphs gameFont[23] and gameFont[24], each followed by a dragStep gap. It
     * returns the y below the second gap.
     */
    private int drawFontLines(int x, int y, int reverse) {
        int drawY;
        drawY = y;
        for (int index = 0; index < 2; index++) {
            drawY = drawTextLines(gameFont[index + 23], screenGraphics, x - reverse, drawY, dragWidth + 20, dragStep, 0, 0);
            drawY = drawY + dragStep;
        }
        return drawY;
    }

    private void resetInput() {
        ignoreInput = false;
        inputIndex = 0;
    }

    private int readSelectedIndex() {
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
     * Frames are stacked vertically, so the source y is frame * height; for example, frame 3 with
     * height 20 reads from y = 60. Mode 1 reads from the right half of the sheet. Other modes draw
     * nothing.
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
     * The slide step sits inside the six-hero loop, so each call moves both columns 6 * 5 = 30
     * pixels until they reach the centring target (240 - half icon width) / 2.
     */
    private void drawSlidingHeroes() {
        for (int index = 0; index < 6; index++) {
            boolean available = true;
            if (!gameState.isHeroUnlocked(index)) {
                available = false;
            }
            // Even heroes come in from the left and odd heroes from the right. Locked heroes use
            // the left half of the sheet (mode 0), unlocked ones the right half.
            if (slideX < (240 - heroIconImg.getWidth() / 2) / 2) {
                slideX += 5;
            } else if (slideX >= (240 - heroIconImg.getWidth() / 2) / 2) {
                leftDone = true;
                slideX = (240 - heroIconImg.getWidth() / 2) / 2;
            }
            if (index % 2 == 0) {
                drawImageFrame(heroIconImg, slideX, 80 + index * (heroIconImg.getHeight() / 6 + 5), heroIconImg.getWidth() / 2, heroIconImg.getHeight() / 6, index, 1, available ? 1 : 0);
            }
            if (slideRight > (240 - heroIconImg.getWidth() / 2) / 2) {
                slideRight -= 5;
            } else if (slideRight <= (240 - heroIconImg.getWidth() / 2) / 2) {
                rightDone = true;
                slideRight = (240 - heroIconImg.getWidth() / 2) / 2;
            }
            if (index % 2 != 0) {
                drawImageFrame(heroIconImg, slideRight, 80 + index * (heroIconImg.getHeight() / 6 + 5), heroIconImg.getWidth() / 2, heroIconImg.getHeight() / 6, index, 1, available ? 1 : 0);
            }
        }
    }

    private void drawHeroNames() {
        // The name sheet holds six frames, so both slots must be in 0..5. selectedSlot is drawn on
        // the left and activeSlot on the right.
        drawImageFrame(heroNameImg, 17, 154, heroNameImg.getWidth(), heroNameImg.getHeight() / 6, selectedSlot, 1, 0);
        drawImageFrame(heroNameImg, 160, 154, heroNameImg.getWidth(), heroNameImg.getHeight() / 6, activeSlot, 1, 0);
    }

    private static int randomIndex(int min, int max) {
        int id;
        id = 0;
        try {
            // The unsigned shift clears the sign bit, so the remainder is always in 0..11. If an
            // exception is thrown, 0 is returned.
            id = (random.nextInt() >>> 1) % 12;
        } catch (RuntimeException error) {
            error.printStackTrace();
        }
        return id;
    }

    private int pickRandomItem() {
        String[] items = new String[itemList.size()];
        itemList.copyInto(items);
        if (itemList.size() == 0) {
            return 0;
        }
        // Masking keeps the value non-negative before the modulo. An empty list also returns 0,
        // which is the same as the item "0".
        return Integer.parseInt(items[(random.nextInt() & 0x7ffffff) % itemList.size()]);
    }

    private void resetSlides() {
        selectedSlot = 0;
        activeSlot = 4;
        // Both slides start off screen, at -50 on the left and 290 past the 240-pixel width, so
        // the heroes enter from the sides.
        slideX = -50;
        slideRight = 290;
        hasEntry = false;
        rightDone = false;
        leftDone = false;
        pendingTimer = 0;
        blinkCounter = 0;
        listOpened = false;
    }

    private void drawBottomChoices() {
        int bottomCount = 2;
        byte bottomGap = (byte) (chooseBoxImg.getHeight() / 2 + 5);
        int startY = 233;
        for (int index = 0; index < bottomCount; index++) {
            drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2, startY + index * bottomGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
            if (bottomSelection == index) {
                drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2, startY + index * bottomGap, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
                // Text rows are 32 pixels apart (index << 5), starting 4 pixels below the first
                // box.
                drawText(fontGlyphs[index + 162], screenGraphics, 120, 237 + (index << 5), 240, 19, 2, 0);
            } else {
                drawText(fontGlyphs[index + 162], screenGraphics, 120, 237 + (index << 5), 240, 19, 2, 0);
            }
        }
    }

    private void drawBottomOptions() {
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

    private void drawGlow() {
        screenGraphics.setColor(1195503);
        drawTextLines(fontGlyphs[iconFrame + 68], screenGraphics, 20, 106, 200, dragStep, 0, -1);
        // flashIndex cycles through glyphs 166..169, one per call.
        drawText(fontGlyphs[flashIndex + 166], screenGraphics, 94, 289, 240, 19, 0, 0xffffff);
        flashIndex++;
        if (flashIndex > 3) {
            flashIndex = 0;
        }
        // Rows 121 and 122 place the glow from bobAmount. Otherwise x is twice powerLevel, and at
        // 100 or more it is fixed at 260, beyond the 240-pixel screen; for example, 50 gives x =
        // 100.
        if (cursorRow == 121 | cursorRow == 122) {
            animClock = bobAmount << 1;
        } else {
            if (powerLevel >= 100) {
                animClock = 260;
            } else {
                animClock = powerLevel << 1;
            }
        }
        // The glow sheet holds two frames side by side, alternated on every call. It sits twice
        // its own height above the bottom edge.
        drawClippedImage(glowImage, 0 + fadeValue * (glowImage.getWidth() / 2), 0, glowImage.getWidth() / 2, glowImage.getHeight(), 0, animClock, 320 - (glowImage.getHeight() << 1), 20);
        fadeValue++;
        if (fadeValue >= 2) {
            fadeValue = 0;
        }
    }

    private static void setSpritePosition(Actor actor, int x, int y) {
        // Converts pixels to 8.8 fixed point; for example, 120 becomes 30720.
        actor.posX = x << 8;
        actor.posY = y << 8;
    }

    private void initMenuItems() {
        itemList = new Vector();
        for (int index = 0; index < 6; index++) {
            // Items are stored as decimal strings "0".."5". removeMenuItem builds the same string
            // form because Vector.removeElement matches with equals and removes only the first
            // match.
            itemList.addElement(new StringBuffer().append(index).toString());
        }
    }

    private void removeMenuItem(int itemId) {
        itemList.removeElement(new StringBuffer().append(itemId).toString());
    }

    private void drawEquipmentMenu(Graphics graphics) {
        clearScreen();
        graphics.setColor(0xffffff);
        graphics.drawString("装备技能界面", 120, 0, 0);
        String[] equipmentTexts = {new StringBuffer("1装备*=").append(gameState.getSkillKey(selectedSlot, 0)).toString(), new StringBuffer("2装备0=").append(gameState.getSkillKey(selectedSlot, 1)).toString(), new StringBuffer("3装备#=").append(gameState.getSkillKey(selectedSlot, 2)).toString(), new StringBuffer("4装备7=").append(gameState.getComboKey(selectedSlot, 0)).toString(), new StringBuffer("5装备9=").append(gameState.getComboKey(selectedSlot, 1)).toString(), "6清空当前人物装备"};
        for (byte index = 0; index < equipmentTexts.length; index++) {
            graphics.drawString(equipmentTexts[index], 0, 18 + index * 18, 0);
        }
        if (isKeyDown(32)) {
            gameState.setSkillKey(selectedSlot, 2, 0x4000);
            return;
        }
        if (isKeyDown(64)) {
            gameState.setSkillKey(selectedSlot, 0, 0x0010);
            return;
        }
        if (isKeyDown(128)) {
            gameState.setSkillKey(selectedSlot, 1, 0x8000);
            return;
        }
        if (isKeyDown(256)) {
            gameState.setComboKey(selectedSlot, 1, 0x0800);
            return;
        }
        if (isKeyDown(512)) {
            gameState.setComboKey(selectedSlot, 0, 0x2000);
            return;
        }
        if (isKeyDown(1024)) {
            gameState.clearEquipment(selectedSlot);
            return;
        }
        if (isKeyDown(131072)) {
            setScene(71);
        }
    }

    private void drawScrollingPanel(Graphics graphics, int fontIndex, boolean allowExit) {
        clearScreen();
        graphics.setClip(0, 76, 240, 180);
        // Text starts at y 256, the bottom of the 76..256 clip, and rises 2 pixels per frame. The
        // full clip is restored before the footer is drawn.
        int lastY = drawTextLines(gameFont[fontIndex], graphics, 120, 256 - scrollOffset, 160, 24, 2, 0xf0c070);
        graphics.setClip(0, 0, 240, 320);
        drawText(fontGlyphs[161], screenGraphics, 208, 301, 240, 19, 0, 0xffffff);
        scrollOffset += 2;
        // The panel ends once the returned y is above the clip top. Without allowExit it returns
        // to scene 9 with activeSlot 2; with allowExit the intro is marked shown and saved only
        // the first time.
        if (lastY < 76) {
            scrollOffset = 0;
            if (!allowExit) {
                activeSlot = 2;
                setScene(9);
            } else {
                if (GameState.introShown == 0) {
                    finishedFlag = true;
                    GameState.introShown = 1;
                    GameState.introState = 1;
                    gameState.save();
                }
                clearBattle();
            }
        }
        // Skipping works the same as finishing, but the skip key is ignored while key 512 is also
        // down.
        if (!isKeyDown(512) && isKeyDown(131072)) {
            scrollOffset = 0;
            if (!allowExit) {
                activeSlot = 2;
                setScene(9);
                return;
            }
            if (GameState.introShown == 0) {
                finishedFlag = true;
                GameState.introShown = 1;
                GameState.introState = 1;
                gameState.save();
            }
            clearBattle();
        }
    }

}
