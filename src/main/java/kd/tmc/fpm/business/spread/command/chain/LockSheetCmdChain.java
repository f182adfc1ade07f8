/*
 * A chain link that locks or unlocks the named sheets in a single invoker call, depending on the
 * flag fixed at construction.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 锁定或解锁表页：锁定后单元格不可录入
 */
public class LockSheetCmdChain extends AbsSpreadCommand {
    private final List<String> sheets;
    private final boolean lock;

    public LockSheetCmdChain(SpreadCommandInvoker invoker, List<String> sheets, boolean lock) {
        super(invoker);
        this.sheets = sheets;
        this.lock = lock;
    }

    @Override
    protected void execute() {
        // The same sheet list is used either way; only the flag picks which call is made.
        if (lock) {
            invoker.lockSheets(sheets);
        } else {
            invoker.unlockSheets(sheets);
        }
    }
}
