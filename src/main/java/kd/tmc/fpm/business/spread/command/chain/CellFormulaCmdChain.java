/*
 * A chain link that sends formulas to cells. Any command given to the constructor is attached
 * after this one, so this link runs first.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.FormulaCell;

/**
 * 向单元格下发公式；可接在另一条命令之后
 */
public class CellFormulaCmdChain extends AbsSpreadCommand {
    private final List<FormulaCell> formulaCells;

    public CellFormulaCmdChain(SpreadCommandInvoker invoker, AbsSpreadCommand next, List<FormulaCell> formulaCells) {
        super(invoker);
        this.formulaCells = formulaCells;
        if (next != null) {
            appendTailCommand(next);
        }
    }

    @Override
    protected void execute() {
        // A null or empty list skips the invoker call.
        if (formulaCells != null && !formulaCells.isEmpty()) {
            invoker.setFormulas(formulaCells);
        }
    }
}
