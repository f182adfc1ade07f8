// Stand-in for the host platform: the host's own work of the standard operations on the store
// (save, submit, audit, delete, enable, ...); any other key is a form-only operation that succeeds.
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

final class Operations {
    private Operations() {
    }

    static OperationResult run(FormView view, String key, String type) {
        OperationResult result = new OperationResult();
        List<DynamicObject> targets = targets(view);
        switch (type) {
            case "save":
                for (DynamicObject data : targets) {
                    if (required(view, data, result)) {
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
                for (DynamicObject data : targets) {
                    if (required(view, data, result)) {
                        data.set(data.getDataEntityType().getProperty("billstatus") != null || data.values().containsKey("billstatus") ? "billstatus" : "status", status);
                        result.getSuccessPkIds().add(Store.save(data));
                    }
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
            case "new":
            case "addnew":
                if (view.isList()) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(view.getBillFormId());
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
                    view.getModel().load(view.getModel().getId());
                }
                break;
            case "close":
                view.close();
                return result;
            case "newentry":
                view.getModel().createNewEntryRow(firstEntry(view));
                return result;
            case "deleteentry":
                String entry = firstEntry(view);
                EntryGrid grid = view.getControl(entry);
                view.getModel().deleteEntryRows(entry, grid.getSelectRows());
                grid.selectRows(new int[0]);
                return result;
            case "returndata":
                view.returnDataToParent(view.isList() ? view.getSelectedRows() : view.getModel().getDataEntity());
                view.close();
                return result;
            default:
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

    private static boolean required(FormView view, DynamicObject data, OperationResult result) {
        boolean ok = true;
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).isMustInput()) {
                Object value = data.get(property.getName());
                if (value == null || value.toString().trim().isEmpty()) {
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

    private static String firstEntry(FormView view) {
        for (IDataEntityProperty property : view.getModel().getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                return property.getName();
            }
        }
        throw new IllegalStateException(view.getFormId() + " has no entry");
    }
}
