package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stands in for the Nokia UI API's com.nokia.mid.ui.DirectUtils (not served for MicroEmulator),
 * with only the member the game calls. Its DirectGraphics draws through MIDP 2.0 drawRegion.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /**
     * The Sprite transform for a manipulation the game passes. Sprite rotates clockwise, so a
     * counter-clockwise 90 is its 270 and the other way round; a horizontal flip with 180 is the
     * vertical flip.
     */
    private static int transform(int manipulation) {
        switch (manipulation) {
            case 8192:
                return Sprite.TRANS_MIRROR;
            case 180:
                return Sprite.TRANS_ROT180;
            case 8372:
                return Sprite.TRANS_MIRROR_ROT180;
            case 8462:
                return Sprite.TRANS_MIRROR_ROT270;
            case 270:
                return Sprite.TRANS_ROT90;
            case 90:
                return Sprite.TRANS_ROT270;
            case 8282:
                return Sprite.TRANS_MIRROR_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
