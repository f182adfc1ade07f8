// Stand-in for the host platform: a basedata field whose entity is named by another field of the
// same row (metadata "itemclass:TYPEFIELD").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ItemClassProp extends BasedataProp {
    private final String typeField;

    public ItemClassProp(String name, String typeField) {
        super(name, null);
        this.typeField = typeField;
    }

    /** The field of the same row that names the referenced entity. */
    public String getTypeField() {
        return typeField;
    }

    /** The referenced row of the entity the owner's type field names. */
    public Object convert(DynamicObject owner, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String entity = owner.getString(typeField);
        if (value.toString().isEmpty() || "0".equals(value.toString()) || entity == null || entity.isEmpty()) {
            return null;
        }
        return Store.reference(entity, value);
    }
}
