// Stand-in for the host platform: the form configuration of an entity's list.
package kd.bos.form;

public class FormConfig {
    private final String f7ListFormId;

    public FormConfig(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    /** The list form that shows the entity: the platform's standard list. */
    public String getListFormId() {
        return "bos_list";
    }
}
