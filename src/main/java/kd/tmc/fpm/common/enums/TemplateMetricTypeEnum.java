/*
 * Lists the preset metric types of a metric member by stored code and localized name: plan amount,
 * actual amount and occupied amount.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 度量成员的预置类型编码（fpm_member.metricpresettype），同领域枚举 TemplateMetricType
 */
public enum TemplateMetricTypeEnum {
    PLANAMT("planamt"),
    ACTMAT("actamt"),
    LOCKAMT("lockamt");

    private final String code;

    TemplateMetricTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // LOCKAMT takes the default branch, so it would also label any constant added without its
        // own case.
        switch (this) {
            case PLANAMT:
                return ResManager.loadKDString("计划金额", "TemplateMetricTypeEnum_0", "tmc-fpm-common");
            case ACTMAT:
                return ResManager.loadKDString("实际金额", "TemplateMetricTypeEnum_1", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("占用金额", "TemplateMetricTypeEnum_2", "tmc-fpm-common");
        }
    }
}
