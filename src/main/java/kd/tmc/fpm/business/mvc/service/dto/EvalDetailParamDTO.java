/*
 * Pairs a lower-level report data row id with the child template id for its detail evaluation;
 * both are nullable Longs, and the class implements Serializable.
 */
package kd.tmc.fpm.business.mvc.service.dto;

/**
 * 明细核定的一行：下级数据行与它的明细子模板
 */
public class EvalDetailParamDTO implements java.io.Serializable {
    private Long reportDataId;
    private Long childTemplateId;

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }
}
