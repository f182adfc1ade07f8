// Replacement for the platform's base library (kd.tmc.fbp): sets form values without marking the data
// changed, or without firing propertyChanged.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

public class TmcViewInputHelper {
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value, row);
        model.setDataChanged(changed);
    }

    public static void setValWithoutPropChgEvt(IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }

    /** The view's value set without firing propertyChanged. */
    public static void setValWithoutPropChgEvt(kd.bos.form.IFormView view, IDataModel model, String key, Object value) {
        setValWithoutPropChgEvt(model, key, value);
    }

    public static void setValWithoutPropChgEvt(IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
    }

    /** Adds one entry row per map, filling the row's fields from the map's values. */
    public static void batchFillEntity(String entryName, kd.bos.entity.datamodel.AbstractFormDataModel model, java.util.List<java.util.Map<String, Object>> rows) {
        for (java.util.Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(entryName);
            for (java.util.Map.Entry<String, Object> value : values.entrySet()) {
                model.setValue(value.getKey(), value.getValue(), row);
            }
        }
    }


    /** Sets the value of an entry row without firing the change events, then shows the row. */
    public static void setValWithoutPropChgEvt(kd.bos.form.IFormView view, IDataModel model, String key, Object value, int row) {
        setValWithoutPropChgEvt(model, key, value, row);
        view.updateView(key, row);
    }

    /** Sets a sub-entry value of the given parent row without firing the change events, then shows it. */
    public static void setValWithoutPropChgEvt(kd.bos.form.IFormView view, IDataModel model, String key, Object value, int row, int parentRow) {
        model.beginInit();
        try {
            model.setValue(key, value, row, parentRow);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }
}
