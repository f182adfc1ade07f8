/*
 * A serializable bean for one node of the right tree returned by the tree-selection dialog. The
 * member import helper keeps only the nodes flagged new and turns each of them into a member
 * record.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;

/**
 * 树形数据选择返回的一个节点：右树中的成员及其上级、层级，以及是否为本次新选
 */
public class TreeDataSelectedNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Source record id as text. The import helper parses it with Long.valueOf, so it must hold a
     * decimal long.
     */
    private String id;
    private String number;
    private String name;
    private String longNumber;
    /**
     * Source id of the parent node. When it is null or empty the node is treated as a root, and
     * the helper sets no parent on the member.
     */
    private String parentId;
    private boolean leaf;
    /**
     * Copied into the member's level for org and subject members. The same value is the sort key
     * when new members are saved, so parents sort before their children.
     */
    private int level;
    /**
     * Only nodes with this flag set become new members. The other nodes in the right tree already
     * exist.
     */
    private boolean isNew;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
