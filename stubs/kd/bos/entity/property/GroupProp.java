// Stand-in for the host platform: the field by which a tree list's rows hang on the tree's nodes.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class GroupProp extends DynamicProperty {
    public GroupProp(String name) {
        super(name, Long.class);
    }

    public int getDbType() {
        return Types.BIGINT;
    }
}
