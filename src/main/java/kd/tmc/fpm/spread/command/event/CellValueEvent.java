/*
 * A single cell edit from the spreadsheet, holding the cell with its position and type plus the
 * old and new values. AbstractSpreadPlugin builds one for each typed edit and for each pick from a
 * drop-down list, then passes a list of them to cellValueUpdate.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 表格单元格值变更事件：单元格（位置与类型）、原值与新值
 */
public class CellValueEvent implements Serializable {
    /**
     * In the events built by AbstractSpreadPlugin, the cell's own value is the old value, not the
     * new one.
     */
    private Cell cell;
    private Object oldValue;
    private Object newValue;

    public CellValueEvent() {
    }

    public CellValueEvent(Cell cell, Object oldValue, Object newValue) {
        this.cell = cell;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
