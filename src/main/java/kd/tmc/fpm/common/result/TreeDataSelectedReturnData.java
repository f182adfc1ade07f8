package kd.tmc.fpm.common.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 树形选择界面返回的数据：右侧树选中的节点 id 与节点
 */
public class TreeDataSelectedReturnData implements Serializable {
    private Set<String> rightTreeIdSet = new LinkedHashSet<>();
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
