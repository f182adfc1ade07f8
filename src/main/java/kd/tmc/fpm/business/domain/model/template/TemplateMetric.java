/*
 * Pairs a metric member's id with its TemplateMetricType as a serializable bean.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * 模板度量维度上的一个度量成员及其预置类型
 */
public class TemplateMetric implements Serializable {

    private Long metricId;
    private TemplateMetricType metricType;

    /**
     * Leaves both fields null until the setters are called.
     */
    public TemplateMetric() {
    }

    /**
     * Stores both values as given, without null checks.
     */
    public TemplateMetric(Long metricId, TemplateMetricType metricType) {
        this.metricId = metricId;
        this.metricType = metricType;
    }

    public Long getMetricId() {
        return metricId;
    }

    public void setMetricId(Long metricId) {
        this.metricId = metricId;
    }

    public TemplateMetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(TemplateMetricType metricType) {
        this.metricType = metricType;
    }
}
