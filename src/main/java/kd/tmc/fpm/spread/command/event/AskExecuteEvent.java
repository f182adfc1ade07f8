/*
 * Carries a spreadsheet command together with its argument. AbstractSpreadPlugin fills it for
 * delete rows with the list of selected row indexes and passes it to deleteRows.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

import kd.tmc.fpm.spread.widget.AskExecuteCmdEnum;

/**
 * 需确认后执行的表格命令：命令与其参数（删除行时为行号列表）
 */
public class AskExecuteEvent implements Serializable {
    private AskExecuteCmdEnum askExecuteCmd;
    /**
     * Untyped: its reader must cast it to what the command put in, such as a List of Integer for
     * delete rows.
     */
    private Object params;

    public AskExecuteCmdEnum getAskExecuteCmd() {
        return askExecuteCmd;
    }

    public void setAskExecuteCmd(AskExecuteCmdEnum askExecuteCmd) {
        this.askExecuteCmd = askExecuteCmd;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}
