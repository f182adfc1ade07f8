/*
 * A singly linked chain of spreadsheet commands. Running any link runs it and then every later
 * link in order, and each subclass only supplies its own step.
 */
package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 命令链的一环：持有命令调用器与下一环，子类给出本环向表格下发的命令
 */
public abstract class AbsSpreadCommand implements ISpreadCommand {
    protected final SpreadCommandInvoker invoker;
    /**
     * Null at the tail of the chain.
     */
    private AbsSpreadCommand next;

    protected AbsSpreadCommand(SpreadCommandInvoker invoker) {
        this.invoker = invoker;
    }

    /** The commands of this link. */
    protected abstract void execute();

    @Override
    public void execCommand() {
        // Runs from this link onward only; links before this one are not run.
        for (AbsSpreadCommand link = this; link != null; link = link.next) {
            link.execute();
        }
    }

    @Override
    public void appendTailCommand(AbsSpreadCommand command) {
        // Walks to the current tail, so the appended command keeps its own next links and its
        // whole chain joins the end.
        AbsSpreadCommand tail = this;
        while (tail.next != null) {
            tail = tail.next;
        }
        tail.next = command;
    }

    public AbsSpreadCommand getNext() {
        return next;
    }
}
