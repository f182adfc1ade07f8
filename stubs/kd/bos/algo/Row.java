// Stand-in for the host platform: one row of a data set, its values by field name.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Long.valueOf(value.toString());
    }

    default Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : Integer.valueOf(value.toString());
    }

    default Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : Boolean.valueOf(value.toString()) || "1".equals(value.toString());
    }
}
