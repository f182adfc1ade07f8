/*
 * Builds a single chain link that sets up the context menu. It always hides the editing items and
 * hides every menu enum item that was not asked for. It then shows the requested items.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

/**
 * 初始化表格的工具条与右键菜单：编辑类的右键项被隐藏，表单追加的菜单项（删除行、联查等）只显示所要的，其余隐藏
 */
public class InitialToolbarAndRightKeyItemGenerator {
    /**
     * Keys of the built-in editing entries. These are hidden whatever extra items are requested.
     */
    private static final List<String> EDIT_ITEMS = Arrays.asList("insertRow", "deleteRow", "insertCol", "deleteCol", "cut", "paste", "clearContents");

    private final List<ContextMenuItemsEnum> extraMenuItems;

    public InitialToolbarAndRightKeyItemGenerator() {
        // With no extra items, every enum item is hidden and nothing is shown.
        this(new ArrayList<>(0));
    }

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems) {
        this.extraMenuItems = extraMenuItems;
    }

    /** Chains the commands that set up the toolbar and context menu on the invoker. */
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker) {
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void execute() {
                invoker.hideContextSubMenuItems(EDIT_ITEMS);
                // For example, if the enum has A, B and C and only B is requested, A and C are
                // hidden and B is shown below.
                invoker.hideContextSubMenuItems(Arrays.stream(ContextMenuItemsEnum.values()).filter(item -> !extraMenuItems.contains(item))
                        .map(ContextMenuItemsEnum::getKey).collect(Collectors.toList()));
                // The show call is skipped when nothing was requested.
                if (!extraMenuItems.isEmpty()) {
                    invoker.showContextMenuItems(extraMenuItems.stream().map(ContextMenuItemsEnum::getKey).collect(Collectors.toList()));
                }
            }
        };
    }
}
