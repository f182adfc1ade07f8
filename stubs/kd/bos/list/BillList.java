// Stand-in for the host platform: the grid of a list, with its hyperlink listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class BillList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        hyperListeners.clear();
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }
}
