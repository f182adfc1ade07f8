// Stand-in for the host platform: the main entity type of a base-data entity (metadata "kind": "basedata"), with its name and number fields.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String nameProperty = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return getProperty("number") != null ? "number" : null;
    }
}
