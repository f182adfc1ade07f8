package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * 报表模板：所属体系、用途、使用的维度与布局、编报期间（编报类型）与币种成员
 */
public class ReportTemplate implements Serializable {
    private Long systemId;
    private TemplateUseType templateUse;
    private List<TemplateDim> allTemplateDim = new ArrayList<>();
    private TemplateLayout dimLayout = new TemplateLayout();
    private List<Long> reportPeriods = new ArrayList<>();
    private List<Long> currencyMemberIdList = new ArrayList<>();

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public void setTemplateUse(TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

    public List<TemplateDim> getAllTemplateDim() {
        return allTemplateDim;
    }

    public void setAllTemplateDim(List<TemplateDim> allTemplateDim) {
        this.allTemplateDim = allTemplateDim;
    }

    public TemplateLayout getDimLayout() {
        return dimLayout;
    }

    public void setDimLayout(TemplateLayout dimLayout) {
        this.dimLayout = dimLayout;
    }

    public List<Long> getReportPeriods() {
        return reportPeriods;
    }

    public void setReportPeriods(List<Long> reportPeriods) {
        this.reportPeriods = reportPeriods;
    }

    public List<Long> getCurrencyMemberIdList() {
        return currencyMemberIdList;
    }

    public void setCurrencyMemberIdList(List<Long> currencyMemberIdList) {
        this.currencyMemberIdList = currencyMemberIdList;
    }
}
