// Stand-in for the host platform: what a list's filter panel holds now: the value chosen per
// field, and the query filters they make (a basedata field shown by name or number filters by id).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerContext {
    private final Map<String, ControlFilter> controlFilters = new LinkedHashMap<>();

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
        values.add(value);
        controlFilters.put(fieldName, new ControlFilter(fieldName, values));
    }

    public FilterParameter getClientQueryFilterParameter() {
        List<QFilter> filters = new ArrayList<>();
        for (ControlFilter filter : controlFilters.values()) {
            String field = filter.getFieldName().replaceAll("\\.(name|number)$", ".id");
            filters.add(filter.getValue().size() == 1 ? new QFilter(field, "=", filter.getValue().get(0))
                    : new QFilter(field, "in", filter.getValue()));
        }
        return new FilterParameter(filters, null);
    }
}
