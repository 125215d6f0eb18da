import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The code on the menu, the standalone puzzle it unlocks, and the puzzle's path rules. */
@RunWith(InGame.class)
public class PuzzleTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    /**
     * Reads a static field of Game by name, including private ones.
     */
    static Object field(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setField(String name, Object value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // Lays out the nine cells and the entry and exit rows.
    static void layout(int entry, int exit, int... pieces) throws Exception {
        // This is Game's own array, so the writes below change the live puzzle.
        byte[] cells = (byte[]) field("cells");
        for (int i = 0; i < 9; i++) {
            // Pieces after the ninth are ignored. Fewer than nine throws.
            cells[i] = (byte) pieces[i];
        }
        setField("entryRow", (byte) entry);
        setField("exitRow", (byte) exit);
    }

    /**
     * A snapshot of which of the nine cells are lit, numbered row by row from the top left.
     */
    static boolean[] marks() {
        boolean[] marks = new boolean[9];
        for (int i = 0; i < 9; i++) {
            marks[i] = Game.isMarked(i);
        }
        return marks;
    }

    @Test
    public void theCodeAddsThePuzzleWhoseBestTimeIsKept() throws Exception {
        int[] code = {3, 9, 6, 2, 6, 4, 8, 3};
        for (int i = 0; i < code.length; i++) {
            // Adding '0' turns a digit into its key code: '0' + 3 is 51, the key '3'.
            GameHarness.press('0' + code[i]);
        }
        assertTrue(Game.secretUnlocked);
        // The entry shows once the main menu is shown again.
        GameHarness.choose(56);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.choose(128);
        // The puzzle counts as open only when state is 5 and puzzleActive is set.
        GameHarness.waitFor("the puzzle", 3000, () -> Game.state == 5 && Game.puzzleActive);
        assertEquals(127, Game.level);

        // The cursor starts on the middle cell: fire and key 5 turn it, key 1 the first cell.
        byte[] cells = (byte[]) field("cells");
        // A copy, because cells is the live array and changes in place.
        byte[] before = cells.clone();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press('1');
        assertTrue(before[4] != cells[4] && before[0] != cells[0]);

        // Solving the last path faster than the best time ends the puzzle and saves that time.
        Game.solvedCount = Game.requiredCount - 1;
        // puzzleTime is in seconds: 10 is saved below as 0 minutes 10 seconds.
        setField("puzzleTime", 10);
        // Three 5s across row 0, with entry and exit both on row 0, form one straight path.
        layout(0, 0, 5, 5, 5, 0, 0, 0, 0, 0, 0);
        GameHarness.waitFor("the menu", 8000, () -> Game.state == 4);
        // The fields are reset before loading, so the best time must come from the record.
        GameResources.initDefaults();
        GameResources.loadSave();
        assertEquals(0, Game.bestMinutes);
        assertEquals(10, Game.bestSeconds);
    }

    @Test
    public void leftSoftLeavesThePuzzle() throws Exception {
        Game.level = 127;
        Game.inLevel = false;
        // Opens the puzzle directly, without entering the code.
        Game.setState(5, 5, false);
        GameHarness.waitFor("the puzzle", 3000, () -> Game.puzzleActive);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the menu", 3000, () -> Game.state == 4);
        assertFalse(Game.puzzleActive);
    }

    @Test
    public void thePathLightsFromTheEntryAndBreaksWhenACellTurns() throws Exception {
        Game.level = 126;
        Game.initPuzzle();
        setField("puzzleTime", 100);
        // The path is traced while drawing, so marks and solvedCount change only through
        // drawPuzzle.
        Image screen = Image.createImage(176, 220);
        // Entry in the middle row, up through the centre, out of the top row.
        layout(1, 0, 0, 1, 5, 5, 3, 0, 0, 0, 0);
        for (int pass = 0; pass < 3; pass++) {
            Game.drawPuzzle(screen.getGraphics());
        }
        // The lit path runs through cells 3, 4, 1 and 2.
        assertArrayEquals(new boolean[] {false, true, true, true, true, false, false, false, false}, marks());
        assertEquals(1, Game.solvedCount);

        // Turning the centre cuts the path after the entry cell.
        Game.cycleTile(4);
        setField("resultTicks", 0);
        Game.drawPuzzle(screen.getGraphics());
        Game.drawPuzzle(screen.getGraphics());
        assertArrayEquals(new boolean[] {false, false, false, true, false, false, false, false, false}, marks());
        // Breaking a solved path does not take back the solve.
        assertEquals(1, Game.solvedCount);
        // Sets the level back so later tests do not start on the puzzle level.
        Game.level = 0;
    }

    @Test
    public void aPathMustStartAtTheEntryRow() throws Exception {
        Game.level = 126;
        Game.initPuzzle();
        setField("puzzleTime", 100);
        Image screen = Image.createImage(176, 220);
        // A straight top row lights only when the entry is on that row.
        layout(2, 0, 5, 5, 5, 0, 0, 0, 0, 0, 0);
        Game.drawPuzzle(screen.getGraphics());
        assertFalse(Game.isMarked(0) || Game.isMarked(1) || Game.isMarked(2));
        // The path is not lit and not counted, because the entry is on row 2.
        assertEquals(0, Game.solvedCount);
        Game.level = 0;
    }
}
