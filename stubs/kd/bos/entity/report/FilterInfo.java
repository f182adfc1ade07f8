// Stand-in for the host platform: the values of a report's filter panel.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo implements Serializable {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    public String getString(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null || item.getValue() == null ? null : item.getValue().toString();
    }

    public DynamicObject getDynamicObject(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null ? null : (DynamicObject) item.getValue();
    }

    public java.util.List<FilterItemInfo> getFilterItems() {
        return new java.util.ArrayList<>(items.values());
    }
}
