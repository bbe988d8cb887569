package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stands in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics (not served for MicroEmulator),
 * with only the member the game calls. DirectUtils.getDirectGraphics returns the implementation.
 */
public interface DirectGraphics {
    /**
     * Draws img at (x, y) flipped and rotated by manipulation: 8192 flips horizontally, 16384
     * vertically, and 90, 180 or 270 added to it rotate that many degrees counter-clockwise.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
