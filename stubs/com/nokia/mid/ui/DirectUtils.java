package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the handset maker's UI extension, which no package registry serves and the emulator
 * lacks: only the member the game calls. It wraps a MIDP Graphics in a DirectGraphics.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
