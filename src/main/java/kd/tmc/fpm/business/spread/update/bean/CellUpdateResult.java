/*
 * Holds the outcome of one cell update: the cell that was written, plus an error message. The
 * update factory leaves the message null on success and fills it when an amount cell refuses the
 * entered text.
 */
package kd.tmc.fpm.business.spread.update.bean;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 单元格更新的结果：更新后的单元格，或未能更新时的错误信息
 */
public class CellUpdateResult {
    private Cell cell;
    private String errMsg;

    public CellUpdateResult() {
    }

    public CellUpdateResult(Cell cell, String errMsg) {
        this.cell = cell;
        this.errMsg = errMsg;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
