/*
 * Turns an edit event into an update that only runs when update() is called. The factory picks the
 * behaviour from the cell's type. Each update writes the entered value into the cell and returns a
 * CellUpdateResult, which carries an error message only when an amount cell receives text that is
 * not a number.
 */
package kd.tmc.fpm.business.spread.update;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 按单元格的类型给出值更新：金额格把录入转为金额（非数字的录入不取），其余格按录入文本取值
 */
public class CellValueUpdateFactory {

    /** One update of a cell's value. */
    public interface ICellValueUpdate {
        CellUpdateResult update();
    }

    /**
     * The cell type is read here, when the update is created, not later when update() runs.
     */
    public static ICellValueUpdate createCellValueUpdateInstance(CellValueEvent event, Cell cell) {
        if (cell.getCellType() == CellTypeEnum.AMOUNT) {
            return () -> updateAmount(event, cell);
        }
        return () -> {
            Object value = event.getNewValue();
            cell.setNewValue(value);
            cell.setValue(value);
            // Other cells take the raw event value unchanged and always succeed, with a null error
            // message.
            cell.setDisplayValue(null);
            return new CellUpdateResult(cell, null);
        };
    }

    private static CellUpdateResult updateAmount(CellValueEvent event, Cell cell) {
        BigDecimal amount = CommonUtils.getBigDecimalValue(event.getNewValue());
        // Blank input is not an error. For null or whitespace-only input, amount is null and typed
        // is false, so the cell is cleared to null. For example, "1,200" becomes 1200, while "abc"
        // gives an error and leaves the cell untouched.
        boolean typed = event.getNewValue() != null && !event.getNewValue().toString().trim().isEmpty();
        if (amount == null && typed) {
            // the typed text is no number: the cell goes back to its value
            return new CellUpdateResult(cell, String.format(ResManager.loadKDString("单元格【%1$s】只能录入数值：%2$s", "CellValueUpdateFactory_0", "tmc-fpm-business"),
                    ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), event.getNewValue()));
        }
        cell.setNewValue(amount);
        cell.setValue(amount);
        return new CellUpdateResult(cell, null);
    }
}
