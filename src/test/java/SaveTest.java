/*
 * Writes a save with known values in every field, resets them, loads the save, and checks that
 * each value comes back. It then sets every level to 100% and saves again, and checks that saving
 * sets GameResources.allComplete.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The save record: every value it holds comes back as it was saved. */
@RunWith(InGame.class)
public class SaveTest {

    @Test
    public void theRecordHoldsProgressSettingsAndBestTime() throws Exception {
        GameHarness.boot();
        GameResources.hasContinue = true;
        GameResources.vibrateOff = 1;
        GameResources.furthestLevel = 4;
        // 0x1f4 is 500.
        Game.flags = (short) 0x1f4;
        Game.score = 500;
        Game.lives = 2;
        Game.grenades = 3;
        Game.actionsPool = 20;
        Game.levelTimer = 17;
        Game.shotsLeft = 4;
        Game.clipsLeft = 5;
        Game.bonusCollected = true;
        for (int i = 0; i < 13; i++) {
            // The first four levels are at 100% and the other nine at 0, so the game is not
            // complete when saved.
            GameResources.percents[i] = (byte) (i < 4 ? 100 : 0);
        }
        Game.bestMinutes = 0;
        Game.bestSeconds = 42;
        GameResources.saveGame();
        assertFalse(GameResources.allComplete);

        GameResources.initDefaults();
        // These values are zeroed here so the asserts below can only pass if loadSave restored
        // them.
        Game.flags = 0;
        Game.score = 0;
        Game.bonusCollected = false;
        GameResources.loadSave();
        assertTrue(GameResources.hasContinue);
        assertEquals(1, GameResources.vibrateOff);
        // The saved furthestLevel of 4 comes back as Game.level.
        assertEquals(4, Game.level);
        assertEquals(0x1f4, Game.flags);
        assertEquals(500, Game.score);
        assertEquals(2, Game.lives);
        assertEquals(3, Game.grenades);
        assertEquals(20, Game.actionsPool);
        assertEquals(17, Game.levelTimer);
        assertEquals(4, Game.shotsLeft);
        assertEquals(5, Game.clipsLeft);
        assertTrue(Game.bonusCollected);
        assertEquals(100, GameResources.percents[3]);
        assertEquals(0, GameResources.percents[4]);
        assertEquals(42, Game.bestSeconds);

        // Every level at 100% marks the game complete.
        for (int i = 0; i < 13; i++) {
            GameResources.percents[i] = 100;
        }
        // allComplete is worked out when saving, so it only becomes true after this second save
        // with all thirteen levels at 100.
        GameResources.saveGame();
        assertTrue(GameResources.allComplete);
    }
}
