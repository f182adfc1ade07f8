// Stand-in for the host platform: a field of the common (always shown) part of a list's filter
// panel; its picker runs the set-filter listeners, and it sees the filter values now chosen.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ControlContext;

public class CommonFilterColumn extends FilterColumn {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final ControlContext context;

    public CommonFilterColumn(String fieldName, String defaultValue, ControlContext context) {
        super(fieldName, defaultValue);
        this.context = context;
    }

    /** A default set while the panel is built is also the value chosen when the list first shows. */
    @Override
    public void setDefaultValue(String defaultValue) {
        super.setDefaultValue(defaultValue);
        if (!context.isBuilt()) {
            context.choose(getFieldName(), defaultValue);
        }
    }

    public void addSetFilterListeners(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public ControlContext getContext() {
        return context;
    }

    /** Narrows the picker of this field. */
    public interface SetFilterListener {
        void setFilter(SetFilterEvent event);
    }
}
