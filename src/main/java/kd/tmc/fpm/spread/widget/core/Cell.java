package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.Map;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 表格中的一个单元格：位置、合并跨度、值与样式
 */
public class Cell implements Serializable {
    /**
     * Row and column are 0-based indexes. Sheet grows its row and column lists to reach them.
     */
    private int row;
    private int col;
    private int rowSpan;
    private int colSpan;
    private Object value;
    private CellStyleInfo styleInfo;
    private Object newValue;
    private Object displayValue;
    private CellTypeEnum cellType;
    private CellDimTypeEnum cellDimType;
    private Object widgetValue;
    private boolean summary;

    public Cell() {
    }

    /**
     * Spans stay 0 (unmerged), and type, style and the other values stay null.
     */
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

    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(Map<String, Object> styleInfo) {
        // A CellStyleInfo is kept as the same object. Any other map is copied into a new
        // CellStyleInfo, so later changes to that map do not reach the cell. Null clears the
        // style.
        this.styleInfo = styleInfo == null || styleInfo instanceof CellStyleInfo ? (CellStyleInfo) styleInfo : new CellStyleInfo(styleInfo);
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * Moving a cell here does not grow the sheet's rows or columns. Pass the cells through
     * Sheet.setCellList so the sheet holds the new position.
     */
    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /** The value a person typed or picked, before it is taken into the report. */
    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    /** What the sheet shows for the value (a picked record's name); the value itself when not set. */
    public Object getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(Object displayValue) {
        this.displayValue = displayValue;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    /** Whether the cell is a row or column header or a data cell. */
    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    /** What a drop-down cell offers: the entity of an F7 cell, the options (key to label) of a combo cell. */
    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    /** A sum of other cells (a parent member's row or a total); a person does not type into it. */
    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }
}
