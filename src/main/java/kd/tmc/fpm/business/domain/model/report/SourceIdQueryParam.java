/*
 * Collects the conditions for looking up source ids: system, report org, period, type and report
 * ids, a mainTable flag, the template type and use type, and the ReportData rows to look up. The
 * ids and enums start null and mainTable starts false. Only reportDataList starts as an empty
 * list, so callers can add rows through its getter without setting one.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * 查询选定维度组合的来源单据（收支采集单）的条件
 */
public class SourceIdQueryParam {
    private Long systemId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long reportTypeId;
    private Long reportId;
    /**
     * A primitive boolean, so it cannot be null and reads false unless set; a caller that means
     * the main table must set it explicitly.
     */
    private boolean mainTable;
    /**
     * Both template enums stay null until set, so code that switches on them must handle null
     * first.
     */
    private TemplateType templateType;
    private TemplateUseType templateUseType;
    /**
     * The setter stores the passed reference, so passing null undoes the empty default, and a
     * later getter call then returns null.
     */
    private List<ReportData> reportDataList = new ArrayList<>();

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public TemplateUseType getTemplateUseType() {
        return templateUseType;
    }

    public void setTemplateUseType(TemplateUseType templateUseType) {
        this.templateUseType = templateUseType;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }
}
