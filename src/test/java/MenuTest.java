/*
 * Checks the boot sequence and the main menu: before the game boots, a watcher thread records each
 * screen it passes through and the furthest point the loading bar reaches, and the first test
 * compares that record. The other tests drive the menu with simulated keys and read the menu state
 * from the static fields of GameResources, so they share whatever state the last key press left.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start and the main menu: moving, help and about pages, options and their saving. */
@RunWith(InGame.class)
public class MenuTest {

    /**
     * Distinct values of Game.screen in the order they were seen; a repeat of the last value is
     * not added again.
     */
    private static final List<Integer> screens = new ArrayList<Integer>();
    /**
     * The highest Game.fadeTarget seen while loading.
     */
    private static int loadingSteps;

    @BeforeClass
    public static void boot() throws Exception {
        Thread watcher = new Thread(() -> {
            // Busy-polls until the menu screen and the menu state are both 4, yielding each pass
            // so the booting thread keeps running.
            while (Game.screen != 4 || Game.state != 4) {
                // Samples 0, 0, 1, 1, 2 are recorded as [0, 1, 2].
                if (screens.isEmpty() || screens.get(screens.size() - 1) != Game.screen) {
                    screens.add(Game.screen);
                }
                loadingSteps = Math.max(loadingSteps, Game.fadeTarget);
                Thread.yield();
            }
            // The loop stops as soon as it sees screen 4, so that final screen is appended here.
            screens.add(4);
        });
        // Started before the boot, so the earliest screens are caught.
        watcher.start();
        GameHarness.boot();
        // Waits at most 5000 ms. If the menu is not reached by then, the recorded list stays short
        // and the first test fails.
        watcher.join(5000);
    }

    @Test
    public void startShowsLoadingSplashAndLogosThenMenu() {
        assertEquals("[0, 1, 2, 3, 4]", screens.toString());
        // Every loading stage and every sheet of core.lst moved the loading bar on.
        assertTrue("loading steps " + loadingSteps, loadingSteps > 20);
        assertTrue(GameResources.texts[138].length() > 0);
    }

    @Test
    public void leftAndRightMoveThroughTheEntries() throws Exception {
        GameResources.setMenu(0);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, GameResources.selectedIndex);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(1, GameResources.selectedIndex);
        // From index 1, two presses of LEFT still leave index 0, so the selection stops at the
        // first entry instead of wrapping.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, GameResources.selectedIndex);
    }

    @Test
    public void helpScrollsAndBackReturns() throws Exception {
        GameHarness.choose(93);
        assertEquals(4, GameResources.currentMenu);
        GameHarness.hold(GameHarness.DOWN, 6);
        // Scrolling down makes scrollPos negative.
        assertTrue("scrolled down", GameResources.scrollPos < 0);
        // Twenty steps up return the page exactly to 0, so scrolling stops at the top.
        GameHarness.hold(GameHarness.UP, 20);
        assertEquals(0, GameResources.scrollPos);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameResources.currentMenu);
    }

    @Test
    public void aboutEndsWithTheVersion() throws Exception {
        GameHarness.choose(89);
        assertEquals(3, GameResources.currentMenu);
        // The '|' characters are removed before the check, so the end of the text is compared
        // without them.
        assertTrue(GameResources.scrollText, GameResources.scrollText.replace("|", "").endsWith("v1.0.0"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameResources.currentMenu);
    }

    @Test
    public void optionsToggleAndAreKeptAfterARestart() throws Exception {
        GameHarness.choose(56);
        assertEquals(2, GameResources.currentMenu);
        // The first FIRE toggles the first entry, RIGHT moves to the second, and the next FIRE
        // toggles that one.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, GameResources.musicOff);
        assertEquals(1, GameResources.vibrateOff);
        GameHarness.press(GameHarness.SOFT_RIGHT);

        // A restart reads the settings back from the record store.
        GameResources.initDefaults();
        // Because the values were reset to defaults first, the asserts below pass only if loadSave
        // brings the settings back from storage.
        GameResources.loadSave();
        assertEquals(1, GameResources.musicOff);
        assertEquals(1, GameResources.vibrateOff);
    }
}
