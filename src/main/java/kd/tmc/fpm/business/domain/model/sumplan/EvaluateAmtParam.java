/*
 * Collects the context for evaluating the lower amounts of one summary plan bill into a plain bean
 * whose getters and setters give the JSON property names. Unlike sibling classes such as
 * EvaluateAmtDetailParam, it does not implement Serializable, so writing it with
 * ObjectOutputStream fails with NotSerializableException.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 核定下级金额的打开参数：汇总编制单据（记录 id、编号、体系、汇总组织、报表类型、期间、汇总方式）、汇率表与日期、金额单位、
 * 核定的单元格与它们的编制数据 id，以 JSON 交给评估界面
 */
public class EvaluateAmtParam {
    private String number;
    private String amtUnit;
    private java.util.Date rateDate;
    private Long rateTableId;
    /**
     * The only list field, and not initialised, so it is null until set, unlike the lists in
     * EvaluateAmtDetailParam; read it with a null check.
     */
    private java.util.List<String> reportDataIdList;
    private Long reportPeriodId;
    private Long sumRecordId;
    private Long reportTypeId;
    /**
     * Sum type as a String, whereas ApprovedAmountRecord holds a SumPlanSumType enum, so the two
     * cannot be swapped without a conversion.
     */
    private String sumType;
    private Long sumReportOrgId;
    private Long systemId;
    /**
     * evaluateCell and evaluateReport are plain strings that nothing in this class parses;
     * evaluateReportId is kept separately, so the report string and the id can disagree if they
     * are set inconsistently.
     */
    private String evaluateCell;
    private String evaluateReport;
    private Long evaluateReportId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAmtUnit() {
        return amtUnit;
    }

    public void setAmtUnit(String amtUnit) {
        this.amtUnit = amtUnit;
    }

    public java.util.Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(java.util.Date rateDate) {
        this.rateDate = rateDate;
    }

    public Long getRateTableId() {
        return rateTableId;
    }

    public void setRateTableId(Long rateTableId) {
        this.rateTableId = rateTableId;
    }

    public java.util.List<String> getReportDataIdList() {
        return reportDataIdList;
    }

    public void setReportDataIdList(java.util.List<String> reportDataIdList) {
        this.reportDataIdList = reportDataIdList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public Long getSumReportOrgId() {
        return sumReportOrgId;
    }

    public void setSumReportOrgId(Long sumReportOrgId) {
        this.sumReportOrgId = sumReportOrgId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getEvaluateCell() {
        return evaluateCell;
    }

    public void setEvaluateCell(String evaluateCell) {
        this.evaluateCell = evaluateCell;
    }

    public String getEvaluateReport() {
        return evaluateReport;
    }

    public void setEvaluateReport(String evaluateReport) {
        this.evaluateReport = evaluateReport;
    }

    public Long getEvaluateReportId() {
        return evaluateReportId;
    }

    public void setEvaluateReportId(Long evaluateReportId) {
        this.evaluateReportId = evaluateReportId;
    }
}
