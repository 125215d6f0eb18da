import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A proportional bitmap font. The metrics file holds the cell width, the cell height (the line
 * height), the first character code, then one advance width per character; the image holds the
 * glyphs in rows of 16 cells.
 */
public final class BitmapFont {

    private final Image image;
    private final int cellWidth;
    private final int cellHeight;
    private final int firstChar;
    private final byte[] widths;

    public BitmapFont(String name, Image image) {
        byte[] data = GameResources.loadBytes(name);
        this.image = image;
        cellWidth = data[0];
        cellHeight = data[1];
        firstChar = data[2];
        widths = new byte[data.length - 3];
        System.arraycopy(data, 3, widths, 0, widths.length);
    }

    public int lineHeight() {
        return cellHeight;
    }

    private int charWidth(char c) {
        int index = c - firstChar;
        if (index < 0 || index >= widths.length) {
            // A character outside the font takes the advance width of its first character.
            index = 0;
        }
        return widths[index];
    }

    public int measureRange(String text, int start, int length) {
        int width = 0;
        for (int i = start; i < start + length; i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    public int stringWidth(String text) {
        return measureRange(text, 0, text.length());
    }

    // Draws one line with its top left at x, y, inside the current clip.
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = c - firstChar;
            int width = charWidth(c);
            // Index 0, and any character outside the font, advances but draws nothing.
            if (index > 0 && index < widths.length) {
                // clipRect can only shrink the clip, so the caller's clip is restored before it is
                // narrowed to each cell.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, y, cellWidth, cellHeight);
                // The sheet is shifted so that the glyph's cell lands on x, y: index 35 is column
                // 3, row 2.
                g.drawImage(image, x - (index & 15) * cellWidth, y - (index >> 4) * cellHeight, Graphics.TOP | Graphics.LEFT);
            }
            x += width;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws text split into lines at '|', each line below the last; lines that do not lie wholly
     * between top and bottom are skipped. Returns the y below the last line.
     */
    public int drawWrapped(Graphics g, String text, int x, int y, int unused, int top, int bottom) {
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            // A line that would be cut is left out, not drawn clipped.
            if (y >= top && y + cellHeight <= bottom) {
                drawString(g, text.substring(start, end), x, y, 0);
            }
            // 2 pixels between lines; empty segments still take a line.
            y += cellHeight + 2;
            start = end + 1;
        }
        return y;
    }

    /**
     * Draws a hint bubble whose tail points at x, y, with the text above it, kept on screen and
     * between top and bottom.
     */
    public void drawBubble(Graphics g, String text, int x, int y, int unused, int top, int bottom) {
        int width = 0;
        int lines = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            // Empty segments, as in "a||b", are neither measured nor counted.
            if (end > start) {
                width = Math.max(width, measureRange(text, start, end - start));
                lines++;
            }
            start = end + 1;
        }
        int boxWidth = width + 8;
        int boxHeight = lines * (cellHeight + 2) + 4;
        // Centred on x, then kept within the 176-pixel screen: boxWidth 48 at x 10 gives left 0.
        int left = Math.max(0, Math.min(176 - boxWidth, x - (boxWidth >> 1)));
        // Above the point, kept inside top and bottom; if the box is taller than that space, it
        // starts at top.
        int boxTop = Math.max(top, Math.min(bottom - boxHeight, y - boxHeight));
        g.setColor(0x222222);
        g.fillRect(left, boxTop, boxWidth, boxHeight);
        g.setColor(0xcccccc);
        g.drawRect(left, boxTop, boxWidth, boxHeight);
        // The tail runs from the bottom of the box to the point.
        g.drawLine(x, boxTop + boxHeight, x, y);
        drawWrapped(g, text, left + 4, boxTop + 3, 0, boxTop, boxTop + boxHeight);
    }
}
