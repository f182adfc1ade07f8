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
}
