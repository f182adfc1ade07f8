/*
 * Declares the template designer's actions on a ReportTemplate. It covers creating, copying or
 * loading one, and redrawing it for a report type, optionally for a summary org. It also covers
 * changing its dimension layout, base info or account setting, then saving or releasing it.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;

/**
 * 模板设计的控制器
 */
public interface ITemplateManageController {

    void newTemplate(TemplateBaseInfo baseInfo);

    void copyTemplate(Long templateId);

    void loadTemplate(Long templateId);

    void refreshReport(ReportTemplate template, Long reportTypeId);

    void refreshReport(ReportTemplate template, Long reportTypeId, Long sumOrgId);

    void updateDimLayout(ReportTemplate template, TemplateLayout layout);

    void updateBaseInfo(ReportTemplate template, TemplateBaseInfo baseInfo);

    void updateAccountSetting(ReportTemplate template);

    void saveTemplate(ReportTemplate template);

    void releaseTemplate(ReportTemplate template);
}
