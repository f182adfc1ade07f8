/*
 * Fills the tree entry from a flat member array. Members are grouped by parent id, each sibling
 * list is sorted, and the rows are then written depth first starting from parent 0. Members whose
 * parent is missing from the array are grouped under 0 and become top-level rows. New rows are
 * appended after any rows already in the entry.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 把维度成员按上下级关系填入树形分录（treeentryentity）：每行的 id 为成员 id，parentid 为上级成员 id（顶级为 0）
 */
public class TreeEntryEntityUtils {
    private static final String TREE_ENTRYENTITY = "treeentryentity";

    /**
     * 按用户次序（serial，期间维度按开始日期）排列同级成员，先上级后下级逐层展开填充
     *
     * @param dimEnums   维度类型
     * @param model      表单模型
     * @param members    成员
     * @param properties 要填入分录的成员字段
     * @param rootOnly   只填顶级成员，下级在展开时再加载
     */
    public static void fillTreeEntryEntityUserSeq(DimsionEnums dimEnums, IDataModel model, DynamicObject[] members,
                                                  List<String> properties, boolean rootOnly) {
        // Existing rows are not cleared, so calling this twice duplicates the tree.
        DynamicObjectCollection rows = model.getEntryEntity(TREE_ENTRYENTITY);
        if (members == null) {
            return;
        }
        // Period siblings are ordered by start date, with nulls last; all other dimensions by
        // ascending serial.
        Comparator<DynamicObject> order = dimEnums == DimsionEnums.PERIOD
                ? Comparator.comparing(member -> member.getDate("startdate"), Comparator.nullsLast(Comparator.naturalOrder()))
                : Comparator.comparingLong(member -> member.getLong("serial"));
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject member : members) {
            ids.add(member.getLong("id"));
        }
        for (DynamicObject member : members) {
            DynamicObject parent = member.getDynamicObject("parent");
            // For example, member B whose parent A is not in the array gets parentId 0 and is
            // shown at the top level.
            long parentId = parent == null || !ids.contains(parent.getLong("id")) ? 0L : parent.getLong("id");
            children.computeIfAbsent(parentId, key -> new ArrayList<>()).add(member);
        }
        children.values().forEach(list -> list.sort(order));
        fill(rows, children, 0L, properties, rootOnly);
    }

    private static void fill(DynamicObjectCollection rows, Map<Long, List<DynamicObject>> children, long parentId,
                             List<String> properties, boolean rootOnly) {
        // Pre-order walk: each member is followed by its whole subtree before the next sibling, so
        // A (children A1, A2) then B gives rows A, A1, A2, B. Members in a parent cycle are never
        // reached from 0 and are not written.
        for (DynamicObject member : children.getOrDefault(parentId, Arrays.asList())) {
            DynamicObject row = rows.addNew();
            row.set("id", member.getLong("id"));
            row.set("parentid", parentId);
            for (String property : properties) {
                // Each listed property is copied under the same name, so it must exist on both the
                // member and the tree row.
                row.set(property, member.get(property));
            }
            // With rootOnly set, only the children of 0 are written, and deeper levels are
            // skipped.
            if (!rootOnly) {
                fill(rows, children, member.getLong("id"), properties, false);
            }
        }
    }
}
