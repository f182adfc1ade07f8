/*
 * A chain link that shows or hides the given rows and columns, applying one visibility flag to
 * both.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 显示或隐藏表格的行与列
 */
public class RowAndColVisibleCmdChain extends AbsSpreadCommand {
    private final List<Integer> rows;
    private final List<Integer> cols;
    private final boolean visible;

    public RowAndColVisibleCmdChain(SpreadCommandInvoker invoker, List<Integer> rows, List<Integer> cols, boolean visible) {
        super(invoker);
        this.rows = rows;
        this.cols = cols;
        this.visible = visible;
    }

    @Override
    protected void execute() {
        // Rows are handled before columns, and an empty or null list skips its call.
        if (rows != null && !rows.isEmpty()) {
            invoker.setRowsVisible(rows, visible);
        }
        if (cols != null && !cols.isEmpty()) {
            invoker.setColsVisible(cols, visible);
        }
    }
}
