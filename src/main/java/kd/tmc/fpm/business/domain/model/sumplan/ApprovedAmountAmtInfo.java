/*
 * Groups the approved amount of one summary data row with the detail lines it was split into;
 * ApprovedAmountRecord keeps a list of these.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 汇总数据一行的核定：汇总数据 id、它汇总的下级数据 id（逗号分隔）、核定金额与各下级明细
 */
public class ApprovedAmountAmtInfo implements java.io.Serializable {
    private Long reportDataId;
    private String reportDataIdStr;
    /**
     * Set on its own; nothing here sums amtDetailInfoList into it or checks that the two agree.
     */
    private java.math.BigDecimal approvedAmt;
    /**
     * Starts as an empty ArrayList so add calls work at once; setAmtDetailInfoList stores the
     * caller's list itself, null included.
     */
    private java.util.List<ApprovedAmountAmtDetailInfo> amtDetailInfoList = new java.util.ArrayList<>();

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }

    public java.math.BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(java.math.BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }

    public java.util.List<ApprovedAmountAmtDetailInfo> getAmtDetailInfoList() {
        return amtDetailInfoList;
    }

    public void setAmtDetailInfoList(java.util.List<ApprovedAmountAmtDetailInfo> amtDetailInfoList) {
        this.amtDetailInfoList = amtDetailInfoList;
    }
}
