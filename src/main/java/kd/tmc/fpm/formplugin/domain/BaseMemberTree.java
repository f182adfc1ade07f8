/*
 * Turns a flat collection of member records into a forest of BaseMemberTree nodes linked by parent
 * id. convertToBaseMemberTree sorts the records by level and builds one node per record through
 * getInstanceFormDynamicObject. It keeps an id-to-node map so each node can be attached to a
 * parent already seen, and it returns the nodes with an empty parent id as roots. The getters and
 * setters carry each node's data and its lazily created child list.
 */
package kd.tmc.fpm.formplugin.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

public class BaseMemberTree {

    private Long id;

    private Long parentId;

    private String number;

    private String name;

    private int level;

    private boolean isLeaf;

    /**
     * Stays null until a first child is attached by convertToBaseMemberTree or set by a caller, so
     * a childless node reports null rather than an empty list.
     */
    private List<BaseMemberTree> children;

    public BaseMemberTree() {
    }

    public BaseMemberTree(Long id, Long parentId, String number, String name, int level, boolean isLeaf) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
        this.name = name;
        this.level = level;
        this.isLeaf = isLeaf;
    }

    /**
     * @param dynamicObject 需包含parent、number、name、level以及isleaf属性
     * @return 树节点，无上级时parentId为0
     */
    public static BaseMemberTree getInstanceFormDynamicObject(DynamicObject dynamicObject) {
        DynamicObject parentObject = dynamicObject.getDynamicObject("parent");
        // The primary key is cast to Long, so a record whose key has another type throws
        // ClassCastException; the parent key is cast the same way.
        Long id = (Long) dynamicObject.getPkValue();
        Long parentId = 0L;
        if (Objects.nonNull(parentObject)) {
            parentId = (Long) parentObject.getPkValue();
        }
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        int level = dynamicObject.getInt("level");
        boolean isLeaf = dynamicObject.getBoolean("isleaf");
        return new BaseMemberTree(id, parentId, number, name, level, isLeaf);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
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

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public List<BaseMemberTree> getChildren() {
        return children;
    }

    public void setChildren(List<BaseMemberTree> children) {
        this.children = children;
    }

    public static List<BaseMemberTree> convertToBaseMemberTree(Collection<DynamicObject> dynamicObjects) {
        List<BaseMemberTree> baseMemberTreeList = new ArrayList<>(dynamicObjects.size());
        // Sorting by ascending level lets a parent with a lower level than its child enter the map
        // before that child is read; the stable sort keeps input order among records of equal
        // level.
        List<DynamicObject> dynamicObjectList = dynamicObjects.stream().sorted(Comparator.comparing(BaseMemberTree::getLevel)).collect(Collectors.toList());
        Map<Long, BaseMemberTree> baseMemberTreeMap = new HashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            BaseMemberTree subjectTree = BaseMemberTree.getInstanceFormDynamicObject(dynamicObject);
            Long parentId = subjectTree.getParentId();
            // A node is a root only when EmptyUtil reports its parent id as empty. For example,
            // records A (level 1, no parent), B (level 2, parent A) and C (level 2, parent X not
            // in the input) yield [A] with children [B]. C is neither returned nor attached.
            if (EmptyUtil.isEmpty(parentId)) {
                baseMemberTreeList.add(subjectTree);
            }
            if (baseMemberTreeMap.containsKey(parentId)) {
                BaseMemberTree parentSubjectTree = baseMemberTreeMap.get(parentId);
                List<BaseMemberTree> children = parentSubjectTree.getChildren();
                // Creates the child list on first use, with room for four children; this also
                // replaces an empty list set earlier.
                if (CollectionUtils.isEmpty(children)) {
                    children = new ArrayList<>(4);
                    parentSubjectTree.setChildren(children);
                }
                children.add(subjectTree);
            }
            // The node is registered after it is attached so that children read later can find it;
            // a duplicate id replaces the earlier entry, so later children attach to the newer
            // node.
            baseMemberTreeMap.put(subjectTree.getId(), subjectTree);
        }
        return baseMemberTreeList;
    }

    /**
     * 取层级，用于按层级排序
     *
     * @param dynamicObject
     * @return
     */
    private static int getLevel(DynamicObject dynamicObject) {
        return dynamicObject.getInt("level");
    }
}
