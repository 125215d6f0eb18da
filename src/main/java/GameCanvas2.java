import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: key states, the frame clock, clip helpers and the loading screen. Key
 * indices: 0-9 digits, 10 '*', 11 '#', 12 left soft, 13 right soft, 15 up, 16 down, 17 left,
 * 18 right, 19 fire. Each keyStates entry has bit 1 while the key is held and bit 2 on the one
 * frame after it was pressed.
 */
public final class GameCanvas2 extends GameCanvas implements Runnable {

    public static MIDlet midlet;
    public static Graphics graphics;
    public static DirectGraphics canvasGraphics;
    public static boolean active;
    public static int frame;
    public static int overlayColor;
    public static final int[] keyStates = new int[20];
    /**
     * Each list holds an arrow key and its keypad twin: 2 up, 6 right, 8 down, 4 left, 5 fire.
     */
    public static final int[] keysUp = {15, 2};
    public static final int[] keysRight = {18, 6};
    public static final int[] keysDown = {16, 8};
    public static final int[] keysLeft = {17, 4};
    public static final int[] keysFire = {19, 5};
    public static final int keyUp = 15;
    public static final int keyDown = 16;
    public static final int keyLeft = 17;
    public static final int keyRight = 18;
    public static final int keyFire = 19;
    // Milliseconds per frame.
    private static final int FRAME_TIME = 50;
    // Keys down now, and keys pressed since the last poll, as the key events report them.
    private static final boolean[] keyHeld = new boolean[20];
    private static final boolean[] keyLatched = new boolean[20];
    private static boolean pollDue;

    public boolean loading = true;
    public long currentTime;
    private long nextFrame;

    public GameCanvas2() {
        // False: key events still reach keyPressed and keyReleased, which the key states depend
        // on.
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        canvasGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    // Paints the loading screen until runLoop clears loading.
    public void run() {
        while (loading) {
            render();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Waits until the frame is due, then advances the clock and the frame counter and takes the
     * key presses since the last frame.
     */
    public void beginFrame() {
        long now = System.currentTimeMillis();
        if (nextFrame > now) {
            try {
                Thread.sleep(nextFrame - now);
            } catch (InterruptedException ignored) {
            }
            now = System.currentTimeMillis();
        }
        // Counted from now, not from the last due time, so a late frame pushes the next ones back
        // and none are rushed to catch up.
        nextFrame = now + FRAME_TIME;
        currentTime = now;
        frame++;
        // keyStates is the lock shared with the key event callbacks.
        synchronized (keyStates) {
            pollDue = true;
        }
        pollKeys();
    }

    public void render() {
        Game.paint(graphics);
        flushGraphics();
    }

    protected void showNotify() {
        active = true;
    }

    protected void hideNotify() {
        active = false;
    }

    protected void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            synchronized (keyStates) {
                keyHeld[key] = true;
                keyLatched[key] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            synchronized (keyStates) {
                keyHeld[key] = false;
            }
        }
    }

    private int keyIndex(int keyCode) {
        // KEY_NUM0..KEY_NUM9 are consecutive codes, so digits map straight to indices 0-9.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 10;
        case KEY_POUND:
            return 11;
        case -6:
            return 12;
        case -7:
            return 13;
        default:
            break;
        }
        // Checked last, so a digit that also maps to a game action, like 2 to UP, keeps its digit
        // index.
        switch (getGameAction(keyCode)) {
        case UP:
            return 15;
        case DOWN:
            return 16;
        case LEFT:
            return 17;
        case RIGHT:
            return 18;
        case FIRE:
            return 19;
        default:
            return -1;
        }
    }

    /**
     * Turns the key events since the last frame into keyStates, once per frame: a second call in
     * the same frame changes nothing, so every reader of the frame sees the same presses.
     */
    public static void pollKeys() {
        synchronized (keyStates) {
            if (!pollDue) {
                return;
            }
            pollDue = false;
            for (int i = 0; i < keyStates.length; i++) {
                // A key pressed and released between two polls still reads 3, held and pressed,
                // for one frame.
                keyStates[i] = (keyHeld[i] || keyLatched[i] ? 1 : 0) | (keyLatched[i] ? 2 : 0);
                keyLatched[i] = false;
            }
        }
    }

    public static boolean isHeld(int key) {
        return (keyStates[key] & 1) != 0;
    }

    public static boolean wasPressed(int key) {
        return (keyStates[key] & 2) != 0;
    }

    public static boolean isAnyHeld(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (isHeld(keys[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean wasAnyPressed(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (wasPressed(keys[i])) {
                return true;
            }
        }
        return false;
    }

    // The whole screen.
    public static void resetClip(Graphics g) {
        // The whole 176 x 220 screen.
        g.setClip(0, 0, 176, 220);
    }

    // The level view, below the origin that the in-level paint moves down 14 pixels.
    public static void setGameClip(Graphics g) {
        g.setClip(0, 0, 176, 192);
    }

    // A new or closed dialog starts unscrolled.
    public static void resetTextScroll() {
        GameResources.scrollOffset = 0;
    }
}
