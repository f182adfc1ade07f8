/*
 * Maps the stored preset metric codes to constants and gives each a localized name. getByCode
 * turns a stored code back into a constant with its own scan.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 度量成员的预置类型（metricpresettype）
 */
public enum TemplateMetricType {
    /**
     * The constant ACTMAT carries the code "actamt"; lookups and storage use the code, so the
     * spelling of the constant name has no effect on stored data.
     */
    PLANAMT("planamt"),
    ACTMAT("actamt"),
    LOCKAMT("lockamt"),
    AVAILABLEAMT("availableamt"),
    EXECUTEPERCENT("executepercent"),
    DEVIATIONPERCENT("deviationpercent"),
    ORIGINALPLANAMT("originalplanamt"),
    REPORTPLANAMT("reportplanamt");

    private final String code;

    TemplateMetricType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // LOCKAMT has no case and is named by the default branch, which also uses key _2, out of
        // the suffix order of the cases above. A constant added without a case would likewise be
        // shown as 占用金额.
        switch (this) {
            case PLANAMT:
                return ResManager.loadKDString("计划金额", "TemplateMetricType_0", "tmc-fpm-business");
            case ACTMAT:
                return ResManager.loadKDString("实际金额", "TemplateMetricType_1", "tmc-fpm-business");
            case AVAILABLEAMT:
                return ResManager.loadKDString("可用余额", "TemplateMetricType_3", "tmc-fpm-business");
            case EXECUTEPERCENT:
                return ResManager.loadKDString("执行率", "TemplateMetricType_4", "tmc-fpm-business");
            case DEVIATIONPERCENT:
                return ResManager.loadKDString("偏差率", "TemplateMetricType_5", "tmc-fpm-business");
            case ORIGINALPLANAMT:
                return ResManager.loadKDString("原计划金额", "TemplateMetricType_6", "tmc-fpm-business");
            case REPORTPLANAMT:
                return ResManager.loadKDString("上报计划金额", "TemplateMetricType_7", "tmc-fpm-business");
            default:
                return ResManager.loadKDString("占用金额", "TemplateMetricType_2", "tmc-fpm-business");
        }
    }

    /** The type with this code; null for an unknown code. */
    public static TemplateMetricType getByCode(String code) {
        // The match is exact and case-sensitive: "actamt" returns ACTMAT, while "ACTAMT" or null
        // returns null.
        for (TemplateMetricType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
