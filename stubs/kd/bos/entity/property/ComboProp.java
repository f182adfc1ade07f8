// Stand-in for the host platform: a combo (drop-down) field with its value/label items.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, String.class);
    }

    /** A combo holds no value until one is chosen or its default is set. */
    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return null;
    }

    public Map<String, String> getItems() {
        return items;
    }

    public String getItemByName(String value) {
        return items.getOrDefault(value, value);
    }
}
