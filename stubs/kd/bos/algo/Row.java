// Stand-in for the host platform: one row of a data set, its values by field (or column) name.
package kd.bos.algo;

import java.util.Map;

import kd.bos.host.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** The row's values by field name, in order. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        return values.containsKey(field) ? values.get(field) : values.get(field.toLowerCase());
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

    /** The value of the column at this position, as a long. */
    public Long getLong(int index) {
        Object value = new java.util.ArrayList<>(values.values()).get(index);
        return value == null ? null : Values.toLong(value);
    }

    public java.math.BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof java.math.BigDecimal ? (java.math.BigDecimal) value : new java.math.BigDecimal(value.toString());
    }
}
