// Stand-in for the host platform: the context a list's grid shares with its filter panel: the entry
// the list shows, the value chosen per filter field and the query filters they make (a basedata
// field shown by name or number filters by id).
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ControlContext {
    private String entryEntity;
    private final Map<String, ControlFilter> controlFilters = new LinkedHashMap<>();
    private boolean built;

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    /** The filter panel is built: from now on only a person's search changes the chosen values. */
    public void built() {
        built = true;
    }

    public boolean isBuilt() {
        return built;
    }

    public Map<String, ControlFilter> getControlFiltersMap() {
        return controlFilters;
    }

    /** Chooses a value for a field; an empty value clears it. */
    public void choose(String fieldName, Object value) {
        if (value == null || value.toString().isEmpty()) {
            controlFilters.remove(fieldName);
            return;
        }
        List<Object> values = new ArrayList<>();
        if (value instanceof String && ((String) value).contains("..")) {
            // a range, FROM..TO (as for a date filter)
            values.addAll(java.util.Arrays.asList(((String) value).split("\\.\\.", 2)));
            controlFilters.put(fieldName, new ControlFilter(fieldName, values));
            ranges.add(fieldName);
            return;
        }
        ranges.remove(fieldName);
        values.add(value);
        controlFilters.put(fieldName, new ControlFilter(fieldName, values));
    }

    public FilterParameter getClientQueryFilterParameter() {
        List<QFilter> filters = new ArrayList<>();
        for (ControlFilter filter : controlFilters.values()) {
            String field = filter.getFieldName().replaceAll("\\.(name|number)$", ".id");
            if (ranges.contains(filter.getFieldName())) {
                filters.add(new QFilter(field, ">=", filter.getValue().get(0)).and(new QFilter(field, "<=", filter.getValue().get(1))));
                continue;
            }
            filters.add(filter.getValue().size() == 1 ? new QFilter(field, "=", filter.getValue().get(0))
                    : new QFilter(field, "in", filter.getValue()));
        }
        return new FilterParameter(filters, null);
    }

    /** The fields chosen as a range. */
    private final java.util.Set<String> ranges = new java.util.HashSet<>();
}
