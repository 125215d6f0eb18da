// MakeArt: writes the game's placeholder art, bitmap font, frame tables and silent sounds into
// src/main/pack (loose files that the build packs) and src/main/resources (jar root).
// Run by hand from the repo root: java src/build/MakeArt.java
// Its output is committed; run it again only to change the art. The output is deterministic.
// Art is flat colour blocks; text and digits are rendered from DejaVu Sans (fonts-dejavu-core).

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeArt {

    static final File PACK = new File("src/main/pack");
    static final File RES = new File("src/main/resources");
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    static final Color OUTLINE = Color.BLACK;

    interface Painter { void paint(Graphics2D g, int w, int h); }

    // A sheet of frame records, packed in rows into one PNG plus its .fr file.
    static class Sheet {
        final List<int[]> records = new ArrayList<>();
        final List<Painter> painters = new ArrayList<>();

        Sheet add(int w, int h, int shiftX, int shiftY, Painter p) {
            records.add(new int[] {0, 0, w, h, shiftX, shiftY});
            painters.add(p);
            return this;
        }

        void write(String name) throws IOException {
            int x = 0, y = 0, rowH = 0, width = 0;
            for (int[] r : records) {
                if (x + r[2] > 128) { x = 0; y += rowH; rowH = 0; }
                r[0] = x; r[1] = y;
                x += r[2];
                rowH = Math.max(rowH, r[3]);
                width = Math.max(width, x);
            }
            BufferedImage image = image(width, y + rowH);
            ByteArrayOutputStream fr = new ByteArrayOutputStream();
            for (int i = 0; i < records.size(); i++) {
                int[] r = records.get(i);
                for (int k = 0; k < 6; k++) {
                    if (r[k] > 127 || r[k] < (k < 4 ? 0 : -128)) throw new IllegalStateException(name);
                    fr.write(r[k]);
                }
                Graphics2D g = image.createGraphics();
                g.translate(r[0], r[1]);
                g.clipRect(0, 0, r[2], r[3]);
                painters.get(i).paint(g, r[2], r[3]);
                g.dispose();
            }
            png(image, new File(PACK, name + ".png"));
            Files.write(new File(PACK, name + ".fr").toPath(), fr.toByteArray());
        }
    }

    static Font plain, bold;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        PACK.mkdirs();
        RES.mkdirs();
        plain = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSans.ttf"));
        bold = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSans-Bold.ttf"));

        screens();
        font();
        sheets();
        framesBin();
        coreList();
        sounds();
        System.out.println("MakeArt: done");
    }

    // ---- splash, logo and menu images

    static void screens() throws IOException {
        png(card(100, 60, 0xE07020, null), new File(PACK, "fox.png"));
        png(card(100, 60, 0x3070C0, null), new File(PACK, "mos.png"));
        png(card(100, 60, 0x40A050, null), new File(PACK, "dm.png"));
        png(card(176, 208, 0x101828, null), new File(PACK, "title.png"));
        png(card(73, 100, 0xFFF4B0, null), new File(PACK, "titlehi.png"));

        // logo.png: only the top half (160x20) is shown; the menu fits it, the subtitle and text
        // 103 between y 125 and the menu bar.
        BufferedImage logo = image(160, 40);
        Graphics2D g = logo.createGraphics();
        g.setColor(new Color(0x902020));
        g.fillRect(10, 1, 140, 18);
        g.setColor(new Color(0xE0C040));
        g.drawRect(10, 1, 139, 17);
        centred(g, "AGENT", bold.deriveFont(15f), Color.WHITE, 80, 16);
        g.dispose();
        png(logo, new File(RES, "logo.png"));

        png(card(120, 8, 0x303030, null), new File(RES, "titlede.png"));
    }

    // A flat block with a darker border and an optional centred bold word.
    static BufferedImage card(int w, int h, int rgb, String word) {
        BufferedImage image = image(w, h);
        Graphics2D g = image.createGraphics();
        block(g, w, h, rgb, new Color(rgb).darker().getRGB());
        if (word != null) centred(g, word, bold.deriveFont(11f), Color.WHITE, w / 2, h - 4);
        g.dispose();
        return image;
    }

    static void centred(Graphics2D g, String s, Font f, Color c, int cx, int baseline) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(c);
        g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, baseline);
    }

    // ---- text: sfont.png + small.fnt, numbers.png; the digit frames use the same glyphs

    static final float TEXT_SIZE = 9f;

    // The text of s drawn white (no anti-aliasing) on a clear 40x40 image, baseline at row 20.
    static BufferedImage render(String s) {
        BufferedImage big = image(40, 40);
        Graphics2D g = big.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(plain.deriveFont(TEXT_SIZE));
        g.setColor(Color.WHITE);
        if (s.equals("\u2717")) {
            // The font's cross is too thin at this size: draw a 6x6 X instead.
            g.drawLine(10, 14, 15, 19);
            g.drawLine(15, 14, 10, 19);
        } else if (s.equals("\u2212")) {
            // The minus of numbers.png: 5 px wide, at the middle of the digits.
            g.drawLine(10, 16, 14, 16);
        } else {
            g.drawString(s, 10, 20);
        }
        g.dispose();
        return big;
    }

    // Rows of ink above and below the baseline over all the given strings.
    static int[] extent(String[] all) {
        int top = 20, bottom = 19;
        for (String s : all) {
            BufferedImage big = render(s);
            for (int x = 0; x < 40; x++)
                for (int y = 0; y < 40; y++)
                    if (big.getRGB(x, y) != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
        }
        return new int[] {20 - top, bottom - 19};
    }

    // One glyph: white with a 1-px black outline, cropped to its ink horizontally (1 outline
    // column each side); 'above' ink rows over the baseline after one outline row.
    static BufferedImage glyph(String s, int above, int height) {
        BufferedImage big = render(s);
        int left = 40, right = -1;
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 40; y++)
                if (big.getRGB(x, y) != 0) { left = Math.min(left, x); right = Math.max(right, x); }
        int inkW = right < left ? 0 : right - left + 1;
        BufferedImage out = image(inkW + 2, height);
        for (int x = 0; x < inkW; x++)
            for (int y = 1; y < height - 1; y++) {
                int sy = 20 - above - 1 + y;
                if (big.getRGB(left + x, sy) != 0) out.setRGB(x + 1, y, 0xFFFFFFFF);
            }
        outline(out);
        return out;
    }

    static void outline(BufferedImage im) {
        int w = im.getWidth(), h = im.getHeight();
        boolean[][] ink = new boolean[w][h];
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) ink[x][y] = im.getRGB(x, y) == 0xFFFFFFFF;
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) {
                if (ink[x][y]) continue;
                for (int[] d : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                    int nx = x + d[0], ny = y + d[1];
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && ink[nx][ny]) im.setRGB(x, y, OUTLINE.getRGB());
                }
            }
    }

    static BufferedImage[] digits = new BufferedImage[11]; // 0-9, '-'
    static BufferedImage colon;

    static void font() throws IOException {
        // '{' and '}' are drawn as a check mark and a cross (the goals page's marks).
        String[] chars = new String[95];
        for (int c = 32; c <= 126; c++)
            chars[c - 32] = c == '{' ? "\u2713" : c == '}' ? "\u2717" : c == '|' ? "" : String.valueOf((char) c);
        // Cell rows: 1 outline row, the ink above and below the baseline, 1 outline row.
        int[] ext = extent(chars);
        int cellH = ext[0] + ext[1] + 2;
        BufferedImage[] glyphs = new BufferedImage[95];
        int cellW = 0;
        for (int i = 0; i < 95; i++) {
            glyphs[i] = glyph(chars[i], ext[0], cellH);
            cellW = Math.max(cellW, glyphs[i].getWidth());
        }
        BufferedImage sheet = image(16 * cellW, 6 * cellH);
        ByteArrayOutputStream fnt = new ByteArrayOutputStream();
        fnt.write(cellW);
        fnt.write(cellH);
        fnt.write(32);
        for (int i = 0; i < 95; i++) {
            Graphics2D g = sheet.createGraphics();
            g.drawImage(glyphs[i], i % 16 * cellW, i / 16 * cellH, null);
            g.dispose();
            // Advance: the ink plus one shared outline column; the space is 3 px, and '|', the
            // line break mark, is blank and takes no room.
            fnt.write(i == 0 ? 3 : chars[i].isEmpty() ? 0 : glyphs[i].getWidth() - 1);
        }
        png(sheet, new File(PACK, "sfont.png"));
        Files.write(new File(PACK, "small.fnt").toPath(), fnt.toByteArray());
        System.out.println("small.fnt: cell " + cellW + "x" + cellH + ", line height " + cellH);

        // numbers.png: 7x10 glyphs stacked, digits then '-'.
        BufferedImage numbers = image(7, 110);
        for (int i = 0; i < 11; i++) {
            digits[i] = cell7x10(i < 10 ? String.valueOf(i) : "\u2212");
            Graphics2D g = numbers.createGraphics();
            g.drawImage(digits[i], 0, i * 10, null);
            g.dispose();
        }
        colon = cell7x10(":");
        png(numbers, new File(PACK, "numbers.png"));
    }

    // A glyph centred in a 7x10 cell (digits have 7 rows of ink at this size).
    static BufferedImage cell7x10(String s) {
        BufferedImage gl = glyph(s, 7, 10);
        BufferedImage out = image(7, 10);
        Graphics2D g = out.createGraphics();
        g.drawImage(gl, (7 - gl.getWidth()) / 2, 0, null);
        g.dispose();
        return out;
    }

    // ---- sprite sheets (frame plan)

    static Painter flat(int rgb) {
        return (g, w, h) -> block(g, w, h, rgb, 0x000000);
    }

    static void block(Graphics2D g, int w, int h, int fill, int border) {
        g.setColor(new Color(fill));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(border));
        g.drawRect(0, 0, w - 1, h - 1);
    }

    static Painter picture(BufferedImage im) {
        return (g, w, h) -> g.drawImage(im, 0, 0, null);
    }

    // A 4x4 dark notch on the facing side of a w x h body (dir 0 up .. 4 down).
    static void notch(Graphics2D g, int w, int h, int dir, Color c) {
        int[][] at = {{w / 2 - 2, 0}, {w - 4, 0}, {w - 4, h / 2 - 2}, {w - 4, h - 4}, {w / 2 - 2, h - 4}};
        g.setColor(c);
        g.fillRect(at[dir][0], at[dir][1], 4, 4);
    }

    // A body (player or enemy): idle, walk a, walk b, firing.
    static Sheet body(int w, int h, int rgb, int dir) {
        Sheet s = new Sheet();
        Color dark = new Color(0x202020), flash = new Color(0xFFE040), light = new Color(rgb).brighter();
        for (int k = 0; k < 4; k++) {
            final int kind = k;
            s.add(w, h, 6, 10, (g, ww, hh) -> {
                block(g, ww, hh, rgb, 0x000000);
                if (kind == 1) { g.setColor(light); g.fillRect(1, 1, ww / 2 - 1, hh - 2); }
                if (kind == 2) { g.setColor(light); g.fillRect(ww / 2, 1, ww / 2 - 1, hh - 2); }
                notch(g, ww, hh, dir, kind == 3 ? flash : dark);
            });
        }
        return s;
    }

    static Sheet legs() {
        Sheet s = new Sheet();
        int[][] tops = {{0, 0}, {0, 3}, {3, 0}}; // stand, walk a, walk b: top row of each leg
        for (int[] t : tops)
            s.add(10, 6, 5, -2, (g, w, h) -> {
                g.setColor(new Color(0x283850));
                g.fillRect(1, t[0], 3, h - t[0]);
                g.fillRect(6, t[1], 3, h - t[1]);
            });
        return s;
    }

    static Sheet fx() {
        return new Sheet()
            .add(6, 6, 3, 3, (g, w, h) -> { g.setColor(new Color(0xFFE040)); g.fillOval(0, 0, w, h); })
            .add(4, 4, 2, 2, (g, w, h) -> { g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); })
            .add(5, 5, 2, 2, (g, w, h) -> { g.setColor(new Color(0x1E5020)); g.fillOval(0, 0, w, h); })
            .add(24, 24, 12, 12, (g, w, h) -> { g.setColor(new Color(0xFF8020)); g.fillOval(0, 0, w, h); })
            .add(32, 32, 16, 16, (g, w, h) -> {
                g.setColor(new Color(0xFF6010)); g.fillOval(0, 0, w, h);
                g.setColor(new Color(0xFFD040)); g.fillOval(8, 8, 16, 16);
            });
    }

    static Painter ring(int rgb, boolean cross) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            g.drawOval(0, 0, w - 1, h - 1);
            g.drawOval(1, 1, w - 3, h - 3);
            if (cross) { g.drawLine(w / 2, 0, w / 2, h - 1); g.drawLine(0, h / 2, w - 1, h / 2); }
        };
    }

    static Painter star(boolean full) {
        return (g, w, h) -> {
            int[] xs = new int[10], ys = new int[10];
            for (int i = 0; i < 10; i++) {
                double a = Math.PI * i / 5 - Math.PI / 2, r = i % 2 == 0 ? 5.9 : 2.6;
                xs[i] = (int) Math.round(6 + r * Math.cos(a));
                ys[i] = (int) Math.round(6.5 + r * Math.sin(a));
            }
            g.setColor(new Color(full ? 0xFFD020 : 0x505050));
            if (full) g.fillPolygon(xs, ys, 10); else g.drawPolygon(xs, ys, 10);
        };
    }

    static Painter arrow(int rgb) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb));
            g.fillPolygon(new int[] {0, w, 0}, new int[] {0, h / 2, h}, 3);
        };
    }

    static void sheets() throws IOException {
        new Sheet().add(12, 4, 6, -6, (g, w, h) -> { g.setColor(new Color(0, 0, 0, 110)); g.fillOval(0, 0, w, h); })
            .write("shadow");

        // pickups, records in this order: HUD 9,10,11,12,13,14,15,21,23; 16; 19; 24; 25; 96-99.
        Sheet pickups = new Sheet();
        int[] hud = {0xE03030, 0x2E7D32, 0x3060FF, 0xF0E8A0, 0xFF60C0, 0xFF8C00, 0x00D0D0, 0xA0A0FF, 0x8040C0};
        for (int rgb : hud) pickups.add(14, 14, 0, 0, flat(rgb));
        pickups.add(16, 12, 0, 0, (g, w, h) -> {
            block(g, w, h, 0xFFFFFF, 0x000000);
            g.drawLine(0, 0, w / 2, h / 2); g.drawLine(w - 1, 0, w / 2 - 1, h / 2);
        });
        pickups.add(14, 14, 0, 0, flat(0xFFE000));
        pickups.add(11, 11, 5, 5, ring(0xFFFFFF, false));
        pickups.add(11, 11, 5, 5, ring(0xFF2020, true));
        for (int rgb : new int[] {0xFF2020, 0x20D020, 0x2060FF, 0xFFE020}) pickups.add(10, 10, 5, 5, flat(rgb));
        pickups.write("pickups");

        new Sheet().add(30, 30, 0, 0, flat(0x3A7D44)).add(30, 30, 0, 0, flat(0xD8B040))
            .add(30, 30, 0, 0, flat(0x7050C0)).write("faces");

        Sheet sub1 = new Sheet().add(7, 10, 0, 0, picture(colon));
        for (int i = 0; i < 10; i++) sub1.add(7, 10, 0, 0, picture(digits[i]));
        sub1.write("subgame1");

        new Sheet()
            .add(24, 8, 0, 0, flat(0x606060))
            .add(24, 10, 0, 0, flat(0x707070))
            .add(40, 12, 0, 0, flat(0x909090))
            .add(24, 10, 0, 0, flat(0x707070))
            .add(12, 12, 0, 0, flat(0x404040))
            .add(14, 1, 0, 0, (g, w, h) -> {
                g.setColor(new Color(0x606060)); g.fillRect(0, 0, w, 1);
                g.setColor(new Color(0x909090)); g.fillRect(0, 0, 1, 1); g.fillRect(w - 1, 0, 1, 1);
            })
            .add(12, 12, 0, 0, star(false))
            .add(12, 12, 0, 0, star(true))
            .add(10, 8, 0, 0, arrow(0x803030))
            .add(10, 8, 0, 0, arrow(0xFFD040))
            .add(18, 18, 0, 0, (g, w, h) -> block(g, w, h, 0x303040, 0x505060))
            .write("subgame2");

        new Sheet()
            .add(18, 18, 0, 0, (g, w, h) -> block(g, w, h, 0x2060C0, 0x80B0FF))
            .add(3, 12, 1, 0, flat(0x707070)).add(12, 3, 0, 1, flat(0x707070))
            .add(3, 12, 1, 0, flat(0x40FF60)).add(12, 3, 0, 1, flat(0x40FF60))
            .add(3, 12, 1, 0, flat(0xFFFFFF)).add(12, 3, 0, 1, flat(0xFFFFFF))
            .write("subgame3");

        String[] dirs = {"u", "ur", "r", "dr", "d"};
        for (int d = 0; d < 5; d++) {
            body(12, 12, 0x5080C0, d).write("bruce" + dirs[d]);
            legs().write("legs" + dirs[d]);
            body(12, 16, 0xD02020, d).write("enemy" + dirs[d]);
            fx().write("fx" + dirs[d]);
        }

        new Sheet().add(16, 8, 8, 4, flat(0x304870)).write("bdie");
        new Sheet().add(16, 8, 8, 4, flat(0x801010)).write("edie");
        new Sheet().add(12, 16, 6, 10, flat(0xF0E8A0)).add(16, 8, 8, 4, flat(0x908850)).write("hostages");
        new Sheet().add(16, 16, 0, 0, (g, w, h) -> block(g, w, h, 0x282830, 0x303038)).write("floor01");
        new Sheet().add(16, 16, 0, 0, (g, w, h) -> block(g, w, h, 0xB8B8B8, 0x686868)).write("walls01");
        new Sheet().add(16, 16, 0, 0, flat(0x7A4A20)).add(16, 16, 0, 0, flat(0x30F030)).write("door");
        new Sheet().add(14, 14, 7, 7, flat(0x00E0E0)).add(14, 14, 7, 7, flat(0xFF8000)).write("props");
    }

    // frames.bin: 183 frame ids, 2 bytes each (sheet index in resourceNames, record number).
    static void framesBin() throws IOException {
        byte[] b = new byte[183 * 2];
        for (int id = 0; id < 183; id++) set(b, id, 1, 0);
        int[] hud = {9, 10, 11, 12, 13, 14, 15, 21, 23, 16, 19, 24, 25, 96, 97, 98, 99};
        for (int r = 0; r < hud.length; r++) set(b, hud[r], 1, r);
        for (int r = 0; r < 3; r++) set(b, 36 + r, 2, r);
        for (int r = 0; r < 11; r++) set(b, 47 + r, 3, r);
        for (int r = 0; r < 11; r++) set(b, 58 + r, 4, r);
        set(b, 174, 5, 0);
        for (int r = 1; r <= 6; r++) set(b, 176 + r, 5, r);
        for (int r = 0; r < 4; r++) set(b, 70 + r, 8, r);
        for (int r = 0; r < 3; r++) set(b, 74 + r, 16, r);
        for (int r = 0; r < 4; r++) set(b, 77 + r, 25, r);
        for (int r = 0; r < 5; r++) set(b, 81 + r, 33, r);
        set(b, 86, 45, 0);
        set(b, 87, 47, 0);
        set(b, 88, 6, 0);
        set(b, 89, 6, 1);
        set(b, 90, 49, 0);
        set(b, 91, 55, 0);
        set(b, 92, 24, 0);
        set(b, 93, 24, 1);
        set(b, 94, 44, 0);
        set(b, 95, 44, 1);
        set(b, 100, 0, 0);
        Files.write(new File(PACK, "frames.bin").toPath(), b);
    }

    static void set(byte[] b, int id, int sheet, int record) {
        b[id * 2] = (byte) sheet;
        b[id * 2 + 1] = (byte) record;
    }

    // core.lst: the sheets loaded at start, as named in resourceNames, each with kind 0.
    static void coreList() throws IOException {
        String[] names = {"shadow", "pickups", "faces", "subgame1", "subgame2", "subgame3", "hostages",
            "bruceu", "_bruceur", "brucer", "_brucedr", "bruced", "legsu", "_legsur", "legsr", "_legsdr", "legsd",
            "door", "enemyu", "_enemyur", "enemyr", "_enemydr", "enemyd", ":fxu", "_fxur", ":fxr", "_fxdr", ":fxd",
            "props", "bdie", "edie", "floor01", "walls01"};
        StringBuilder s = new StringBuilder();
        for (String n : names) s.append(n).append("\r\n0\r\n");
        Files.write(new File(PACK, "core.lst").toPath(), s.toString().getBytes("US-ASCII"));
    }

    // ---- silent sounds

    static void sounds() throws IOException {
        // Standard MIDI file, format 0, one track: tempo 120 bpm, end of track after 48 ticks.
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 48, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream mid = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mid);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        for (String n : new String[] {"title", "explosion", "item", "move", "open"})
            Files.write(new File(RES, n + ".mid").toPath(), mid.toByteArray());

        // PCM WAV, 8 kHz mono 8-bit, 800 samples of silence (0.1 s).
        int n = 800;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes("US-ASCII"));
        le(wav, 36 + n, 4);
        wav.write("WAVEfmt ".getBytes("US-ASCII"));
        le(wav, 16, 4);
        le(wav, 1, 2);
        le(wav, 1, 2);
        le(wav, 8000, 4);
        le(wav, 8000, 4);
        le(wav, 1, 2);
        le(wav, 8, 2);
        wav.write("data".getBytes("US-ASCII"));
        le(wav, n, 4);
        for (int i = 0; i < n; i++) wav.write(0x80);
        for (String name : new String[] {"1", "4"})
            Files.write(new File(RES, name + ".wav").toPath(), wav.toByteArray());
    }

    static void le(OutputStream out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
    }

    // ---- helpers

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void png(BufferedImage image, File file) throws IOException {
        ImageIO.write(image, "png", file);
    }
}
