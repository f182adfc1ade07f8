/*
 * Fixes the analysis report type at POSITION for the given header; everything else is inherited
 * from AbsAnalysisFormsExportImpl.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * 资金头寸表引出
 */
public class FundPosFormsExportImpl extends AbsAnalysisFormsExportImpl {

    public FundPosFormsExportImpl(AnalysisHeader header) {
        super(header, AnalysisReportType.POSITION);
    }
}
