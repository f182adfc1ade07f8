// Stand-in for the host platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.list.ControlContext;

public class FilterContainer extends Control {
    private ControlContext context = new ControlContext();

    public ControlContext getContext() {
        return context;
    }

    public void setContext(ControlContext context) {
        this.context = context;
    }
}
