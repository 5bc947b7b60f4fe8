package _Project;

/**
 * The data read once at the first start.
 */
public final class GameData {

    /**
     * Each line of the file becomes one row.
     */
    public final LevelTable table = new LevelTable(AppMain.readLines("/levels.txt"));
}
