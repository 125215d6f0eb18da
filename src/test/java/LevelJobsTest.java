import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of a level beyond walking and shooting: continue and new game, terminals and their
 * puzzle, the time limit, messages, grenades, the kit code, game over and the last level's end.
 * Each starts from the main menu and goes back to it.
 */
@RunWith(InGame.class)
public class LevelJobsTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    @After
    public void backToTheMenu() throws Exception {
        if (Game.state == 5 && Game.timer == 0) {
            if (GameResources.dialogText != null) {
                GameResources.closeDialog();
            }
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.choose(50);
        }
        GameHarness.waitFor("the menu", 10000, () -> Game.state == 4);
        GameHarness.frames(3);
    }

    // Starts a level as the level select does, and waits for its fade-in to end.
    static void play(int level) throws Exception {
        // Lives as a game begun on level 0 has them.
        Game.lives = 3;
        Game.level = (byte) level;
        Game.inLevel = false;
        Game.setState(5, 5, false);
        waitForLevel(level);
    }

    static void waitForLevel(int level) throws Exception {
        GameHarness.waitFor("level " + level, 10000, () -> Game.state == 5 && Game.level == level && Game.player != null
                && Game.player == World.actors[0] && Game.introTimer == -1 && Game.timer == 0);
    }

    static Actor find(int type, int value) {
        for (int i = 1; i < World.actors.length; i++) {
            if (World.actors[i].type == type && (value < 0 || World.actors[i].value == value)) {
                return World.actors[i];
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    // The player steps onto the actor and what it shows is read.
    static void touch(Actor actor) throws Exception {
        Game.player.posX = actor.posX;
        Game.player.posY = actor.posY;
        GameHarness.waitFor("its dialog", 3000, () -> GameResources.dialogText != null);
    }

    @Test
    public void continueListsTheLevelsAndNewGameAsksFirst() throws Exception {
        GameResources.hasContinue = true;
        GameResources.furthestLevel = 2;
        GameResources.percents[1] = 80;
        GameResources.setMenu(0);
        GameHarness.choose(52);
        assertEquals(10, GameResources.currentMenu);
        assertEquals(3, GameResources.itemCount);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        waitForLevel(1);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(50);
        GameHarness.waitFor("the menu", 5000, () -> Game.state == 4);

        GameHarness.choose(49);
        assertEquals(8, GameResources.currentMenu);
        GameHarness.press(GameHarness.FIRE);
        waitForLevel(0);
        assertEquals(0, GameResources.furthestLevel);
        assertEquals(0, GameResources.percents[1]);
    }

    @Test
    public void aTerminalsPuzzleUsesAMoveOrKillsWhenItFails() throws Exception {
        play(1);
        touch(find(Actor.TERMINAL, -1));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the puzzle", 3000, () -> Game.puzzleActive);
        int moves = Game.movesLeft;
        PuzzleTest.layout(0, 0, 5, 5, 5, 0, 0, 0, 0, 0, 0);
        GameHarness.waitFor("the puzzle to close", 5000, () -> !Game.puzzleActive);
        assertEquals(moves - 1, Game.movesLeft);

        Game.panelRequested = true;
        GameHarness.waitFor("the puzzle", 3000, () -> Game.puzzleActive);
        PuzzleTest.setField("puzzleTime", 0);
        GameHarness.waitFor("the puzzle to fail", 5000, () -> !Game.puzzleActive);
        assertEquals(GameResources.wrapText(GameResources.texts[138], GameResources.font, 144 - 10), GameResources.dialogText);
        assertEquals(4, Game.fadeState);
        // The level starts again.
        waitForLevel(1);
    }

    @Test
    public void theTimeLimitRunsOutIntoTheCountdownAndItsMessage() throws Exception {
        play(5);
        touch(find(Actor.PERSON, 34));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(Game.deadline > System.currentTimeMillis() + 290000L);
        // Five minutes on.
        Game.deadline = System.currentTimeMillis();
        GameHarness.waitFor("the countdown", 3000, () -> Game.countdown > 0);
        GameHarness.waitFor("its message", 5000, () -> GameResources.dialogText != null);
        // Its choice starts the level again, with no limit until the person is met again.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForLevel(5);
        assertEquals(-1L, Game.deadline);
    }

    @Test
    public void aWaitingMessageIsReadWithRightSoftAndAGrenadeIsAimedAndThrown() throws Exception {
        play(1);
        GameHarness.waitFor("a waiting message", 15000, () -> Game.eventPending);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertNotNull(GameResources.dialogText);
        GameHarness.press(GameHarness.SOFT_RIGHT);

        Game.grenades = 1;
        GameHarness.hold('0', 20);
        assertEquals(5, Game.player.action);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the explosion", 3000, () -> {
            for (int i = 0; i < World.actors.length; i++) {
                if (World.actors[i].type == Actor.EXPLOSION) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(0, Game.grenades);
    }

    @Test
    public void afterTheCodeHoldingStarFillsTheKitAndThePauseMenuSkipsTheLevel() throws Exception {
        Game.secretUnlocked = true;
        GameResources.furthestLevel = 3;
        play(3);
        GameHarness.hold(GameHarness.STAR, 160);
        assertEquals(15, Game.grenades);
        assertTrue(Game.cameraUnlocked);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(9, GameResources.currentMenu);
        assertTrue(Game.showOverlay);
        assertNotNull(Game.hintImage);
        GameHarness.choose(110);
        waitForLevel(4);
        Game.secretUnlocked = false;
    }

    @Test
    public void gameOverShowsTheResultAndTheMenu() throws Exception {
        play(2);
        Game.lives = 1;
        Game.changeHealth(-250);
        GameHarness.waitFor("the result", 8000, () -> Game.state == 6);
        assertEquals(2, Game.fadeState);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the menu", 8000, () -> Game.state == 4);
        assertEquals(3, Game.lives);
    }

    @Test
    public void theLastLevelsExitShowsTheClosingResult() throws Exception {
        play(12);
        Game.flags |= Game.fb1 | Game.fb2;
        Actor exit = find(Actor.EXIT, -1);
        Game.player.posX = exit.posX;
        Game.player.posY = exit.posY;
        GameHarness.waitFor("the result", 8000, () -> Game.state == 6);
        assertEquals(6, Game.fadeState);
        assertTrue(GameResources.percents[12] >= 70);
        GameHarness.waitFor("the menu", 8000, () -> Game.state == 4);
    }
}
