/*
 * Forms the root of a three-level approval structure. This header holds the system, member, report
 * type, period, sum type, amount unit and exchange-rate settings, and its amountAmtInfoList holds
 * ApprovedAmountAmtInfo rows, each holding ApprovedAmountAmtDetailInfo lines. All three classes
 * implement Serializable, so the whole structure can go through Java serialization as long as the
 * lists set into it are serializable too.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 一张汇总编制单的核定记录（fpm_approvedplanquota）：单据头与各汇总数据行的核定
 */
public class ApprovedAmountRecord implements java.io.Serializable {
    private Long id;
    private String number;
    private Long systemId;
    private Long member;
    private Long orgReportType;
    private Long orgReportPeriod;
    /**
     * Enum-typed here, unlike EvaluateAmtParam.sumType, which holds the sum type as a String.
     */
    private kd.tmc.fpm.business.domain.enums.SumPlanSumType summaryt;
    /**
     * An AmountUnit enum here, while EvaluateAmtParam.amtUnit and
     * EvaluateAmtDetailParam.sumAmtUnit hold the unit as text.
     */
    private kd.tmc.fpm.business.domain.enums.AmountUnit amountUnit;
    /**
     * Kept together with exRateDate; both stay null until set, as nothing here requires them.
     */
    private Long exRateTable;
    private java.util.Date exRateDate;
    /**
     * Points to the summary plan record the approval belongs to; this record's own id is the
     * separate id field.
     */
    private Long sumPlanRecordId;
    /**
     * Starts empty, and is never null unless setAmountAmtInfoList is given null.
     */
    private java.util.List<ApprovedAmountAmtInfo> amountAmtInfoList = new java.util.ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getMember() {
        return member;
    }

    public void setMember(Long member) {
        this.member = member;
    }

    public Long getOrgReportType() {
        return orgReportType;
    }

    public void setOrgReportType(Long orgReportType) {
        this.orgReportType = orgReportType;
    }

    public Long getOrgReportPeriod() {
        return orgReportPeriod;
    }

    public void setOrgReportPeriod(Long orgReportPeriod) {
        this.orgReportPeriod = orgReportPeriod;
    }

    public kd.tmc.fpm.business.domain.enums.SumPlanSumType getSummaryt() {
        return summaryt;
    }

    public void setSummaryt(kd.tmc.fpm.business.domain.enums.SumPlanSumType summaryt) {
        this.summaryt = summaryt;
    }

    public kd.tmc.fpm.business.domain.enums.AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(kd.tmc.fpm.business.domain.enums.AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExRateTable() {
        return exRateTable;
    }

    public void setExRateTable(Long exRateTable) {
        this.exRateTable = exRateTable;
    }

    public java.util.Date getExRateDate() {
        return exRateDate;
    }

    public void setExRateDate(java.util.Date exRateDate) {
        this.exRateDate = exRateDate;
    }

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public java.util.List<ApprovedAmountAmtInfo> getAmountAmtInfoList() {
        return amountAmtInfoList;
    }

    public void setAmountAmtInfoList(java.util.List<ApprovedAmountAmtInfo> amountAmtInfoList) {
        this.amountAmtInfoList = amountAmtInfoList;
    }
}
