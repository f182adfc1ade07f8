/*
 * Models one dimension of a fund plan system: its ids, name, number, main or detail kind, value
 * data type, input flags and member list. The member list starts empty and is searched by member
 * class and id through getDimMemberByDimId. getDimensionId returns the same id as getId.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import java.io.Serializable;
import java.util.ArrayList;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 资金计划体系的一个维度：主维度（fpm_dimension）或明细维度（fpm_detailplanfields）
 */
public class Dimension {
    private Long id;
    private Long systemId;
    private String name;
    private String number;
    private DimensionType dimType;
    private DetailDimType detailDimType;
    private MemberType memberType;
    /**
     * No default, so getMemberValList returns null until a list is set.
     */
    private List<String> memberValList;
    /**
     * Both boolean flags default to false until set.
     */
    private boolean mustInput;
    private boolean visible;
    /** 基础资料类型明细维度的基础资料实体编码 */
    private String baseDataType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public void setMemberValList(List<String> memberValList) {
        this.memberValList = memberValList;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Starts as an empty list, so a search on a new dimension returns null; the setter stores
     * whatever list it is given, and the search needs it to be non-null.
     */
    private List<DimMember> allDimMemberList = new ArrayList<>();

    public List<DimMember> getAllDimMemberList() {
        return allDimMemberList;
    }

    public void setAllDimMemberList(List<DimMember> allDimMemberList) {
        this.allDimMemberList = allDimMemberList;
    }

    /** The values an enumerated detail dimension offers. */
    public List<String> getMemberValList() {
        return memberValList;
    }

    /** The member of the given kind with this id among the dimension's members; null when none has it. */
    public <T extends DimMember> T getDimMemberByDimId(Class<T> type, Long dimId) {
        for (DimMember member : allDimMemberList) {
            // Returns the first member that is both of the requested class and equal in id,
            // compared with equals so Long values match by value. For example, with members A (id
            // 5, class X) and B (id 5, class Y), asking for Y and 5 returns B. A null dimId
            // matches nothing.
            if (type.isInstance(member) && dimId != null && dimId.equals(member.getId())) {
                return type.cast(member);
            }
        }
        return null;
    }

    /** The dimension's id, as records that carry dimensions name it. */
    public Long getDimensionId() {
        // Returns the same field as getId.
        return id;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }
}
