// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    Class<?> getPropertyType();

    String getAlias();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    IDataEntityType getParent();
}
