// Stand-in for the host platform: the grid of a list, sharing its context with the filter panel.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private ControlContext context = new ControlContext();

    public ControlContext getContext() {
        return context;
    }

    public void setContext(ControlContext context) {
        this.context = context;
    }
}
