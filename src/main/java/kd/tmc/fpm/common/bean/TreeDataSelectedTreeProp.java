package kd.tmc.fpm.common.bean;

/**
 * 树形选择中一棵树的实体字段：节点以哪个字段连到父节点
 */
public class TreeDataSelectedTreeProp {
    private String parentIdPropName = "parent.id";

    public String getParentIdPropName() {
        return parentIdPropName;
    }

    public void setParentIdPropName(String parentIdPropName) {
        this.parentIdPropName = parentIdPropName;
    }
}
