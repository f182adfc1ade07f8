/*
 * Three boolean switches that tell a report loader which extra parts to fetch; each defaults to
 * false, so a new instance asks for none of them.
 */
package kd.tmc.fpm.business.domain.model.report;

/**
 * 载入编制单时附带载入的部分：模板、期间成员、编报类型
 */
public class ReportLoadOption {
    /**
     * Set each wanted flag before the option is used; no flag depends on another here.
     */
    private boolean needTemplate;
    private boolean needPeriodMember;
    private boolean needReportPeriodType;

    public boolean isNeedTemplate() {
        return needTemplate;
    }

    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public boolean isNeedPeriodMember() {
        return needPeriodMember;
    }

    public void setNeedPeriodMember(boolean needPeriodMember) {
        this.needPeriodMember = needPeriodMember;
    }

    public boolean isNeedReportPeriodType() {
        return needReportPeriodType;
    }

    public void setNeedReportPeriodType(boolean needReportPeriodType) {
        this.needReportPeriodType = needReportPeriodType;
    }
}
