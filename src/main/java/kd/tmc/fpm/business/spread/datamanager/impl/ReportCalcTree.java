package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 行或列方向的维度表头树：根节点无值，其下按维度层级展开成员
 */
public class ReportCalcTree implements Serializable {
    /**
     * The root carries no calcVal, so its row and column read -1.
     */
    private ReportCalcValTreeNode root = new ReportCalcValTreeNode();

    public ReportCalcValTreeNode getRoot() {
        return root;
    }

    /** Sets the root, restoring each node's parent (a deserialized tree knows only its children). */
    public void setRoot(ReportCalcValTreeNode root) {
        this.root = root;
        relink(root);
    }

    /**
     * Parents are transient, so the links are rebuilt top down through setChildren.
     */
    private static void relink(ReportCalcValTreeNode node) {
        node.setChildren(node.getChildren());
        for (ReportCalcValTreeNode child : node.getChildren()) {
            relink(child);
        }
    }

    /** The nodes without children, in sheet order. */
    @JSONField(serialize = false, deserialize = false)
    public List<ReportCalcValTreeNode> getLeaves() {
        // Pre-order of a depth-first walk, so leaves come out in the order their parents list
        // them.
        return root.getAllChildren().stream().filter(ReportCalcValTreeNode::isLeaf).collect(Collectors.toList());
    }

    /** The nodes without children, in sheet order (same as getLeaves). */
    @JSONField(serialize = false, deserialize = false)
    public List<ReportCalcValTreeNode> getLeafList() {
        return getLeaves();
    }
}
