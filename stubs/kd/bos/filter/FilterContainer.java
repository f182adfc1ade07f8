// Stand-in for the host platform: the filter panel above a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final FilterContainerContext context = new FilterContainerContext();

    public FilterContainerContext getContext() {
        return context;
    }
}
