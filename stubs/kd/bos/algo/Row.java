// Stand-in for the host platform: one row of a data set, its values by field (or column) name.
package kd.bos.algo;

import java.util.Map;
import java.util.function.Function;

import kd.bos.host.Values;

public class Row {
    private final Function<String, Object> values;

    /** A row of an SQL result, its columns by lower-case name. */
    public Row(Map<String, Object> values) {
        this.values = name -> values.get(name.toLowerCase());
    }

    public Row(Function<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.apply(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Values.toLong(value);
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : Integer.valueOf(value.toString());
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : Boolean.valueOf(value.toString()) || "1".equals(value.toString());
    }
}
