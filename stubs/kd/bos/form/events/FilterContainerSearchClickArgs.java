// Stand-in for the host platform: a person searched with the list's filter panel; the values
// chosen, as {"customfilter": [{"FieldName": [field], "Value": [value]}, ...]}.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final String entryEntity;
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(String entryEntity, Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.entryEntity = entryEntity;
        this.event = new SearchClickEvent(entryEntity, filterValues);
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return event.getFilterValues();
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }
}
