/*
 * Bundles the options for opening the tree data picker: a title, the entity names of the left and
 * right trees, a filter string for the left tree, three primary key lists, a cascade type and a
 * selection type. It also holds one TreeDataSelectedTreeProp for each tree, which names the fields
 * that tree reads. Every field is private and is reached only through its getter and setter pair.
 */
package kd.tmc.fpm.common.bean;

import java.util.List;

import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;

/**
 * 树形选择（fpm_treedataselect）的打开参数：以类名为键、JSON 为值放在显示参数中传给选择界面
 */
public class TreeDataSelectedPluginParam {
    private String title;
    private String leftTreeEntityName;
    private String rightTreeEntityName;
    /**
     * Held as text rather than as a filter object, so it can travel inside the JSON parameter.
     */
    private String leftTreeQFilterStr;
    /**
     * This list and the other two primary key lists start null; no empty list is created here, so
     * readers must handle null.
     */
    private List<Object> leftEnablePkList;
    private List<Object> rightPkList;
    private List<Object> rightSourcePkList;
    /** Whether members already picked when the picker opens may be removed; the member forms forbid it. */
    private Boolean originalDataRemoveFlag = true;
    /**
     * Both enum options start null; this class picks no default cascade or selection type.
     */
    private TreeDataSelectedCascadeType leftCascadeType;
    private TreeDataSelectedType treeDataSelectedType;
    /**
     * Each tree gets its own prop object with the default field names, so changing one tree's
     * names leaves the other's alone; passing null to a setter drops those defaults.
     */
    private TreeDataSelectedTreeProp leftTreeProp = new TreeDataSelectedTreeProp();
    private TreeDataSelectedTreeProp rightTreeProp = new TreeDataSelectedTreeProp();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLeftTreeEntityName() {
        return leftTreeEntityName;
    }

    public void setLeftTreeEntityName(String leftTreeEntityName) {
        this.leftTreeEntityName = leftTreeEntityName;
    }

    public String getRightTreeEntityName() {
        return rightTreeEntityName;
    }

    public void setRightTreeEntityName(String rightTreeEntityName) {
        this.rightTreeEntityName = rightTreeEntityName;
    }

    public String getLeftTreeQFilterStr() {
        return leftTreeQFilterStr;
    }

    public void setLeftTreeQFilterStr(String leftTreeQFilterStr) {
        this.leftTreeQFilterStr = leftTreeQFilterStr;
    }

    public List<Object> getLeftEnablePkList() {
        return leftEnablePkList;
    }

    public void setLeftEnablePkList(List<Object> leftEnablePkList) {
        this.leftEnablePkList = leftEnablePkList;
    }

    public List<Object> getRightPkList() {
        return rightPkList;
    }

    public void setRightPkList(List<Object> rightPkList) {
        this.rightPkList = rightPkList;
    }

    public TreeDataSelectedCascadeType getLeftCascadeType() {
        return leftCascadeType;
    }

    public void setLeftCascadeType(TreeDataSelectedCascadeType leftCascadeType) {
        this.leftCascadeType = leftCascadeType;
    }

    public TreeDataSelectedType getTreeDataSelectedType() {
        return treeDataSelectedType;
    }

    public void setTreeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
        this.treeDataSelectedType = treeDataSelectedType;
    }

    public TreeDataSelectedTreeProp getLeftTreeProp() {
        return leftTreeProp;
    }

    public void setLeftTreeProp(TreeDataSelectedTreeProp leftTreeProp) {
        this.leftTreeProp = leftTreeProp;
    }

    public TreeDataSelectedTreeProp getRightTreeProp() {
        return rightTreeProp;
    }

    public void setRightTreeProp(TreeDataSelectedTreeProp rightTreeProp) {
        this.rightTreeProp = rightTreeProp;
    }

    public List<Object> getRightSourcePkList() {
        return rightSourcePkList;
    }

    public void setRightSourcePkList(List<Object> rightSourcePkList) {
        this.rightSourcePkList = rightSourcePkList;
    }

    public Boolean getOriginalDataRemoveFlag() {
        return originalDataRemoveFlag;
    }

    public void setOriginalDataRemoveFlag(Boolean originalDataRemoveFlag) {
        this.originalDataRemoveFlag = originalDataRemoveFlag;
    }
}
