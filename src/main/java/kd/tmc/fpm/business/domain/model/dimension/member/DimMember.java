/*
 * Models one member of a dimension tree: its identity, a parent id, a leaf flag, a level, and a
 * list of child members that forms the tree itself. Nothing here keeps the parent id, leaf flag or
 * level in step with the children list. getAllChildMember walks that list recursively to flatten a
 * subtree. The account, metric and period member classes in this package extend it with fields for
 * their kind of dimension.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度成员，带上下级
 */
public class DimMember implements Serializable {
    private Long id;
    private String number;
    private String name;
    private Long parentId;
    private boolean leaf;
    private int level;
    /**
     * Starts empty, so getChildren does not return null unless setChildren was given null; callers
     * add children through the returned list.
     */
    private List<DimMember> children = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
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

    public List<DimMember> getChildren() {
        return children;
    }

    public void setChildren(List<DimMember> children) {
        this.children = children;
    }

    /** All members below this one, at any depth, parents before their children. */
    public List<DimMember> getAllChildMember() {
        List<DimMember> all = new java.util.ArrayList<>();
        for (DimMember child : getChildren()) {
            all.add(child);
            // The walk is depth-first with each parent before its children. For A with children B
            // (which has child D) and C, it returns B, D, C. A leaf gives an empty list, and a
            // cycle among children would recurse without end.
            all.addAll(child.getAllChildMember());
        }
        return all;
    }
}
