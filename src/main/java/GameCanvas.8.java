import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static GameMidlet midlet = null;
    private static DirectGraphics directGraphics;
    public static GameState gameState;
    public static Dialog gameConfig;
    private static Slots slots;
    public static Item[] items;
    static boolean initialized;
    private static String[] textLines;
    public static Level[] levels;
    static SpriteData[] sprites;
    static byte[] levelData;
    private static int spriteCount;
    static int tick;
    private static short[] animTable;
    static int stage;
    static int scrollX;
    public static int loadProgress;
    static boolean soundOn;
    static short[][] mapLayers;
    static boolean vibrateOn;
    static int timer;
    static boolean inputLocked;
    static short[][] spawnTable;
    static int screenState;
    static Graphics screenGraphics;
    private boolean keyGetTimer;
    private boolean hasBonus;
    private Actor backdropImage;
    private int slideOffset;
    private static int dragStep;
    private Image arrowImage;
    private boolean shopOpen;
    private Image animImage;
    private int cursorBaseX;
    private int cursorBaseY;
    private int cursorX2;
    private int cursorY;
    private int gridRows;
    private int gridCols;
    private int cellWidth;
    private int cellHeight;
    private Image coinImage;
    private Image boxDownImage;
    private Image labelImage;
    private int fadeTimer;
    private boolean buttonsVisible;
    private String[] tabNames;
    private boolean menuActive;
    private int tabIndex;
    private static short page;
    private static short animFrame2;
    private static short[] cursorFrameDelays;
    private boolean scrollActive;
    private boolean detailActive;
    private boolean arrowVisible;
    private int menuChoice;
    private boolean dispatchDirect;
    private int arrowOffset;
    private Image buttonImage2;
    private Image buttonImageB;
    private Image detailImage;
    private Image panelImage;
    static Image iconImage;
    private int itemIndex;
    static Image iconImageB;
    private static Vector itemNames;
    private static int scriptPressedKeys;
    private static int scriptDoubleTapKeys;
    private static int scriptHeldKeys;
    private static int heldKeys;
    private static int pressedKeys;
    private static int doubleTapKeys;
    private static int lastPressedKeys;
    private static int framesSincePress;
    private static int keyQueueFallback;
    private static int[] keyQueue;
    private static int queueTail;
    private static int queueHead;
    public static String[] strings;
    private static short[][] font;
    private static byte[] spriteFlags;
    static boolean fontLoaded;
    static char[][][] menuFont;
    static char[][][] gameFont;
    static int textCount;
    private static DataInputStream resourceStream;

    private void drawShop() {
        int playerMoney = gameState.getMoney();
        short numTabs = 0;

        // numTabs is the row count (rows of five, rounded up) minus two, which is the last page
        // the three visible rows can start on. Example: 17 items give 3 full rows plus 1, so 4
        // rows, so pages 1 and 2. With fewer than five items the division gives 0, the increment
        // is skipped and the clamp below gives 1. When buying, numTabs stays 0, since only selling
        // pages.
        if (!dispatchDirect && (numTabs = (short) (gameState.inventory.size() / 5)) != 0 && gameState.inventory.size() % 5 != 0) {
            numTabs++;
        }
        if (!dispatchDirect) {
            numTabs = (short) (numTabs - 2);
            if (numTabs <= 0) {
                numTabs = 1;
            }
        }
        clearScreen();
        drawBackground();
        setSpritePosition(backdropImage, 120 - slideOffset, 160);
        drawSoftKeys(0);
        drawHeader(120 - slideOffset, 45, 2);
        drawTiledBar(boxDownImage, 45, 70, 150, slideOffset);
        drawHeroSlots(slideOffset);
        if (!scrollActive) {
            drawTabs(slideOffset);
            drawTiledBar(labelImage, 42, 105, 155, slideOffset);
            setGridOrigin(44 - slideOffset, 110);
            gridCols = 5;
            gridRows = 3;
            drawGrid(gridRows, gridCols, 30 - slideOffset, 26, 0, 16711935, slideOffset);
            if (dispatchDirect) {
                drawItemGrid(screenGraphics, cursorBaseX, cursorBaseY, gridRows, gridCols, 30, 26, 0);
            } else {
                // page is 1-based, while the drawer takes a zero-based first row.
                gameState.drawInventory(screenGraphics, cursorBaseX, cursorBaseY, gridRows, gridCols, cellWidth, cellHeight, 0, 0, page - 1, slideOffset);
            }
            if (buttonsVisible) {
                // Columns use cellWidth and rows use the coin image height, matching the steps the
                // cursor moves by. Example: cellWidth 30, cursorX2 104, second row gives column 2,
                // row 1, index 7.
                itemIndex = (((cursorX2 - 44) / cellWidth) + (((cursorY - 110) / coinImage.getHeight()) * 5));
                screenGraphics.setColor(65280);
                // The source y is half the image height times the current entry, so each entry of
                // cursorFrameDelays picks one half-height frame.
                drawClippedImage(animImage, 0, 0 + (animImage.getHeight() >> 1) * cursorFrameDelays[animFrame2], animImage.getWidth(), animImage.getHeight() >> 1, 0, cursorX2, cursorY, 20);
                animFrame2++;
                if (animFrame2 > cursorFrameDelays.length - 1) {
                    animFrame2 = 0;
                }
                drawTiledBar(detailImage, 50, 223, 140, slideOffset);
                if (dispatchDirect) {
                    if (itemIndex >= 0 && itemIndex < itemNames.size()) {
                        Item item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
                        fadeTimer = drawTextPanel(screenGraphics, 84 + ((item.getTextIndex() - 1) << 1), 50, 190, 50, 225, 140, 50, 5251090);
                    }
                } else {
                    // The visible rows start at the current scroll page.
                    itemIndex += (page - 1) * 5;
                    if (itemIndex < gameState.inventory.size()) {
                        Item item = gameState.getInventoryItem(Integer.parseInt((String) gameState.inventory.elementAt(itemIndex)));
                        drawTextPanel(screenGraphics, 84 + ((item.getTextIndex() - 1) << 1), 50, 190, 50, 225, 140, 50, 5251090);
                    }
                }
            }
            if (detailActive) {
                screenGraphics.setColor(11259375);
                setSpritePosition(backdropImage, 120, 145);
                Dialog.drawBackdrop(screenGraphics, 0, 120);
                Item item;
                int playerMoney2;
                if (dispatchDirect) {
                    // itemIndex was range-checked when OK opened this view. It is not recomputed
                    // while the view is open, because buttonsVisible is false.
                    item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
                    playerMoney2 = item.getPrice();
                } else {
                    item = gameState.getInventoryItem(Integer.parseInt((String) gameState.inventory.elementAt(itemIndex)));
                    // Selling pays a tenth of the price, the same amount addMoney adds below.
                    playerMoney2 = item.getPrice() / 10;
                }
                screenGraphics.drawImage(coinImage, 40, 137, 20);
                item.drawIcon(42, 139, slideOffset);
                drawTextLines(gameFont[134], screenGraphics, 35 + (cellWidth << 1), 130, 40, dragStep, 0, 16777215);
                drawTextLines(gameFont[135], screenGraphics, 35 + (cellWidth << 1), 133 + cellHeight - 10 + 7, 40, dragStep, 0, 16777215);
                item.drawName(screenGraphics, 35 + (cellWidth << 2) - 20, 130, 240, 0, 16711680);
                drawCharImage(iconImage, playerMoney2, (35 + (cellWidth << 2)) - slideOffset - 20, 129 + cellHeight + 7, 1, 0, screenGraphics);
            }
        }
        drawCursorSprite(0);
        if (scrollActive) {
            drawTiledBar(panelImage, 75, 100, 80, slideOffset);
            drawTiledBar(panelImage, 45, 180, 150, slideOffset);
            drawText(gameFont[164], screenGraphics, 120 - slideOffset, 110, 240, 19, 2, 0);
            drawText(gameFont[165], screenGraphics, 120 - slideOffset, 140, 240, 19, 2, 0);
            if (arrowVisible) {
                // menuChoice is both the arrow's y offset and the selection: 0 opens buying, 32
                // opens selling.
                drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 85 + arrowOffset, 115 + menuChoice, 20);
                // arrowOffset cycles from 0 to 3, moving the arrow by that many pixels.
                if (arrowOffset < 4) {
                    arrowOffset++;
                    if (arrowOffset >= 4) {
                        arrowOffset = 0;
                    }
                }
            }
        }
        // Input is handled after drawing, so a state change shows from the next frame.
        if (shopOpen) {
            int index;
            if (scrollActive) {
                if (isKeyDown(65)) {
                    menuChoice = 0;
                } else if (isKeyDown(4098)) {
                    menuChoice = 32;
                } else if (isKeyDown(1114624)) {
                    if (menuChoice == 32) {
                        scrollActive = false;
                        menuActive = true;
                        dispatchDirect = false;
                        gameState.filterByType((byte) 0);
                        page = 1;
                        tabIndex = 0;
                    } else if (menuChoice == 0) {
                        scrollActive = false;
                        menuActive = true;
                        dispatchDirect = true;
                        tabIndex = 0;
                    }
                } else if (isKeyDown(131072)) {
                    arrowVisible = false;
                    shopOpen = false;
                }
            } else if (menuActive) {
                if (isKeyDown(260)) {
                    tabIndex--;
                    // tabIndex is clamped, and the list is rebuilt only when the tab actually
                    // changed. Buying tabs 0, 1 and 2 list item types 0, 1 and 4. Selling tabs use
                    // types 0, 1 and 5 through filterInventory.
                    if (tabIndex < 0) {
                        tabIndex = 0;
                    } else if (dispatchDirect) {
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
                } else if (isKeyDown(1032)) {
                    tabIndex++;
                    if (tabIndex > tabNames.length - 1) {
                        tabIndex = tabNames.length - 1;
                    } else if (dispatchDirect) {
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
                } else if (isKeyDown(1118722)) {
                    fadeTimer = 220;
                    buttonsVisible = true;
                    menuActive = false;
                    // The cursor starts on the first cell.
                    setCursor(44, 110);
                } else if (isKeyDown(131072)) {
                    scrollActive = true;
                    menuActive = false;
                }
            } else if (buttonsVisible) {
                if (isKeyDown(260)) {
                    fadeTimer = 220;
                    cursorX2 -= cellWidth;
                    // The cursor wraps across the five columns, from 44 to 44 + 4 × cellWidth.
                    if (cursorX2 < 44) {
                        cursorX2 = 44 + (cellWidth << 2);
                    }
                } else if (isKeyDown(1032)) {
                    fadeTimer = 220;
                    cursorX2 += cellWidth;
                    if (cursorX2 > 44 + (cellWidth << 2)) {
                        cursorX2 = 44;
                    }
                } else if (isKeyDown(65)) {
                    fadeTimer = 220;
                    // Past the top or bottom row, selling scrolls one row per press between page 1
                    // and numTabs. Buying has no paging.
                    if (cursorY > 110) {
                        cursorY -= coinImage.getHeight();
                    } else if (!dispatchDirect) {
                        page--;
                        if (page < 1) {
                            page = 1;
                        }
                    }
                } else if (isKeyDown(4098)) {
                    fadeTimer = 220;
                    if (cursorY < 110 + (coinImage.getHeight() << 1)) {
                        cursorY += coinImage.getHeight();
                    } else if (!dispatchDirect) {
                        page++;
                        if (page >= numTabs) {
                            page = numTabs;
                        }
                    }
                } else if (isKeyDown(1114624)) {
                    fadeTimer = 220;
                    if (dispatchDirect) {
                        if (itemIndex >= 0 && itemIndex < itemNames.size()) {
                            detailActive = true;
                            buttonsVisible = false;
                        }
                    } else if (itemIndex >= 0 && itemIndex < gameState.inventory.size()) {
                        detailActive = true;
                        buttonsVisible = false;
                    }
                } else if (isKeyDown(65536) || !isKeyDown(131072)) {
                }
                else {
                    buttonsVisible = false;
                    menuActive = true;
                    page = 1;
                }
            } else if (detailActive) {
                if (isKeyDown(1114624)) {
                    detailActive = false;
                    buttonsVisible = true;
                    if (dispatchDirect) {
                        Item i = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
                        // A purchase needs room and enough money. Without room nothing is shown;
                        // without enough money dialog text 0 is shown.
                        if (gameState.canAdd(i)) {
                            if (gameState.getMoney() >= i.getPrice()) {
                                gameState.addItem(i);
                                gameState.spendMoney(i.getPrice());
                                gameConfig.addPair(i.getId(), 1, (byte) 1);
                                if (hasBonus && hasFlag(4)) {
                                    gameState.shopBonus = true;
                                }
                                gameState.refresh();
                            } else {
                                gameConfig.addText(0, (byte) 1);
                            }
                        }
                    } else {
                        index = Integer.parseInt((String) gameState.inventory.elementAt(itemIndex));
                        Item i;
                        // A price of -1 marks an item that cannot be sold, which shows dialog text
                        // 1.
                        if ((i = gameState.getInventoryItem(index)).getPrice() != -1) {
                            gameState.addMoney(i.getPrice() / 10);
                            gameState.removeItem(index);
                            if (hasBonus && hasFlag(4)) {
                                gameState.shopBonus = true;
                            }
                            gameState.refresh();
                        } else {
                            gameConfig.addText(1, (byte) 1);
                        }
                        // The list is rebuilt and the cursor reset after every sell attempt, so
                        // itemIndex never points past a removed entry.
                        filterInventory();
                        setCursor(44, 110);
                    }
                } else if (isKeyDown(131072)) {
                    detailActive = false;
                    buttonsVisible = true;
                }
            }
        }
        screenGraphics.setColor(65280);
        drawTiledBar(buttonImage2, 50, 195, 140, slideOffset);
        screenGraphics.drawImage(buttonImageB, 60 - slideOffset, 199, 20);
        drawCharImage(iconImage, playerMoney, 80 - slideOffset, 200, 1, 0, screenGraphics);
    }

    private void filterInventory() {
        if (tabIndex == 0) {
            gameState.filterByType((byte) 0);
        } else if (tabIndex == 1) {
            gameState.filterByType((byte) 1);
        } else if (tabIndex == 2) {
            gameState.filterByType((byte) 5);
        }
    }

    private void loadResources() {
        try {
            // File layout: an unsigned short entry count, then a flag byte and an attribute long
            // per entry, then for each entry either a frame count or a sprite block.
            spriteFlags = new byte[spriteCount = (resourceStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin")))
                    .readUnsignedShort()];
            SpriteData.attributes = new long[spriteCount];

            for (int i = 0; i < spriteCount; i++) {
                spriteFlags[i] = resourceStream.readByte();
                SpriteData.attributes[i] = resourceStream.readLong();
            }
            sprites = new SpriteData[spriteCount];
            SpriteData.frameCounts = new int[spriteCount];
            for (int i2 = 0; i2 < spriteCount; i2++) {
                // A set high bit marks an entry that shares the sprite of an earlier entry.
                if ((spriteFlags[i2] & 0x80) != 0) {
                    // The low seven bits index the shared entry. It must come earlier because
                    // entries are filled in order, so only the first 128 entries can be shared.
                    sprites[i2] = sprites[spriteFlags[i2] & 0x7f];
                    SpriteData.frameCounts[i2] = resourceStream.readInt();
                } else {
                    // A two-byte field before each sprite block is read and discarded.
                    resourceStream.readUnsignedShort();
                    SpriteData as = new SpriteData();
                    sprites[i2] = as;
                    as.load(resourceStream);
                    SpriteData.frameCounts[i2] = as.frameCount;
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex3) {
            logError("CGame LoadingLogoRes", ex3);
        }
        resetInput();
        loadProperties();
        loadGameFont("/menufont.bin");
        loadStrings();
        // loadItems reads its records from font, so font must already hold them at this point.
        loadItems();
        gameState = new GameState();
        gameState.init();
        gameConfig = new Dialog();
        slots = new Slots((byte) 3);
    }

    private static void loadItems() {
        // font[73][0] holds the item count and the records follow from index 74. Each record is
        // nulled once used. Example: a count of 3 reads font[74] to font[76].
        short propCount = font[73][0];
        font[73] = null;
        items = new Item[propCount];
        for (short i = 0; i < items.length; i++) {
            int id = i + 74;
            items[i] = new Item(font[id]);
            font[id] = null;
        }
        iconImageB = createImageSafe("/props.img");
    }

    public static Item getItem(int itemID) {
        return items[itemID];
    }

    /**
     * itemNames is created once and reused for every list.
     */
    private static void buildItemList(int mode) {
        if (itemNames == null) {
            itemNames = new Vector();
        }
        itemNames.removeAllElements();
        for (int i = 0; i < items.length ; i++) {
            Item item = items[i];
            // Modes 0 to 4 match items of that type, mode 6 matches types 5 and 3, and any other
            // mode matches every item.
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
                // Only items priced above 0 are listed, except in mode 6, which also keeps items
                // priced 0 or less.
                if (item.getPrice() > 0) {
                    // Indices are stored as decimal strings, and callers parse them back with
                    // Integer.parseInt.
                    itemNames.addElement(i + "");
                } else if (mode == 6) {
                    itemNames.addElement(i + "");
                }
            }
        }
    }

    private void drawItemGrid(Graphics g, int baseX, int baseY, int rows, int cols, int iconX, int iconY, int index) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Icons sit on a fixed 30 by 26 grid, and only the first rows × cols names are
                // shown.
                int offset = (y * cols) + x;
                if (offset < itemNames.size()) {
                    Item item = items[Integer.parseInt((String) itemNames.elementAt(offset))];
                    item.drawIcon(baseX + 2 + x * 30 + 0, y * 26 + baseY + 2 + 0, slideOffset);
                }
            }
        }
    }

    /**
     * Script masks accumulate through the add methods until they are cleared here.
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

    /**
     * The player reads the real key state and every other actor reads the script masks.
     * inputLocked makes all three queries return false.
     */
    static boolean isDoubleTapped(Actor actor, int mask) {
        if (inputLocked) {
            return false;
        }
        if (actor == Actor.player) {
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

    static boolean isPressed(Actor actor, int mask) {
        if (inputLocked) {
            return false;
        }
        if (actor == Actor.player) {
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
        if (actor == Actor.player) {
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

    private static void resetKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        doubleTapKeys = 0;
        lastPressedKeys = 0;
        framesSincePress = 0;
        keyQueueFallback = 0;
        // The queue is emptied along with the key states.
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    // Ring buffer of six key states; returns false when it is full.
    private static boolean enqueueKey(int keys) {
        // One slot always stays empty so a full buffer can be told apart from an empty one. That
        // leaves five usable entries.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    private static void updateKeys() {
        int next;
        // Only one queued state is used per call, so a press and a release that arrive in the same
        // frame still show up on separate frames. When the queue is empty, the latest accumulated
        // state is reused.
        if (queueTail == queueHead) {
            next = keyQueueFallback;
        } else {
            int queued = keyQueue[queueHead];
            queueHead = (queueHead + 1) % 6;
            next = queued;
        }
        int keys = next;
        // Keys that were not down last frame count as pressed for this one frame only. heldKeys
        // then keeps the full state for the next comparison.
        pressedKeys = ~heldKeys & keys;
        heldKeys = keys;
        framesSincePress++;
        if (pressedKeys != 0) {
            // The same keys pressed again within four frames count as a double tap.
            if (lastPressedKeys != 0 && framesSincePress < 4 && lastPressedKeys == pressedKeys) {
                doubleTapKeys = pressedKeys;
                // Clearing lastPressedKeys stops a third quick tap from counting as another double
                // tap.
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

    /**
     * This tests pressedKeys, so it is true only on the frame the key went down, not while it
     * stays held.
     */
    public static boolean isKeyDown(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for the listed states, 0 for 126, 4 for 107, 108 and 124, and 1 otherwise.
     */
    private static int getResumeMenu() {
        if (screenState != 10 && screenState != 62 && screenState != 63 && screenState != 64 && screenState != 65 && screenState != 66 && screenState != 16 && screenState != 113) {
            if (screenState == 126) {
                return 0;
            }
            if (screenState != 107 && screenState != 108 && screenState != 124) {
                return 1;
            }
            return 4;
        }
        return -1;
    }

    protected final void keyPressed(int keyCode) {
        // While keyGetTimer is set, every key is swallowed. Only the two flags tested below clear
        // it, and outside screen states 11 and 9 they also open the resume menu.
        if (keyGetTimer) {
            if (keyCodeToFlag(keyCode) == 1048576 || keyCodeToFlag(keyCode) == 512) {
                if (screenState != 11 && screenState != 9) {
                    showMenu(getResumeMenu(), -1);
                }
                keyGetTimer = false;
            }
            return;
        }
        // While the dialog is visible, keys go to it and are not queued for the game.
        if (gameConfig.isVisible()) {
            gameConfig.update();
        } else {
            int newDirection = keyCodeToFlag(keyCode);
            // The queue stores the whole set of keys down, not only the new key. A state dropped
            // by a full queue is still kept in keyQueueFallback, which is read once the queue
            // drains.
            keyQueueFallback |= newDirection;
            enqueueKey(keyQueueFallback);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (!gameConfig.isVisible()) {
            int newDirection = keyCodeToFlag(keyCode);
            // XOR with -1 inverts the mask, so only the released key's bits are cleared.
            keyQueueFallback &= (newDirection ^ -1);
            enqueueKey(keyQueueFallback);
        }
    }

}
