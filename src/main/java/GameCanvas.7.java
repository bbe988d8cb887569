import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static boolean active = true;
  public static GameState gameState;
  public static GameConfig gameConfig;
  public static Item[] items;
  static boolean paused;
  public static Layer[] layers;
  static AnimatedSprite[] actors;
  static byte[] resourceData;
  static int tickCount;
  static int subState;
  static int phase;
  public static int screenId;
  static boolean soundEnabled;
  static int selectedSlot;
  static int activeSlot;
  static boolean dirty;
  static short[][] tables;
  private static int menuState;
  static Graphics screenGraphics;
  private boolean hasBonus;
  static Image backgroundImage2;
  private Actor backdropImage;
  private int slideOffset;
  private static int dragStep;
  private boolean imagesLoaded;
  private Image arrowImage;
  private Image highlightImage;
  private static int columnIndex;
  private boolean heroPicked;
  private boolean shopVisible;
  private Image animImage;
  private int cursorBaseX;
  private int cursorBaseY;
  private int cursorX2;
  private int cursorY;
  private int boxWidth;
  private int boxHeight;
  private int cellWidth;
  private int cellHeight;
  private Image coinImage;
  private Image heroItemsChoose;
  private boolean drawBackdrop;
  private Image boxDownImage;
  private Image labelImage;
  private Image selectedSlotImage;
  private int fadeTimer;
  private boolean buttonsVisible;
  private boolean enemyPicked;
  private boolean inSubMenu;
  private int[] tilePos;
  private Image bannerImage;
  private short itemPriceA;
  private short columnOffset;
  private byte indexX;
  private byte indexY;
  private String[] menuLabels;
  private boolean menuActive;
  private boolean endAccepted;
  private int arrowTick;
  private int slideY;
  private int menuIndex3;
  private static short actionId;
  private boolean confirmMode;
  private static short animFrame2;
  private static short[] cursorFrameDelays;
  private static boolean inDetailView;
  private Image buttonImage2;
  private Image buttonImageB;
  private Image detailImage;
  static Image iconImage;
  private int itemIndex;
  private Image shopingStrImage;
  static Image overlayImage;
  private static Vector itemNames;
  static int pendingAction;
  static boolean needsRepaint;
  static char[][][] fontGlyphs;
  static int textCount;

  private static final int TEXT_LINE_FACTOR = 2;
  private static final int TEXT_LINE_SPACING_FACTOR = 19;

  /**
   * Paints the equip screen and handles its keys in the same call. Key handling runs after
   * drawing, so a move shows on the next paint.
   */
  private void paintMainMenu()
  {
    int coinCount = gameState.getMoney();
    clearScreen();
    drawBackground();
    setSpritePosition(backdropImage, 120 - slideOffset, 160);

    drawActorNode(0);
    drawCenteredItem(120 - slideOffset, 45, 0);

    tilePos[0] = cursorX2;
    tilePos[1] = cursorY;
    drawTiledBar(bannerImage, 45, 95, 150, slideOffset);
    drawTiledBar(boxDownImage, 45, 70, 150, slideOffset);
    drawHeroSlots(slideOffset);
    drawSoftKeys(0);
    drawBackdrop = false;

    setGridOrigin(45, 170);
    boxHeight = 5;
    boxWidth = 1;
    drawGrid(boxWidth, boxHeight, cellWidth, cellHeight, 0x000000, 0xff00ff, slideOffset);
    gameState.drawInventory(screenGraphics, cursorBaseX, cursorBaseY, boxWidth, boxHeight, cellWidth, cellHeight, 0x000000, columnOffset, 0, slideOffset);

    // Index into the 2x2 slot grid, two cells per row. indexY 1, indexX 0 gives tile 2. Tiles 0
    // and 1 are the top row and select side 0; tiles 2 and 3 select side 1.
    int selTile = (indexY << 1) + indexX;

    if (inSubMenu)
    {
      if (buttonsVisible)
      {
        // The summed index can point past the list, so it is range-checked before the lookup.
        int costIdx = itemPriceA + columnOffset;
        screenGraphics.setColor(0xff00);
        drawTiledBar(detailImage, 50, 223, 140, slideOffset);
        if (costIdx >= 0 && costIdx < gameState.itemIds.size())
        {
          // itemIds holds decimal strings. parseInt throws NumberFormatException on anything else.
          int configIdx = Integer.parseInt((String) gameState.itemIds.elementAt(costIdx));
          int stringIdx = gameState.getItem(configIdx).getTextId();
          // Each text id takes two glyph entries starting at 84. Text id 3 gives entry 84 + 2*2 =
          // 88. The same formula is used in every paint method here.
          fadeTimer = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (stringIdx - 1), 50, 190, 50, 225, 140, 50, 0x502012);
        }
      }
    }
    else
    {
      if (heroPicked)
      {
        drawTiledBar(detailImage, 50, 223, 140, slideOffset);
        if (gameState.equipped[selTile] != null)
        {
          int stringIdx = gameState.equipped[selTile].getTextId();
          fadeTimer = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (stringIdx - 1), 50, 190, 50, 225, 140, 50, 0x502012);
        }
      }
    }

    drawBackdrop = true;

    setGridOrigin(50, 100);
    drawGrid(2, 1, cellWidth, cellHeight, 0x000005, 0xff00ff, slideOffset);

    setGridOrigin(158, 100);
    drawGrid(2, 1, cellWidth, cellHeight, 0x000005, 0xff00ff, slideOffset);

    if (heroPicked)
    {
      screenGraphics.setColor(0xff00);
      // A y of 170 or more means the cursor is on the inventory row, whose grid starts at y 170.
      // Smaller values mean it is on the two slot grids at y 100.
      if (cursorY >= 170)
      {
        // animImage holds two frames stacked vertically. Each cursorFrameDelays entry picks the
        // upper (0) or lower (1) half, and any other value reads outside the image.
        drawClippedImage(animImage, 0, 0 + (animImage.getHeight() >> 1) * cursorFrameDelays[animFrame2], animImage.getWidth(), animImage.getHeight() >> 1, 0, cursorX2, cursorY, Graphics.LEFT | Graphics.TOP);
        // The cursor animation advances one entry per paint and wraps to 0 after the last one.
        if (++animFrame2 > cursorFrameDelays.length - 1)
        {
          animFrame2 = 0;
        }
      }
      else
      {
        screenGraphics.drawImage(heroItemsChoose, cursorX2 - 2, cursorY - 2, Graphics.LEFT | Graphics.TOP);
      }
      drawTiledBar(buttonImage2, 50, 200, 140, slideOffset);
      screenGraphics.drawImage(buttonImageB, 60, 205, Graphics.LEFT | Graphics.TOP);
      // coinCount was read at the top of this paint, so money spent during this frame shows on the
      // next one.
      drawNumber(iconImage, coinCount, 80, 205, 1, 0, screenGraphics);
    }

    gameState.drawOverlay(screenGraphics, slideOffset);

    if (heroPicked)
    {
      if (enemyPicked)
      {
        // Key masks are tested in pairs with the non-short-circuit "|", so both masks are always
        // checked. The branch order decides which action wins when several keys are held at once.
        if (isKeyPressed(4) | isKeyPressed(256))
        {
          fadeTimer = 220;
          // With only two slot columns, at x 50 and 158, left and right both toggle between them.
          if (cursorX2 == 50)
          {
            cursorX2 = 158;
            indexX = 1;
          }
          else if (cursorX2 == 158)
          {
            cursorX2 = 50;
            indexX = 0;
          }
        }
        else if (isKeyPressed(8) | isKeyPressed(1024))
        {
          fadeTimer = 220;
          if (cursorX2 == 50)
          {
            cursorX2 = 158;
            indexX = 1;
          }
          else if (cursorX2 == 158)
          {
            cursorX2 = 50;
            indexX = 0;
          }
        }
        else if (isKeyPressed(1) | isKeyPressed(64))
        {
          fadeTimer = 220;
          if (cursorY > 100)
          {
            cursorY = 100;
            indexY = 0;
          }
        }
        else if (isKeyPressed(2) | isKeyPressed(4096))
        {
          fadeTimer = 220;
          if (cursorY <= 105 + cellHeight)
          {
            cursorY = 105 + cellHeight;
            indexY = 1;
          }
        }
        else if (isKeyPressed(1048576) | isKeyPressed(512) | isKeyPressed(65536))
        {
          fadeTimer = 220;
          if (selTile == 0 || selTile == 1)
          {
            gameState.selectSide((byte)0);
          }
          else
          {
            gameState.selectSide((byte)1);
          }

          // After a slot is chosen, the cursor jumps to the start of the inventory row, which
          // matches the grid origin set at 111.
          cursorX2 = 45;
          cursorY = 170;
          enemyPicked = false;
          inSubMenu = true;
        }
        else if (isKeyPressed(131072))
        {
          buttonsVisible = false;
          indexY = indexX = 0;
        }
      }
      else
      {
        if (inSubMenu)
        {
          if (isKeyPressed(4) | isKeyPressed(256))
          {
            fadeTimer = 220;
            if (cursorX2 > 45)
            {
              cursorX2 -= cellWidth;
              if (cursorX2 <= 45)
              {
                cursorX2 = 45;
              }
            }
            // itemPriceA is the visible column, 0..4, and columnOffset is the scroll. Their sum is
            // the list index used at 123 and 322. Stepping past either edge scrolls the row
            // instead of moving the column.
            itemPriceA -= 1;
            if (itemPriceA < 0)
            {
              itemPriceA = 0;
              columnOffset -= 1;
              if (columnOffset < 0)
              {
                columnOffset = 0;
              }
            }
          }
          else if (isKeyPressed(8) | isKeyPressed(1024))
          {
            fadeTimer = 220;
            if (cursorX2 >= 45)
            {
              cursorX2 += cellWidth;
              if (cursorX2 >= 165)
              {
                cursorX2 = 165;
              }
            }
            itemPriceA += 1;
            if (itemPriceA > 4)
            {
              itemPriceA = 4;
              columnOffset += 1;

              // Highest allowed scroll for the five-cell inventory row. It is the list size minus
              // five, never below zero, plus one once the list has at least five entries. A list
              // of 3 gives 0, so a short list never scrolls.
              short num = (short)(gameState.itemIds.size() - 5);
              if (num < 0)
              {
                num = 0;
              }
              if (gameState.itemIds.size() >= 5)
              {
                num += 1;
              }
              if (columnOffset > num)
              {
                columnOffset = num;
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
            fadeTimer = 220;
            cursorX2 = 50;
            cursorY = 100;
            enemyPicked = true;
            inSubMenu = false;

            // The chosen index is read before the scroll state is reset, so the item equipped is
            // the one shown under the cursor.
            int costIdx = itemPriceA + columnOffset;
            gameState.equipItem(costIdx, selTile);
            // Scroll and cursor are reset so the inventory reopens at its first item.
            itemPriceA = (short)(columnOffset = 0);
            indexX = indexY = 0;
          }
          else if (isKeyPressed(131072))
          {
            cursorX2 = 50;
            cursorY = 100;
            enemyPicked = true;
            inSubMenu = false;
            columnOffset = (itemPriceA = 0);
            indexX = indexY = 0;
          }
        }
      }
    }
  }


  private void drawArrows(int row, int offset)
  {
    switch (row)
    {
      case 0:
        // arrowTick cycles 0, 1, 2. The left arrow moves right by the tick and the right arrow
        // moves left by it, so the pair pulses inward. Row 0 spaces its positions 50 pixels apart
        // and row 1 spaces them 48 apart.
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
        screenGraphics.drawImage(arrowImage, 50 + (slideY + menuIndex3 * 48) - offset, 93, Graphics.RIGHT | Graphics.TOP);
        drawClippedImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 90 - slideY + menuIndex3 * 48 - offset, 93, Graphics.LEFT | Graphics.TOP);
        if (slideY < 3)
        {
          slideY += 1;
          if (slideY >= 3)
          {
            slideY = 0;
          }
        }
        break;

      default:
        break;
    }
  }

  private void drawTabs(int offset)
  {
    screenGraphics.setColor(0x000000);
    for (int i2 = 0; i2 < 3; i2++)
    {
      if (menuActive && i2 == menuIndex3)
      {
        drawTiledBar(selectedSlotImage, 54 + i2 * 49, 91, 35, slideOffset);
      }
      // shopingStrImage is two columns by three rows. The right half is the plain label for tab i,
      // and the left half is drawn over it for the active tab. Tab i is centred at x 69 + 49*i.
      drawClippedImage(shopingStrImage, shopingStrImage.getWidth() >> 1, 0 + i2 * (shopingStrImage.getHeight() / 3), shopingStrImage.getWidth() >> 1, shopingStrImage.getHeight() / 3, 0, 69 + i2 * 49 - offset, 98, Graphics.HCENTER | Graphics.VCENTER);

      if (menuActive && menuIndex3 == i2)
      {
        drawClippedImage(shopingStrImage, 0, 0 + i2 * (shopingStrImage.getHeight() / 3), shopingStrImage.getWidth() >> 1, shopingStrImage.getHeight() / 3, 0, 69 + i2 * 49 - offset, 98, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    if (menuActive && !buttonsVisible)
    {
      drawArrows(1, slideOffset);
    }
  }


  /**
   * Paints the shop list with its tabs and the upgrade confirm panel, then handles keys for
   * whichever of the tab, grid or confirm modes is active.
   */
  private void paintItemList()
  {
    int coinCount = gameState.getMoney();

    // Page count is the ceiling of size / 5, except that fewer than five items give 0. With 12
    // items this gives 2 + 1 = 3.
    short pageCount = (short)(gameState.itemIds.size() / 5);
    if (pageCount != 0 && gameState.itemIds.size() % 5 != 0)
    {
      pageCount++;
    }
    // Scroll limit for actionId, never below 1. With 20 items, pageCount 4 gives limit 2.
    short lastPage = (short)(pageCount - 2);
    if (lastPage <= 0)
    {
      lastPage = 1;
    }

    clearScreen();
    drawBackground();

    setSpritePosition(backdropImage, 120 - slideOffset, 160);

    drawActorNode(0);
    drawCenteredItem(120 - slideOffset, 45, 1);
    drawTiledBar(boxDownImage, 45, 70, 150, slideOffset);
    drawHeroSlots(slideOffset);

    drawTiledBar(labelImage, 42, 105, 155, slideOffset);
    drawTabs(slideOffset);

    setGridOrigin(44, 110);
    boxHeight = 5;
    boxWidth = 3;
    drawGrid(boxWidth, boxHeight, 30, 26, 0x000000, 0xff00ff, slideOffset);

    drawSoftKeys(0);

    if (shopVisible)
    {
      drawTiledBar(buttonImage2, 50, 195, 140, slideOffset);
      screenGraphics.drawImage(buttonImageB, 60 - slideOffset, 199, Graphics.LEFT | Graphics.TOP);

      drawTiledBar(detailImage, 50, 223, 140, slideOffset);
      drawNumber(iconImage, coinCount, 80 - slideOffset, 200, 1, 0, screenGraphics);
    }

    gameState.drawInventory(screenGraphics, cursorBaseX, cursorBaseY, boxWidth, boxHeight, cellWidth, cellHeight, 0, 0, actionId - 1, slideOffset);

    if (buttonsVisible)
    {
      // index of the selected cell, counting five cells per row and per scrolled page
      itemIndex = (cursorX2 - 44) / cellWidth + ((cursorY - 110) / coinImage.getHeight()) * 5 + (actionId - 1) * 5;
      // Empty cells give an index past the list, so a lookup only happens when the index is inside
      // it.
      if (itemIndex < gameState.itemIds.size())
      {
        int configIdx = Integer.parseInt((String) gameState.itemIds.elementAt(itemIndex));
        int stringIdx = gameState.getItem(configIdx).getTextId();
        fadeTimer = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (stringIdx - 1), 50, 190, 50, 225, 140, 50, 0x502012);
      }
      drawClippedImage(animImage, 0, 0 + (animImage.getHeight() >> 1) * cursorFrameDelays[animFrame2], animImage.getWidth(), animImage.getHeight() >> 1, 0, cursorX2, cursorY, Graphics.LEFT | Graphics.TOP);
      if (++animFrame2 > cursorFrameDelays.length - 1)
      {
        animFrame2 = 0;
      }
    }

    if (confirmMode)
    {
      if (itemIndex < gameState.itemIds.size())
      {
        Graphics gr = screenGraphics;
        int configIdx = Integer.parseInt((String) gameState.itemIds.elementAt(itemIndex));
        Item item = gameState.getItem(configIdx);
        actors[15].draw(0, 5, 120, 160, false, false);

        drawFrame(gr, 0, 80, 240, 160);

        int height = item.drawName(gr, 120, 90, 240, 2, 0xff4455);
        height += TEXT_LINE_SPACING_FACTOR;

        drawTextLines(fontGlyphs[84 + TEXT_LINE_FACTOR * (item.getTextId() - 1)], gr, 20, height + 6, 210, TEXT_LINE_SPACING_FACTOR, 0, 0xffffff);
        if (item.getType() == 4)
        {
          drawClippedImage(backgroundImage2, 0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight() >> 1, 0, 53, 223 - (backgroundImage2.getHeight() >> 1), 0);
          drawClippedImage(backgroundImage2, 0, backgroundImage2.getHeight() >> 1, backgroundImage2.getWidth(), backgroundImage2.getHeight() >> 1, 0, 187 - backgroundImage2.getWidth(), 223 - (backgroundImage2.getHeight() >> 1), 0);

          int line = drawTextLines(fontGlyphs[2], gr, 120, 170, 320, TEXT_LINE_SPACING_FACTOR, 2, 0xffffff);
          line += 29;
          drawNumber(iconImage, 20000, 120, line, 1, 2, gr);
        }
      }
    }

    if (shopVisible && menuActive)
    {
      if (endAccepted)
      {
        // 260 is 4 | 256, the same left pair tested separately in paintMainMenu. 1032 is 8 | 1024,
        // 65 is 1 | 64 and 4098 is 2 | 4096.
        if (isKeyPressed(260))
        {
          menuIndex3 -= 1;
          if (menuIndex3 < 0)
          {
            menuIndex3 = 0;
            // Returning at the clamp skips applyMenuChoice2, so pressing against the first or last
            // tab changes nothing.
            return;
          }
          applyMenuChoice2();
        }
        else if (isKeyPressed(1032))
        {
          menuIndex3 += 1;
          if (menuIndex3 > menuLabels.length - 1)
          {
            menuIndex3 = menuLabels.length - 1;
            return;
          }
          applyMenuChoice2();
        }
        else if (isKeyPressed(1118722))
        {
          fadeTimer = 220;
          endAccepted = false;
          buttonsVisible = true;
        }
        else if (isKeyPressed(131072))
        {
          menuActive = false;
          shopVisible = false;
        }
      }
      else
      {
        if (buttonsVisible)
        {
          if (isKeyPressed(260))
          {
            fadeTimer = 220;
            cursorX2 -= cellWidth;
            if (cursorX2 < 44)
            {
              // Horizontal movement wraps. Left from column 0 lands on column 4 at 44 +
              // 4*cellWidth, and right from column 4 returns to 44.
              cursorX2 = 44 + (cellWidth << 2);
              return;
            }
          }
          else if (isKeyPressed(1032))
          {
            fadeTimer = 220;
            cursorX2 += cellWidth;
            if (cursorX2 > 44 + (cellWidth << 2))
            {
              cursorX2 = 44;
              return;
            }
          }
          else if (isKeyPressed(65))
          {
            fadeTimer = 220;
            if (cursorY > 110)
            {
              cursorY -= coinImage.getHeight();
              return;
            }

            // Pressing up on the top row scrolls back one step instead, with actionId never going
            // below 1.
            if (--actionId < 1)
            {
              actionId = 1;
              return;
            }
          }
          else if (isKeyPressed(4098))
          {
            fadeTimer = 220;
            if (cursorY < 110 + (coinImage.getHeight() << 1))
            {
              cursorY += coinImage.getHeight();
              return;
            }
            // Pressing down on the bottom row scrolls forward, capped at lastPage.
            if (++actionId >= lastPage)
            {
              actionId = lastPage;
              return;
            }
          }
          else if (isKeyPressed(1114624))
          {
            fadeTimer = 220;
            if (itemIndex < gameState.itemIds.size())
            {
              confirmMode = true;
              buttonsVisible = false;
            }
          }
          else if (!isKeyPressed(65536) && isKeyPressed(131072))
          {
            endAccepted = true;
            buttonsVisible = false;
            cursorX2 = 44;
            cursorY = 110;
            actionId = 1;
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
              // the figure drawn at 485.
              if ((item = gameState.getItem(configIdx)).getType() == 4)
              {
                byte group = item.getGroup();
                if (gameState.hasGroup(group))
                {
                  if (gameState.getMoney() >= 20000)
                  {
                    // Money is spent and the old item removed before the upgrade is added. The
                    // state is updated and refreshed only after the inventory has changed.
                    gameState.spendMoney(20000);
                    gameState.removeItem(configIdx);
                    // upgradeIds is indexed by group minus one, and its value is a 1-based item
                    // id, hence the second minus one for the items array.
                    item = items[GameState.upgradeIds[group - 1] - 1];
                    gameState.addItem(item);
                    gameConfig.addIcon(group + 16, (byte)1);
                    gameConfig.addPair(item.getId(), 1, (byte)1);
                    applyMenuChoice2();
                    if (hasBonus && hasFlag(4))
                    {
                      gameState.bonusUnlocked = true;
                    }
                    gameState.updateState();
                    gameState.refresh();
                  }
                  else
                  {
                    gameConfig.addText(0, (byte)1);
                  }
                }
                else
                {
                  gameConfig.addText(3, (byte)1);
                }
              }
            }
            // The confirm panel closes whether or not the upgrade went through. Refusals are
            // reported through addText.
            confirmMode = false;
            buttonsVisible = true;
          }
          // This is a separate if rather than an else, so cancel also closes the panel in the same
          // frame as confirm.
          if (isKeyPressed(131072))
          {
            confirmMode = false;
            buttonsVisible = true;
          }
        }
      }
    }
  }

  /**
   * Paints the item detail grid backed by itemNames and handles its keys. Backing out also
   * restores the screen given by menuState.
   */
  private void paintDetailView()
  {
    int price = gameState.getMoney();

    clearScreen();
    drawBackground();
    setSpritePosition(backdropImage, 120 - slideOffset, 160);

    drawActorNode(0);
    drawCenteredItem(120 - slideOffset, 45, 1);

    drawTiledBar(boxDownImage, 45, 70, 150, slideOffset);

    if (imagesLoaded)
    {
      for (int i = 0; i < 3; i++)
      {
        if (i == 1)
        {
          screenGraphics.setColor(0xff0000);
          // highlightImage is cut into frames of half its width and a third of its height. Only
          // loop pass 1 draws one.
          drawImageFrame(highlightImage, 105 - slideOffset, 72, highlightImage.getWidth() / 2, highlightImage.getHeight() / 3, 1, 1, 0);
        }
      }
    }

    drawTiledBar(labelImage, 42, 105, 155, slideOffset);

    setGridOrigin(44, 110);
    boxHeight = 5;
    boxWidth = 3;
    drawGrid(boxWidth, boxHeight, 30, 26, 0x000000, 0xff00ff, slideOffset);
    drawItemGrid(screenGraphics, cursorBaseX, cursorBaseY, boxWidth, boxHeight, 30, 26, 0x000000);

    drawSoftKeys(0);

    drawTiledBar(buttonImage2, 50, 195, 140, slideOffset);
    screenGraphics.drawImage(buttonImageB, 60 - slideOffset, 199, Graphics.LEFT | Graphics.TOP);

    drawTiledBar(detailImage, 50, 223, 140, slideOffset);
    drawNumber(iconImage, price, 80 - slideOffset, 200, 1, 0, screenGraphics);

    if (buttonsVisible)
    {
      itemIndex = (cursorX2 - 44) / cellWidth + ((cursorY - 110) / coinImage.getHeight()) * 5 + (actionId - 1) * 5;
      drawClippedImage(animImage, 0, 0 + (animImage.getHeight() >> 1) * cursorFrameDelays[animFrame2], animImage.getWidth(), animImage.getHeight() >> 1, 0, cursorX2 - slideOffset, cursorY, Graphics.LEFT | Graphics.TOP);
      if (++animFrame2 > cursorFrameDelays.length - 1)
      {
        animFrame2 = 0;
      }
    }
    else
    {
      if (inDetailView)
      {
        screenGraphics.setColor(0xABCDEF);
        setSpritePosition(backdropImage, 120, 145);
        GameConfig.drawPanel(screenGraphics, 0, 140);
        // itemIndex is not range-checked here. inDetailView is only set at 780 after checking
        // itemIndex against itemNames.
        Item item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
        screenGraphics.drawImage(coinImage, 40, 147, Graphics.LEFT | Graphics.TOP);
        item.drawIcon(42, 149, slideOffset);
        drawTextLines(fontGlyphs[134], screenGraphics, 35 + (cellWidth << 1), 148, 40, dragStep, 0, 0xffffff);
        item.drawName(screenGraphics, 35 + (cellWidth << 2) - 20, 148, 240, 0, 0xff0000);
      }
    }

    // This view indexes itemNames rather than itemIds, and its entries index items directly with
    // no minus one.
    if (itemIndex >= 0 && itemIndex < itemNames.size())
    {
      Item item = items[Integer.parseInt((String) itemNames.elementAt(itemIndex))];
      int stringIdx = item.getTextId();
      fadeTimer = drawTextPanel(screenGraphics, 84 + TEXT_LINE_FACTOR * (stringIdx - 1), 50, 190, 50, 225, 140, 50, 0x502012);
    }

    drawBackdropCursor();

    if (buttonsVisible)
    {
      if (isKeyPressed(260))
      {
        fadeTimer = 220;
        cursorX2 -= cellWidth;
        if (cursorX2 < 44)
        {
          cursorX2 = 44 + (cellWidth << 2);
          return;
        }
      }
      else if (isKeyPressed(1032))
      {
        fadeTimer = 220;
        cursorX2 += cellWidth;
        if (cursorX2 > 44 + (cellWidth << 2))
        {
          cursorX2 = 44;
          return;
        }
      }
      else if (isKeyPressed(65))
      {
        fadeTimer = 220;
        if (cursorY > 110)
        {
          cursorY -= coinImage.getHeight();
          return;
        }

        if (--actionId < 1)
        {
          actionId = 1;
          return;
        }
      }
      else if (isKeyPressed(4098))
      {
        fadeTimer = 220;
        if (cursorY < 110 + (coinImage.getHeight() << 1))
        {
          cursorY += coinImage.getHeight();
          return;
        }

        if (++actionId >= 0)
        {
          actionId = 0;
          return;
        }
      }
      else if (isKeyPressed(1114624))
      {
        if (itemIndex < itemNames.size())
        {
          inDetailView = true;
          buttonsVisible = false;
        }
        fadeTimer = 220;
      }
      else if (isKeyPressed(131072))
      {
        inDetailView = false;
        buttonsVisible = false;
        cursorX2 = 44;
        cursorY = 110;
        actionId = 1;
        // Leaving menu state 10 restarts the music for the slot chosen by the flags, reactivates
        // the game and frees the backdrop actor.
        if (menuState == 10)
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
          deactivateActor(backdropImage.slot);
        }
        drawCenteredItemState(menuState);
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
                  gameConfig.addText(3, (byte)1);
                }
              }
            }
            else if (item.getType() == 5 && item.getState() == 0)
            {
              // Type 5 items with state 0 only show a notice while Config.level is 1.
              if (Config.level == 1)
              {
                gameConfig.addText(14, (byte)1);
              }
            }
            // Input is reset after any confirm on a listed item, so one key press is not handled
            // twice.
            resetInput2();
          }
        }
        else if (isKeyPressed(131072))
        {
          inDetailView = false;
          buttonsVisible = true;
        }
      }
    }
  }
}
