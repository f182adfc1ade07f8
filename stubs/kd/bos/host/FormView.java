// Stand-in for the host platform: one open form (or list) with its plug-ins, data, controls, page
// cache, control states and the messages it showed. Operations run through the plug-ins'
// beforeDoOperation / afterDoOperation around the host's own work on the store.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Builds one page from its form's metadata. The constructor gives the page an id, links it to its
 * parent page and creates each plug-in by reflection. getControl then makes controls lazily,
 * taking each control's class from the metadata's "controls" map or from the field's property
 * type. invokeOperation refuses an unknown operation, and on a list also refuses one that needs
 * rows when none are selected; it then lets any plug-in cancel before Operations.run does the
 * work. Messages, enabled and visible states and list rows become text notes and snapshot()
 * entries for the runner, and nothing reaches a client. refresh() rebuilds a list's rows from
 * filters gathered from the show parameter, the filter container, the plug-ins and the grid.
 */
public class FormView extends ListView implements ITreeListView, kd.bos.report.IReportView {
    private final Host host;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final String formId;
    private final String entityId;
    private final JSONObject meta;
    private final boolean list;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    private String title;
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private TreeListModel treeModel;
    private String listColumns;

    FormView(Host host, FormShowParameter parameter, FormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormId());
        }
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        this.list = billFormId != null;
        this.formId = list ? billFormId : parameter.getFormId();
        this.meta = Metadata.raw(formId);
        this.entityId = Metadata.entityOf(formId);
        this.model = new DataModel(this, list ? formId : entityId);
        if (list) {
            treeModel = new TreeListModel(meta.getString("caption"), meta.containsKey("group") ? meta.getString("group") : "parent");
        }
        for (String key : Metadata.list(meta, "hidden")) {
            // a control the form's metadata hides until a plug-in shows it
            visible.put(key, false);
        }
        List<String> pluginClasses = new ArrayList<>(Metadata.list(meta, list ? "listPlugins" : "plugins"));
        pluginClasses.addAll(parameter.getCustPlugins());
        for (String className : pluginClasses) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
    }

    /** A new request: the plug-ins register their listeners again on the form as it now stands. */
    void reRegister() {
        for (Control control : controls.values()) {
            control.clearListeners();
        }
        for (IFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(new java.util.EventObject(this));
        }
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof kd.bos.report.filter.ReportFilter) {
                ((kd.bos.report.filter.ReportFilter) control).rewire();
            }
        }
    }

    /** Loads the record again and fires the load and bind events, as opening it does. */
    void reload(Object pk) {
        model.load(pk);
        for (IFormPlugin plugin : plugins) {
            plugin.afterLoadData(new java.util.EventObject(this));
        }
        for (IFormPlugin plugin : plugins) {
            plugin.beforeBindData(new java.util.EventObject(this));
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(new java.util.EventObject(this));
        }
    }

    public List<IFormPlugin> plugins() {
        return plugins;
    }

    public boolean isList() {
        return list;
    }

    public boolean isClosed() {
        return closed;
    }

    public Host host() {
        return host;
    }

    public JSONObject meta() {
        return meta;
    }

    /** Something the form now shows a person; the runner prints it after the action. */
    public void note(String line) {
        host.note("[" + formId + "] " + line);
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public DataModel dataModel() {
        return model;
    }

    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** Fields the form's entity type or their editor (as a plug-in set them) make required. */
    public List<String> mustInputFields() {
        List<String> out = new ArrayList<>();
        for (IDataEntityProperty property : model.getDataEntityType().getAllFields().values()) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).isMustInput()) {
                out.add(property.getName());
            }
        }
        for (Map.Entry<String, Control> control : controls.entrySet()) {
            if (control.getValue() instanceof FieldEdit && ((FieldEdit) control.getValue()).isMustInput()) {
                out.add(control.getKey());
            }
        }
        return out;
    }

    private Control newControl(String key) {
        String kind = Metadata.map(meta, "controls").get(key);
        if (kind == null && list) {
            kind = "billlistap".equals(key) ? "kd.bos.list.BillList" : "filtercontainerap".equals(key) ? "kd.bos.filter.FilterContainer"
                    : "treeview".equals(key) ? "TreeView" : null;
        }
        if (kind == null) {
            IDataEntityProperty property = model.getDataEntityType().getProperty(key) != null || model.entryOf(key) != null
                    ? model.getProperty(key) : null;
            kind = property instanceof EntryProp ? "EntryGrid" : property instanceof OrgProp ? "OrgEdit" : property instanceof MulBasedataProp ? "kd.bos.form.field.MulBasedataEdit"
                    : property instanceof BasedataProp ? "BasedataEdit" : property instanceof ComboProp ? "ComboEdit" : property != null ? "TextEdit" : "Control";
        }
        switch (kind) {
            case "EntryGrid":
                return new EntryGrid();
            case "BasedataEdit":
                return new BasedataEdit();
            case "ComboEdit":
                return new ComboEdit();
            case "OrgEdit":
                return new OrgEdit();
            case "TextEdit":
                return new TextEdit();
            case "FieldEdit":
                return new FieldEdit();
            case "Button":
                return new Button();
            case "Toolbar":
                return new Toolbar();
            case "Label":
                return new Label();
            case "DateEdit":
                return new DateEdit();
            default:
                try {
                    return (Control) Class.forName(kind.contains(".") ? kind : "kd.bos.form.control." + kind).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    return new Control();
                }
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return host.find(pageId);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        host.show(parameter, this);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            note("stays open");
            return;
        }
        closed = true;
        for (IFormPlugin plugin : plugins) {
            plugin.pageRelease(new java.util.EventObject(this));
        }
        kd.bos.form.operate.MutexHelper.releasePage(getPageId());
        host.closed(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void showMessage(String message) {
        note("message: " + message);
    }

    /**
     * The message type is ignored, so every type gives the same noted line, whereas the platform
     * styles the message box by its type.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        note("message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        if (listener == null) {
            showMessage(message, detail, type);
        } else {
            showConfirm(message, detail, options, ConfirmTypes.Default, listener);
        }
    }

    @Override
    public void showErrMessage(String message, String detail) {
        note("error message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showErrorNotification(String message) {
        note("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        note("tip: " + message);
    }

    /**
     * The delay is ignored and the tip is only noted, whereas the platform keeps the notification
     * on screen for the given delay.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        note("success: " + message);
    }

    /**
     * The delay is ignored and the message is only noted, whereas the platform keeps the
     * notification on screen for the given delay.
     */
    @Override
    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        note("confirm (" + options + "): " + message + (detail == null ? "" : " | " + detail));
        host.awaitConfirm(this, listener);
    }

    /**
     * The button texts are ignored, whereas the platform uses them as the captions of the confirm
     * box's buttons.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonTexts) {
        showConfirm(message, null, options, type, listener);
    }

    /**
     * The button texts are ignored here too, so the confirm is noted with its default buttons
     * only.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonTexts) {
        showConfirm(message, detail, options, type, listener);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Operations.typeOf(meta, operateKey);
        if (type == null) {
            OperationResult refused = Operations.refused(formId, operateKey);
            note("error: " + refused.getAllErrorInfo().get(0).getMessage());
            return refused;
        }
        FormOperate operate = new FormOperate(operateKey, type, this, option);
        ListSelectedRowCollection selection = list ? getSelectedRows() : null;
        if (list && selection.isEmpty() && (Arrays.asList("submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable", "copy", "push").contains(type)
                || Metadata.list(meta, "needsRows").contains(operateKey))) {
            // the list runs an operation on its selected rows only
            note("error: select the rows to run " + operateKey + " on");
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selection);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                cancelled.setMessage(before.getCancelMessage());
                note("operation " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
                return cancelled;
            }
        }
        OperationResult result = Operations.run(this, operateKey, type, option);
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            note("error: " + error.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, selection);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /**
     * Empty body, so nothing is sent anywhere, whereas the platform pushes the model's current
     * values to the client page; the runner reads them through snapshot() instead.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty body, whereas the platform refreshes the named control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty body, whereas the platform refreshes the named field in the given entry row on the
     * client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Empty body, so the text is dropped and no loading mask is shown, whereas the platform covers
     * the page with a loading mask that shows this text.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    /**
     * Empty body, whereas the platform removes the loading mask.
     */
    @Override
    public void hideLoading() {
    }

    /**
     * Unlike the platform, which only changes the caption, this also notes the title and keeps it
     * for toString().
     */
    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title.toString();
        note("title: " + title);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /**
     * Only notes the address, whereas the platform has the client download the file.
     */
    @Override
    public void download(String url) {
        note("download: " + url);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return Services.get(type, this);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Only notes the metadata, whereas the platform sends it to the client to change the control
     * there.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        note("control " + key + " metadata: " + metadata);
    }

    @Override
    public void activate() {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    // ---- lists ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (Object pk : selected) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject shown : rows) {
                if (Values.same(shown.getPkValue(), pk)) {
                    row.setNumber(shown.getString("number"));
                    row.setName(shown.getString("name"));
                    row.setBillNo(shown.getString("billno"));
                    row.setRowKey(rows.indexOf(shown));
                }
            }
            out.add(row);
        }
        return out;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            out.add(new ListSelectedRow(row.getPkValue()));
        }
        return out;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection selection = getSelectedRows();
        return selection.isEmpty() ? null : selection.get(0);
    }

    @Override
    public String getBillFormId() {
        // a list with no form of its own opens the rows in the form of its entity
        return list && !meta.containsKey("plugins") ? entityId : formId;
    }

    public void select(List<Object> pks) {
        selected.clear();
        selected.addAll(pks);
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    /** The tree beside a tree list. */
    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public void focusRootNode() {
        getTreeView().focusNode(treeModel.getRoot());
        treeModel.setCurrentNodeId(treeModel.getRoot().getId());
    }

    @Override
    public void refreshTreeView() {
        treeModel.getRoot().setChildren(null);
        getTreeView().queryTreeNodeChildren(null, treeModel.getRoot().getId());
    }

    public List<DynamicObject> rows() {
        return rows;
    }

    /** Runs the list plug-ins' setFilter and shows the store's rows that pass the filters. */
    @Override
    public void refresh() {
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            String name = property.getName();
            columns.add(() -> name);
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(columns);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(columnArgs);
            }
        }
        String shownColumns = columnArgs.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.joining(", "));
        if (columnArgs.getListColumns() != columns && !shownColumns.equals(listColumns)) {
            note("list columns: " + shownColumns);
        }
        listColumns = shownColumns;
        SetFilterEvent event = new SetFilterEvent(getControl("billlistap"));
        ListShowParameter listParameter = (ListShowParameter) parameter;
        if (listParameter.getListFilterParameter().getFilter() != null) {
            event.getQFilters().add(listParameter.getListFilterParameter().getFilter());
        }
        event.getQFilters().addAll(listParameter.getListFilterParameter().getQFilters());
        if (controls.get("filtercontainerap") instanceof FilterContainer) {
            event.getQFilters().addAll(((FilterContainer) controls.get("filtercontainerap")).getContext().getClientQueryFilterParameter().getQFilters());
        }
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        if (controls.get("billlistap") instanceof BillList) {
            BillList billList = (BillList) controls.get("billlistap");
            filters.addAll(billList.getQueryFilterParameter().getQFilters());
            if (!billList.isShowDisabledData()) {
                filters.add(new QFilter("enable", "!=", "0"));
            }
        }
        if (listParameter.getListFilterParameter().getFilter() != null) {
            filters.add(listParameter.getListFilterParameter().getFilter());
        }
        kd.bos.mvc.list.ListDataProvider provider = dataProvider();
        if (provider != null) {
            provider.init(entityId, "id," + String.join(",", Metadata.list(meta, "listFields")), filters, event.getOrderBy());
            rows = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
        } else {
            rows = Store.query(entityId, filters);
            Queries.sort(rows, event.getOrderBy());
        }
        StringBuilder text = new StringBuilder("list rows: " + rows.size());
        for (DynamicObject row : rows) {
            text.append("\n    #").append(row.getPkValue());
            List<String> shown = new ArrayList<>(Arrays.asList("number", "billno", "name", "enable", "status", "billstatus"));
            shown.addAll(Metadata.list(meta, "listFields"));
            if (provider != null) {
                shown.addAll(row.values().keySet());
                shown.remove("id");
            }
            for (String field : new java.util.LinkedHashSet<>(shown)) {
                if (row.values().containsKey(field)) {
                    text.append("  ").append(field).append('=').append(display(row.get(field)));
                }
            }
        }
        note(text.toString());
    }

    /**
     * The provider of the list's rows: one a plug-in or the list grid's listeners hand over, or the
     * host's own when the list shows columns of its entries ("listFields"); none for plain lists.
     */
    private kd.bos.mvc.list.ListDataProvider dataProvider() {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        if ("kd.bos.list.BillList".equals(Metadata.map(meta, "controls").get("billlistap"))) {
            kd.bos.list.BillList grid = getControl("billlistap");
            for (kd.bos.form.events.BeforeBindDataListener listener : new ArrayList<>(grid.getBeforeBindDataListeners())) {
                listener.beforeBindData(new kd.bos.form.events.BeforeBindDataEvent(grid));
            }
            for (kd.bos.list.BillList.CreateListDataProviderListener listener : new ArrayList<>(grid.getCreateListDataProviderListeners())) {
                listener.beforeCreateListDataProvider(args);
            }
        }
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        if (args.getListDataProvider() == null && !Metadata.list(meta, "listFields").isEmpty()) {
            args.setListDataProvider(new kd.bos.mvc.list.ListDataProvider());
        }
        return args.getListDataProvider();
    }

    // ---- what a person sees, for the runner ----

    /** Field values, control states and the title, so the runner can print what an action changed. */
    public Map<String, String> snapshot() {
        Map<String, String> out = new LinkedHashMap<>();
        if (!list) {
            DynamicObject data = model.getDataEntity();
            for (Map.Entry<String, Object> e : data.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection && model.getDataEntityType().getProperty(e.getKey()) instanceof EntryProp) {
                    DynamicObjectCollection entry = (DynamicObjectCollection) e.getValue();
                    out.put(e.getKey() + ".rows", String.valueOf(entry.size()));
                    for (int i = 0; i < entry.size(); i++) {
                        for (Map.Entry<String, Object> cell : entry.get(i).values().entrySet()) {
                            out.put(e.getKey() + "[" + i + "]." + cell.getKey(), display(cell.getValue()));
                        }
                    }
                } else {
                    out.put(e.getKey(), display(e.getValue()));
                }
            }
        }
        for (Map.Entry<String, Boolean> e : enabled.entrySet()) {
            out.put("(enabled) " + e.getKey(), String.valueOf(e.getValue()));
        }
        for (Map.Entry<String, Boolean> e : visible.entrySet()) {
            out.put("(visible) " + e.getKey(), String.valueOf(e.getValue()));
        }
        for (Control control : controls.values()) {
            if (control instanceof kd.bos.form.spread.Spread) {
                out.put("(sheet) " + control.getKey(), ((kd.bos.form.spread.Spread) control).render());
            }
            if (control instanceof kd.bos.form.control.TreeView && !(list && control == controls.get("treeview"))) {
                out.put("(tree) " + control.getKey(), ((kd.bos.form.control.TreeView) control).render());
            }
        }
        return out;
    }

    public static String display(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object name = obj.values().get("name");
            Object number = obj.values().get("number");
            return (name != null ? name : number != null ? number : "#" + obj.getPkValue()) + (name != null && number != null ? " (" + number + ")" : "");
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                items.add(display(item.values().containsKey("fbasedataid") ? item.get("fbasedataid") : item));
            }
            return items.toString();
        }
        if (value instanceof Date) {
            return Values.formatDate((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value).toString();
        }
        return value.toString();
    }

    /** The value a person typed for a field, as the field holds it. */
    public Object typed(String key, String text) {
        IDataEntityProperty property = model.getProperty(key);
        if (property instanceof DynamicProperty && !(property instanceof BasedataProp)) {
            return text.isEmpty() && property.getPropertyType() != String.class ? null : ((DynamicProperty) property).convert(text);
        }
        return text.isEmpty() ? null : text;
    }

    static List<Object> ids(String text) {
        List<Object> out = new ArrayList<>();
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) {
                out.add(part.trim().matches("-?\\d+") ? (Object) Long.valueOf(part.trim()) : part.trim());
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return formId + (title == null ? "" : " (" + title + ")") + Arrays.asList(parameter.getPageId());
    }

    private final List<QFilter> treeFilter = new ArrayList<>();
}
