package kd.tmc.fpm.common.bean;

/**
 * 树形选择中一棵树的实体字段：节点以哪个字段连到父节点
 */
public class TreeDataSelectedTreeProp {
    private String parentIdPropName = "parent.id";
    private String idPropName = "id";
    private String numberPropName = "number";
    private String namePropName = "name";
    private String longNumberPropName = "longnumber";
    private String isLeafPropName = "isleaf";

    public String getParentIdPropName() {
        return parentIdPropName;
    }

    public void setParentIdPropName(String parentIdPropName) {
        this.parentIdPropName = parentIdPropName;
    }

    public String getIdPropName() {
        return idPropName;
    }

    public String getNumberPropName() {
        return numberPropName;
    }

    public String getNamePropName() {
        return namePropName;
    }

    public String getLongNumberPropName() {
        return longNumberPropName;
    }

    public String getIsLeafPropName() {
        return isLeafPropName;
    }
}
