package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 编制单的一条数据：各维度的成员（维度类型 → 成员）与计划、实际、锁定金额，对应主维度分录（maindimentry）的一行
 */
public class ReportData implements Serializable {
    private Long id;
    /**
     * Keyed by the number of the dimension type. A LinkedHashMap keeps insertion order, but the
     * setter accepts any map.
     */
    private Map<String, Long> dimValMap = new LinkedHashMap<>();
    private BigDecimal planAmt;
    private BigDecimal actAmt;
    private BigDecimal lockAmt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, Long> getDimValMap() {
        return dimValMap;
    }

    public void setDimValMap(Map<String, Long> dimValMap) {
        this.dimValMap = dimValMap;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    private Long reportId;
    private kd.tmc.fpm.business.domain.enums.AmountUnit amountUnit;
    /**
     * Both lists start empty. getDimValByDimType pairs them by index.
     */
    private List<kd.tmc.fpm.business.domain.model.template.TemplateDim> dimList = new ArrayList<>();
    private List<Object> dimValList = new ArrayList<>();

    /** The report the data belongs to. */
    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public kd.tmc.fpm.business.domain.enums.AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(kd.tmc.fpm.business.domain.enums.AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    /** The template dimensions of the data, in the order of their values in getDimValList. */
    public List<kd.tmc.fpm.business.domain.model.template.TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<kd.tmc.fpm.business.domain.model.template.TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    /** The member of the dimension type: from the dimension list, else the member map; the default when the data has none. */
    public Object getDimValByDimType(kd.tmc.fpm.business.domain.enums.DimensionType type, Object defaultVal) {
        // The loop stops at the shorter list, so unequal sizes do not throw. The first dimension
        // of the type wins.
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            if (dimList.get(i).getDimType() == type) {
                // A match returns its list value even when that value is null. In that case
                // neither the map nor the default is consulted.
                return dimValList.get(i);
            }
        }
        // The map is read only when no listed dimension matches. A null entry counts as missing
        // and gives defaultVal.
        Object val = dimValMap.get(type.getNumber());
        return val != null ? val : defaultVal;
    }

    /** The plan amount the report gives for the data. */
    public BigDecimal getReportPlanAmt() {
        // This is the same field as getPlanAmt. Setting either pair changes the other.
        return planAmt;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.planAmt = reportPlanAmt;
    }

    /**
     * A separate field from planAmt, null until set.
     */
    private BigDecimal planReferenceAmt;

    /** The reference value of the plan (fetched, not typed). */
    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    /**
     * Starts empty; values are untyped Objects.
     */
    private Map<String, Object> detailValMap = new LinkedHashMap<>();

    /** A detail row's values of its detail fields, by the field of the report's detail entry (d_...). */
    public Map<String, Object> getDetailValMap() {
        return detailValMap;
    }

    public void setDetailValMap(Map<String, Object> detailValMap) {
        this.detailValMap = detailValMap;
    }
}
