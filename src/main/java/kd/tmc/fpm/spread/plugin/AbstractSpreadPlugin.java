package kd.tmc.fpm.spread.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 表格类表单插件的基类：子类给出表格控件的标识，命令经命令调用器下发到控件
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin {
    private SpreadCommandInvoker spreadCommandInvoker;

    /** The key of the form's spreadsheet control. */
    protected abstract String getSpreadKey();

    protected SpreadCommandInvoker getSpreadCommandInvoker() {
        if (spreadCommandInvoker == null) {
            spreadCommandInvoker = new SpreadCommandInvoker(getView(), getSpreadKey());
        }
        return spreadCommandInvoker;
    }
}
