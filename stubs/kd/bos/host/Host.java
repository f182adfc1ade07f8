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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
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

    public FormView openList(String entityId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        return show(parameter, null);
    }

    FormView show(FormShowParameter parameter, FormView parent) {
        // The host hands custom parameters over as JSON: the application's own objects arrive as JSON objects.
        parameter.getCustomParams().replaceAll((k, v) -> v != null && v.getClass().getName().startsWith("kd.tmc.") ? com.alibaba.fastjson.JSON.toJSON(v) : v);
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
            view.refresh();
        } else {
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            if (pk != null && !Values.same(pk, 0L)) {
                view.getModel().load(pk);
                for (IFormPlugin plugin : view.plugins()) {
                    plugin.afterLoadData(new EventObject(view));
                }
            } else {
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
                view.getControl(arg).click();
                String bound = Metadata.map(view.meta(), "items").get(arg);
                if (bound != null) {
                    view.invokeOperation(bound);
                }
                break;
            case "item":
                String item = arg.contains(".") ? arg.substring(arg.indexOf('.') + 1) : arg;
                String toolbar = arg.contains(".") ? arg.substring(0, arg.indexOf('.')) : "toolbarap";
                String operation = Metadata.map(view.meta(), "items").get(item);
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
                    ((EntryGrid) view.getControl(entry)).selectRows(rows);
                } else {
                    view.select(FormView.ids(arg));
                }
                break;
            case "addrow":
                view.getModel().createNewEntryRow(arg);
                break;
            case "close":
                view.close();
                break;
            case "node":
                ((kd.bos.form.control.TreeView) view.getControl(arg.substring(0, arg.indexOf('.')))).personChecks(arg.substring(arg.indexOf('.') + 1));
                break;
            case "filter":
                String filterField = arg.substring(0, arg.indexOf('='));
                ((kd.bos.list.ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters()
                        .add(new QFilter(filterField, "=", FormView.ids(arg.substring(arg.indexOf('=') + 1)).get(0)));
                view.refresh();
                break;
            case "link":
                Matcher link = Pattern.compile("(\\w+)\\[(\\d+)]").matcher(arg);
                if (!link.matches()) {
                    throw new IllegalArgumentException("link:FIELD[ROW] expected: " + action);
                }
                int linkRow = Integer.parseInt(link.group(2));
                if (!view.isList()) {
                    ((kd.bos.report.ReportList) view.getControl("reportlistap")).personClicksLink(link.group(1), linkRow);
                    break;
                }
                view.select(java.util.Collections.singletonList(view.getCurrentListAllRowCollection().get(linkRow).getPrimaryKeyValue()));
                kd.bos.form.events.HyperLinkClickArgs linkArgs = new kd.bos.form.events.HyperLinkClickArgs(view, link.group(1), linkRow);
                for (IFormPlugin plugin : new ArrayList<>(view.plugins())) {
                    if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                        ((kd.bos.list.plugin.AbstractListPlugin) plugin).billListHyperLinkClick(linkArgs);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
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
        IDataEntityProperty property = view.getModel().getProperty(field);
        Object value = view.typed(field, text);
        if ((property instanceof BasedataProp || property instanceof MulBasedataProp) && !text.isEmpty()) {
            String reference = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                    : ((MulBasedataProp) property).getBaseEntityId();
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
            List<DynamicObject> offered = Store.query(reference, filters);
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
        if (row >= 0) {
            view.getModel().setValue(field, value, row);
        } else {
            view.getModel().setValue(field, value);
        }
    }
}
