package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.Map;

/**
 * 表格中的一个单元格：位置、合并跨度、值与样式
 */
public class Cell implements Serializable {
    private int row;
    private int col;
    private int rowSpan;
    private int colSpan;
    private Object value;
    private Map<String, Object> styleInfo;

    public Cell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /** Rows the cell is merged over; 0 for an unmerged cell. */
    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    /** Columns the cell is merged over; 0 for an unmerged cell. */
    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, Object> getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(Map<String, Object> styleInfo) {
        this.styleInfo = styleInfo;
    }
}
