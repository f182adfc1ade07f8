// Stand-in for the host platform: the host asks a tree list's plug-ins to create its view; the source is the list view.
package kd.bos.list.events;

import java.util.EventObject;

public class CreateTreeListViewEvent extends EventObject {
    public CreateTreeListViewEvent(Object source) {
        super(source);
    }
}
