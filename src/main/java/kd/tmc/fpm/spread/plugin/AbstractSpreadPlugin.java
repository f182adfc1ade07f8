/*
 * Base plugin for forms that hold a spreadsheet control, which a subclass names by its key. It
 * attaches a listener to that control and dispatches events by their method name. Typed edits and
 * drop-down picks become CellValueEvents for cellValueUpdate. Selections are stored in the page
 * cache so later menu clicks can read them. Other menu items and drop-down look-ups are routed by
 * reflection to public methods of the subclass with matching names. Commands to the control go
 * through one lazily built SpreadCommandInvoker.
 */
package kd.tmc.fpm.spread.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.event.SpreadEvent;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.AskExecuteCmdEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 表格类表单插件的基类：子类给出表格控件的标识，命令经命令调用器下发到控件；
 * 控件的事件（单元格录入、选定区域、右键菜单）在这里分派到子类
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key under which the last selection is stored between requests.
     */
    private static final String SELECTOR_CACHE = "spread_selector_cache";
    private SpreadCommandInvoker spreadCommandInvoker;

    /** The key of the form's spreadsheet control. */
    protected abstract String getSpreadKey();

    protected SpreadCommandInvoker getSpreadCommandInvoker() {
        if (spreadCommandInvoker == null) {
            // Built on first use with the current view and spread key, then reused for this plugin
            // instance.
            spreadCommandInvoker = new SpreadCommandInvoker(getView(), getSpreadKey());
        }
        return spreadCommandInvoker;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control control = getView().getControl(getSpreadKey());
        // The listener is attached only when the key names a spreadsheet control; otherwise no
        // spread events reach this plugin.
        if (control instanceof Spread) {
            ((Spread) control).addSpreadEventListener(this::spreadEvent);
        }
    }

    public String getPageId() {
        return getView().getPageId();
    }

    /** The report cells this page keeps in its cache. */
    protected CellDataSource getCellDataSource() {
        // A new data source on each call, reading the cells cached for this page's id.
        return new CellDataSource(new FpmPageCacheService(getPageId()));
    }

    /** The area of the sheet the person selected last; the first cell when nothing was selected. */
    public SpreadSelector getSpreadSelector() {
        SpreadSelector selector = FpmPageCacheHelper.getCacheData(getView(), SELECTOR_CACHE, SpreadSelector.class);
        // With no stored selection, the default area is the single cell at row 0, column 0.
        return selector == null ? new SpreadSelector(0, 0, 0, 0) : selector;
    }

    /** The spreadsheet control's event, passed on by what happened. */
    protected void spreadEvent(SpreadEvent event) {
        Map<String, Object> args = event.getArgs();
        switch (event.getMethod()) {
            case "updateValue":
                int row = (Integer) args.get("r");
                int col = (Integer) args.get("c");
                Cell cell = new Cell(row, col, args.get("oldValue"));
                CacheCell cached = getCellDataSource().getCell(row, col);
                // A cell with no cached entry is treated as text.
                cell.setCellType(cached == null ? CellTypeEnum.TEXT : cached.getCellType());
                List<CellValueEvent> events = new ArrayList<>(1);
                events.add(new CellValueEvent(cell, args.get("oldValue"), args.get("value")));
                cellValueUpdate(events);
                break;
            case "select":
                // The selected area is kept in the page cache, because delete rows reads it later
                // in a separate event.
                FpmPageCacheHelper.setCacheData(getView(), SELECTOR_CACHE, new SpreadSelector((Integer) args.get("startRow"),
                        (Integer) args.get("startCol"), (Integer) args.get("endRow"), (Integer) args.get("endCol")));
                break;
            case "contextMenuClick":
                contextMenuClick(ContextMenuItemsEnum.getByKey((String) args.get("item")), event);
                break;
            case "lookUpData":
                // String.valueOf turns a missing look-up value into the text "null".
                dropDown("spreadF7LookUpData", new LookUpDataArgs((Integer) args.get("r"), (Integer) args.get("c"), String.valueOf(args.get("value"))));
                break;
            case "f7ItemFillBack":
                int r = (Integer) args.get("r");
                int c = (Integer) args.get("c");
                CacheCell target = getCellDataSource().getCell(r, c);
                // A cached cell that is not an F7 widget gets the picked item as an ordinary edit;
                // the break inside the if leaves the switch, so the F7 fill-back below is skipped.
                if (target != null && target.getCellType() != CellTypeEnum.F7WIDGET) {
                    // an item of a drop-down list goes into the cell as its key (the last of the item's values)
                    Cell picked = new Cell(r, c, target.getValue());
                    picked.setCellType(target.getCellType());
                    List<CellValueEvent> picks = new ArrayList<>(1);
                    picks.add(new CellValueEvent(picked, target.getValue(), args.get("name")));
                    cellValueUpdate(picks);
                    break;
                }
                // F7 cells, and cells with no cached entry, go to the page's setSpreadF7Item
                // handler with the picked id, number and name.
                dropDown("setSpreadF7Item", new F7ItemFillBackArgs(r, c, args.get("id"), (String) args.get("number"), (String) args.get("name")));
                break;
            default:
                break;
        }
    }

    private void contextMenuClick(ContextMenuItemsEnum item, SpreadEvent event) {
        // Menu items that ContextMenuItemsEnum does not know are ignored.
        if (item == null) {
            return;
        }
        if (item == ContextMenuItemsEnum.DELETEROWS) {
            // Delete rows covers every row of the stored selection, both ends included: rows 3 to
            // 5 give [3, 4, 5].
            SpreadSelector selector = getSpreadSelector();
            List<Integer> rows = new ArrayList<>();
            for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
                rows.add(row);
            }
            AskExecuteEvent ask = new AskExecuteEvent();
            ask.setAskExecuteCmd(AskExecuteCmdEnum.DELETEROWS);
            ask.setParams(rows);
            deleteRows(ask);
            return;
        }
        Method method;
        try {
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // SpreadEvent, so a handler with other access is not found.
            method = getClass().getMethod(item.getMethod(), SpreadEvent.class);
        } catch (NoSuchMethodException e) {
            // When no handler exists, the person sees the item's key as a tip.
            getView().showTipNotification(item.getKey());
            return;
        }
        try {
            method.invoke(this, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // An unchecked exception from the handler is rethrown as is; a checked one is wrapped
            // in IllegalStateException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
    }

    /** Passes a drop-down cell's look-up or pick to the page's handler of that name; a page without one offers no choices. */
    private void dropDown(String handler, Object args) {
        Method method;
        try {
            // The parameter type must match the argument's runtime class exactly, so handlers take
            // LookUpDataArgs or F7ItemFillBackArgs.
            method = getClass().getMethod(handler, args.getClass());
        } catch (NoSuchMethodException e) {
            getView().showTipNotification(ResManager.loadKDString("当前页面没有可选的下拉数据。", "AbstractSpreadPlugin_1", "tmc-fpm-formplugin"));
            return;
        }
        try {
            method.invoke(this, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
    }

    /** The context menu's link to the execution records of the selected cells; a page that offers it overrides this. */
    public void linkSearchExecRecord(SpreadEvent event) {
        getView().showTipNotification(ResManager.loadKDString("当前页面不能联查执行记录。", "AbstractSpreadPlugin_0", "tmc-fpm-formplugin"));
    }

    /** Cells a person edited; the data of the page has changed. */
    public void cellValueUpdate(List<CellValueEvent> events) {
        // Marks the model as changed, so the page treats its data as modified; an override that
        // skips this leaves that flag as it was.
        getModel().setDataChanged(true);
    }

    /** The context menu's delete rows: the rows go from the sheet. */
    public void deleteRows(AskExecuteEvent event) {
        @SuppressWarnings("unchecked")
        List<Integer> rows = (List<Integer>) event.getParams();
        // The rows are hidden through the invoker; their content is not cleared here.
        getSpreadCommandInvoker().setRowsVisible(rows, false);
    }

    /** Shows or hides the rows whose data are all empty, and remembers them. */
    protected void controlEmptyRow(boolean show, SpreadCommandInvoker invoker, List<Integer> emptyRows) {
        // A null or empty list changes neither the sheet nor the cache.
        if (emptyRows == null || emptyRows.isEmpty()) {
            return;
        }
        invoker.setRowsVisible(emptyRows, show);
        // The cache holds the rows that are currently hidden: an empty list after showing, the
        // given rows after hiding.
        FpmPageCacheHelper.setCacheData(getView(), "emptyRows", show ? Collections.emptyList() : emptyRows);
    }
}
