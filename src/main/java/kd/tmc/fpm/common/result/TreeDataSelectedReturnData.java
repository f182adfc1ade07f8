/*
 * The serializable result of the tree-selection dialog. It is handed back when the dialog closes
 * and, for the org dimension, is written as JSON into the import job's parameters.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.LinkedHashSet;

/**
 * 树形数据选择界面确认后返回的数据：右树全部节点的 id 与节点信息
 */
public class TreeDataSelectedReturnData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both collections start empty rather than null, so readers can stream them without a null
     * check unless a setter has replaced them with null.
     */
    private Set<String> rightTreeIdSet = new HashSet<>();
    private List<TreeDataSelectedNode> rightNodeList = new ArrayList<>();

    public Set<String> getRightTreeIdSet() {
        return rightTreeIdSet;
    }

    public void setRightTreeIdSet(Set<String> rightTreeIdSet) {
        this.rightTreeIdSet = rightTreeIdSet;
    }

    public List<TreeDataSelectedNode> getRightNodeList() {
        return rightNodeList;
    }

    public void setRightNodeList(List<TreeDataSelectedNode> rightNodeList) {
        this.rightNodeList = rightNodeList;
    }
}
