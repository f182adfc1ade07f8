// Stand-in for the host platform: a combo (drop-down) field with its value/label items.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, String.class);
    }

    public Map<String, String> getItems() {
        return items;
    }

    public String getItemByName(String value) {
        return items.getOrDefault(value, value);
    }
}
