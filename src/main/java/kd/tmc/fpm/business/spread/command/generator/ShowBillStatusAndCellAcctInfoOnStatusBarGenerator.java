/*
 * Builds a chain link that writes the bill and plan status into the status bar.
 */
package kd.tmc.fpm.business.spread.command.generator;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 在表格状态栏显示单据状态与计划状态
 */
public class ShowBillStatusAndCellAcctInfoOnStatusBarGenerator {

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, String billStatus, String planStatus) {
        // The text is built once, here, so later status changes are not seen when the chain runs.
        // A null status is printed as "null". The numbered placeholders let a translation swap the
        // order.
        String text = String.format(ResManager.loadKDString("单据状态：%1$s  计划状态：%2$s", "ShowBillStatusAndCellAcctInfoOnStatusBarGenerator_0", "tmc-fpm-business"),
                billStatus, planStatus);
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void execute() {
                invoker.setStatusBar(text);
            }
        };
    }
}
