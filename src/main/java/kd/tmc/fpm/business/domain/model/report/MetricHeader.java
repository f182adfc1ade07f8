/*
 * Holds the chosen metric member ids for a serializable header; the list starts null and is stored
 * as passed.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * 执行偏差分析的表头：选中的度量成员
 */
public class MetricHeader implements Serializable {

    /** 度量成员 */
    private List<Long> metricMemberIds;

    public List<Long> getMetricMemberIds() {
        return metricMemberIds;
    }

    public void setMetricMemberIds(List<Long> metricMemberIds) {
        this.metricMemberIds = metricMemberIds;
    }
}
