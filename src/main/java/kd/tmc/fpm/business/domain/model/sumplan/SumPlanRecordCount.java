/*
 * Carries counts and id strings about the lower bills of a summary plan record as plain values,
 * with no logic linking them. Every int starts at zero and every id string at null, so an unset
 * count cannot be told apart from a real zero.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 汇总编制单的下级单据计数：未汇总的组织数、下级编制单与下级汇总单（已上报、未上报）的张数与 id
 */
public class SumPlanRecordCount implements java.io.Serializable {
    private int noSumPlanOrgCnt;
    /**
     * noReportPlanBillCnt, noReportLLSumBillCnt, reportPlanBillCnt and reportLLSumBillCnt each
     * pair with the Ids string of the same stem below. Their setters are separate, so a count and
     * its ids string stay in step only if the caller sets both.
     */
    private int noReportPlanBillCnt;
    private int noReportLLSumBillCnt;
    private int reportPlanBillCnt;
    private int reportLLSumBillCnt;
    /**
     * subPlanNum, subSumPlanNum, reportedPlanNum and unReportedPlanNum are further int totals; no
     * setter or check ties them to the counts above or to each other.
     */
    private int subPlanNum;
    private int subSumPlanNum;
    private int reportedPlanNum;
    private int unReportedPlanNum;
    /**
     * Each group's ids are kept as one String rather than a list; this class fixes no separator or
     * format, so the writer and the reader must agree on one.
     */
    private String noReportPlanBillIds;
    private String noReportLLSumBillIds;
    private String reportPlanBillIds;
    private String reportLLSumBillIds;

    public int getNoSumPlanOrgCnt() {
        return noSumPlanOrgCnt;
    }

    public void setNoSumPlanOrgCnt(int noSumPlanOrgCnt) {
        this.noSumPlanOrgCnt = noSumPlanOrgCnt;
    }

    public int getNoReportPlanBillCnt() {
        return noReportPlanBillCnt;
    }

    public void setNoReportPlanBillCnt(int noReportPlanBillCnt) {
        this.noReportPlanBillCnt = noReportPlanBillCnt;
    }

    public int getNoReportLLSumBillCnt() {
        return noReportLLSumBillCnt;
    }

    public void setNoReportLLSumBillCnt(int noReportLLSumBillCnt) {
        this.noReportLLSumBillCnt = noReportLLSumBillCnt;
    }

    public int getReportPlanBillCnt() {
        return reportPlanBillCnt;
    }

    public void setReportPlanBillCnt(int reportPlanBillCnt) {
        this.reportPlanBillCnt = reportPlanBillCnt;
    }

    public int getReportLLSumBillCnt() {
        return reportLLSumBillCnt;
    }

    public void setReportLLSumBillCnt(int reportLLSumBillCnt) {
        this.reportLLSumBillCnt = reportLLSumBillCnt;
    }

    public int getSubPlanNum() {
        return subPlanNum;
    }

    public void setSubPlanNum(int subPlanNum) {
        this.subPlanNum = subPlanNum;
    }

    public int getSubSumPlanNum() {
        return subSumPlanNum;
    }

    public void setSubSumPlanNum(int subSumPlanNum) {
        this.subSumPlanNum = subSumPlanNum;
    }

    public int getReportedPlanNum() {
        return reportedPlanNum;
    }

    public void setReportedPlanNum(int reportedPlanNum) {
        this.reportedPlanNum = reportedPlanNum;
    }

    public int getUnReportedPlanNum() {
        return unReportedPlanNum;
    }

    public void setUnReportedPlanNum(int unReportedPlanNum) {
        this.unReportedPlanNum = unReportedPlanNum;
    }

    public String getNoReportPlanBillIds() {
        return noReportPlanBillIds;
    }

    public void setNoReportPlanBillIds(String noReportPlanBillIds) {
        this.noReportPlanBillIds = noReportPlanBillIds;
    }

    public String getNoReportLLSumBillIds() {
        return noReportLLSumBillIds;
    }

    public void setNoReportLLSumBillIds(String noReportLLSumBillIds) {
        this.noReportLLSumBillIds = noReportLLSumBillIds;
    }

    public String getReportPlanBillIds() {
        return reportPlanBillIds;
    }

    public void setReportPlanBillIds(String reportPlanBillIds) {
        this.reportPlanBillIds = reportPlanBillIds;
    }

    public String getReportLLSumBillIds() {
        return reportLLSumBillIds;
    }

    public void setReportLLSumBillIds(String reportLLSumBillIds) {
        this.reportLLSumBillIds = reportLLSumBillIds;
    }
}
