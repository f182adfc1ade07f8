// Stand-in for the host platform: the filters a tree list's node puts on its list.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
    private final List<QFilter> filters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
