/*
 * Extends a report data row with the fields used when approving a summary row: the approval row
 * id, a string of the summarized row ids, and the original plan amount. The copying constructor
 * seeds a new instance from an existing row before those fields are filled in.
 */
package kd.tmc.fpm.business.domain.model.report;

/**
 * 待核定的一条汇总数据：汇总数据行（核定记录的键）、它汇总的下级数据行 id（逗号分隔）与原计划金额
 */
public class EvalReportData extends ReportData {
    /**
     * Null until set, including after the copying constructor, which does not touch the three
     * added fields.
     */
    private Long approvalReportDataId;
    private String reportDataIdStr;
    private java.math.BigDecimal originalPlanAmt;

    public Long getApprovalReportDataId() {
        return approvalReportDataId;
    }

    public void setApprovalReportDataId(Long approvalReportDataId) {
        this.approvalReportDataId = approvalReportDataId;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }

    public java.math.BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(java.math.BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public EvalReportData() {
    }

    /** A copy of the data row, to carry what the approval adds. */
    public EvalReportData(ReportData data) {
        // Copies only the id, report id, plan amount, unit, dimension list and value list through
        // the setters; other ReportData fields keep their defaults. data must be non-null.
        setId(data.getId());
        setReportId(data.getReportId());
        setPlanAmt(data.getPlanAmt());
        setAmountUnit(data.getAmountUnit());
        setDimList(data.getDimList());
        setDimValList(data.getDimValList());
        // putAll adds the source entries into this row's own map, so later puts on the source map
        // do not show here. A null source map would throw.
        getDimValMap().putAll(data.getDimValMap());
    }
}
