// Replacement for the platform's base library: which fields of an entity go into a field tree.
package kd.tmc.fbp.common.util;

import kd.bos.entity.MainEntityType;

/**
 * Options default to reading entry entities and to a Condition expression; the entity type starts
 * null.
 */
public class EntityFieldTreeOption {
    private MainEntityType entityType;
    private boolean readEntryEntity = true;
    private ExpressionType exprType = ExpressionType.Condition;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }
}
