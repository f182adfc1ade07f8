// Stand-in for the host platform: a field a filter can name, with its full name (entry.field) and its field name.
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;
    private final String fieldName;

    public FilterField(String fullFieldName, String fieldName) {
        this.fullFieldName = fullFieldName;
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
