/*
 * Bundles several load results so they travel together in one object. The collections start empty
 * rather than null, so a reader may iterate them before anything is set, while record and
 * sumPlanReport stay null until set.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 核定界面的加载结果：保存过的核定记录、全部下级组织、汇总编制表、选中的汇总数据、币别映射与自定义维度序号
 */
public class ApprovedAmountRecordMore implements java.io.Serializable {
    /**
     * Null until setRecord is called; none of the other fields depend on it.
     */
    private ApprovedAmountRecord record;
    private java.util.List<Long> allSubOrgIds = new java.util.ArrayList<>();
    private kd.tmc.fpm.business.domain.model.report.Report sumPlanReport;
    private java.util.List<kd.tmc.fpm.business.domain.model.report.EvalReportData> reportDataList = new java.util.ArrayList<>();
    /**
     * Maps a Long key to a list of Long ids; HashMap.get returns null for a key never put, so
     * check before iterating the result.
     */
    private java.util.Map<Long, java.util.List<Long>> currencyListMap = new java.util.HashMap<>();
    /**
     * Each Long key maps to an Integer sequence number; being a HashMap, its iteration order is
     * not the order of those numbers.
     */
    private java.util.Map<Long, Integer> customDimSeqMap = new java.util.HashMap<>();

    public ApprovedAmountRecord getRecord() {
        return record;
    }

    public void setRecord(ApprovedAmountRecord record) {
        this.record = record;
    }

    public java.util.List<Long> getAllSubOrgIds() {
        return allSubOrgIds;
    }

    public void setAllSubOrgIds(java.util.List<Long> allSubOrgIds) {
        this.allSubOrgIds = allSubOrgIds;
    }

    public kd.tmc.fpm.business.domain.model.report.Report getSumPlanReport() {
        return sumPlanReport;
    }

    public void setSumPlanReport(kd.tmc.fpm.business.domain.model.report.Report sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }

    public java.util.List<kd.tmc.fpm.business.domain.model.report.EvalReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(java.util.List<kd.tmc.fpm.business.domain.model.report.EvalReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public java.util.Map<Long, java.util.List<Long>> getCurrencyListMap() {
        return currencyListMap;
    }

    public void setCurrencyListMap(java.util.Map<Long, java.util.List<Long>> currencyListMap) {
        this.currencyListMap = currencyListMap;
    }

    public java.util.Map<Long, Integer> getCustomDimSeqMap() {
        return customDimSeqMap;
    }

    public void setCustomDimSeqMap(java.util.Map<Long, Integer> customDimSeqMap) {
        this.customDimSeqMap = customDimSeqMap;
    }
}
