/*
 * Fixes the analysis report type at PLANEXECANALYS for the given header; everything else is
 * inherited from AbsAnalysisFormsExportImpl.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * 计划执行分析引出
 */
public class PlanExecFormsExportImpl extends AbsAnalysisFormsExportImpl {

    public PlanExecFormsExportImpl(AnalysisHeader header) {
        super(header, AnalysisReportType.PLANEXECANALYS);
    }
}
