import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;

/**
 * Drives the game that InGame booted: waits for its frames and presses its keys through the
 * emulator's display.
 */
public final class GameHarness {

    // Key codes of the emulator's default device.
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int STAR = 42;

    /** Waits for the main menu. */
    static void boot() throws Exception {
        waitFor("main menu", 30000, () -> Game.state == 4 && GameCanvas2.active);
        frames(3);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
    }

    /** Waits until the game has begun the given number of frames more. */
    static void frames(int count) throws InterruptedException {
        int start = GameCanvas2.frame;
        // A level start sets the counter back to 0.
        waitFor(count + " frames", 10000, () -> GameCanvas2.frame >= start + count || GameCanvas2.frame < start);
    }

    /** Presses and releases a key, as a player does, and lets the game see it. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameCanvas2.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int keyCode, int count) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameCanvas2.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(count);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Moves the main menu's selection to the entry that shows the given text id and opens it. */
    static void choose(int textId) throws InterruptedException {
        while (GameResources.selectedIndex > 0) {
            press(LEFT);
        }
        while (GameResources.menuTable[GameResources.currentMenu][GameResources.selectedPos - 1] != textId) {
            int before = GameResources.selectedIndex;
            press(RIGHT);
            assertTrue("no menu entry " + textId, GameResources.selectedIndex != before);
        }
        press(FIRE);
    }
}
