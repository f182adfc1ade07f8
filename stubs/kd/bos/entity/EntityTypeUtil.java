// Stand-in for the host platform: the fields of an entity that filters can name.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    /** The main entity's fields, then each entry's fields named "entry.field". */
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> out = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                out.add(new FilterField(property.getName(), property.getName()));
                continue;
            }
            for (IDataEntityProperty field : ((EntryProp) property).getItemType().getProperties()) {
                out.add(new FilterField(property.getName() + "." + field.getName(), field.getName()));
            }
        }
        return out;
    }
}
