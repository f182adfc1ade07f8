/*
 * Holds a rectangle of selected cells, both ends included. The four-argument constructor orders
 * each pair so that start never exceeds end, but the setters store values exactly as given, so a
 * setter can leave start after end.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * 表格中选定的区域：起止行列（含两端）
 */
public class SpreadSelector implements Serializable {
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;

    public SpreadSelector() {
    }

    /**
     * Corners may come in any order, and the arguments go row, column, row, column: (5, 3, 2, 1)
     * gives rows 2..5 and columns 1..3.
     */
    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = Math.min(startRow, endRow);
        this.endRow = Math.max(startRow, endRow);
        this.startCol = Math.min(startCol, endCol);
        this.endCol = Math.max(startCol, endCol);
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
