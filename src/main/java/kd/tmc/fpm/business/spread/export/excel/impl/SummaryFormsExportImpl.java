/*
 * Fixes the analysis report type at MULTI for the given header; everything else is inherited from
 * AbsAnalysisFormsExportImpl.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * 计划汇总（多维汇总）引出
 */
public class SummaryFormsExportImpl extends AbsAnalysisFormsExportImpl {

    public SummaryFormsExportImpl(AnalysisHeader header) {
        super(header, AnalysisReportType.MULTI);
    }
}
