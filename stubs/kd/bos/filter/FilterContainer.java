// Stand-in for the host platform: the filter panel above a list; it shares its context with the
// list's grid and keeps its common columns.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.ControlContext;

public class FilterContainer extends Control {
    private ControlContext context = new ControlContext();
    private final List<FilterColumn> columns = new ArrayList<>();

    public ControlContext getContext() {
        return context;
    }

    public void setContext(ControlContext context) {
        this.context = context;
    }

    public List<FilterColumn> getColumns() {
        return columns;
    }
}
