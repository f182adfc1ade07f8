// Stand-in for the host platform: the host's own work of the standard operations on the store
// (save, submit, audit, delete, enable, validate of required fields, ...). A form has the standard operations of its
// template and those its metadata declares ("operations": {"KEY": "TYPE"}); any other key is refused, as the host does.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.bill.BillShowParameter;

public final class Operations {
    /** Custom parameters of a bill form opened on data the host built (a copy, a pushed bill). */
    static final String DATA = "_hostData";
    static final String COPY = "_hostCopy";

    /** The operations every form inherits from its template; their type is their key. */
    private static final java.util.Set<String> STANDARD = new java.util.HashSet<>(java.util.Arrays.asList(
            "save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable", "new", "refresh", "close", "copy", "returndata"));

    private Operations() {
    }

    /** The type of an operation the form or entity declares, or null where it has no such operation. */
    static String typeOf(com.alibaba.fastjson.JSONObject meta, String key) {
        String declared = Metadata.map(meta, "operations").get(key);
        return declared != null ? declared : STANDARD.contains(key) ? key : null;
    }

    /** The host's answer to an operation the form does not have. */
    static OperationResult refused(String form, String key) {
        OperationResult result = new OperationResult();
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(String.format("operation %s does not exist on %s", key, form));
        result.addErrorInfo(error);
        result.setSuccess(false);
        return result;
    }

    /** The host's work of the operation, then the operation service the entity names for it. */
    static OperationResult run(FormView view, String key, String type, kd.bos.dataentity.OperateOption option) {
        List<DynamicObject> targets = OperationServices.has(view.getEntityId(), key) ? targets(view) : null;
        OperationResult result = run(view, key, type);
        if (targets == null || !result.isSuccess()) {
            return result;
        }
        OperationServices.run(view.getEntityId(), key, targets.toArray(new DynamicObject[0]), option, result);
        if (result.getMessage() != null) {
            view.note(key + ": " + result.getMessage());
        }
        if (view.isList()) {
            view.refresh();
        } else if (!targets.isEmpty() && !Values.same(targets.get(0).getPkValue(), 0L)) {
            view.getModel().load(targets.get(0).getPkValue());
        }
        return result;
    }

    static OperationResult run(FormView view, String key, String type) {
        OperationResult result = new OperationResult();
        List<DynamicObject> targets = targets(view);
        switch (type) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "validate":
            case "enable":
            case "disable":
            case "delete":
                store(type, targets, view.mustInputFields(), result);
                break;
            case "new":
            case "addnew":
                if (view.isList()) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(view.getBillFormId());
                    for (IFormPlugin plugin : view.plugins()) {
                        if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                            ((kd.bos.list.plugin.AbstractListPlugin) plugin).beforeShowBill(new kd.bos.list.events.BeforeShowBillFormEvent(view, parameter));
                        }
                    }
                    view.showForm(parameter);
                } else {
                    view.dataModel().createNewData();
                    for (IFormPlugin plugin : view.plugins()) {
                        plugin.afterCreateNewData(new EventObject(view));
                    }
                }
                return result;
            case "refresh":
                if (!view.isList() && !Values.same(view.getModel().getId(), 0L)) {
                    view.reload(view.getModel().getId());
                }
                break;
            case "close":
                view.close();
                return result;
            case "copy":
                if (view.isList() && !targets.isEmpty()) {
                    DynamicObject copy = targets.get(0);
                    copy.set("id", 0L);
                    for (IDataEntityProperty property : copy.getDataEntityType().getProperties()) {
                        if (property instanceof EntryProp) {
                            for (DynamicObject row : copy.getDynamicObjectCollection(property.getName())) {
                                row.set("id", 0L);
                            }
                        }
                    }
                    copy.set("billstatus", null);
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(view.getBillFormId());
                    parameter.getCustomParams().put(DATA, copy);
                    parameter.getCustomParams().put(COPY, Boolean.TRUE);
                    view.showForm(parameter);
                }
                return result;
            case "push":
                Convert.push(view, key, targets);
                return result;
            case "newentry":
                view.getModel().createNewEntryRow(entryOf(view, key));
                return result;
            case "deleteentry":
                String entry = entryOf(view, key);
                EntryGrid grid = view.getControl(entry);
                view.getModel().deleteEntryRows(entry, grid.getSelectRows());
                grid.selectRows(new int[0]);
                return result;
            case "returndata":
                view.returnDataToParent(view.isList() ? view.getSelectedRows() : view.getModel().getDataEntity());
                view.close();
                return result;
            default:
                if (view.isList()) {
                    for (DynamicObject data : targets) {
                        result.getSuccessPkIds().add(data.getPkValue());
                    }
                }
                return result;
        }
        result.setBillCount(targets.size());
        if (result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(true);
            result.setMessage(type + " ok");
            view.note(key + ": ok " + result.getSuccessPkIds());
        }
        if (view.isList()) {
            view.refresh();
        } else if (!result.getSuccessPkIds().isEmpty() && !"delete".equals(type)) {
            view.dataModel().setDataChanged(false);
        }
        return result;
    }

    /** The host's work of an operation on the store, for a form or for a service call. */
    private static void store(String type, List<DynamicObject> targets, List<String> mustInput, OperationResult result) {
        switch (type) {
            case "save":
                for (DynamicObject data : targets) {
                    if (required(data, mustInput, result)) {
                        if (data.getDataEntityType().getProperty("billstatus") != null && data.get("billstatus") == null) {
                            data.set("billstatus", "A");
                        }
                        if (data.getDataEntityType().getProperty("status") != null && data.get("status") == null) {
                            data.set("status", "A");
                        }
                        result.getSuccessPkIds().add(Store.save(data));
                    }
                }
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A";
                // submit from draft, unsubmit and audit from submitted, unaudit from audited
                String from = "submit".equals(type) ? "A" : "unaudit".equals(type) ? "C" : "B";
                for (DynamicObject data : targets) {
                    String field = data.getDataEntityType().getProperty("billstatus") != null || data.values().containsKey("billstatus") ? "billstatus" : "status";
                    String old = data.getString(field);
                    if (!from.equals(old) && !("submit".equals(type) && (old == null || old.isEmpty()))) {
                        OperateErrorInfo error = new OperateErrorInfo();
                        error.setMessage(String.format("%s: status %s does not allow %s", data.getPkValue(), old, type));
                        error.setPkValue(data.getPkValue());
                        result.addErrorInfo(error);
                    } else if (required(data, mustInput, result)) {
                        data.set(field, status);
                        result.getSuccessPkIds().add(Store.save(data));
                    }
                }
                break;
            case "validate":
                for (DynamicObject data : targets) {
                    required(data, mustInput, result);
                }
                break;
            case "enable":
            case "disable":
                for (DynamicObject data : targets) {
                    data.set("enable", "enable".equals(type) ? "1" : "0");
                    result.getSuccessPkIds().add(Store.save(data));
                }
                break;
            case "delete":
                for (DynamicObject data : targets) {
                    if (Store.delete(data.getDataEntityType().getName(), data.getPkValue())) {
                        result.getSuccessPkIds().add(data.getPkValue());
                    }
                }
                break;
            default:
                break;
        }
        result.setBillCount(targets.size());
        if (result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(true);
            result.setMessage(type + " ok");
        }
    }

    /** An operation run by a service on stored rows, with no form: the entity's operation type decides the work. */
    public static OperationResult execute(String entity, String key, List<DynamicObject> targets) {
        String type = typeOf(Metadata.raw(entity), key);
        if (type == null) {
            return refused(entity, key);
        }
        OperationResult result = new OperationResult();
        store(type, targets, new ArrayList<>(), result);
        if (result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(true);
        }
        return result;
    }

    private static List<DynamicObject> targets(FormView view) {
        List<DynamicObject> out = new ArrayList<>();
        if (!view.isList()) {
            out.add(view.getModel().getDataEntity());
            return out;
        }
        for (ListSelectedRow row : view.getSelectedRows()) {
            DynamicObject data = Store.load(view.getEntityId(), row.getPrimaryKeyValue());
            if (data != null) {
                out.add(data);
            }
        }
        return out;
    }

    private static boolean required(DynamicObject data, List<String> mustInput, OperationResult result) {
        boolean ok = true;
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof DynamicProperty && (((DynamicProperty) property).isMustInput() || mustInput.contains(property.getName()))) {
                Object value = data.get(property.getName());
                if (value == null || value.toString().trim().isEmpty() || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()) {
                    OperateErrorInfo error = new OperateErrorInfo();
                    error.setMessage(String.format("\u201c%s\u201d is required", property.getName()));
                    error.setPkValue(data.getPkValue());
                    result.addErrorInfo(error);
                    ok = false;
                }
            }
        }
        return ok;
    }

    /** The entry an entry operation works on: the one its metadata names ("opEntries"), else the form's only entry. */
    private static String entryOf(FormView view, String key) {
        String named = Metadata.map(view.meta(), "opEntries").get(key);
        return named != null ? named : firstEntry(view);
    }

    private static String firstEntry(FormView view) {
        for (IDataEntityProperty property : view.getModel().getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                return property.getName();
            }
        }
        throw new IllegalStateException(view.getFormId() + " has no entry");
    }
}
