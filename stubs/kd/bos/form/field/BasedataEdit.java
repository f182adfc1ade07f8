// Stand-in for the host platform: the editor of a basedata field; its picker (F7) runs these listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private boolean multiSelect;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<kd.bos.form.field.events.AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        beforeF7SelectListeners.clear();
        afterF7SelectListeners.clear();
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    private boolean batchFill = true;

    public void setF7BatchFill(boolean batchFill) {
        this.batchFill = batchFill;
    }

    public void setF7MultipleSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isF7MultipleSelect() {
        return multiSelect;
    }
}
