// Stand-in for the host platform: a split container whose panels can be folded away.
package kd.bos.form.control;

import java.util.EnumSet;
import java.util.Set;

public class SplitContainer extends Control {
    private final Set<SplitDirection> hidden = EnumSet.noneOf(SplitDirection.class);

    public void hidePanel(SplitDirection direction, boolean hide) {
        if (hide ? hidden.add(direction) : hidden.remove(direction)) {
            ((kd.bos.host.FormView) view).note((hide ? "panel folded: " : "panel shown: ") + key + "." + direction);
        }
    }
}
