/*
 * Queues up to 20 messages and shows them one at a time in a framed 240x62 box. The add methods
 * fill the first free slot, which is marked by id -1. When nothing is shown, paint calls showNext
 * to pick the lowest occupied slot; otherwise it draws the current entry. update moves text to the
 * next page and frees the slot once all pages have been drawn. Text entries are split by paginate
 * into the static pages array, which every instance and update share. A separate 20-slot pending
 * list holds short notices, which paintPending shows one after another for 10 calls each.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    /**
     * Message id per slot; -1 marks a free slot, and the constructor sets all 20 that way.
     */
    private int[] ids;
    /**
     * True once showNext has chosen an entry, until update closes it.
     */
    private boolean visible;
    /**
     * Set when paint has drawn the chosen entry at least once; update does nothing until then, so
     * every page gets at least one frame.
     */
    private boolean drawn;
    public static byte counter = 0;
    /**
     * Slot index of the entry being shown, set by showNext.
     */
    private int current;
    /**
     * Entry kind per slot: 0 for a pair, typeText 1, typeIcon 2, typeValue 3 or typeTimed 5.
     */
    private byte[] kinds;
    private int[] values;
    /**
     * Page count from paginate; stays 0 for kinds without pages.
     */
    private int total = 0;
    private int step = 0;
    /**
     * For text entries, the table value passed on to paginate.
     */
    private byte[] extras;
    private static byte typeText = 1;
    /**
     * Pages of the entry being shown, each a run of glyph arrays; static, so all instances share
     * it, paginate rebuilds it and update sets it to null.
     */
    static public char pages[][][];
    private static byte typeIcon = 2;
    private static byte typeValue = 3;
    private static byte typeTimed = 5;
    /**
     * Pending notice kind per slot, 0 meaning free; kinds 1 and 3 are the ones paintPending draws.
     */
    private byte[] pending = new byte[20];
    private int[] pendingValue = new int[20];
    /**
     * Number of paintPending calls for which each pending notice has been shown.
     */
    private int[] pendingTicks = new int[20];

    Dialog() {
        ids = new int[20];
        kinds = new byte[20];
        values = new int[20];
        extras = new byte[20];
        for (byte i = 0; i < ids.length; i++) {
            ids[i] = -1;
        }
    }

    /**
     * Queues a paged text; extra picks the glyph table for paginate, 1 meaning fontGlyphs. When
     * all 20 slots are taken, the message is dropped without notice.
     */
    public final void addText(int id, byte extra) {
        for (byte i = 0; i < 20; i++) {
            if (ids[i] != -1) {
                continue;
            }
            ids[i] = id;
            kinds[i] = typeText;
            extras[i] = extra;
            return;
        }
    }

    /**
     * Queues a text paged two lines at a time; extras is set to 0, so paginate reads the text from
     * gameFont.
     */
    public final void addTimed(int id, byte duration) {
        for (byte i = 0; i < 20; i++) {
            if (ids[i] != -1) {
                continue;
            }
            ids[i] = id;
            kinds[i] = typeTimed;
            extras[i] = 0;
            return;
        }
    }

    /**
     * Queues a name followed by a red number. The value is cut to 16 bits, so 70000 is stored as
     * 4464.
     */
    public final void addPair(int id, int value, byte extra) {
        for (byte i = 0; i < 20; i++) {
            if (ids[i] != -1) {
                continue;
            }
            ids[i] = id;
            kinds[i] = 0;
            values[i] = (short) value;
            extras[i] = extra;
            return;
        }
    }

    /**
     * Queues an icon entry, drawn as fontGlyphs[id] in red followed by fontGlyphs[4] in white.
     */
    public final void addIcon(int id, byte count) {
        for (byte i = 0; i < 20; i++) {
            if (ids[i] != -1) {
                continue;
            }
            ids[i] = id;
            kinds[i] = typeIcon;
            extras[i] = 1;
            return;
        }
    }

    /**
     * Queues a label with a number centred under it; the full int value is kept.
     */
    public final void addValue(int id, int value) {
        for (byte i = 0; i < 20; i++) {
            if (ids[i] != -1) {
                continue;
            }
            ids[i] = id;
            kinds[i] = typeValue;
            values[i] = value;
            extras[i] = 1;
            return;
        }
    }

    /**
     * A call made while hidden only selects the next entry, so a new entry first appears on the
     * call after that.
     */
    public final void paint(Graphics g) {
        if (visible) {
            // The box starts at y 138, is 62 high and spans the full 240-pixel width.
            int top = 100 + 38;
            GameCanvas.drawFrame(g, 0, top, 240, 62);
            // Marks the entry as seen, so the next update may advance it.
            drawn = true;
            if (kinds[current] == typeText) {
                GameCanvas.drawTextLines(pages[step], g, 240 / 2, top + 17,
                        222, 19, 2, 0xffffff);
            } else if (kinds[current] == 0) {
                GameCanvas.drawTextLines(GameCanvas.fontGlyphs[ids[current]], g, (240 >> 1) - 20, top + 17,
                        222, 19, 2, 0xffffff);
                // Positioned from GameCanvas.cursorX as it stands after the name has been drawn,
                // so the glyph and the number follow the name.
                GameCanvas.drawTextLines(GameCanvas.fontGlyphs[34], g, GameCanvas.cursorX + 8, top + 17,
                        222, 19, 2, 0xff0000);
                GameCanvas.drawNumber(values[current], g, GameCanvas.cursorX, top + 17, 0xff0000);
            } else if (kinds[current] == typeIcon) {
                GameCanvas.drawTextLines(GameCanvas.fontGlyphs[ids[current]], g, 240 >> 3, top + 17,
                        222, 19, 0, 0xff0000);
                GameCanvas.drawTextLines(GameCanvas.fontGlyphs[4], g, GameCanvas.cursorX + 12, top + 17,
                        222, 19, 0, 0xffffff);
            } else if (kinds[current] == typeValue) {
                GameCanvas.drawTextLines(GameCanvas.fontGlyphs[ids[current]], g, 240 >> 1, top + 9,
                        222, 19, 2, 0xffffff);
                // Centres the number at 12 pixels per character. For 250 that is 3 digits, and 36
                // / 2 = 18, so x = 120 - 18 = 102.
                GameCanvas.drawNumber(values[current], g,
                        (240 >> 1) - (new StringBuffer().append(values[current]).toString().length() * 12 >> 1),
                        top + 28, 0xffc600);
            } else if (kinds[current] == typeTimed) {
                // Timed text is left-aligned at x 9 rather than centred.
                GameCanvas.drawTextLines(pages[step], g, 9, top + 9, 222, 19, 0,
                        0xffffff);
            }
        } else {
            showNext();
        }
    }

    /**
     * Advances one page per call once the entry has been drawn. Entries without pages have total
     * 0, so the first update after drawing closes them; a 3-page text closes on the third update.
     */
    public final void update() {
        if (drawn) {
            step++;
            if (step >= total) {
                visible = false;
                // Clears the shared pages and frees the slot, so showNext can pick another entry.
                pages = null;
                ids[current] = -1;
                return;
            }
        }
    }

    /**
     * Scans from slot 0, so the lowest occupied index wins, not the entry added first.
     */
    private void showNext() {
        for (byte i = 0; i < 20; i++) {
            if (ids[i] != -1) {
                current = i;
                drawn = false;
                visible = true;
                total = 0;
                step = 0;
                if (kinds[current] == typeText) {
                    // A 20-pixel area fits one 19-pixel line, so each page is one line of up to 13
                    // glyphs.
                    total = paginate(ids[current], extras[current], 222, 20);
                    break;
                }
                if (kinds[current] == typeTimed) {
                    // A 40-pixel area fits two lines, so each page holds up to 26 glyphs.
                    total = paginate(ids[current], extras[current], 222, 40);
                }
                break;
            }
        }
    }

    // Splits a text into pages of lines that fit the given area; returns the page count.
    public static int paginate(int textId, int table, int areaWidth, int areaHeight) {
        pages = null;
        // Allows 16 pixels per glyph, so a 222-wide area gives 13 glyphs per line; areaWidth is
        // expected to be at least 16.
        int charPerLine = areaWidth / 16;
        int lines = 0;
        // table == 1 selects fontGlyphs; any other value selects gameFont.
        if (table == 1) {
            lines = GameCanvas.fontGlyphs[textId].length / charPerLine;
        } else {
            lines = GameCanvas.gameFont[textId].length / charPerLine;
        }
        // Rounds the line count up and counts at least one line.
        if (table == 1) {
            if (GameCanvas.fontGlyphs[textId].length % charPerLine != 0 || lines == 0) {
                lines++;
            }
        } else if (GameCanvas.gameFont[textId].length % charPerLine != 0 || lines == 0) {
            lines++;
        }
        int lineNumPerPage = areaHeight / 19;
        if (lineNumPerPage <= 0) {
            lineNumPerPage = 1;
        }
        // Example: 30 glyphs in a 222x40 area give 13 glyphs per line, 3 lines and 2 lines per
        // page, so 2 pages.
        int totalPageNum = lines / lineNumPerPage + (lines % lineNumPerPage != 0 ? 1 : 0);
        pages = new char[totalPageNum][][];
        for (byte k = 0; k < pages.length; k++) {
            // Every page except the last takes a full charPerLine * lineNumPerPage glyphs. The
            // last takes the remainder, 30 % 26 = 4 in the example, or a full page when the length
            // divides evenly.
            int len = charPerLine * lineNumPerPage;
            if (k == pages.length - 1) {
                if (table == 1) {
                    len = GameCanvas.fontGlyphs[textId].length % (charPerLine * lineNumPerPage);
                } else {
                    len = GameCanvas.gameFont[textId].length % (charPerLine * lineNumPerPage);
                }
                if (len == 0) {
                    len = charPerLine * lineNumPerPage;
                }
            }
            // Pages hold references to the source text's glyph arrays, since arraycopy copies the
            // references.
            pages[k] = new char[len][];
            if (table == 1) {
                System.arraycopy(GameCanvas.fontGlyphs[textId], k * charPerLine * lineNumPerPage, pages[k], 0,
                        len);
            } else {
                System.arraycopy(GameCanvas.gameFont[textId], k * charPerLine * lineNumPerPage, pages[k], 0,
                        len);
            }
        }
        return totalPageNum;
    }

    /**
     * Draws the same 240x62 frame that paint uses, at the given y, and always returns true.
     */
    public static boolean drawBackdrop(Graphics g, int x, int y) {
        GameCanvas.drawFrame(g, 0, y, 240, 62);
        return true;
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * Check if dialog list was fully consumed.
     * 
     * @return isempty
     */
    public final boolean isEmpty() {
        for (byte i = 0; i < 20; i++) {
            if (ids[i] != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the first free pending slot and resets its tick count; when all 20 slots are in use,
     * the notice is dropped.
     */
    public final void addPending(byte kind, int val) {
        for (byte i = 0; i < pending.length; i++) {
            if (pending[i] != 0) {
                continue;
            }
            pending[i] = kind;
            pendingValue[i] = val;
            pendingTicks[i] = 0;
            return;
        }

    }

    public final void paintPending(Graphics g, int x, int y) {
        // Notices are drawn at y 303.
        int textY = 640 - 16 - 321;
        // Only the first active entry is drawn; the break ends the loop right after it.
        for (byte i = 0; i < pending.length; i++) {
            if (pending[i] == 0) {
                continue;
            }
            if (pending[i] == 1) {
                // Allows 16 pixels per glyph and halves the total to centre the pair. Example: 3 +
                // 4 glyphs give 112, halved to 56, so textX = 64.
                int width = (GameCanvas.fontGlyphs[5].length + GameCanvas.fontGlyphs[pendingValue[i]].length)
                        << 4;
                width = width >> 1;
                int textX = (240 >> 1) - width;
                GameCanvas.drawTextLines(GameCanvas.fontGlyphs[5], g, textX, textY, 240 >> 1, 19, 0, 0xffff00);
                GameCanvas.drawTextLines(GameCanvas.fontGlyphs[pendingValue[i]], g, GameCanvas.cursorX, textY,
                        240 >> 1, 19, 0, 0xffff00);
            } else if (pending[i] == 3) {
                GameCanvas.drawTextLines(GameCanvas.fontGlyphs[pendingValue[i]], g, 240 >> 1, textY, 240 >> 1, 19,
                        2, 0xffff00);
            }
            break;
        }

        // Ages only that same first entry. After its 10th call it is freed, and the next entry
        // takes its place on the following call.
        for (byte i = 0; i < pending.length; i++) {
            if (pending[i] == 0) {
                continue;
            }
            if (pending[i] == 1) {
                pendingTicks[i]++;
                if (pendingTicks[i] >= 10) {
                    pending[i] = 0;
                    pendingTicks[i] = 0;
                    return;
                }
            } else if (pending[i] == 3) {
                pendingTicks[i]++;
                if (pendingTicks[i] >= 10) {
                    pending[i] = 0;
                    pendingTicks[i] = 0;
                    return;
                }
            }
            break;
        }
    }
}
