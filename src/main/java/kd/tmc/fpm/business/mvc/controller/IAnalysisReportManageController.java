package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * 分析报表的控制器：按表头取计划数据，算出表格交给界面
 */
public interface IAnalysisReportManageController {

    /** Loads the analysis of the given type for the header and hands the sheet to the view. */
    void loadAnalysisReport(AnalysisReportType type, AnalysisHeader header);

    /** Loads the sub-report sheet of a summary plan (the reports it sums) for the header. */
    void loadSumPlanSubReport(AnalysisHeader header);

    /** Loads the analysis template and lets the view set up its filters. */
    void loadAnalysisTemplate(Long templateId);

    /** Loads the analysis of a summary plan through the given analysis template. */
    void loadSumPlanAnalysisReport(Long templateId, AnalysisHeader header);
}
