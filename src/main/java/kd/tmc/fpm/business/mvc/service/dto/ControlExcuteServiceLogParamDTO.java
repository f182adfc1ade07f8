/*
 * Carries one execution parameter from matching through post-processing: the source bill, the
 * system and rule, the member matched for each main dimension, and the control settings that
 * apply. The dimension map is created once and is exposed only for in-place changes. mergeKey is a
 * plain string that this class stores but never computes.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;

/**
 * 一张业务单据按一条执行取数规则落到资金计划上的执行参数：体系、各主维度成员与命中的管控方式
 */
public class ControlExcuteServiceLogParamDTO {
    private Long systemId;
    private Long matchRuleId;
    private String billEntity;
    /**
     * bizBillId is typed Object, so callers must cast it back to whatever type they stored.
     */
    private Object bizBillId;
    private String bizBillNo;
    private Date bizDate;
    private PlanExecuteOpType opType;
    /**
     * EnumMap keyed by DimensionType: it holds at most one member per dimension type, iterates and
     * prints in the enum's declaration order, and rejects null keys.
     */
    private final Map<DimensionType, Long> dimensionValueMap = new EnumMap<>(DimensionType.class);
    private String mergeKey;
    private String periodControlStrategy;
    private String controlIntensity;
    /**
     * The coefficient keeps whatever scale the caller gave; nothing here rounds it.
     */
    private BigDecimal controlCoefficient;
    private String detailControlBasis;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public Object getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Object bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public void setOpType(PlanExecuteOpType opType) {
        this.opType = opType;
    }

    /** 主维度类型 -> 匹配到的成员 id */
    public Map<DimensionType, Long> getDimensionValueMap() {
        return dimensionValueMap;
    }

    /**
     * Returns null when no member was matched for that type.
     */
    public Long getMember(DimensionType type) {
        return dimensionValueMap.get(type);
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public String getPeriodControlStrategy() {
        return periodControlStrategy;
    }

    public void setPeriodControlStrategy(String periodControlStrategy) {
        this.periodControlStrategy = periodControlStrategy;
    }

    public String getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(String controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    public String getDetailControlBasis() {
        return detailControlBasis;
    }

    public void setDetailControlBasis(String detailControlBasis) {
        this.detailControlBasis = detailControlBasis;
    }

    @Override
    public String toString() {
        // The bill is printed as entity#number; for example, billEntity "X" and bizBillNo "N" give
        // "bill=X#N". The control settings, bizDate and bizBillId are left out.
        return "ControlExcuteServiceLogParamDTO{systemId=" + systemId + ", rule=" + matchRuleId + ", op=" + opType + ", bill=" + billEntity + "#" + bizBillNo + ", dimensions=" + dimensionValueMap
                + ", mergeKey=" + mergeKey + '}';
    }
}
