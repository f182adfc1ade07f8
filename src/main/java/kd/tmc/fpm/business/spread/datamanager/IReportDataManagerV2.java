/*
 * Read access to a report's template, plan system and the calculation model of the current sheet.
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 报表数据管理器：报表所用模板、体系与当前表页的计算模型
 */
public interface IReportDataManagerV2 {

    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();

    ReportCalcModel getCurrCalcModel();
}
