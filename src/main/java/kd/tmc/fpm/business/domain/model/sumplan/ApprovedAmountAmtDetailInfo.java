/*
 * Holds one detail line of an approved amount. The line is keyed by reportDataId and reportId and
 * carries the plan report number, the new and original approved amounts, an adjustment reason, the
 * filling user and the evalDetail flag; ApprovedAmountAmtInfo collects these lines for each
 * summary row.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 核定金额的一条明细：一张下级编制单的一个数据行的核定金额、原核定金额、调整原因与经办人；evalDetail 表示在明细填报界面填的
 */
public class ApprovedAmountAmtDetailInfo implements java.io.Serializable {
    private Long reportDataId;
    private Long reportId;
    private String planReportNumber;
    /**
     * approvedAmt and originalApprovedAmt are kept side by side; no method here compares them or
     * checks evalAdjustReason against their difference.
     */
    private java.math.BigDecimal approvedAmt;
    private java.math.BigDecimal originalApprovedAmt;
    private String evalAdjustReason;
    private Long fillUser;
    /**
     * A primitive boolean, so an instance built without setting it reads false, while the Long,
     * String and BigDecimal fields read null until set.
     */
    private boolean evalDetail;

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getPlanReportNumber() {
        return planReportNumber;
    }

    public void setPlanReportNumber(String planReportNumber) {
        this.planReportNumber = planReportNumber;
    }

    public java.math.BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(java.math.BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }

    public java.math.BigDecimal getOriginalApprovedAmt() {
        return originalApprovedAmt;
    }

    public void setOriginalApprovedAmt(java.math.BigDecimal originalApprovedAmt) {
        this.originalApprovedAmt = originalApprovedAmt;
    }

    public String getEvalAdjustReason() {
        return evalAdjustReason;
    }

    public void setEvalAdjustReason(String evalAdjustReason) {
        this.evalAdjustReason = evalAdjustReason;
    }

    public Long getFillUser() {
        return fillUser;
    }

    public void setFillUser(Long fillUser) {
        this.fillUser = fillUser;
    }

    public boolean isEvalDetail() {
        return evalDetail;
    }

    public void setEvalDetail(boolean evalDetail) {
        this.evalDetail = evalDetail;
    }
}
