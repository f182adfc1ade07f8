// Stand-in for the host platform: the entity type of basedata, with its name and number fields.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return getProperty("name") != null ? "name" : null;
    }

    public String getNumberProperty() {
        return getProperty("number") != null ? "number" : null;
    }
}
