// Stand-in for the host platform: the type of a form's or bill's main entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** The field of the bill's main organisation. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The main entity and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                all.put(property.getName(), ((EntryProp) property).getItemType());
            }
        }
        return all;
    }

    /** Every field of the main entity and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            all.putAll(entity.getFields());
        }
        return all;
    }

    public EntityType getEntryType(String name) {
        IDataEntityProperty property = getProperty(name);
        return property instanceof EntryProp ? ((EntryProp) property).getItemType() : null;
    }
}
