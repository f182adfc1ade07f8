// Stand-in for the host platform: the host's part of a session. It opens forms by id with their
// plug-ins in the host's order of events, applies a person's actions to the form on top, and keeps
// what the forms showed, so the runner (and tests) can print or read it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Runs one session of forms, and each new Host makes itself the static current one. openForm,
 * openLinkedForm and openList build a show parameter and pass it to show. show converts some
 * custom parameters (application objects, collections, arrays, dates) to JSON or text, then fires
 * the plug-ins' events in a fixed order: initialize, registerListener, preOpenForm (a cancel
 * returns null), data load, copy or creation, then beforeBindData and afterBindData. Open views
 * stack in a list whose last entry is the active one that act, which dispatches on the text before
 * the first colon, works on. note appends to a buffer that drain returns and empties.
 */
public class Host {
    private static final Pattern ENTRY_FIELD = Pattern.compile("(\\w+)\\[(\\d+)]\\.(\\w+)");
    private static Host current;
    private final List<String> lines = new ArrayList<>();
    private final List<FormView> open = new ArrayList<>();
    private FormView confirmView;
    private ConfirmCallBackListener confirmListener;

    /** Loads the data and starts a session with no form open. */
    public static Host start(String dataJson) {
        Store.loadJson(dataJson);
        return new Host();
    }

    public Host() {
        current = this;
    }

    public static Host current() {
        if (current == null) {
            current = new Host();
        }
        return current;
    }

    public FormView openForm(String formId, Object pk) {
        return openForm(formId, pk, new LinkedHashMap<>());
    }

    /** Opens a form as another form would, handing it custom parameters. */
    public FormView openForm(String formId, Object pk, Map<String, Object> customParams) {
        FormShowParameter parameter;
        if (pk != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.EDIT);
            parameter = bill;
        } else {
            parameter = new BillShowParameter();
        }
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(customParams);
        return show(parameter, null);
    }

    /** Opens a form as another page's link would: with that page as its parent and its custom parameters. */
    public FormView openLinkedForm(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setParentPageId("linking-page");
        parameter.getCustomParams().putAll(customParams);
        return show(parameter, null);
    }

    public FormView openList(String entityId) {
        return openList(entityId, new LinkedHashMap<>());
    }

    /** Opens a list with the custom parameters its opener (an F7 field, a menu) hands it. */
    public FormView openList(String entityId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.getCustomParams().putAll(customParams);
        return show(parameter, null);
    }

    FormView show(FormShowParameter parameter, FormView parent) {
        FormView shown = parameter.getPageId() == null ? null : find(parameter.getPageId());
        if (shown != null) {
            // the page of this parameter is open already: the host shows that page
            note("shows " + shown.getFormId() + " again");
            return shown;
        }
        // The host hands custom parameters over as JSON: the application's own objects arrive as JSON objects.
        parameter.getCustomParams().replaceAll((k, v) -> v != null && v.getClass().getName().startsWith("kd.tmc.") ? com.alibaba.fastjson.JSON.toJSON(v) : v);
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
            if (param.getValue() instanceof java.util.Collection && !(param.getValue() instanceof com.alibaba.fastjson.JSONArray) || param.getValue() instanceof Object[]) {
                Object json = com.alibaba.fastjson.JSON.toJSON(param.getValue());
                // long ids stay long (the JSON conversion would make small ones Integers)
                java.util.List<?> given = param.getValue() instanceof Object[] ? java.util.Arrays.asList((Object[]) param.getValue())
                        : new ArrayList<>((java.util.Collection<?>) param.getValue());
                if (json instanceof com.alibaba.fastjson.JSONArray && ((com.alibaba.fastjson.JSONArray) json).size() == given.size()) {
                    for (int i = 0; i < given.size(); i++) {
                        if (given.get(i) instanceof Long) {
                            ((com.alibaba.fastjson.JSONArray) json).set(i, given.get(i));
                        }
                    }
                }
                param.setValue(json);
            } else if (param.getValue() instanceof java.util.Date) {
                // a date arrives as its text
                param.setValue(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) param.getValue()));
            }
        }
        FormView view = new FormView(this, parameter, parent);
        if (view.isList()) {
            for (IFormPlugin plugin : view.plugins()) {
                if (plugin instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) plugin).createTreeListView(new CreateTreeListViewEvent(view));
                }
            }
        }
        for (IFormPlugin plugin : view.plugins()) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : view.plugins()) {
            plugin.registerListener(new EventObject(view));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view);
        for (IFormPlugin plugin : view.plugins()) {
            plugin.preOpenForm(pre);
            if (pre.isCancel()) {
                note("[" + view.getFormId() + "] did not open" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
                return null;
            }
        }
        open.add(view);
        note("opened " + (view.isList() ? "list " : "form ") + view.getFormId() + (parent == null ? "" : " from " + parent.getFormId()));
        if (view.isList()) {
            showList(view);
        } else {
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            Object given = parameter.getCustomParams().remove(Operations.DATA);
            if (given instanceof DynamicObject) {
                view.dataModel().setData((DynamicObject) given);
                if (parameter.getCustomParams().remove(Operations.COPY) != null) {
                    for (IFormPlugin plugin : view.plugins()) {
                        if (plugin instanceof kd.bos.bill.AbstractBillPlugIn) {
                            ((kd.bos.bill.AbstractBillPlugIn) plugin).afterCopyData(new EventObject(view.getModel()));
                        }
                    }
                }
            } else if (pk != null && !Values.same(pk, 0L)) {
                view.getModel().load(pk);
                for (IFormPlugin plugin : view.plugins()) {
                    plugin.afterLoadData(new EventObject(view));
                }
            } else {
                kd.bos.entity.datamodel.events.BizDataEventArgs create = new kd.bos.entity.datamodel.events.BizDataEventArgs(view);
                for (IFormPlugin plugin : view.plugins()) {
                    if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                        ((kd.bos.form.plugin.AbstractFormPlugin) plugin).createNewData(create);
                    }
                }
                if (create.getDataEntity() instanceof DynamicObject) {
                    view.dataModel().setData((DynamicObject) create.getDataEntity());
                }
                for (IFormPlugin plugin : view.plugins()) {
                    plugin.afterCreateNewData(new EventObject(view));
                }
            }
        }
        for (IFormPlugin plugin : view.plugins()) {
            plugin.beforeBindData(new EventObject(view));
        }
        for (IFormPlugin plugin : view.plugins()) {
            plugin.afterBindData(new EventObject(view));
        }
        return view;
    }

    /** A list opens: its filter panel, its columns, its tree and its rows. */
    private void showList(FormView view) {
        if (view.plugins().stream().anyMatch(plugin -> plugin instanceof AbstractTreeListPlugin)) {
            view.getTreeView().addNode(root(view));
        }
        List<String> filterFields = Metadata.list(view.meta(), "filters");
        if (!filterFields.isEmpty()) {
            FilterContainer container = view.getControl("filtercontainerap");
            container.setContext(((kd.bos.list.BillList) view.getControl("billlistap")).getContext());
            List<FilterColumn> columns = container.getColumns();
            filterFields.forEach(field -> columns.add(new CommonFilterColumn(field, null, container.getContext())));
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(container, columns));
            for (IFormPlugin plugin : view.plugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).filterContainerInit(args);
                }
            }
            for (FilterColumn column : columns) {
                container.getContext().choose(column.getFieldName(), column.getDefValue());
            }
            container.getContext().built();
            noteFilters(view, container);
        }
        boolean tree = view.plugins().stream().anyMatch(plugin -> plugin instanceof AbstractTreeListPlugin);
        if (tree && root(view).getChildren() == null) {
            view.getTreeView().queryTreeNodeChildren(null, root(view).getId());
        }
        view.refresh();
    }

    /** What the filter panel shows: each field's value and the choices it offers. */
    private static void noteFilters(FormView view, FilterContainer container) {
        for (FilterColumn column : container.getColumns()) {
            kd.bos.entity.filter.ControlFilter chosen = container.getContext().getControlFiltersMap().get(column.getFieldName());
            view.note("filter " + column.getFieldName() + " = " + (chosen == null ? "" : chosen.getValue().get(0)) + "  offers "
                    + column.getComboItems().stream().map(item -> item.getValue() + "=" + item.getCaption().getLocaleValue()).collect(Collectors.toList()));
        }
    }

    private static TreeNode root(FormView view) {
        return view.getTreeModel().getRoot();
    }

    void closed(FormView view) {
        open.remove(view);
        note("closed " + view.getFormId() + (view.getReturnData() == null ? "" : ", returned " + FormView.display(view.getReturnData())));
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack == null || parent == null) {
            return;
        }
        IFormPlugin target = callBack.getPlugin();
        for (IFormPlugin plugin : parent.plugins()) {
            if (target == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                target = plugin;
            }
        }
        if (target != null) {
            target.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData()));
        }
    }

    FormView find(String pageId) {
        for (FormView view : open) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    void awaitConfirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    public void note(String line) {
        lines.add(line);
    }

    /** What the forms showed since the last call. */
    public List<String> drain() {
        List<String> out = new ArrayList<>(lines);
        lines.clear();
        return out;
    }

    public List<FormView> forms() {
        return open;
    }

    /** The form on top: the one a person acts on. */
    public FormView active() {
        if (open.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return open.get(open.size() - 1);
    }

    public Map<FormView, Map<String, String>> snapshots() {
        Map<FormView, Map<String, String>> out = new LinkedHashMap<>();
        for (FormView view : open) {
            out.put(view, view.snapshot());
        }
        return out;
    }

    /** Applies one action of a person, written as in the README (set:, click:, item:, op:, ...). */
    public void act(String action) {
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        if ("child".equals(verb)) {
            act(arg);
            return;
        }
        if ("confirm".equals(verb)) {
            answer(arg);
            return;
        }
        FormView view = active();
        // each action is a new request: the plug-ins register their listeners on the form as it now stands
        view.reRegister();
        switch (verb) {
            case "set":
                int eq = arg.indexOf('=');
                String field = eq < 0 ? arg : arg.substring(0, eq);
                String text = eq < 0 ? "" : arg.substring(eq + 1);
                Matcher m = ENTRY_FIELD.matcher(field);
                if (m.matches()) {
                    pick(view, m.group(3), Integer.parseInt(m.group(2)), text);
                } else {
                    pick(view, field, -1, text);
                }
                break;
            case "click":
                if (!view.isVisible(arg) || !view.isEnabled(arg)) {
                    view.note("cannot click " + arg + ": it is " + (view.isVisible(arg) ? "disabled" : "hidden"));
                    break;
                }
                boolean clicked = view.getControl(arg).click();
                if (clicked && Metadata.list(view.meta(), "treeButtons").contains(arg)) {
                    for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                        if (plugin instanceof AbstractTreeListPlugin) {
                            ((AbstractTreeListPlugin) plugin).treeToolbarClick(new EventObject(view.getControl(arg)));
                        }
                    }
                }
                String bound = Metadata.map(view.meta(), "items").get(arg);
                if (clicked && bound != null) {
                    view.invokeOperation(bound);
                }
                break;
            case "item":
                String item = arg.contains(".") ? arg.substring(arg.indexOf('.') + 1) : arg;
                String toolbar = arg.contains(".") ? arg.substring(0, arg.indexOf('.')) : "toolbarap";
                String operation = Metadata.map(view.meta(), "items").get(item);
                if (!view.isVisible(item) || !view.isEnabled(item)) {
                    view.note("cannot click " + item + ": it is " + (view.isVisible(item) ? "disabled" : "hidden"));
                    break;
                }
                Control source = view.getControl(toolbar);
                BeforeItemClickEvent before = new BeforeItemClickEvent(source, item, operation);
                for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                    plugin.beforeItemClick(before);
                }
                if (before.isCancel()) {
                    break;
                }
                for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                    plugin.itemClick(new ItemClickEvent(source, item, operation));
                }
                if (operation != null) {
                    view.invokeOperation(operation);
                }
                break;
            case "op":
                view.invokeOperation(arg);
                break;
            case "select":
                if (arg.contains("=")) {
                    String entry = arg.substring(0, arg.indexOf('='));
                    int[] rows = FormView.ids(arg.substring(arg.indexOf('=') + 1)).stream().mapToInt(o -> ((Long) o).intValue()).toArray();
                    if (view.getControl(entry) instanceof kd.bos.report.ReportList) {
                        ((kd.bos.report.ReportList) view.getControl(entry)).selectRows(rows);
                        break;
                    }
                    ((EntryGrid) view.getControl(entry)).selectRows(rows);
                    ((EntryGrid) view.getControl(entry)).fireRowClick();
                } else {
                    view.select(FormView.ids(arg));
                }
                break;
            case "addrow":
                view.getModel().createNewEntryRow(arg);
                break;
            case "filter":
                String filterField = arg.substring(0, arg.indexOf('='));
                String filterValue = arg.substring(arg.indexOf('=') + 1);
                FilterContainer container = view.getControl("filtercontainerap");
                FilterColumn filterColumn = container.getColumns().stream().filter(c -> c.getFieldName().equals(filterField)).findFirst().orElse(null);
                if (filterColumn != null && !filterValue.isEmpty() && !filterColumn.getComboItems().isEmpty()
                        && filterColumn.getComboItems().stream().noneMatch(choice -> filterValue.equals(choice.getValue()))) {
                    view.note("cannot pick " + filterValue + " for filter " + filterField + ": the filter does not offer it");
                    break;
                }
                container.getContext().choose(filterField, filterValue);
                Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
                List<Map<String, List<Object>>> chosen = new ArrayList<>();
                for (FilterColumn column : container.getColumns()) {
                    Map<String, List<Object>> one = new LinkedHashMap<>();
                    one.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(column.getFieldName())));
                    kd.bos.entity.filter.ControlFilter control = container.getContext().getControlFiltersMap().get(column.getFieldName());
                    one.put("Value", control == null ? new ArrayList<>() : new ArrayList<>(control.getValue()));
                    chosen.add(one);
                }
                values.put("customfilter", chosen);
                FilterContainerSearchClickArgs search = new FilterContainerSearchClickArgs(view.getEntityId(), values);
                for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).filterContainerSearchClick(search);
                    }
                }
                noteFilters(view, container);
                view.refresh();
                for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).filterContainerAfterSearchClick(search);
                    }
                }
                break;
            case "open":
                if (!(view.isList() && arg.matches("\\d+"))) {
                    // a plug-in opens a child form (as showForm does)
                    FormShowParameter child = new FormShowParameter();
                    child.setFormId(arg);
                    view.showForm(child);
                    break;
                }
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(view.getBillFormId());
                bill.setPkId(Values.pk(arg));
                bill.setStatus(OperationStatus.EDIT);
                BeforeShowBillFormEvent showBill = new BeforeShowBillFormEvent(view, bill);
                for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).beforeShowBill(showBill);
                    }
                }
                view.showForm(bill);
                break;
            case "cache":
                // a background task writes the page cache of an open form: cache:FORMID.KEY=VALUE
                String target = arg.substring(0, arg.indexOf('.'));
                String entryText = arg.substring(arg.indexOf('.') + 1);
                for (FormView form : open) {
                    if (form.getFormId().equals(target)) {
                        form.getPageCache().put(entryText.substring(0, entryText.indexOf('=')), entryText.substring(entryText.indexOf('=') + 1));
                    }
                }
                break;
            case "tick":
                kd.bos.form.control.ProgressBar bar = view.getControl(arg);
                bar.tick();
                view.note("progress " + bar.getPercent() + "%");
                break;
            case "node":
                TreeView tree = view.getControl(arg.substring(0, arg.indexOf('.')));
                String nodeId = arg.substring(arg.indexOf('.') + 1);
                if (!view.isList() || view.plugins().stream().noneMatch(plugin -> plugin instanceof AbstractTreeListPlugin)) {
                    // a tree of a form: a person ticks the node (reaching it through its unloaded parents)
                    tree.personChecks(nodeId);
                    break;
                }
                for (int at = nodeId.indexOf('/'); at > 0 && tree.getNode(nodeId) == null; at = nodeId.indexOf('/', at + 1)) {
                    TreeNode above = tree.getNode(nodeId.substring(0, at));
                    if (above != null && above.getChildren() == null) {
                        tree.queryTreeNodeChildren(above.getParentid(), above.getId());
                    }
                }
                TreeNode node = tree.getNode(nodeId);
                // the click reloads the list, and the reloaded rows are not selected
                view.clearSelection();
                tree.treeNodeClick(node == null ? null : node.getParentid(), node == null ? nodeId : node.getId());
                break;
            case "import":
                // a file import from the list: import:FILE[|importtype[|key fields]], FILE holding the rows in JSON
                String[] parts = arg.split("\\|");
                Map<String, Object> option = new LinkedHashMap<>();
                option.put("importtype", parts.length > 1 ? parts[1] : "new");
                option.put("KeyFields", parts.length > 2 ? parts[2] : "");
                List<com.alibaba.fastjson.JSONObject> rows;
                try {
                    rows = com.alibaba.fastjson.JSON.parseArray(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(parts[0])),
                            java.nio.charset.StandardCharsets.UTF_8), com.alibaba.fastjson.JSONObject.class);
                } catch (java.io.IOException e) {
                    throw new IllegalArgumentException("cannot read " + parts[0], e);
                }
                List<String> importers = Metadata.list(Metadata.raw(view.getEntityId()), "importPlugins");
                for (String name : importers.isEmpty() ? java.util.Collections.singletonList(kd.bos.form.plugin.impt.BatchImportPlugin.class.getName()) : importers) {
                    try {
                        kd.bos.form.plugin.impt.BatchImportPlugin importer = (kd.bos.form.plugin.impt.BatchImportPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                        importer.importRows(view.getEntityId(), rows, option).lines().forEach(line -> view.note("import " + line));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
                view.refresh();
                break;
            case "cell":
                // a person types into a spreadsheet cell: cell:ROW,COL=VALUE (0-based)
                String[] at = arg.substring(0, arg.indexOf('=')).split(",");
                spread(view).personEdits(Integer.parseInt(at[0].trim()), Integer.parseInt(at[1].trim()), arg.substring(arg.indexOf('=') + 1));
                break;
            case "range":
                // a person selects spreadsheet cells: range:ROW,COL[:ROW,COL]
                String[] corners = arg.split(":");
                String[] from = corners[0].split(",");
                String[] to = (corners.length > 1 ? corners[1] : corners[0]).split(",");
                spread(view).personSelects(Integer.parseInt(from[0].trim()), Integer.parseInt(from[1].trim()), Integer.parseInt(to[0].trim()), Integer.parseInt(to[1].trim()));
                break;
            case "lookup":
                // a person types text into a spreadsheet drop-down cell: lookup:ROW,COL=TEXT; its choices show
                String[] cellAt = arg.substring(0, arg.indexOf('=')).split(",");
                spread(view).personLooksUp(Integer.parseInt(cellAt[0].trim()), Integer.parseInt(cellAt[1].trim()), arg.substring(arg.indexOf('=') + 1));
                break;
            case "pick":
                // a person picks one of the choices a drop-down cell offers: pick:ROW,COL=ID (or number, name, key)
                String[] pickAt = arg.substring(0, arg.indexOf('=')).split(",");
                spread(view).personPicks(Integer.parseInt(pickAt[0].trim()), Integer.parseInt(pickAt[1].trim()), arg.substring(arg.indexOf('=') + 1));
                break;
            case "menu":
                // a person clicks an item of the spreadsheet's context menu
                spread(view).personClicksMenu(arg);
                break;
            case "close":
                view.close();
                break;
            case "upload":
                // a person uploads a file into an attachment panel: upload:PANEL=PATH
                kd.bos.form.control.AttachmentPanel panel = view.getControl(arg.substring(0, arg.indexOf('=')));
                panel.personUploads(arg.substring(arg.indexOf('=') + 1));
                break;
            case "link":
                Matcher cell = ENTRY_FIELD.matcher(arg);
                if (!cell.matches() && arg.contains("[")) {
                    link(view, arg);
                } else if (cell.matches()) {
                    ((EntryGrid) view.getControl(cell.group(1))).hyperLinkClick(cell.group(3), Integer.parseInt(cell.group(2)));
                } else {
                    kd.bos.form.events.HyperLinkClickArgs link = new kd.bos.form.events.HyperLinkClickArgs(view, arg, 0);
                    for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                        if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin && !link.isCancel()) {
                            ((kd.bos.list.plugin.AbstractListPlugin) plugin).billListHyperLinkClick(link);
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    /** The spreadsheet control of the form. */
    private static kd.bos.form.spread.Spread spread(FormView view) {
        for (Map.Entry<String, String> control : Metadata.map(view.meta(), "controls").entrySet()) {
            if (control.getValue().endsWith("Spread")) {
                return view.getControl(control.getKey());
            }
        }
        throw new IllegalStateException("the form has no spreadsheet");
    }

    /** A click on a hyperlink cell: link:FIELD[ROW], the row of the field's entry, or of the list. */
    private void link(FormView view, String arg) {
        String field = arg.substring(0, arg.indexOf('['));
        int row = Integer.parseInt(arg.substring(arg.indexOf('[') + 1, arg.indexOf(']')));
        if (!view.isList() && view.getControl("reportlistap") instanceof kd.bos.report.ReportList) {
            ((kd.bos.report.ReportList) view.getControl("reportlistap")).personClicksLink(field, row);
            return;
        }
        if (view.isList()) {
            kd.bos.list.BillList grid = view.getControl("billlistap");
            view.select(java.util.Collections.singletonList(view.rows().get(row).getPkValue()));
            kd.bos.form.events.HyperLinkClickEvent event = new kd.bos.form.events.HyperLinkClickEvent(grid, field, row);
            kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(event);
            for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) plugin).billListHyperLinkClick(args);
                }
            }
            if (!args.isCancel()) {
                for (kd.bos.form.events.HyperLinkClickListener listener : grid.getHyperListeners()) {
                    listener.hyperLinkClick(event);
                }
            }
            return;
        }
        EntryGrid grid = view.getControl(view.dataModel().entryOf(field));
        for (kd.bos.form.events.HyperLinkClickListener listener : new ArrayList<>(grid.getHyperListeners())) {
            listener.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(grid, field, row));
        }
    }

    private void answer(String arg) {
        if (confirmListener == null) {
            note("no confirmation is waiting");
            return;
        }
        FormView view = confirmView;
        ConfirmCallBackListener listener = confirmListener;
        confirmView = null;
        confirmListener = null;
        MessageBoxResult result = "yes".equalsIgnoreCase(arg) ? MessageBoxResult.Yes : "ok".equalsIgnoreCase(arg) ? MessageBoxResult.OK
                : "cancel".equalsIgnoreCase(arg) ? MessageBoxResult.Cancel : MessageBoxResult.No;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            for (IFormPlugin plugin : view.plugins()) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /**
     * Sets a field as a person does: a basedata field opens its picker (F7), runs the form's
     * beforeF7Select listeners, and only a row that passes their filters may be picked.
     */
    private void pick(FormView view, String field, int row, String text) {
        if (!view.isVisible(field) || !view.isEnabled(field) || row >= 0 && !view.isEnabled(field + "[" + row + "]")) {
            view.note("cannot set " + field + ": it is " + (view.isVisible(field) ? "disabled" : "hidden"));
            return;
        }
        IDataEntityProperty property = view.getModel().getProperty(field);
        if (property instanceof kd.bos.entity.property.ComboProp && !((kd.bos.entity.property.ComboProp) property).getItems().isEmpty()) {
            for (String chosen : text.split(",")) {
                if (!chosen.isEmpty() && !((kd.bos.entity.property.ComboProp) property).getItems().containsKey(chosen)) {
                    view.note("cannot pick " + chosen + " for " + field + ": the combo does not offer it");
                    return;
                }
            }
        }
        Object value = view.typed(field, text);
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(view.dataModel().entryOf(field), row);
        }
        if ((property instanceof BasedataProp || property instanceof MulBasedataProp) && !text.isEmpty()) {
            String reference = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                    : ((MulBasedataProp) property).getBaseEntityId();
            if (property instanceof kd.bos.entity.property.ItemClassProp) {
                // a typed reference picks from the entity its type field names
                String typeField = ((kd.bos.entity.property.ItemClassProp) property).getTypeField();
                Object type = row >= 0 ? view.getModel().getValue(typeField, row) : view.getModel().getValue(typeField);
                reference = type == null ? null : type.toString();
            }
            view.reRegister();
            ListShowParameter picker = new ListShowParameter();
            picker.setFormId("bos_listf7");
            picker.setBillFormId(reference);
            picker.setLookUp(true);
            picker.setMultiSelect(property instanceof MulBasedataProp);
            Control control = view.getControl(field);
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, row, picker);
            if (control instanceof BasedataEdit) {
                for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
                    listener.beforeF7Select(event);
                    if (event.isCancel()) {
                        break;
                    }
                }
            }
            if (event.isCancel()) {
                view.note("picker of " + field + " did not open");
                return;
            }
            List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
            filters.add(picker.getListFilterParameter().getFilter());
            List<DynamicObject> offered = picker.isLoadData() ? Store.query(reference, filters) : new ArrayList<>();
            List<Object> picked = new ArrayList<>();
            for (Object wanted : FormView.ids(text)) {
                Object found = null;
                for (DynamicObject candidate : offered) {
                    if (Values.same(candidate.getPkValue(), wanted) || wanted.equals(candidate.getString("number"))) {
                        found = candidate.getPkValue();
                    }
                }
                if (found == null) {
                    view.note("cannot pick " + wanted + " for " + field + ": the picker does not offer it");
                    return;
                }
                picked.add(found);
            }
            value = property instanceof BasedataProp ? picked.get(0) : picked;
        }
        Control combo = view.getControl(field);
        if (combo instanceof kd.bos.form.field.ComboEdit && !text.isEmpty() && !((kd.bos.form.field.ComboEdit) combo).getComboItems().isEmpty()
                && ((kd.bos.form.field.ComboEdit) combo).getComboItems().stream().noneMatch(item -> text.equals(item.getValue()))) {
            // a combo whose items the code set offers only those
            view.note("cannot pick " + text + " for " + field + ": the combo does not offer it");
            return;
        }
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(view.dataModel().entryOf(field), row);
            view.getModel().setValue(field, value, row);
        } else {
            view.getModel().setValue(field, value);
        }
        Control edit = view.getControl(field);
        if (edit instanceof BasedataEdit && value != null) {
            for (kd.bos.form.field.events.AfterF7SelectListener listener : ((BasedataEdit) edit).getAfterF7SelectListeners()) {
                listener.afterF7Select(new kd.bos.form.field.events.AfterF7SelectEvent(edit, value));
            }
        }
    }
}
