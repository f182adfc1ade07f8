// Stand-in for the host platform: copies of data objects.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /** A deep copy (entry rows too); with clearPrimaryKeyValue the copy and its rows have no ids. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> value : source.values().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copied.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                target.set(value.getKey(), copied);
            } else {
                target.set(value.getKey(), value.getValue());
            }
        }
        if (clearPrimaryKeyValue) {
            target.set("id", 0L);
        }
        return target;
    }
}
