// Stand-in for the host platform: base of the data objects the host hands to plug-ins.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase implements Serializable {
    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();
}
