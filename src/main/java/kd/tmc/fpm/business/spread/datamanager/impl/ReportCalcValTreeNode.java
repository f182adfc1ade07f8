/*
 * A node of a header tree that holds one calculation value and its child nodes. The parent link is
 * kept out of both Java serialization and JSON. After a restore, parents are set again through
 * setChildren or addChild on the parent node. Derived getters return -1, null or false when the
 * node has no value, which is the case for a root.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;

/**
 * 维度表头树的节点：一个表头成员格，其下层成员为子节点
 */
public class ReportCalcValTreeNode implements Serializable {
    private ReportCalcVal calcVal;
    /**
     * Never null through the setter, which swaps in an empty list.
     */
    private List<ReportCalcValTreeNode> children = new ArrayList<>();
    /**
     * Null on a root and on any node not yet relinked after deserialization.
     */
    private transient ReportCalcValTreeNode parent;

    public ReportCalcValTreeNode() {
    }

    public ReportCalcValTreeNode(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public ReportCalcVal getCalcVal() {
        return calcVal;
    }

    public void setCalcVal(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public List<ReportCalcValTreeNode> getChildren() {
        return children;
    }

    /** Sets the children and makes this node their parent. */
    public void setChildren(List<ReportCalcValTreeNode> children) {
        // The given list itself is kept, not a copy, so later changes to it by the caller show up
        // in this node.
        this.children = children == null ? new ArrayList<>() : children;
        for (ReportCalcValTreeNode child : this.children) {
            child.parent = this;
        }
    }

    public void addChild(ReportCalcValTreeNode child) {
        // Only this node and the child's parent link are updated.
        child.parent = this;
        children.add(child);
    }

    @JSONField(serialize = false, deserialize = false)
    public ReportCalcValTreeNode getParent() {
        return parent;
    }

    /** Every node below this one, depth first, parents before their children. */
    @JSONField(serialize = false, deserialize = false)
    public List<ReportCalcValTreeNode> getAllChildren() {
        // Pre-order. For example, root → A(A1, A2), B gives A, A1, A2, B. This order is what
        // ReportCalcTree's leaf list relies on.
        List<ReportCalcValTreeNode> all = new ArrayList<>();
        for (ReportCalcValTreeNode child : children) {
            all.add(child);
            all.addAll(child.getAllChildren());
        }
        return all;
    }

    @JSONField(serialize = false, deserialize = false)
    public int getRow() {
        // -1 marks a node without a value.
        return calcVal == null ? -1 : calcVal.getRow();
    }

    @JSONField(serialize = false, deserialize = false)
    public int getCol() {
        return calcVal == null ? -1 : calcVal.getCol();
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isLeaf() {
        // True for a fresh node and for a node whose children were set to null or to an empty
        // list.
        return children.isEmpty();
    }

    /** The member of the node's header. */
    @JSONField(serialize = false, deserialize = false)
    public Object getValue() {
        return calcVal == null ? null : calcVal.getValue();
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isSummary() {
        // False when there is no value, so a root never counts as a summary.
        return calcVal != null && calcVal.isSummary();
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isRemark() {
        return calcVal != null && calcVal.isRemark();
    }

    /** The last column the node's header covers. */
    @JSONField(serialize = false, deserialize = false)
    public int getColEnd() {
        return calcVal == null ? -1 : calcVal.getEndCol();
    }

    /** The last row the node's header covers. */
    @JSONField(serialize = false, deserialize = false)
    public int getRowEnd() {
        return calcVal == null ? -1 : calcVal.getEndRow();
    }
}
