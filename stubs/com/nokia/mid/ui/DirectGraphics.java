package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the handset maker's DirectGraphics: only the member the game calls. Draws through
 * the wrapped MIDP Graphics, so its clip and translation apply.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the whole image; FLIP_HORIZONTAL mirrors it left to right. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Only horizontal flip applied; Nokia also honours rotations.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
