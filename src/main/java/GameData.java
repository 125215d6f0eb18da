/**
 * The tables Game reads at start: settings[18] and settings[19] pick the cell of table that holds
 * the start health, column settings[19] * 6 + 2.
 */
public final class GameData {

    public static final void init() {
        GameResources.settings = new byte[20];
        GameResources.settings[18] = 0;
        GameResources.settings[19] = 1;
        // Cell [0][8] is column settings[19] * 6 + 2 with settings[19] 1.
        GameResources.table = new byte[1][12];
        // The start health scale, 200 shown health stores as 100.
        GameResources.table[0][8] = 100;
    }
}
