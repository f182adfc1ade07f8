/*
 * A serializable node in a tree of data rows awaiting approval. Each node holds a report data row
 * and its report, its level, its fill way and formula flag, a current and an original amount, an
 * adjustment reason, a filling user, a parent subject, a custom dimension sequence map and its
 * child nodes. It is a plain bean with no logic: the map and the child list start empty, and the
 * two primitives start at 0 and false.
 */
package kd.tmc.fpm.business.mvc.service.dto;

/**
 * 一条待核定的下级数据：数据行与它的编制单、所在层级、填报方式、核定金额与原核定金额、调整原因、经办人、上级科目与下级行
 */
public class WaitApprovedAmountAmtInfoResultDTO implements java.io.Serializable {
    /**
     * Java serialization of a node also writes this row, the report, the map and every child node,
     * so each of them must be serializable for it to succeed.
     */
    private kd.tmc.fpm.business.domain.model.report.ReportData reportData;
    private kd.tmc.fpm.business.domain.model.report.Report report;
    /**
     * A primitive int, so an unset level reads 0 and can never be null.
     */
    private int level;
    private String fillWay;
    private boolean subFormula;
    private Long childTemplateId;
    /**
     * The current and original amounts sit side by side and nothing here keeps them in step; a
     * caller must set both before comparing them.
     */
    private java.math.BigDecimal evaluateAmt;
    private java.math.BigDecimal originalEvaluateAmt;
    private String evalAdjustReason;
    private Long fillUser;
    private Long parentSubjectId;
    private java.util.Map<Long, Integer> customDimSeqMap = new java.util.HashMap<>();
    /**
     * Starts empty so a leaf has a non-null list. getChildren returns this list itself, so
     * children can be added through it, while setChildren can replace it, even with null.
     */
    private java.util.List<WaitApprovedAmountAmtInfoResultDTO> children = new java.util.ArrayList<>();

    public kd.tmc.fpm.business.domain.model.report.ReportData getReportData() {
        return reportData;
    }

    public void setReportData(kd.tmc.fpm.business.domain.model.report.ReportData reportData) {
        this.reportData = reportData;
    }

    public kd.tmc.fpm.business.domain.model.report.Report getReport() {
        return report;
    }

    public void setReport(kd.tmc.fpm.business.domain.model.report.Report report) {
        this.report = report;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getFillWay() {
        return fillWay;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    public boolean isSubFormula() {
        return subFormula;
    }

    public void setSubFormula(boolean subFormula) {
        this.subFormula = subFormula;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public java.math.BigDecimal getEvaluateAmt() {
        return evaluateAmt;
    }

    public void setEvaluateAmt(java.math.BigDecimal evaluateAmt) {
        this.evaluateAmt = evaluateAmt;
    }

    public java.math.BigDecimal getOriginalEvaluateAmt() {
        return originalEvaluateAmt;
    }

    public void setOriginalEvaluateAmt(java.math.BigDecimal originalEvaluateAmt) {
        this.originalEvaluateAmt = originalEvaluateAmt;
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

    public Long getParentSubjectId() {
        return parentSubjectId;
    }

    public void setParentSubjectId(Long parentSubjectId) {
        this.parentSubjectId = parentSubjectId;
    }

    public java.util.Map<Long, Integer> getCustomDimSeqMap() {
        return customDimSeqMap;
    }

    public void setCustomDimSeqMap(java.util.Map<Long, Integer> customDimSeqMap) {
        this.customDimSeqMap = customDimSeqMap;
    }

    public java.util.List<WaitApprovedAmountAmtInfoResultDTO> getChildren() {
        return children;
    }

    public void setChildren(java.util.List<WaitApprovedAmountAmtInfoResultDTO> children) {
        this.children = children;
    }
}
