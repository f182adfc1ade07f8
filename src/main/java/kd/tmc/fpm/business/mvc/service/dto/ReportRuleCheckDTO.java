/*
 * Mutable bean carrying the inputs of a data check; every field has a plain getter and setter, and
 * nothing is validated or derived. Org and period ids sit beside their display names, so callers
 * must keep each pair consistent themselves.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;

/**
 * 数据校验的入参：被校验的编制单（或汇总单、调整单）及其编报主体、编报类型、期间与发起方式
 */
public class ReportRuleCheckDTO {
    private Long reportId;
    /**
     * reportId and recordId are separate nullable fields, and nothing here requires either one to
     * be set.
     */
    private Long recordId;
    private ReportDataSourceType dataSourceType;
    private Long orgId;
    private String orgName;
    private Long reportTypeId;
    private Long reportPeriodId;
    private String reportPeriodName;
    /**
     * Both flags are primitive booleans, so they read false until set, unlike the nullable ids.
     */
    private boolean batchCommit;
    private boolean fromCommit;
    /**
     * The JSON is kept as raw text; this class neither parses nor checks it.
     */
    private String reportManagerJson;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public ReportDataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(ReportDataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public String getReportPeriodName() {
        return reportPeriodName;
    }

    public void setReportPeriodName(String reportPeriodName) {
        this.reportPeriodName = reportPeriodName;
    }

    public boolean isBatchCommit() {
        return batchCommit;
    }

    public void setBatchCommit(boolean batchCommit) {
        this.batchCommit = batchCommit;
    }

    public boolean isFromCommit() {
        return fromCommit;
    }

    public void setFromCommit(boolean fromCommit) {
        this.fromCommit = fromCommit;
    }

    public String getReportManagerJson() {
        return reportManagerJson;
    }

    public void setReportManagerJson(String reportManagerJson) {
        this.reportManagerJson = reportManagerJson;
    }
}
