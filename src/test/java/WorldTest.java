import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules a level rests on, run on level 0's map while the game waits on its menu: walls stop
 * walkers, sight and lock-on stop at walls, damage kills and counts, and each way a level ends
 * sets its fadeState.
 */
@RunWith(InGame.class)
public class WorldTest {

    static Actor player;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    @Before
    public void load() {
        // Each test starts from a freshly loaded level 0, so moves and kills from earlier tests do
        // not carry over.
        World.load((byte) 0);
        // Slot 0 of the actors is the player.
        player = Game.player = World.actors[0];
        Game.timer = 0;
        Game.lives = 3;
        Game.flags = 0;
    }

    static Actor first(int type) {
        // Starts at 1 to skip the player. With no actor of that type, the loop runs off the array
        // and throws.
        int i = 1;
        while (World.actors[i].type != type) {
            i++;
        }
        return World.actors[i];
    }

    // Puts the player at the centre of a tile, facing d, and runs frames with him walking.
    static void walk(int tileX, int tileY, int d, int frames) {
        // Tiles are 16 px, so tile 1 puts the player at 24.
        player.posX = (tileX << 4) + 8;
        player.posY = (tileY << 4) + 8;
        player.direction = (byte) d;
        for (int i = 0; i < frames; i++) {
            player.move((short) 640, (short) 480);
            World.update();
        }
    }

    @Test
    public void wallsStopWalkersAndTheySlideAlongThem() {
        walk(1, 1, 6, 20);
        // From x 24, he stops at 20 and goes no further in 20 frames.
        assertEquals(20, player.posX);
        assertEquals(24, player.posY);
        // Down-left along the wall: only the left is blocked.
        walk(1, 1, 5, 8);
        // Again from (24, 24): x still stops at 20 while y goes on to 39.
        assertEquals(20, player.posX);
        assertEquals(39, player.posY);
    }

    @Test
    public void sightAndLockOnStopAtWalls() {
        Actor enemy = first(Actor.ENEMY);
        // With 0 frames, walk only places and turns the player.
        walk(5, 2, 2, 0);
        assertFalse(player.canSee(enemy));
        // Line of sight ends before the wall at x 112.
        assertTrue(Actor.hitX >= 108 && Actor.hitX < 112);
        walk(10, 5, 0, 0);
        World.follow(player);
        World.update();
        assertTrue(player.inRange(enemy, 7) && player.canSee(enemy));
        Game.selectTarget(80);
        assertSame(enemy, Game.lockedTarget);
        // Of two enemies in sight, the nearer one is locked.
        walk(12, 11, 0, 0);
        // The player stands at (200, 184). This enemy is 20 px away and the next one about 42 px
        // away.
        Actor near = World.spawn(Actor.ENEMY, 220, 184, 0, -1, true);
        World.spawn(Actor.ENEMY, 230, 154, 0, -1, true);
        Game.selectTarget(80);
        assertSame(near, Game.lockedTarget);
    }

    @Test
    public void shotsKillAnEnemyThatFiresBackAndAnExplosionAPerson() {
        Actor enemy = first(Actor.ENEMY);
        Game.countBlack = 0;
        Game.countWhite = 0;
        // The first hit makes the enemy take action 3, and the third kills it.
        enemy.hit((byte) 14, 25, (byte) -1);
        assertEquals(3, enemy.action);
        enemy.hit((byte) 14, 25, (byte) -1);
        enemy.hit((byte) 14, 25, (byte) -1);
        assertFalse(enemy.alive);
        // countBlack counts killed enemies, and countWhite counts killed persons.
        assertEquals(1, Game.countBlack);
        Actor person = first(Actor.PERSON);
        World.addExplosion(person.posX, person.posY);
        assertFalse(person.alive);
        assertEquals(1, Game.countWhite);
    }

    @Test
    public void deathRetriesWhileLivesRemainThenEndsTheGame() {
        // Enough damage to kill: a life is lost and fade 1 starts.
        Game.changeHealth(-250);
        assertEquals(9, player.action);
        assertTrue(Game.timer > 0);
        assertEquals(1, Game.fadeState);
        assertEquals(2, Game.lives);
        // Reloads the level because the player is dead.
        load();
        Game.lives = 1;
        // Action 10 with one life left gives fade 3, and lives read 3 again afterwards.
        player.setAction((byte) 10);
        assertEquals(3, Game.fadeState);
        assertTrue(Game.dripping);
        assertEquals(3, Game.lives);
    }

    @Test
    public void theExitEndsTheLevelOnlyOnceOpen() {
        Actor exit = first(Actor.EXIT);
        Game.level = 12;
        // One frame on the exit tile while flags are still 0 starts no fade.
        walk(exit.posX >> 4, exit.posY >> 4, 0, 1);
        assertEquals(0, Game.timer);
        // Setting fb1 and fb2 opens the exit. On level 12, leaving then gives fadeState 6.
        Game.flags = (short) (Game.fb1 | Game.fb2);
        World.update();
        assertTrue(Game.timer > 0);
        assertEquals(6, Game.fadeState);
    }
}
