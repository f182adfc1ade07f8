// Stand-in for the host platform: one row of a DataSet, read by column name.
package kd.bos.algo;

import java.util.Map;

import kd.bos.host.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : Values.toLong(value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
