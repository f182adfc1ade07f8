// Stand-in for the host platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    private kd.bos.dataentity.entity.LocaleString caption;

    @Override
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
        super.setCaption(caption);
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }
}
