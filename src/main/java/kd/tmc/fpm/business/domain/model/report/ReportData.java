package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 编制单的一条数据：各维度的成员（维度类型 → 成员）与计划、实际、锁定金额，对应数据分录（dataentry）的一行
 */
public class ReportData implements Serializable {
    private Long id;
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
    private java.util.List<kd.tmc.fpm.business.domain.model.template.TemplateDim> dimList = new java.util.ArrayList<>();
    private java.util.List<Object> dimValList = new java.util.ArrayList<>();

    /** The report plan the row belongs to. */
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

    /** The dimensions of the row, in the order of getDimValList. */
    public java.util.List<kd.tmc.fpm.business.domain.model.template.TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(java.util.List<kd.tmc.fpm.business.domain.model.template.TemplateDim> dimList) {
        this.dimList = dimList;
    }

    /** The member of each dimension of getDimList. */
    public java.util.List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(java.util.List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    /** The planned amount the report plan reports. */
    public BigDecimal getReportPlanAmt() {
        return planAmt;
    }

    /** The member of the first dimension of the type, from the dimension list or else the member map; the default when none. */
    public Object getDimValByDimType(kd.tmc.fpm.business.domain.enums.DimensionType dimType, Object defaultVal) {
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            if (dimList.get(i).getDimType() == dimType) {
                return dimValList.get(i);
            }
        }
        Long member = dimValMap.get(dimType.getNumber());
        return member == null ? defaultVal : member;
    }
}
