/*
 * Holds the header settings of a plan change table: the refer-index columns, the detail period ids
 * and a flag, all with non-null defaults.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.List;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;

/**
 * 调整单表格的表头设置：显示的参考指标列、明细期间与是否只显示调整项
 */
public class PlanChangeHeader {
    /**
     * Starts as an empty mutable list, so callers can add to what the getter returns without
     * setting one first; a setter call replaces the list, including with null.
     */
    private List<PlanChangeReferIndex> referIndexS = new ArrayList<>();
    private List<Long> detailPeriods = new ArrayList<>();
    /**
     * Defaults to FALSE rather than null, but the setter accepts null, so callers that unbox it
     * should still guard.
     */
    private Boolean showAdjustSubjects = Boolean.FALSE;

    public List<PlanChangeReferIndex> getReferIndexS() {
        return referIndexS;
    }

    public void setReferIndexS(List<PlanChangeReferIndex> referIndexS) {
        this.referIndexS = referIndexS;
    }

    public List<Long> getDetailPeriods() {
        return detailPeriods;
    }

    public void setDetailPeriods(List<Long> detailPeriods) {
        this.detailPeriods = detailPeriods;
    }

    public Boolean getShowAdjustSubjects() {
        return showAdjustSubjects;
    }

    public void setShowAdjustSubjects(Boolean showAdjustSubjects) {
        this.showAdjustSubjects = showAdjustSubjects;
    }
}
