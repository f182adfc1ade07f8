/*
 * Serializable header settings for a summary plan report: a data status code, a flag for showing
 * approved amounts, and the page dimension and metric member id lists, all null until set.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * 汇总计划报表的表头：数据状态、是否显示核定金额、页面维成员与度量成员
 */
public class SumPlanHeader implements Serializable {

    /** 数据状态：1 抵消前，2 抵消后 */
    private Integer dataStatus;
    /** 是否显示核定金额 */
    private Boolean showApprovedAmt;
    /** 页面维成员 */
    private List<Long> pageDimMemberIds;
    /** 度量成员 */
    private List<Long> metricMemberIds;

    /**
     * Boxed and null until set, and any integer is stored as given, so readers must handle null
     * and codes other than the two listed.
     */
    public Integer getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(Integer dataStatus) {
        this.dataStatus = dataStatus;
    }

    /**
     * A boxed Boolean starting null, so a check such as Boolean.TRUE.equals(getShowApprovedAmt())
     * avoids a NullPointerException from unboxing when it is unset.
     */
    public Boolean getShowApprovedAmt() {
        return showApprovedAmt;
    }

    public void setShowApprovedAmt(Boolean showApprovedAmt) {
        this.showApprovedAmt = showApprovedAmt;
    }

    public List<Long> getPageDimMemberIds() {
        return pageDimMemberIds;
    }

    public void setPageDimMemberIds(List<Long> pageDimMemberIds) {
        this.pageDimMemberIds = pageDimMemberIds;
    }

    public List<Long> getMetricMemberIds() {
        return metricMemberIds;
    }

    public void setMetricMemberIds(List<Long> metricMemberIds) {
        this.metricMemberIds = metricMemberIds;
    }
}
