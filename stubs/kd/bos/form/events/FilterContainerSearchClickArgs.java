// Stand-in for the host platform: a person searched with the list's filter panel; the values
// chosen, as {"customfilter": [{"FieldName": [field], "Value": [value]}, ...]}.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final String entryEntity;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerSearchClickArgs(String entryEntity, Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.entryEntity = entryEntity;
        this.filterValues = filterValues;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
