/*
 * Bundles the inputs of a linked query for execution records. It holds filter ids for body system,
 * report type, periods, orgs, subjects, currencies, companies and settlement methods, plus a map
 * of custom dimensions. It also holds the amount unit, plan query scope and show type as enums,
 * and the ids of selected report data with three lastPage id lists. Every field starts null,
 * including each list and the map, so a reader must check for null before iterating. Setters store
 * the passed references, so later changes to a caller's list show through the getter.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;
import java.util.Map;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;

/**
 * 联查执行记录的查询参数：报表过滤面板的维度与选中的额度行
 */
public class LinkExecRecordParamDTO {
    private Long bodySystemId;
    private Long reportTypeId;
    private List<Long> periodIds;
    private List<Long> orgIds;
    /**
     * Kept as a free String with no check, so any value set here is passed on unchanged.
     */
    private String flow;
    private List<Long> subjectIds;
    private List<Long> currencyIds;
    private List<Long> companyIds;
    private List<Long> settlementMethodIds;
    /**
     * Keyed by a Long id with a list of Long ids per key; a key can map to a null or empty list,
     * and readers must handle both.
     */
    private Map<Long, List<Long>> customDimension;
    /**
     * These three enums stay null until set, so code that switches on them must handle the null
     * case first.
     */
    private AmountUnit amountUnit;
    private TemplateType planQueryScope;
    private ExecRecordShowTypeEnum execRecordShowType;
    /**
     * Independent of the three lastPage lists below; nothing here ties their sizes or order to
     * each other or to this list.
     */
    private List<Long> reportDataIds;
    private List<Long> lastPageBizBillIds;
    private List<Long> lastPageReportDataIds;
    private List<Long> lastPageExecutePlanIds;

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public List<Long> getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(List<Long> subjectIds) {
        this.subjectIds = subjectIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<Long> getCompanyIds() {
        return companyIds;
    }

    public void setCompanyIds(List<Long> companyIds) {
        this.companyIds = companyIds;
    }

    public List<Long> getSettlementMethodIds() {
        return settlementMethodIds;
    }

    public void setSettlementMethodIds(List<Long> settlementMethodIds) {
        this.settlementMethodIds = settlementMethodIds;
    }

    public Map<Long, List<Long>> getCustomDimension() {
        return customDimension;
    }

    public void setCustomDimension(Map<Long, List<Long>> customDimension) {
        this.customDimension = customDimension;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public TemplateType getPlanQueryScope() {
        return planQueryScope;
    }

    public void setPlanQueryScope(TemplateType planQueryScope) {
        this.planQueryScope = planQueryScope;
    }

    public ExecRecordShowTypeEnum getExecRecordShowType() {
        return execRecordShowType;
    }

    public void setExecRecordShowType(ExecRecordShowTypeEnum execRecordShowType) {
        this.execRecordShowType = execRecordShowType;
    }

    public List<Long> getReportDataIds() {
        return reportDataIds;
    }

    public void setReportDataIds(List<Long> reportDataIds) {
        this.reportDataIds = reportDataIds;
    }

    public List<Long> getLastPageBizBillIds() {
        return lastPageBizBillIds;
    }

    public void setLastPageBizBillIds(List<Long> lastPageBizBillIds) {
        this.lastPageBizBillIds = lastPageBizBillIds;
    }

    public List<Long> getLastPageReportDataIds() {
        return lastPageReportDataIds;
    }

    public void setLastPageReportDataIds(List<Long> lastPageReportDataIds) {
        this.lastPageReportDataIds = lastPageReportDataIds;
    }

    public List<Long> getLastPageExecutePlanIds() {
        return lastPageExecutePlanIds;
    }

    public void setLastPageExecutePlanIds(List<Long> lastPageExecutePlanIds) {
        this.lastPageExecutePlanIds = lastPageExecutePlanIds;
    }
}
