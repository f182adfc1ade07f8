package kd.tmc.fpm.business.spread.command;

/**
 * 表格命令链：执行本命令后依次执行链上后续命令
 */
public interface ISpreadCommand {

    /** Runs this command and then every command chained after it. */
    void execCommand();

    /** Appends a command (with its own chain) at the end of this chain. */
    void appendTailCommand(AbsSpreadCommand command);
}
