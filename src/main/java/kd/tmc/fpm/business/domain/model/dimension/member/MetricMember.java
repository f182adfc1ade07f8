/*
 * Adds a preset template metric type to the generic dimension member; it is null until its setter
 * runs.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * 度量维度的成员，带预置的度量类型
 */
public class MetricMember extends DimMember {
    private TemplateMetricType templateMetricType;

    public TemplateMetricType getTemplateMetricType() {
        return templateMetricType;
    }

    public void setTemplateMetricType(TemplateMetricType templateMetricType) {
        this.templateMetricType = templateMetricType;
    }
}
