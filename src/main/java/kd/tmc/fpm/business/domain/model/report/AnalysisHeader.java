/*
 * Collects the filters and display options for an analysis report query: system, report types,
 * template, member lists for each dimension, a map of custom dimension members, flow and summary
 * settings, currency and exchange-rate choices, summary-plan references, and bill and report
 * status lists. It is a plain Serializable holder. Only reportTypeIdList and customDimension start
 * non-null; every other reference field is null until set. Nothing here checks that the fields
 * agree with one another.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

/**
 * 分析报表的查询表头：体系、编报类型、期间与各维度的过滤成员、显示选项
 */
public class AnalysisHeader implements Serializable {

    /** 体系 */
    private Long bodySystemId;
    /** 编报类型 */
    private Long reportTypeId;
    /** 编报类型（综合查询的固定模板可多选） */
    private List<Long> reportTypeIdList = new ArrayList<>();
    /** 分析模板 */
    private Long analysisTemplateId;
    /** 期间成员 */
    private List<Long> periodId;
    /** 编报主体成员 */
    private List<Long> org;
    /** 计划科目成员 */
    private List<Long> subjects;
    /** 币种成员 */
    private List<Long> currency;
    /** 公司成员 */
    private List<Long> company;
    /** 结算方式成员 */
    private List<Long> settlementMethod;
    /** 度量成员 */
    private List<Long> metricIds;
    /** 资金头寸账户 */
    private List<Long> fundPositionAcctIds;
    /** 自定义维度编码 -> 成员 */
    private Map<String, List<Long>> customDimension = new HashMap<>(8);
    /** 流向 */
    private String flow;
    /** 汇总的维度 */
    private String dimType;
    /** 计划版本 */
    private String plannversion;
    /** 内部抵消状态 */
    private String internalOffsetState;
    /** 是否含明细编报类型 */
    private boolean containDetailReportType;
    /** 是否显示原币行 */
    private boolean displaycurrency;
    /** 报告币种 */
    private Long reportCurrency;
    /** 金额单位 */
    private AmountUnit amountUnit;
    /** 汇率表 */
    private Long exchangeRateTableId;
    /** 汇率日期 */
    private Date exchangeRateDate;
    /** 汇总的原计划编制 */
    private Long reportSumId;
    /** 汇总计划 */
    private Long reportSumRecordId;
    /** 汇总主体 */
    private Long sumReportOrg;
    /** 单据状态 */
    private List<BillState> billStateList;
    /** 计划状态 */
    private List<ReportStatus> reportStatusList;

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

    /**
     * Returns the live list, empty by default, so callers can add to it directly. It is separate
     * from reportTypeId, and nothing here keeps the two in agreement.
     */
    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    /**
     * Replaces the list outright; setting null makes later adds through the getter throw.
     */
    public void setReportTypeIdList(List<Long> reportTypeIdList) {
        this.reportTypeIdList = reportTypeIdList;
    }

    public Long getAnalysisTemplateId() {
        return analysisTemplateId;
    }

    public void setAnalysisTemplateId(Long analysisTemplateId) {
        this.analysisTemplateId = analysisTemplateId;
    }

    /**
     * Null until set, like the other member-id lists below, so readers must tell "not set" apart
     * from an empty list.
     */
    public List<Long> getPeriodId() {
        return periodId;
    }

    public void setPeriodId(List<Long> periodId) {
        this.periodId = periodId;
    }

    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    public List<Long> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Long> subjects) {
        this.subjects = subjects;
    }

    public List<Long> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }

    public List<Long> getCompany() {
        return company;
    }

    public void setCompany(List<Long> company) {
        this.company = company;
    }

    public List<Long> getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(List<Long> settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    public List<Long> getMetricIds() {
        return metricIds;
    }

    public void setMetricIds(List<Long> metricIds) {
        this.metricIds = metricIds;
    }

    public List<Long> getFundPositionAcctIds() {
        return fundPositionAcctIds;
    }

    public void setFundPositionAcctIds(List<Long> fundPositionAcctIds) {
        this.fundPositionAcctIds = fundPositionAcctIds;
    }

    /**
     * Returns the live map, empty by default, keyed by custom dimension number with member id
     * lists as values; callers can put entries into it directly.
     */
    public Map<String, List<Long>> getCustomDimension() {
        return customDimension;
    }

    /**
     * Replaces the whole map, dropping any entries put earlier through the getter.
     */
    public void setCustomDimension(Map<String, List<Long>> customDimension) {
        this.customDimension = customDimension;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    /**
     * A free string with no check here against any set of allowed values.
     */
    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getPlannversion() {
        return plannversion;
    }

    public void setPlannversion(String plannversion) {
        this.plannversion = plannversion;
    }

    public String getInternalOffsetState() {
        return internalOffsetState;
    }

    public void setInternalOffsetState(String internalOffsetState) {
        this.internalOffsetState = internalOffsetState;
    }

    /**
     * A primitive flag, false when never set.
     */
    public boolean isContainDetailReportType() {
        return containDetailReportType;
    }

    public void setContainDetailReportType(boolean containDetailReportType) {
        this.containDetailReportType = containDetailReportType;
    }

    /**
     * Also a primitive flag, false by default, so the original-currency rows stay hidden unless a
     * caller sets it.
     */
    public boolean isDisplaycurrency() {
        return displaycurrency;
    }

    public void setDisplaycurrency(boolean displaycurrency) {
        this.displaycurrency = displaycurrency;
    }

    /**
     * A currency id held apart from amountUnit and the exchange-rate fields; nothing here converts
     * amounts.
     */
    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    /**
     * Null until set; callers choose their own default unit when it is absent.
     */
    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    /**
     * Table and date are set separately, and nothing here requires both when one is given.
     */
    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /**
     * The three summary references below are independent Longs, null unless a summary query sets
     * them.
     */
    public Long getReportSumId() {
        return reportSumId;
    }

    public void setReportSumId(Long reportSumId) {
        this.reportSumId = reportSumId;
    }

    public Long getReportSumRecordId() {
        return reportSumRecordId;
    }

    public void setReportSumRecordId(Long reportSumRecordId) {
        this.reportSumRecordId = reportSumRecordId;
    }

    public Long getSumReportOrg() {
        return sumReportOrg;
    }

    public void setSumReportOrg(Long sumReportOrg) {
        this.sumReportOrg = sumReportOrg;
    }

    /**
     * The two status lists are null until set, unlike reportTypeIdList, and setting one does not
     * affect the other.
     */
    public List<BillState> getBillStateList() {
        return billStateList;
    }

    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    public List<ReportStatus> getReportStatusList() {
        return reportStatusList;
    }

    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }
}
