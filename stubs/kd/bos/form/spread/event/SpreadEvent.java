// Stand-in for the host platform: an event the spreadsheet control sends to the form's plug-ins
// (a cell edited, an area selected, a context-menu item clicked), with its arguments.
package kd.bos.form.spread.event;

import java.util.EventObject;
import java.util.Map;

public class SpreadEvent extends EventObject {
    private final String method;
    private final Map<String, Object> args;

    public SpreadEvent(Object source, String method, Map<String, Object> args) {
        super(source);
        this.method = method;
        this.args = args;
    }

    /** What happened: "updateValue", "select" or "contextMenuClick". */
    public String getMethod() {
        return method;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
