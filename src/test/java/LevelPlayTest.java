import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * New game plays level 0 through to level 1 as a player does: walking round its walls, shooting
 * the guards in sight, defusing both bombs on their gauge, reading the people's dialogs, then the
 * opened exit's fade loads level 1.
 */
@RunWith(InGame.class)
public class LevelPlayTest {

    private static final int[] KEYS = {GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT, GameHarness.FIRE};
    private static final boolean[] held = new boolean[KEYS.length];

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    static void hold(int key, boolean down) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameCanvas2.midlet).getDisplayAccess();
        if (held[key] != down) {
            held[key] = down;
            if (down) {
                display.keyPressed(KEYS[key]);
            } else {
                display.keyReleased(KEYS[key]);
            }
        }
    }

    // Walks to the centre of a tile, shooting any guard in sight first and closing dialogs; the
    // exit's fade starting ends the walk too.
    static void walkTo(int tileX, int tileY) throws Exception {
        for (int frame = 0; frame < 600 && Game.timer == 0; frame++) {
            Actor player = Game.player;
            if (GameResources.dialogText != null && !GameResources.autoClose) {
                GameHarness.press(GameHarness.SOFT_RIGHT);
            }
            boolean target = false;
            for (int i = 1; i < World.actors.length; i++) {
                Actor actor = World.actors[i];
                target |= actor.type == Actor.ENEMY && actor.alive && actor.visible && player.inRange(actor, 7) && player.canSee(actor);
            }
            int dx = target ? 0 : (tileX << 4) + 8 - player.posX;
            int dy = target ? 0 : (tileY << 4) + 8 - player.posY;
            hold(4, target);
            hold(3, dx > 1);
            hold(2, dx < -1);
            hold(1, dy > 1);
            hold(0, dy < -1);
            if (!target && Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                return;
            }
            GameHarness.frames(1);
        }
        assertTrue("did not reach " + tileX + "," + tileY, Game.timer != 0);
    }

    @Test
    public void levelZeroPlaysThroughToLevelOne() throws Exception {
        GameHarness.choose(49);
        GameHarness.waitFor("level 0", 10000, () -> Game.state == 5 && Game.player != null);
        int[] path = {5, 1, 5, 5, 10, 5, 10, 3, 16, 3, 17, 2, 16, 3, 16, 9, 16, 11, 2, 11, 2, 9, 2, 11, 10, 11, 10, 12};
        for (int i = 0; i < path.length; i += 2) {
            walkTo(path[i], path[i + 1]);
            if (i == 10 || i == 20) {
                int bombs = Game.bombsLeft;
                GameHarness.waitFor("the bomb's gauge", 5000, () -> Game.bombsLeft < bombs);
            }
        }
        GameHarness.waitFor("level 1", 10000, () -> Game.level == 1 && Game.player != null && Game.player.posX > 0);
        assertEquals(0, Game.fadeState);
        assertEquals(100, GameResources.percents[0]);
    }
}
