/*
 * Carries one verification rule's outcome for one report as a plain mutable bean: the report and
 * org it ran on, the rule id, the result text and effect, the values of the rule's two sides, and,
 * for each dimension, a list of member ids. Every field starts null except fromCommit, which
 * starts FALSE. No setter checks or copies its argument, so each list getter hands back the very
 * list that was set.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;

/**
 * 一条报表校验规则对一张编制表的校验结果：左右两边公式的值、是否通过，以及不通过的维度成员 id；
 * 以 JSON 数组交给提醒列表（fpm_reportverifynotify）
 */
public class ReportVerifyRuleNotifyDTO {
    private String reportNumber;
    private String orgName;
    private Long ruleId;
    /**
     * The outcome is held as free text; no other field here holds it as a flag.
     */
    private String checkResult;
    private ReportVerifyCheckEffectEnum checkEffect;
    /**
     * Both side values are BigDecimal, so comparing them with equals also compares scale (2.0 and
     * 2.00 differ); compareTo compares the amounts only.
     */
    private BigDecimal leftExpressResult;
    private BigDecimal rightExpressResult;
    /**
     * The member id lists are typed Object, so ids of any type can be added; nothing here checks
     * them, and a list stays null when nothing was set for that dimension.
     */
    private List<Object> reportOrgDimensionId;
    private List<Object> currencyDimensionId;
    private List<Object> subjectDimensionId;
    private List<Object> periodDimensionId;
    private List<Object> settlementTypeDimensionId;
    private List<Object> companyDimensionId;

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public ReportVerifyCheckEffectEnum getCheckEffect() {
        return checkEffect;
    }

    public void setCheckEffect(ReportVerifyCheckEffectEnum checkEffect) {
        this.checkEffect = checkEffect;
    }

    public BigDecimal getLeftExpressResult() {
        return leftExpressResult;
    }

    public void setLeftExpressResult(BigDecimal leftExpressResult) {
        this.leftExpressResult = leftExpressResult;
    }

    public BigDecimal getRightExpressResult() {
        return rightExpressResult;
    }

    public void setRightExpressResult(BigDecimal rightExpressResult) {
        this.rightExpressResult = rightExpressResult;
    }

    public List<Object> getReportOrgDimensionId() {
        return reportOrgDimensionId;
    }

    public void setReportOrgDimensionId(List<Object> reportOrgDimensionId) {
        this.reportOrgDimensionId = reportOrgDimensionId;
    }

    public List<Object> getCurrencyDimensionId() {
        return currencyDimensionId;
    }

    public void setCurrencyDimensionId(List<Object> currencyDimensionId) {
        this.currencyDimensionId = currencyDimensionId;
    }

    public List<Object> getSubjectDimensionId() {
        return subjectDimensionId;
    }

    public void setSubjectDimensionId(List<Object> subjectDimensionId) {
        this.subjectDimensionId = subjectDimensionId;
    }

    public List<Object> getPeriodDimensionId() {
        return periodDimensionId;
    }

    public void setPeriodDimensionId(List<Object> periodDimensionId) {
        this.periodDimensionId = periodDimensionId;
    }

    public List<Object> getSettlementTypeDimensionId() {
        return settlementTypeDimensionId;
    }

    public void setSettlementTypeDimensionId(List<Object> settlementTypeDimensionId) {
        this.settlementTypeDimensionId = settlementTypeDimensionId;
    }

    public List<Object> getCompanyDimensionId() {
        return companyDimensionId;
    }

    public void setCompanyDimensionId(List<Object> companyDimensionId) {
        this.companyDimensionId = companyDimensionId;
    }

    /**
     * Defaulted to FALSE so a result whose setter is never called reads false instead of null;
     * setFromCommit(null) still stores null, so a caller that unboxes it must allow for that.
     */
    private Boolean fromCommit = Boolean.FALSE;

    /** Whether the check ran for a submit. */
    public Boolean getFromCommit() {
        return fromCommit;
    }

    public void setFromCommit(Boolean fromCommit) {
        this.fromCommit = fromCommit;
    }
}
