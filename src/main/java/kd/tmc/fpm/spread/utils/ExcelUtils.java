package kd.tmc.fpm.spread.utils;

/**
 * 行列号与表格坐标（A1）之间的转换
 */
public class ExcelUtils {

    /** The column letters of a 0-based column: 0 is "A", 26 is "AA". */
    public static String columnName(int col) {
        StringBuilder name = new StringBuilder();
        // Column letters have no zero digit, so each step subtracts one after dividing. For 27, 27
        // % 26 gives "B", then 27 / 26 - 1 = 0 gives "A", so the result is "AB". A negative column
        // gives an empty name.
        for (int c = col; c >= 0; c = c / 26 - 1) {
            name.insert(0, (char) ('A' + c % 26));
        }
        return name.toString();
    }

    /**
     * The area from a 0-based cell over the given extra rows and columns: (1, 0, 2, 1) is "B1:C3";
     * no extra rows or columns (or a negative count, from an unmerged cell) give the single cell.
     */
    public static String converCoord(int col, int row, int rowOffset, int colOffset) {
        String start = columnName(col) + (row + 1);
        if (rowOffset <= 0 && colOffset <= 0) {
            return start;
        }
        return start + ":" + columnName(col + Math.max(0, colOffset)) + (row + 1 + Math.max(0, rowOffset));
    }

    /** The position of a cell as a person reads it: column 1, row 2 is "B3". */
    public static String xy2Pos(int col, int row) {
        return columnName(col) + (row + 1);
    }
}
