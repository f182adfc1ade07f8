package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 初始化表格的工具条与右键菜单：模板预览是只读的，编辑类的右键项被隐藏
 */
public class InitialToolbarAndRightKeyItemGenerator {
    private static final List<String> EDIT_ITEMS = Arrays.asList("insertRow", "deleteRow", "insertCol", "deleteCol", "cut", "paste", "clearContents");

    private final List<Consumer<SpreadCommandInvoker>> commands = new ArrayList<>();
    private SpreadCommandInvoker invoker;

    /** Chains the commands that set up the toolbar and context menu on the invoker. */
    public InitialToolbarAndRightKeyItemGenerator generatorChain(SpreadCommandInvoker invoker) {
        this.invoker = invoker;
        commands.add(target -> target.hideContextSubMenuItems(EDIT_ITEMS));
        return this;
    }

    public void execCommand() {
        for (Consumer<SpreadCommandInvoker> command : commands) {
            command.accept(invoker);
        }
    }
}
