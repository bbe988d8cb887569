import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens draw through the shared static screenGraphics. Each update method both paints a frame
 * and handles that frame's keys.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static GameState gameState;
	public static Dialog gameConfig;

	private static Slots animator;

	static byte[] byteTable;

	static short[] actorNext;

	static int activeHead;

	static int sceneIndex;

	static int cameraY;

	static int lives;

	static int actionCount;
	static int bufferSize;

	public static int creditCount;

	static int selectedSlot;
	static int activeSlot;
	static short attackSnapshot;

	static int lastKey;
	static boolean dragging;

	static short[][] frameTiles;

	static boolean confirmed3;

	static int cursorCol;

	static Graphics screenGraphics;

	static byte menuIndex;
	static byte menuIndex2;

	private boolean hasBonus;

	static Image backgroundImage2;

	private Actor backdropImage;

	private Image chooseBoxImg;

	private short dialogWidth;

	private int slideOffset;

	private boolean done;

	private boolean finished;

	private int mainMode;

	private int nextState;

	static byte heroChoice;

	private int pendingTimer;

	private byte titleCursor;

	private Image trainingModeChooseImg;

	private int tutorialIndex;

	private int panelFrame;

	private int menuChoice;

	private int dragStart;

	private static int dragStep;

	private int dragBaseX;
	private int dragBaseY;
	private int dragWidth;
	private int dragHeight;

	private int dragOffset;

	private int dragEnd;

	private int listState;

	private boolean imagesLoaded;

	private Image arrowImage;

	private String[] menuItems;

	private Image highlightImage;

	private static int columnIndex;

	private boolean heroPicked;

	private boolean enemyPicked;

	private boolean aiPicked;

	private Image animImage;

	private int cursorBaseX;
	private int cursorBaseY;
	private int cursorX2;
	private int cursorY;

	private Image coinImage;

	private Image heroItemsBack;

	private Image heroItemsChoose;

	private boolean drawBackdrop;

	private static int panelX;

	private static int panelOffset;

	private Image boxDownImage;

	private Image labelImage;

	private int fadeTimer;

	private boolean buttonsVisible;

	private boolean exitPending;

	private Image bannerImage;

	private short itemPriceA;

	private short columnOffset;

	private byte indexX;

	private byte indexY;

	private boolean menuActive;

	private boolean endAccepted;

	private int arrowTick;

	private int menuIndex3;

	private static short actionId;

	private boolean aiMenuOpen;

	private Image buttonImage2;

	private Image buttonImageB;

	private Image detailImage;

	private Image panelImage;

	static Image iconImage;

	private Image shopingStrImage;

	static Image iconImageB;

	public static String[] labels;

	static char[][][] gameFont;

	static char[][][] fontGlyphs;

	static int cursorX;

	private byte[] flagBytes;

	private boolean[] keyFlags;

	private static int keyCount;

	private int visitedIndex;

	private void updateTitleMenu() {
		clearScreen();
		drawBackground();
		setSpritePosition(backdropImage, 120 - slideOffset, 160);
		drawCursorSprite(2);
		// The gap is stored as a byte, so it wraps if the box image is 236 px tall or more.
		byte titleItemGap = (byte) (chooseBoxImg.getHeight() / 2 + 10);
		int i = 0;
		for (int shiftX = slideOffset; i < 2; i++) {
			drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - shiftX, 110 + i * titleItemGap,
					chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
			if (titleCursor == i)
				drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - shiftX, 110 + i * titleItemGap,
						chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
			drawText(gameFont[i + 25], screenGraphics, 120 - shiftX, 115 + i * 36, 240, 19, 2, 0);
		}

		drawSoftKeys(0);
		advanceCursor();
		// The screen change happens on a later frame than the key press. nextState is chosen by
		// the key handlers below, and the switch runs once both done and finished are set.
		if (done && finished) {
			setLayoutRow(0);
			switch (nextState) {
				case 0:
					openScreen(67);
					break;
				case 1:
					playMusic(11, -1);
					// One flag per two bytes, so 10 bytes give 5 flags. An odd trailing byte is
					// dropped.
					keyCount = flagBytes.length >> 1;
					keyFlags = new boolean[keyCount];
					visitedIndex = 0;
					// Cursor row 0 always starts at heroChoice 0 and level 2 with a reset match.
					// Row 1 keeps the stored heroChoice, clamped to 0..5.
					if (titleCursor != 0) {
						if (heroChoice < 0)
							heroChoice = 0;
						else if (heroChoice > 5)
							heroChoice = 5;
						selectedSlot = 0;
						if (heroChoice == 0) {
							gameState.resetMatch();
							activeSlot = 2;
							Actor.currentLevel = 2;
							openScreen(72);
						} else {
							selectedSlot = 0;
							// heroChoice fixes the opponent slot and level: 1 gives 1/2, 2 gives
							// 5/1, 3 gives 4/1, 4 gives 3/0, 5 gives 2/0. Choice 0 instead resets
							// the match and uses slot 2 at level 2.
							if (heroChoice == 1) {
								activeSlot = 1;
								Actor.currentLevel = 2;
							} else if (heroChoice == 2) {
								Actor.currentLevel = 1;
								activeSlot = 5;
							} else if (heroChoice == 3) {
								Actor.currentLevel = 1;
								activeSlot = 4;
							} else if (heroChoice == 4) {
								Actor.currentLevel = 0;
								activeSlot = 3;
							} else if (heroChoice == 5) {
								Actor.currentLevel = 0;
								activeSlot = 2;
							}
							openScreen(9);
						}
					} else {
						heroChoice = 0;
						Actor.currentLevel = 2;
						gameState.resetMatch();
						openScreen(72);
					}
					// Images are released and flags set after openScreen in both branches.
					releaseImages();
					setFlags(4);
					break;
				default:
					break;
			}
			titleCursor = 0;
		}

		// The title cursor has two rows and wraps at both ends.
		if (isKeyDown(65)) {
			titleCursor = (byte) (titleCursor - 1);
			if (titleCursor < 0)
				titleCursor = 1;
		} else if (isKeyDown(4098)) {
			titleCursor = (byte) (titleCursor + 1);
			if (titleCursor > 1)
				titleCursor = 0;
		} else if (isKeyDown(131072)) {
			// Choosing row 0 or 1 only records the target here. The actual change waits for the
			// transition in the block above.
			mainMode = 1;
			confirmStep();
			nextState = 0;
		} else if (isKeyDown(1114624)) {
			mainMode = 0;
			confirmStep();
			nextState = 1;
		}
	}

	private void paintTutorial(Graphics g) {
		clearScreen();
		drawBackground();
		setSpritePosition(backdropImage, 120, 160);
		drawCursorSprite(0);
		for (int j = 0; j < 3; j++) {
			drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2,
					125 + j * (chooseBoxImg.getHeight() / 2 + 15), chooseBoxImg.getWidth(),
					chooseBoxImg.getHeight() / 2, 0, 1, 0);
			drawImageFrame(trainingModeChooseImg, (240 - trainingModeChooseImg.getWidth() / 2) / 2,
					125 + j * (trainingModeChooseImg.getHeight() / 3 + 18), trainingModeChooseImg.getWidth() / 2,
					trainingModeChooseImg.getHeight() / 3, j, 1, 1);
		}
		int i = (240 - dialogWidth) / 2;
		drawTitleBanner(i, 75, 0, slideOffset);
		int k = (240 - chooseBoxImg.getWidth()) / 2;
		int m = 125 + tutorialIndex * (chooseBoxImg.getHeight() / 2 + 15);
		drawImageFrame(chooseBoxImg, k, m, chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
		k = (240 - trainingModeChooseImg.getWidth() / 2) / 2;
		m = 125 + tutorialIndex * (trainingModeChooseImg.getHeight() / 3 + 18);
		drawImageFrame(trainingModeChooseImg, k, m, trainingModeChooseImg.getWidth() / 2,
				trainingModeChooseImg.getHeight() / 3, tutorialIndex, 1, 1);
		drawSoftKeys(0);
		screenGraphics.setColor(16777215);
		String[] arrayOfString = {"1界面操作教学", "2游戏操作教学", "3试玩对战教学"};
		for (byte b1 = 0; b1 < arrayOfString.length; b1++) {
			g.drawString(arrayOfString[b1], b1 * 0 + 0, 18 + b1 * 18, 0);
		}
		if (isKeyDown(65)) {
			// tutorialIndex stays within 0..2, one per training entry.
			tutorialIndex = tutorialIndex - 1 < 0 ? 0 : tutorialIndex - 1;
		} else if (isKeyDown(4098)) {
			tutorialIndex++;
			tutorialIndex = tutorialIndex >= 2 ? 2 : tutorialIndex;
		} else if (isKeyDown(65536)) {
			if (tutorialIndex == 0) {
				releaseImages();
				animator.init();
				openScreen(110);
			} else if (tutorialIndex == 1) {
				releaseImages();
				openScreen(111);
			} else if (tutorialIndex == 2) {
				releaseImages();
				openScreen(112);
			}
		} else if (isKeyDown(131072)) {
			openScreen(67);
		}
		// debug selector for hero, enemy and AI difficulty
		String[] debugLines = {"主角ID=" + selectedSlot, "敌人ID=" + activeSlot, "AI难度=" + Actor.currentLevel};
		for (int j = 0; j < debugLines.length; j++) {
			if (j == pendingTimer) {
				screenGraphics.setColor(16711680);
			} else {
				screenGraphics.setColor(16777215);
			}
			screenGraphics.drawString(debugLines[j], 0, 0 + j * 18, 0);
		}
		// The debug rows keep selectedSlot and activeSlot within 0..5 and Actor.currentLevel
		// within 0..2. pendingTimer picks which row changes.
		if (isKeyDown(260)) {
			if (pendingTimer == 0) {
				selectedSlot--;
				if (selectedSlot < 0) {
					selectedSlot = 0;
				}
			} else if (pendingTimer == 1) {
				activeSlot--;
				if (activeSlot < 0) {
					activeSlot = 0;
				}
			} else if (pendingTimer == 2) {
				Actor.currentLevel--;
				if (Actor.currentLevel < 0) {
					Actor.currentLevel = 0;
				}
			}
		} else if (isKeyDown(1032)) {
			if (pendingTimer == 0) {
				selectedSlot++;
				if (selectedSlot > 5) {
					selectedSlot = 5;
				}
			} else if (pendingTimer == 1) {
				activeSlot++;
				if (activeSlot > 5) {
					activeSlot = 5;
				}
			} else if (pendingTimer == 2) {
				Actor.currentLevel++;
				if (Actor.currentLevel > 2) {
					Actor.currentLevel = 2;
				}
			}
		} else if (isKeyDown(65)) {
			pendingTimer--;
			if (pendingTimer < 0) {
				pendingTimer = 0;
			}
		} else if (isKeyDown(4098)) {
			pendingTimer++;
			if (pendingTimer > debugLines.length - 1) {
				pendingTimer = debugLines.length - 1;
			}
		} else if (!isKeyDown(131072) && isKeyDown(1049088)) {
			if (tutorialIndex == 0) {
				releaseImages();
				animator.init();
				openScreen(110);
			} else if (tutorialIndex == 1) {
				releaseImages();
				openScreen(111);
			} else if (tutorialIndex == 2) {
				releaseImages();
				openScreen(112);
			}
			openScreen(111);
		}
	}

	private static void clearScreen() {
		screenGraphics.setColor(0);
		// Layouts here assume a fixed 240x320 screen.
		screenGraphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Type 0 draws both soft-key labels, 1 draws only the one at x 2, and 2 draws only the one at
	 * x 206. Any other value draws nothing.
	 */
	private static void drawSoftKeys(int panelType) {
		// The clip is reset to the full screen before anything is drawn, even when no label is
		// drawn.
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

	private void drawScrollArrows(int i_shiftX) {
		// The upper arrow shows only when the list is scrolled away from its top.
		if (dragOffset != 0) {
			drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 4, (240 - arrowImage.getWidth()) / 2 - i_shiftX, 68 - arrowTick, 20);
		}
		// The lower arrow shows only while content extends past the bottom of the visible area.
		if (dragEnd > dragBaseY + dragHeight) {
			drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 7, (240 - arrowImage.getWidth()) / 2 - i_shiftX, 215 + arrowTick, 20);
		}
		// arrowTick cycles 0..3, so the arrows bob by up to 3 px.
		if (arrowTick < 4) {
			arrowTick++;
			if (arrowTick >= 4) {
				arrowTick = 0;
			}
		}
	}

	private void drawOptionMenu(int i_shiftX) {
		byte menuItemGap = (byte) (chooseBoxImg.getHeight() / 2 + 15);
		for (int i = 0; i < 2; i++) {
			drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - i_shiftX, 140 + i * menuItemGap,
					chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 0, 1, 0);
			if (menuChoice == i)
				drawImageFrame(chooseBoxImg, (240 - chooseBoxImg.getWidth()) / 2 - i_shiftX, 140 + i * menuItemGap,
						chooseBoxImg.getWidth(), chooseBoxImg.getHeight() / 2, 1, 1, 0);
			drawText(fontGlyphs[i + 156], screenGraphics, 120 - i_shiftX, 145 + i * 41, 240, 19, 2, 0);
		}
	}

	private void updateBattleList() {
		clearScreen();
		drawBackground();
		setSpritePosition(backdropImage, 120 - slideOffset, 160);
		drawCursorSprite(0);
		switch (dragStart) {
			case -1:
				int i = (240 - dialogWidth) / 2;
				drawTitleBanner(i, 30, 2, slideOffset);
				drawScrollArrows(slideOffset);
				screenGraphics.setClip(dragBaseX - slideOffset, dragBaseY, dragWidth + 20, dragHeight);
				int color = 0;
				int shix = dragBaseX - slideOffset;
				int titleY = dragBaseY - dragOffset;
				// Lines stack downward. The y returned by drawTextLines plus dragStep is where the
				// next line starts.
				for (int line = 0; line < 23; line++) {
					boolean isSelected = line == 1 | line == 23 | line == 26 | line == 29 |
							line == 32 | line == 35 | line == 38 | line == 41;

					color = isSelected ? 4063348 : 0;
					titleY = drawTextLines(fontGlyphs[line + 42], screenGraphics, shix, titleY, dragWidth + 15,
							dragStep, 0, color) + dragStep;
				}
				dragEnd = titleY;
				screenGraphics.setClip(0, 0, 240, 320);
				drawSoftKeys(panelFrame);
				break;
		}

		advanceCursor();
		// Nothing below runs until done is set, so input is ignored while the screen is still
		// sliding.
		if (!done) {
			return;
		}
		if (done && finished) {
			if (hasBonus) {
				dragEnd = 0;
				initMainSprite();
				hasBonus = false;
				openScreen(11);
				nextState = -1;
			} else {
				setLayoutRow(0);
				openScreen(7);
			}
			dragOffset = 0;
		}
		if (hasBonus) {
			switch (dragStart) {
				case -1:
					if (isKeyDown(65)) {
						// Scrolling up stops at offset 0, the top of the list.
						dragOffset -= dragStep;
						if (dragOffset < 0) {
							dragOffset = 0;
						}
					} else if (isKeyDown(4098)) {
						// Scrolling down is allowed only while the content bottom is still below
						// the visible area.
						if (dragEnd > dragBaseY + dragHeight) {
							dragOffset += dragStep;
						}
					} else if (isKeyDown(131072)) {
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
					if (isKeyDown(65)) {
						dragOffset -= dragStep;
						if (dragOffset < 0) {
							dragOffset = 0;
						}
					} else if (isKeyDown(4098)) {
						if (dragEnd > dragBaseY + dragHeight) {
							dragOffset += dragStep;
						}
					} else if (isKeyDown(131072)) {
						mainMode = 1;
						confirmStep();
					}
					break;
			}
		}
	}

	private void updateSkillList() {
		clearScreen();
		drawBackground();
		setSpritePosition(backdropImage, 120 - slideOffset, 160);
		drawCursorSprite(0);
		switch (listState) {
			case -1:
				int i = (240 - dialogWidth) / 2;
				drawTitleBanner(i, 30, 3, slideOffset);
				drawScrollArrows(slideOffset);
				screenGraphics.setClip(dragBaseX - slideOffset - 5, dragBaseY, dragWidth + 20 + 5, dragHeight);
				int m = 120 - slideOffset;
				int n = dragBaseY - dragOffset;
				for (int j = 0; j < 7; j++) {
					int lineEnd;
					if (j + 9 == 15 || j + 9 == 13) {
						// glyphs laid out 14 to a row, 10 px apart, the last row centred
						char[][] glyphs = gameFont[j + 9];
						// With 31 glyphs this gives 2 full rows and a remainder of 3.
						int rowCount = glyphs.length / 14;
						int remainder = glyphs.length % 14;
						int startY = n;
						int rowStartX = m - 70;
						int glyphX = 0;
						for (int row = 0; row < rowCount; row++) {
							glyphX = rowStartX;
							for (int col = 0; col < 14; col++) {
								drawGlyph(glyphs[col + row * 14], screenGraphics, glyphX, startY, 0);
								glyphX += 10;
							}
							startY += dragStep;
						}
						if (remainder != 0) {
							// The remainder row is centred on m. For example, 3 glyphs span 30 px,
							// so they start 15 px left of m.
							glyphX = m - (remainder * 10 >> 1);
							for (int index = glyphs.length - remainder; index < glyphs.length; index++) {
								drawGlyph(glyphs[index], screenGraphics, glyphX, startY, 0);
								glyphX += 10;
							}
						}
						// cursorX ends just past the last glyph drawn, or at 0 if the line has no
						// glyphs.
						cursorX = glyphX;
						lineEnd = startY;
					} else {
						lineEnd = drawTextLines(gameFont[j + 9], screenGraphics, m, n, 140, dragStep, 2, 0);
					}

					// Each block starts one dragStep below where the previous one ended. The final
					// n becomes dragEnd, the content bottom used to limit scrolling.
					n = lineEnd + dragStep;
				}
				dragEnd = n;
				screenGraphics.setClip(0, 0, 240, 320);
				drawSoftKeys(panelFrame);
				break;
		}

		advanceCursor();
		if (!done) {
			return;
		}
		if (done && finished) {
			dragEnd = 0;
			dragOffset = 0;
			setLayoutRow(0);
			openScreen(7);
		}
		switch (listState) {
			case -1:
				if (isKeyDown(65)) {
					dragOffset -= dragStep;
					if (dragOffset < 0) {
						dragOffset = 0;
					}
				} else if (isKeyDown(4098)) {
					if (dragEnd > dragBaseY + dragHeight) {
						dragOffset += dragStep;
					}
				} else if (isKeyDown(131072)) {
					mainMode = 1;
					confirmStep();
				}
				break;
		}
	}

	private void loadImages2() {
		try {
			// arrowImage and bannerImage are loaded only when null, so they persist across calls.
			// The other images are reloaded every time.
			if (arrowImage == null) {
				arrowImage = Image.createImage("/arrow.img");
			}
			boxDownImage = createImageSafe("/boxdown.img");
			labelImage = createImageSafe("/shopdownmin.img");
			highlightImage = createImageSafe("/large2Title.img");
			animImage = createImageSafe("/chooseBox2.img");
			coinImage = createImageSafe("/itmesBox.img");
			buttonImage2 = createImageSafe("/MoneyBack.img");
			buttonImageB = createImageSafe("/MoneyICON.img");
			detailImage = createImageSafe("/itmesTipBack.img");
			panelImage = createImageSafe("/shopBack.img");
			iconImage = createImageSafe("/Num01.img");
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

	private void drawHeroSlots(int i_shiftX) {
		// Nothing is drawn until loadImages2 has run.
		if (imagesLoaded) {
			for (int i = 0; i < 3; i++) {
				if (i == columnIndex) {
					screenGraphics.setColor(16711680);
					drawImageFrame(highlightImage, 55 + i * 50 - i_shiftX, 72, highlightImage.getWidth() / 2,
							highlightImage.getHeight() / 3, i, 1, 0);
				} else {
					screenGraphics.setColor(65280);
					drawImageFrame(highlightImage, 55 + i * 50 - i_shiftX, 72, highlightImage.getWidth() / 2,
							highlightImage.getHeight() / 3, i, 1, 1);
				}
			}
			// The arrow animation plays only while no sub-menu of this screen is open.
			if (!(heroPicked | enemyPicked | aiPicked)) {
				drawArrowAnimation(0, slideOffset);
			}
		}
	}

	private void updateHeroSelect() {
		clearScreen();
		drawHeroSlots(slideOffset);
		int[] items = {102, 103, 105};
		switch (columnIndex) {
			case 0:
				paintMainMenu();
				break;
			case 1:
				drawBackdrop = false;
				paintItemList();
				break;
			case 2:
				drawBackdrop = false;
				updateScreen();
				break;
		}

		advanceCursor();
		if (!done) {
			return;
		}
		if (done && finished) {
			setLayoutRow(0);
			clearHeroImages();
			openScreen(11);
			nextState = -1;
		}
		if (isKeyDown(260)) {
			columnIndex--;
			if (columnIndex < 0) {
				columnIndex = 0;
			} else if (columnIndex == 1) {
				gameState.setPage((byte) 0);
			}
		} else if (isKeyDown(1032)) {
			columnIndex++;
			// The right limit comes from menuItems, so menuItems must be set before this screen
			// takes input.
			if (columnIndex > menuItems.length - 1) {
				columnIndex = menuItems.length - 1;
			} else if (columnIndex == 1) {
				gameState.setPage((byte) 0);
			}
		} else if (isKeyDown(1118722)) {
			switch (columnIndex) {
				case 0:
					openScreen(items[0]);
					heroPicked = true;
					buttonsVisible = true;
					exitPending = true;
					drawBackdrop = true;
					setCursor(50, 100);
					itemPriceA = 0;
					columnOffset = 0;
					indexY = 0;
					indexX = 0;
					break;
				case 1:
					openScreen(items[1]);
					enemyPicked = true;
					menuActive = true;
					menuIndex3 = 0;
					endAccepted = true;
					setCursor(44, 110);
					gameState.setPage((byte) 0);
					indexY = 0;
					indexX = 0;
					actionId = 1;
					break;
				case 2:
					openScreen(items[2]);
					aiPicked = true;
					aiMenuOpen = true;
					menuIndex3 = 0;
					break;
				case 3:
					break;
			}
		} else if (isKeyDown(131072)) {
			if (hasBonus) {
				mainMode = 1;
				confirmStep();
			} else {
				columnIndex = 0;
				openScreen(107);
			}
		}
	}

	private void setCursor(int x, int y) {
		cursorX2 = x;
		cursorY = y;
	}

	private void setGridOrigin(int x, int y) {
		cursorBaseX = x;
		cursorBaseY = y;
	}

	private void drawGrid(int cols, int rows, int cellW, int cellH, int gap, int color, int shiftX) {
		screenGraphics.setColor(color);
		// The outer loop steps across by the rows count and the inner loop steps down by the cols
		// count. With cellW 40 and gap 4, cells sit at x offsets 0, 44, 88.
		for (int x = 0; x < rows; x++) {
			for (int y = 0; y < cols; y++) {
				// drawBackdrop picks the hero-items background; otherwise the item box image is
				// used.
				if (drawBackdrop) {
					screenGraphics.drawImage(heroItemsBack, cursorBaseX + x * cellW + x * gap - shiftX, y * cellH + cursorBaseY + y * gap, 0x4 | 0x10);
				} else {
					screenGraphics.drawImage(coinImage, cursorBaseX + x * cellW + x * gap - shiftX, y * cellH + cursorBaseY + y * gap, 0x4 | 0x10);
				}
			}
		}
	}

	/**
	 * The first cell uses the left half of the image and the last cell uses the left half again
	 * with transform 2. Every cell between uses the right half. With count 1 only the first cell
	 * is drawn; with count 0 nothing is.
	 */
	private static void drawTiledBar(Image image, int x, int y, int width, int shiftX) {
		// One cell is half the image wide, so a 20-px image over width 100 gives 10 cells. An
		// image narrower than 2 px makes the divisor zero and throws ArithmeticException.
		int count = width / (image.getWidth() / 2);
		for (int i = 0; i < count; i++) {
			if (i == 0) {
				drawClippedImage(image, 0, 0, image.getWidth() / 2, image.getHeight(), 0, x - shiftX, y, 0x4 | 0x10);
			} else if (i == count - 1) {
				drawClippedImage(image, 0, 0, image.getWidth() / 2, image.getHeight(), 2, x + (count - 1) * (image.getWidth() / 2) - shiftX, y, 0x4 | 0x10);
			} else {
				drawClippedImage(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), 0, x + i * (image.getWidth() / 2) - shiftX, y, 0x4 | 0x10);
			}
		}
	}

	private int drawTextPanel(Graphics g, int i_textId, int i_buttonWidth, int i_buttonHigh, int i_buttonIndex, 
		int posiY, int dragBaseX, int dragStep, int i_direction) {
		// Each glyph is taken as 16 px wide, so 5 glyphs give 80 px.
		int stringWidth = fontGlyphs[i_textId].length << 4;
		int stringHeight = 19;
		// scrolling text restarts at the right edge once it has left the panel
		panelX = fadeTimer;
		panelX -= panelOffset;
		// Wraps once the text's right edge passes x 50, the panel's left clip edge. With 80 px of
		// text that happens when panelX drops below -30.
		if (panelX + stringWidth < 50) {
			panelX = 190;
		}
		// The caller's clip is saved here and restored after drawing, so the fixed 140x50 panel
		// clip does not leak into later drawing.
		int btnX = g.getClipX();
		int btnY = g.getClipY();
		int btnWidth = g.getClipWidth();
		int btnHeight = g.getClipHeight();
		g.setClip(50, 225, 140, 50);
		drawTextLines(fontGlyphs[i_textId], g, panelX, 225, 960, stringHeight, 0, i_direction);
		g.setClip(btnX, btnY, btnWidth, btnHeight);
		return panelX;
	}

	private static void drawCenteredItem(int i_price, int i_info, int i_index) {
		drawText(fontGlyphs[i_index + 158], screenGraphics, i_price, 45, 240, 19, 2, 0);
	}

}
