package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DimLocation;

/**
 * 模板中的一个维度：位置、层级、成员范围与显示方式
 */
public class TemplateDim implements Serializable {
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private DimLocation location;
    /**
     * An unset dimension sits on level 1, not 0.
     */
    private int level = 1;
    /**
     * The member, filter and option lists all start empty, so reading them never needs a null
     * check until a setter stores null.
     */
    private List<Long> memberScope = new ArrayList<>();
    private Long defaultDisplayMember;
    private DetailDataType detailDataType;
    private boolean detailDim;
    private boolean expand;
    private boolean includeSum;
    private boolean totalRow;
    /**
     * Visible by default, so a new dimension is not virtual (isViDim is false) until
     * setVisible(false) is called.
     */
    private boolean visible = true;
    /**
     * Defaults to 0 when no place among the columns has been given.
     */
    private int sequence;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public DimLocation getLocation() {
        return location;
    }

    public void setLocation(DimLocation location) {
        this.location = location;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<Long> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<Long> memberScope) {
        this.memberScope = memberScope;
    }

    public Long getDefaultDisplayMember() {
        return defaultDisplayMember;
    }

    public void setDefaultDisplayMember(Long defaultDisplayMember) {
        this.defaultDisplayMember = defaultDisplayMember;
    }

    public DetailDataType getDetailDataType() {
        return detailDataType;
    }

    public void setDetailDataType(DetailDataType detailDataType) {
        this.detailDataType = detailDataType;
    }

    public boolean isDetailDim() {
        return detailDim;
    }

    public void setDetailDim(boolean detailDim) {
        this.detailDim = detailDim;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isIncludeSum() {
        return includeSum;
    }

    public void setIncludeSum(boolean includeSum) {
        this.includeSum = includeSum;
    }

    public boolean isTotalRow() {
        return totalRow;
    }

    public void setTotalRow(boolean totalRow) {
        this.totalRow = totalRow;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The dimension's place among the columns of a detail template. */
    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /** The id of the dimension (fpm_dimension) this template dimension places. */
    public Long getId() {
        return dimensionId;
    }

    private Long id;

    public void setId(Long id) {
        this.id = id;
    }

    private boolean filterDim;

    /** The type of the dimension, from its number (Org, Period, Subjects, ...). */
    public kd.tmc.fpm.business.domain.enums.DimensionType getDimType() {
        // Takes the first type whose number matches, ignoring case. A null dimensionNumber matches
        // nothing, because equalsIgnoreCase(null) is false.
        for (kd.tmc.fpm.business.domain.enums.DimensionType type : kd.tmc.fpm.business.domain.enums.DimensionType.values()) {
            if (type.getNumber().equalsIgnoreCase(dimensionNumber)) {
                return type;
            }
        }
        // The result is null when no type matches, so callers must check for it before use.
        return null;
    }

    /** Whether the report page offers a filter on the dimension's members. */
    public boolean isFilterDim() {
        return filterDim;
    }

    public void setFilterDim(boolean filterDim) {
        this.filterDim = filterDim;
    }

    /** A hidden (virtual) dimension: part of the layout but not shown. */
    public boolean isViDim() {
        // Has no field of its own; it is always the opposite of visible, so the two cannot
        // disagree.
        return !isVisible();
    }

    private kd.tmc.fpm.business.domain.enums.DetailDimType detailDimType;
    private String baseDataType;

    /** For a detail dimension: which detail it is (counterparty, plan date, remark, ...). */
    public kd.tmc.fpm.business.domain.enums.DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(kd.tmc.fpm.business.domain.enums.DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    /** For a detail dimension of base data: the entity of the base data. */
    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    private java.util.List<Long> defaultFilter = new ArrayList<>();
    private kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType scopeType;

    /** The members the report's filter shows first. */
    public java.util.List<Long> getDefaultFilter() {
        return defaultFilter;
    }

    public void setDefaultFilter(java.util.List<Long> defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    /** How the members of the dimension are chosen (fixed, or when viewing). */
    public kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType scopeType) {
        this.scopeType = scopeType;
    }

    private java.util.List<String> optionList = new ArrayList<>();

    /** The values a person may pick in an enumerated detail field (its option, comma-separated). */
    public java.util.List<String> getOptionList() {
        return optionList;
    }

    public void setOptionList(java.util.List<String> optionList) {
        // Stores the values as given. Nothing here splits the comma-separated option text.
        this.optionList = optionList;
    }
}
