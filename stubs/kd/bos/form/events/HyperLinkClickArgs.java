// Stand-in for the host platform: a hyperlink cell of a list was clicked; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;
    private HyperLinkClickEvent event;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        this(event.getSource(), event.getFieldName(), event.getRowIndex());
        this.event = event;
    }

    /** The click event of the hyperlink cell. */
    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event != null ? event : new HyperLinkClickEvent(getSource(), fieldName, rowIndex);
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
