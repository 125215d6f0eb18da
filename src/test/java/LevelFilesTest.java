import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each level file holds its levelTable bombs and terminals, and pickups and enemies enough for its
 * goals; between them the people say every dialog row whose choice runs an event that Game does
 * not show itself, and levels 5 and 10 start their time limits (rows 34 and 36).
 */
@RunWith(InGame.class)
public class LevelFilesTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    static byte[] field(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return (byte[]) field.get(null);
    }

    @Test
    public void levelFilesMatchTheirTablesAndGoals() throws Exception {
        byte[] levelTable = field("levelTable");
        Set<Integer> said = new HashSet<Integer>();
        for (byte row : field("introMessages")) {
            said.add((int) row);
        }
        said.add(41);
        for (int level = 0; level < 13; level++) {
            List<String> lines = Files.readAllLines(new File("src/main/pack/level" + level + ".txt").toPath());
            int[] count = new int[128];
            int line = 0;
            for (; !lines.get(line).isEmpty(); line++) {
                for (char tile : lines.get(line).toCharArray()) {
                    count[tile]++;
                }
            }
            Set<Integer> rows = new HashSet<Integer>();
            while (++line < lines.size()) {
                rows.add(Integer.valueOf(lines.get(line).substring(2)));
            }
            said.addAll(rows);
            assertEquals("bombs of level " + level, levelTable[level << 2], count['B']);
            assertEquals("terminals of level " + level, levelTable[(level << 2) + 1], count['T']);
            Game.countRed = (byte) count['r'];
            Game.countGreen = (byte) count['g'];
            Game.countBlue = (byte) count['b'];
            Game.countYellow = (byte) count['y'];
            Game.countBlack = (byte) count['E'];
            for (byte goal : Game.levelAchievements[level]) {
                assertTrue("goal " + goal + " of level " + level, Game.isAchieved(goal));
            }
            assertTrue(rows.contains(34) == (level == 5) && rows.contains(36) == (level == 10));
        }
        for (int row = 0; row < Game.dialogs.length; row++) {
            int event = Game.dialogs[row][3];
            if (Game.dialogs[row][4] == 0 && event >= 0 && event != 6 && event != 14) {
                assertTrue("dialog row " + row, said.contains(row));
            }
        }
    }
}
