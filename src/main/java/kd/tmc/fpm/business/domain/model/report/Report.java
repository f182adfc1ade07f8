package kd.tmc.fpm.business.domain.model.report;

/**
 * 一张编制单（fpm_report）：编号、模板与数据行
 */
public class Report implements java.io.Serializable {
    private Long id;
    private String number;
    private kd.tmc.fpm.business.domain.model.template.ReportTemplate template;
    private java.util.List<ReportData> reportDataList = new java.util.ArrayList<>();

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

    public kd.tmc.fpm.business.domain.model.template.ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(kd.tmc.fpm.business.domain.model.template.ReportTemplate template) {
        this.template = template;
    }

    public java.util.List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(java.util.List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    private kd.tmc.fpm.business.domain.model.dimension.member.DimMember reportPeriod;
    private java.util.List<kd.tmc.fpm.business.domain.model.dimension.member.DimMember> periodDetails = new java.util.ArrayList<>();

    /** The period the report is made for. */
    public kd.tmc.fpm.business.domain.model.dimension.member.DimMember getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(kd.tmc.fpm.business.domain.model.dimension.member.DimMember reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    /** The periods below the report period (e.g. the weeks of a month), when it has any. */
    public java.util.List<kd.tmc.fpm.business.domain.model.dimension.member.DimMember> getPeriodDetails() {
        return periodDetails;
    }

    public void setPeriodDetails(java.util.List<kd.tmc.fpm.business.domain.model.dimension.member.DimMember> periodDetails) {
        this.periodDetails = periodDetails;
    }

    /** The periods below the report period when it has any, else the report period itself. */
    public java.util.List<kd.tmc.fpm.business.domain.model.dimension.member.DimMember> getCurrentReportPeriodDetailIfHasDetail() {
        if (!periodDetails.isEmpty() || reportPeriod == null) {
            return periodDetails;
        }
        return java.util.Collections.singletonList(reportPeriod);
    }
}
