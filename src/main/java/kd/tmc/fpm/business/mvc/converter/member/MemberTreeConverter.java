/*
 * Turns member data objects into member trees in two passes. The first pass builds one member per
 * object, keyed by primary key in input order; for the metric dimension each member is a
 * MetricMember carrying its preset metric type. The second pass hangs each member under its parent
 * when that parent is in the same input, and otherwise returns it as a root.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

/**
 * 按上级关系把成员组成树；度量维度的成员带其预置的度量类型
 */
public class MemberTreeConverter implements IMemberConverter {
    /**
     * Fixed at construction; it decides the member class for every call.
     */
    private final DimensionType dimensionType;

    public MemberTreeConverter(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    @Override
    public List<DimMember> convertToMemberTree(List<DynamicObject> members) {
        // The LinkedHashMap keeps input order for both roots and children. A repeated primary key
        // replaces the earlier member but keeps its first position.
        Map<Long, DimMember> byId = new LinkedHashMap<>();
        for (DynamicObject member : members) {
            DimMember dimMember;
            if (dimensionType == DimensionType.METRIC) {
                MetricMember metricMember = new MetricMember();
                metricMember.setTemplateMetricType(TemplateMetricType.getByCode(member.getString("metricpresettype")));
                dimMember = metricMember;
            } else {
                dimMember = new DimMember();
            }
            dimMember.setId((Long) member.getPkValue());
            dimMember.setNumber(member.getString("number"));
            dimMember.setName(member.getString("name"));
            dimMember.setLeaf(member.getBoolean("isleaf"));
            dimMember.setLevel(member.getInt("level"));
            dimMember.setParentId(member.getDynamicObject("parent") == null ? null : (Long) member.getDynamicObject("parent").getPkValue());
            byId.put(dimMember.getId(), dimMember);
        }
        List<DimMember> roots = new ArrayList<>();
        for (DimMember dimMember : byId.values()) {
            // A parent missing from the input makes the member a root, so a partial list yields
            // several roots.
            DimMember parent = dimMember.getParentId() == null ? null : byId.get(dimMember.getParentId());
            if (parent == null) {
                roots.add(dimMember);
            } else {
                parent.getChildren().add(dimMember);
            }
        }
        return roots;
    }
}
