package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一页表格：行号、列号与单元格
 */
public class Sheet implements Serializable {
    private final List<Integer> rows = new ArrayList<>();
    private final List<Integer> cols = new ArrayList<>();
    private final List<Cell> cellList = new ArrayList<>();

    /** Sets a cell, growing the sheet's rows and columns to hold it. */
    public Cell setCell(int row, int col, Object value) {
        // Each row and column entry holds its own index. A cell at row 4 of an empty sheet adds
        // rows 0 to 4.
        while (rows.size() <= row) {
            rows.add(rows.size());
        }
        while (cols.size() <= col) {
            cols.add(cols.size());
        }
        Cell cell = new Cell(row, col, value);
        // Cells are appended, never replaced. Setting the same position twice leaves two cells
        // there.
        cellList.add(cell);
        return cell;
    }

    public List<Integer> getRows() {
        return rows;
    }

    public List<Integer> getCols() {
        return cols;
    }

    public List<Cell> getCellList() {
        return cellList;
    }

    /** Replaces the cells, growing the rows and columns to hold them; null leaves the sheet empty. */
    public void setCellList(List<Cell> cells) {
        cellList.clear();
        if (cells != null) {
            for (Cell cell : cells) {
                setCell(cell.getRow(), cell.getCol(), null);
                // setCell grew the sheet and appended a placeholder. The given cell takes that
                // slot and keeps its own span, style and value.
                cellList.set(cellList.size() - 1, cell);
            }
        }
    }

    /** The last row index of the sheet, -1 when it is empty. */
    public int getMaxRow() {
        return rows.size() - 1;
    }

    /** The last column index of the sheet, -1 when it is empty. */
    public int getMaxCol() {
        return cols.size() - 1;
    }

    /** The indexes 0..max, both ends included; empty for a negative max. */
    public static List<Integer> generateIntegerNumByScope(int max) {
        List<Integer> nums = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            nums.add(i);
        }
        return nums;
    }
}
