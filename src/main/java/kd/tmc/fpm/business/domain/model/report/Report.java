package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 编制单：编号、名称、体系、编报主体、编报期间（及其明细期间）、编报类型、模板、单据状态与数据
 */
public class Report {
    private Long id;
    private String number;
    private String name;
    private Long systemId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long reportTypeId;
    private String billStatus;
    private ReportTemplate template;
    private DimMember reportPeriod;
    /**
     * Starts empty rather than null, but the setter can replace it with null.
     */
    private List<ReportData> reportDataList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The bill number. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** The template, when loaded with it. */
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    /** The report period with its detail periods as children, when loaded with the period members. */
    public DimMember getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(DimMember reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    /** The detail periods of the report period when it has any, else the report period itself. */
    public List<DimMember> getCurrentReportPeriodDetailIfHasDetail() {
        // A new list on each call, so adding to or removing from the result leaves the report
        // untouched. The members themselves are shared.
        List<DimMember> periods = new ArrayList<>();
        // With no period loaded the result is empty, not null.
        if (reportPeriod == null) {
            return periods;
        }
        // Null children and an empty child list both fall back to the period itself. So the result
        // always has exactly one entry or the full set of children.
        if (reportPeriod.getChildren() != null && !reportPeriod.getChildren().isEmpty()) {
            periods.addAll(reportPeriod.getChildren());
        } else {
            periods.add(reportPeriod);
        }
        return periods;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    private ReportPeriodType reportPeriodType;
    /**
     * Starts empty, so getCurrentAllPeriodMembers returns an empty list until it is set. Setting
     * null makes that loop throw.
     */
    private List<kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember> periodMemberList = new ArrayList<>();
    /**
     * False unless set.
     */
    private boolean rollContainsDetail;

    /** The cycle of the report type and the period type of its detail periods. */
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    /** The periods the report covers, the report period first. */
    public List<kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    public void setPeriodMemberList(List<kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    /** Whether the periods after the report period are shown down to their detail periods too. */
    public boolean isRollContainsDetail() {
        return rollContainsDetail;
    }

    public void setRollContainsDetail(boolean rollContainsDetail) {
        this.rollContainsDetail = rollContainsDetail;
    }

    /** Every period of the report: each period it covers and the detail periods below them. */
    public List<DimMember> getCurrentAllPeriodMembers() {
        // Each listed period comes first, followed by what getAllChildMember returns for it. For
        // [P1, P2] with P1 above M1 and M2, the result is [P1, M1, M2, P2]. Nothing is
        // de-duplicated: a member reached twice is listed twice.
        List<DimMember> all = new ArrayList<>();
        for (DimMember period : periodMemberList) {
            all.add(period);
            all.addAll(period.getAllChildMember());
        }
        return all;
    }
}
