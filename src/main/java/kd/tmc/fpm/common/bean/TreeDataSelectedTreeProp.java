/*
 * Names the entity fields that one picker tree reads for each node: parent link, id, number, name,
 * long number, leaf flag and level. Each field defaults to the usual base data field name, so a
 * caller only overrides the names its entity spells differently.
 */
package kd.tmc.fpm.common.bean;

/**
 * 树形选择中一棵树的实体字段：节点以哪个字段连到父节点，及其主键、编码、名称、长编码、是否叶子、级次字段（为空表示没有）
 */
public class TreeDataSelectedTreeProp {
    /**
     * A dotted path to the id of the parent reference rather than a plain column; an entity that
     * links to its parent another way must set this.
     */
    private String parentIdPropName = "parent.id";
    private String idPropName = "id";
    private String numberPropName = "number";
    private String namePropName = "name";
    private String longNumberPropName = "longnumber";
    private String isLeafPropName = "isleaf";
    private String levelPropName = "level";

    public String getParentIdPropName() {
        return parentIdPropName;
    }

    public void setParentIdPropName(String parentIdPropName) {
        this.parentIdPropName = parentIdPropName;
    }
    public String getIdPropName() {
        return idPropName;
    }

    public void setIdPropName(String idPropName) {
        this.idPropName = idPropName;
    }

    public String getNumberPropName() {
        return numberPropName;
    }

    public void setNumberPropName(String numberPropName) {
        this.numberPropName = numberPropName;
    }

    public String getNamePropName() {
        return namePropName;
    }

    public void setNamePropName(String namePropName) {
        this.namePropName = namePropName;
    }

    public String getLongNumberPropName() {
        return longNumberPropName;
    }

    public void setLongNumberPropName(String longNumberPropName) {
        this.longNumberPropName = longNumberPropName;
    }

    public String getIsLeafPropName() {
        return isLeafPropName;
    }

    public void setIsLeafPropName(String isLeafPropName) {
        this.isLeafPropName = isLeafPropName;
    }

    public void setLevelPropName(String levelPropName) {
        this.levelPropName = levelPropName;
    }
}
