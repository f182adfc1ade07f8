/*
 * Fixes the analysis report type at SYNTHESIS for the given header; everything else is inherited
 * from AbsAnalysisFormsExportImpl.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;

/**
 * 综合查询引出
 */
public class SynthesisReportFormsExportImpl extends AbsAnalysisFormsExportImpl {

    public SynthesisReportFormsExportImpl(AnalysisHeader header) {
        super(header, AnalysisReportType.SYNTHESIS);
    }
}
