/*
 * Carries one limit record as a plain bean: its own id and its report's id, a list of dimensions
 * with a separate list of member values, four amounts and the limit currency id. Every field
 * starts null and is only read and written through the accessors, which add no checks and derive
 * no values.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.List;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 额度记录：编报单的一行数据及其维度、计划额、锁定额、实际额与可用额
 */
public class LimitRecordDTO {
    private Long id;
    private Long reportId;
    /**
     * Nothing here keeps dimList and dimValList the same length or in step, so code that pairs
     * them by index must check that itself.
     */
    private List<Dimension> dimList;
    private List<Object> dimValList;
    /**
     * The four amounts may each be null until set, and no sum or difference between them is
     * computed here.
     */
    private BigDecimal planAmt;
    private BigDecimal lockAmt;
    private BigDecimal actAmt;
    private BigDecimal useAmt;
    private Long limitCurrencyId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getUseAmt() {
        return useAmt;
    }

    public void setUseAmt(BigDecimal useAmt) {
        this.useAmt = useAmt;
    }

    public Long getLimitCurrencyId() {
        return limitCurrencyId;
    }

    public void setLimitCurrencyId(Long limitCurrencyId) {
        this.limitCurrencyId = limitCurrencyId;
    }
}
