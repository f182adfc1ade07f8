/*
 * Pairs two PeriodType values, a period type and a detail period type, both null until set.
 */
package kd.tmc.fpm.business.domain.model.report;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 编报类型的期间：编报周期（orgreportcycle）与其明细期间类型（orgreporttype，与周期相同时无明细期间）
 */
public class ReportPeriodType {
    private PeriodType periodType;
    /**
     * Nothing here checks that both are set or compares them, so readers must handle null and make
     * that comparison themselves.
     */
    private PeriodType detailPeriodType;

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }
}
