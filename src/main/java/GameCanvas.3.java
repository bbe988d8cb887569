import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameState gameState;

    public static Dialog gameConfig;

    static boolean paused;

    public static Npc[] entities;

    static SpriteData[] actors;

    static byte[] byteTable;

    static short[] actorNext;

    static int activeHead;

    static int frameCounter = 0;

    static byte[][][] mapData;

    static int roundTimer;

    static int cameraX;

    static int cameraY;

    static Actor battle;

    static int gameSpeed;

    static int cursorIndex;

    static int[] scoreTable;

    static int lives;

    static int actionCount;

    static int bufferSize;

    public static int creditCount;

    static boolean confirmed;

    static short[][] tileGrid;

    private static Image digitsImage;

    private static Image num06Image;

    private static Image bonusImage;

    static boolean dirtyFlag;

    static int selectedSlot;

    static int activeSlot;

    static int countdown;

    private static int trackPhase;

    static int bestCount;

    private static int comboCount;

    private static int damageBonus;

    private static int damageExtra;

    private static boolean discardFlag;

    static short hpSnapshot;

    private boolean exitRequested;

    static boolean aborted;

    static int levelMode;

    static boolean[] keyStates;

    static int lastKey;

    static int frameTimer;

    static int animTick;

    static boolean confirmed2;

    static boolean dragging;

    static short[][] tileMapA;

    static short[][] frameTiles;

    private static int stepIndex;

    private static int stepTicks;

    private static int stepCount;

    private static boolean stepDone;

    private static int lastDrawX;

    static int animCounter;

    static boolean confirmed3;

    static boolean[] doorOpen;

    private static short bonusA;

    private static short scoreRight;

    static short bonusB;

    static boolean autoPlay;

    static int counterTick;

    private static Actor eventSink;

    private static int stateFlags;

    static short[][] gridRows;

    static int animFrame;

    static int cursorRow;

    static int cursorCol;

	static Graphics screenGraphics;

	private static int idleTicks;

    static Image backgroundImage2;

	private Vector itemList;

    private int pendingIndex;

    private int resultIndex;

	private static short[][] packedData;

	static char[][][] gameFont;

    static int cursorX;

	/**
	 * Counts consecutive moves by the same actor in hud[22]. trackPhase 1 follows firstActor and 2
	 * follows secondActor. A move by the other actor only switches the phase; it neither counts
	 * nor resets hud[22]. Only secondActor's moves raise bestCount.
	 */
	static void countMove(Actor actor) {
        if (trackPhase == 0) {
            Actor.hud[22]++;
            if (actor == Actor.firstActor) {
                trackPhase = 1;
            } else {
                trackPhase = 2;
            }
        } else if ((trackPhase == 1 && actor == Actor.firstActor) || (trackPhase == 2 && actor == Actor.secondActor)) {
            Actor.hud[22]++;
        } else if (actor == Actor.firstActor) {
            trackPhase = 1;
        } else {
            trackPhase = 2;
        }
        if (actor == Actor.secondActor && Actor.hud[22] > bestCount) {
            bestCount = Actor.hud[22];
        }
    }

	static void resetCounters() {
        comboCount = 0;
        damageBonus = 0;
        damageExtra = 0;
    }

    private void drawResultScreen() {
        int white = 0xFFFFFF;
        boolean levelZero = levelMode == 0;

        drawScene(screenGraphics);
        drawStatus();

        // Integer division truncates each part, so bestCount 4 gives 5*4/10 = 2 and bestCount 2
        // gives 3*2/10 = 0.
        int bestPart = (1 + bestCount) * bestCount / 10;
        // Halved, then divided by 6, so damageExtra 30 gives 15/6 = 2.
        int comboPart = (damageExtra >> 1) / 6;
        // Halved, then divided by 2, so damageBonus 10 gives 5/2 = 2.
        int damagePart = (damageBonus >> 1) / 2;

        int totalPoints = bestPart + comboPart + damagePart;
        if (Config.level != 0) {
            totalPoints = totalPoints + totalPoints;
        }

        int scoreSum = 0;
        // The first pass adds 50 and each later pass doubles, so scoreRight 3 gives 50, 100, 200.
        // scoreRight 0 or less leaves 0. Past 26 passes the value no longer fits in an int and
        // wraps.
        for (short index = 0; index < scoreRight; index++) {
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
            actors[15].draw(0, 5, 120, 176, false, false);
            drawFrame(screenGraphics, 0, 93, 240, 151);
            drawText(gameFont[24], screenGraphics, 120, 112, 240, 19, 2, white);

            for (byte slot = 0; slot < 3; slot++) {
                drawText(gameFont[slot + 24], screenGraphics, 60, 147 + slot * 23, 240, 19, 2, white);
            }

            drawDigits(digitsImage, bestPart, 118, 150, 1, 0, screenGraphics);
            drawDigits(digitsImage, comboPart, 118, 173, 1, 0, screenGraphics);
            drawDigits(digitsImage, damagePart, 118, 195, 1, 0, screenGraphics);
            drawDigits(num06Image, totalPoints, 127, 219, 1, 0, screenGraphics);

            screenGraphics.drawImage(bonusImage, 69, 216, 0);
            drawSoftKeys(resultIndex);
        } else {
            actors[15].draw(0, 7, 120, 154, false, false);
            drawFrame(screenGraphics, 0, 0, 240, 320);

            if (levelZero) {
                drawTextLines(gameFont[14], screenGraphics, 30, 30, 180, 19, 0, 0xFFFFFF);
            } else {
                // Outside level mode 0, the bonus is dropped, so the score added on key 0x20000
                // below is 0.
                scoreSum = 0;
                drawTextLines(gameFont[15], screenGraphics, 30, 30, 180, 19, 0, 0xFFFFFF);
            }

            drawTextLines(gameFont[16], screenGraphics, 40, 130, 240, 19, 0, 0xFFFFFF);
            drawNumber(bonusA, screenGraphics, 123, 130, 0xFFFFFF);
            drawTextLines(gameFont[17], screenGraphics, 40, 150, 240, 19, 0, 0xFFFFFF);
            drawNumber(scoreRight, screenGraphics, 123, 150, 0xFFFFFF);
            drawTextLines(gameFont[18], screenGraphics, 40, 170, 240, 19, 0, 0xFFFFFF);

            if (levelZero) {
                drawNumber(scoreSum, screenGraphics, 123, 170, 0xFF0000);
            } else {
                drawNumber(0, screenGraphics, 123, 170, 0xFF0000);
            }

            drawTextLines(gameFont[19], screenGraphics, 40, 190, 240, 19, 0, 0xFFFFFF);

            if (levelZero) {
                drawNumber(scoreSum << 1, screenGraphics, 123, 190, 0xFFFFFF);
            } else {
                drawNumber(0, screenGraphics, 123, 190, 0xFFFFFF);
            }

            drawClippedImage(
                    backgroundImage2,
                    0,
                    0,
                    backgroundImage2.getWidth(),
                    backgroundImage2.getHeight() >> 1,
                    0,
                    2,
                    318 - (backgroundImage2.getHeight() >> 1),
                    0);

            if (levelZero) {
                drawClippedImage(
                        backgroundImage2,
                        0,
                        backgroundImage2.getHeight() >> 1,
                        backgroundImage2.getWidth(),
                        backgroundImage2.getHeight() >> 1,
                        0,
                        238 - backgroundImage2.getWidth(),
                        318 - (backgroundImage2.getHeight() >> 1),
                        0);
            }
        }

        // Once an exit is pending, input is ignored and each frame only waits for the dialog to
        // drain before closing the menu.
        if (hasFlag(64)) {
            if (exitRequested) {
                if (gameConfig.isEmpty()) {
                    closeMenu();
                }
                return;
            }
        } else if (hasFlag(16) && discardFlag) {
            if (gameConfig.isEmpty()) {
                closeMenu();
            }
            return;
        }

        // This is the only path that awards scoreSum. Setting exitRequested makes later frames
        // take the wait-and-close branch above, so the score is added once.
        if (!isKeyDown(0x10000) && !isKeyDown(0x100000) && !isKeyDown(0x200)) {
            if (isKeyDown(0x20000) && hasFlag(64) && levelZero) {
                gameState.addScore(scoreSum);
                gameConfig.addValue(9, scoreSum);
                exitRequested = true;
            }
            return;
        }

        // Flags are tested in this order, so 4 wins over 16 and 64 when several are set.
        if (hasFlag(4)) {
            gameState.addScore(totalPoints);
            animCounter = 0;
            setScreen(127);
            return;
        }

        if (hasFlag(16)) {
            gameState.addScore(totalPoints);
            removeMenuItem(pendingIndex);
            activeSlot = pickRandomItem();
            pendingIndex = activeSlot;

            if (itemList.size() > 0) {
                refreshItems();
                setScreen(9);
            } else {
                // With no items left, discardFlag routes later frames into the wait-and-close
                // branch above instead of handling keys again.
                discardFlag = true;
                gameConfig.addValue(10, 1000);
                gameState.addScore(1000);
            }
            return;
        }

        if (hasFlag(64)) {
            if (levelZero) {
                addFlags(32);
                removeMenuItem(pendingIndex);
                activeSlot = pickRandomItem();
                pendingIndex = activeSlot;

                // When the pool empties, it is rebuilt and selectedSlot is taken out before the
                // next pick.
                if (itemList.size() <= 0) {
                    initMenuItems();
                    removeMenuItem(selectedSlot);
                    activeSlot = pickRandomItem();
                    pendingIndex = activeSlot;
                }

                hpSnapshot = (short) (hpSnapshot + Actor.startValue / 10);
                refreshItems();
                setScreen(9);
            } else {
                gameConfig.addValue(9, 0);
                exitRequested = true;
            }
        }
    }

    /**
     * Each tileMapA row is {ticks, repeats}. stepDone is true for one frame after every ticks+1
     * frames, and that happens repeats times before the next row. Row {3, 2} therefore lasts 9
     * frames, the last one advancing the index.
     */
    private void updateTimeline() {
        checkRoundEnd();

        // Keys 0 and 1 held together start a round, but not while a sequence is running.
        if (keyStates[0] && keyStates[1] && !dragging) {
            beginRound();
            setScreen(65);
            idleTicks = 0;
        }

        if (dragging) {
            if (stepIndex < tileMapA.length) {
                if (stepCount < tileMapA[stepIndex][1]) {
                    if (stepTicks < tileMapA[stepIndex][0]) {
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

                    if (stepIndex >= tileMapA.length) {
                        dragging = false;
                        stepDone = true;
                    }
                }
            }

            // Rechecked because the last row clears dragging, which keeps stepIndex inside
            // frameTiles. frameTiles needs at least as many rows as tileMapA.
            if (dragging) {
                confirmed2 = true;
                frameTimer = frameTiles[stepIndex][0];
                animTick = frameTiles[stepIndex][1];
                lastKey = frameTiles[stepIndex][2];
            }
        }
    }

	private static void checkLevelGoal() {
        switch (levelMode) {
            case 0:
                if (Actor.isActive(Actor.firstActor) && Actor.firstActor.animEnded) {
                    setTransition(2, 1);
                    // Shift binds looser than +, so x is (120 + gameSpeed) << 8. 48640 is 190 << 8
                    // in the same 8-bit fixed point.
                    Actor.spawnEffect(8, 7, 120 + gameSpeed << 8, 48640, false);
                    Actor.enabled = false;
                    damageBonus += Actor.hud[8] / 12;
                    damageExtra += Actor.hud[0];
                }
                break;
            case 1:
                if (Actor.isActive(Actor.secondActor) && Actor.secondActor.animEnded) {
                    setTransition(3, 1);
                    Actor.spawnEffect(8, 9, 120 + gameSpeed << 8, 48640, false);
                    Actor.enabled = false;
                }
                break;
            case 2:
                if (Actor.isGrounded(Actor.secondActor) && Actor.secondActor.animEnded
                        && Actor.isGrounded(Actor.firstActor) && Actor.firstActor.animEnded) {
                    Actor.spawnEffect(8, 8, 120 + gameSpeed << 8, 48640, false);
                    Actor.enabled = false;
                }
                break;
            case 3:
                if (Actor.isActive(Actor.firstActor) && Actor.firstActor.animEnded) {
                    Actor.spawnEffect(8, 7, 120 + gameSpeed << 8, 48640, false);
                    Actor.enabled = false;
                }
                break;
            case 4:
                if (Actor.isGrounded(Actor.firstActor) && Actor.firstActor.animEnded) {
                    Actor.spawnEffect(8, 9, 120 + gameSpeed << 8, 48640, false);
                    Actor.enabled = false;
                }
                break;
        }
    }

	/**
	 * Counts down only while flag 2 is clear, no abort is set and cursorRow is 10. A tie gives
	 * mode 2. After the tie test, >= behaves as >, so mode 0 means hud[0] led and mode 1 means
	 * hud[1] led. aborted stops any further counting.
	 */
	private static void checkRoundEnd() {
        if (hasFlag(2) || aborted || cursorRow != 10) {
            return;
        }
        countdown--;
        if (countdown <= 0) {
            countdown = 0;
            if (Actor.hud[0] == Actor.hud[1]) {
                confirmed3 = true;
                levelMode = 2;
            } else if (Actor.hud[0] >= Actor.hud[1]) {
                levelMode = 0;
                Actor.hud[15]++;
            } else if (Actor.hud[0] < Actor.hud[1]) {
                levelMode = 1;
                Actor.hud[16]++;
            }
            dragging = false;
            aborted = true;
        }
	}

	static void startRound() {
        // aborted stays set, so checkRoundEnd does not count down until it is cleared.
        aborted = true;
        dragging = true;
        stepIndex = 0;
        stepTicks = 0;
        stepCount = 0;
        stepDone = true;
	}

	static void setFrame(int kind, int first, int second) {
        confirmed2 = true;
        frameTimer = kind;
        animTick = 0;
        lastKey = 0;
	}

	static boolean isTransitionDone() {
        if (dragging) {
            return stepDone;
        }
        return true;
	}

	// The image is a strip of ten equal-width digit glyphs, 0 to 9.
	static void drawDigits(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String text = Integer.toString(value);

        if (align == 0) {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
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

        // Records where the next glyph would have gone, after the loop's own spacing step.
        lastDrawX = x;
        // Restores the full 240x320 clip so later drawing is not confined to the last glyph.
        graphics.setClip(0, 0, 240, 320);
	}

	private static void resetGame() {
        // 160 makes the top and bottom bars meet on a 320-pixel screen, so the view starts fully
        // black.
        animCounter = 160;
        doorOpen = new boolean[2];
        cursorCol = 0;
        if (Actor.secondActor != null) {
            Actor.secondActor.resetState();
        }
        if (Actor.firstActor != null) {
            Actor.firstActor.resetState();
        }
	}

	private static void drawLetterbox() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, animCounter);
        screenGraphics.fillRect(0, 320 - animCounter, 240, animCounter);
	}

	private void updateIntro() {
        // Rising by 15 a frame from 160, the counter passes 320 after 11 frames. Until then the
        // bars stay fully closed.
        if (animCounter >= 320) {
            // A tie does not count toward hud[10].
            if (!confirmed3) {
                Actor.hud[10]++;
            }
            // hud[15] and hud[16] are the win counts for levelMode 0 and 1. The match continues
            // until either reaches 2.
            if (Actor.hud[15] < 2 && Actor.hud[16] < 2) {
                resetInput2();
                resetLevel();
                resetFlags();
                resetCamera();
                resetGame();
                setScreen(61);
            } else {
                stopMusic();
                if (Actor.hud[15] >= 2) {
                    refreshItems();
                    setScreen(9);
                    removeMenuItem(pendingIndex);
                    activeSlot = pickRandomItem();
                    pendingIndex = activeSlot;
                }
            }
        } else {
            animCounter += 15;
        }
	}

	private static void drawLetterboxFrame() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, animCounter);
        screenGraphics.fillRect(0, 320 - animCounter, 240, animCounter);
	}

	static void moveLeftPlayer() {
        Actor.firstActor.action = 39;
        switch (Actor.firstActor.kind) {
            case 0:
                // (gameSpeed + 350) << 8 puts this kind past the right edge, facing left.
                Actor.firstActor.posX = gameSpeed + 240 + 110 << 8;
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

	static void moveRightPlayer() {
        Actor.secondActor.action = 39;
        switch (Actor.secondActor.kind) {
            case 0:
                // (gameSpeed - 110) << 8 puts this kind past the left edge, facing right.
                Actor.secondActor.posX = gameSpeed - 110 << 8;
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
	 * Replaces every flag, whereas addFlags only ORs bits in.
	 */
	private static void setFlags(int flags) {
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
	private static void clearFlag(int flag) {
        stateFlags &= ~0x20;
	}

	static void initLevelData() {
        animFrame = packedData[0][0];
        // One block of animFrame frames is loaded per actor type.
        gridRows = Util.loadFrames(1, animFrame * Actor.typeCount);
	}

	/**
	 * Event 17 is re-enabled on every call. autoPlay turns on once counterTick reaches animFrame
	 * and is never turned off here.
	 */
	private static void advanceCounter() {
        counterTick++;
        eventSink.setEventEnabled(17, true);
        if (counterTick >= animFrame) {
            autoPlay = true;
        }
	}

	/**
	 * The border is always 242 px wide and the fill always 240, whatever width is passed. It
	 * leaves a 1-px yellow edge around the black fill.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xFFFF00);
        graphics.fillRect(x - 1, y - 1, 242, height + 2);
        graphics.setColor(0);
        graphics.fillRect(x, y, 240, height);
	}

	private Ticker findByHash(int hash) {
        for (byte index = 0; index < ((Object[]) null).length; index++) {
            if (((Ticker) null).getMode() == hash) {
                return null;
            }
        }
        return null;
	}

	private void collectByType(int type) {
        ((Vector) null).removeAllElements();
        for (int index = 0; index < ((Object[]) null).length; index++) {
            if (((Ticker) null).getFlag() == type) {
                ((Vector) null).addElement(new StringBuffer().append(((Ticker) null).getMode()).toString());
            }
        }
	}

	/**
	 * The same reset sequence that updateIntro runs before screen 61. Keep the two in step.
	 */
	private void resetAndStart() {
        resetInput2();
        resetLevel();
        resetFlags();
        resetCamera();
        resetGame();
        setScreen(61);
	}
}
