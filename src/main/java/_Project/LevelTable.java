package _Project;

/**
 * A table of whole numbers: one row a line, columns separated by commas. Column 0 holds the target
 * score of each level.
 */
public final class LevelTable {

    private final int[][] rows;

    public LevelTable(String[] lines) {
        rows = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = AppMain.numbers(lines[i]);
        }
    }

    /**
     * Column comes first, then row. Rows may differ in length, and an empty line gives a row with
     * no columns.
     */
    public int getValue(int column, int row) {
        return rows[row][column];
    }
}
