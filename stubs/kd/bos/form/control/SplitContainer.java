// Stand-in for the host platform: a split container whose panels can be hidden.
package kd.bos.form.control;

import java.util.HashSet;
import java.util.Set;

public class SplitContainer extends Control {
    private final Set<SplitDirection> hidden = new HashSet<>();

    public void hidePanel(SplitDirection direction, boolean hide) {
        if (hide ? hidden.add(direction) : hidden.remove(direction)) {
            ((kd.bos.host.FormView) view).note((hide ? "hid" : "showed") + " the " + direction + " panel of " + key);
        }
    }

}
