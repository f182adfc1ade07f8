package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 度量成员的预置类型（metricpresettype）
 */
public enum TemplateMetricType {
    PLANAMT("planamt"),
    ACTMAT("actamt"),
    LOCKAMT("lockamt");

    private final String code;

    TemplateMetricType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        switch (this) {
            case PLANAMT:
                return ResManager.loadKDString("计划金额", "TemplateMetricType_0", "tmc-fpm-business");
            case ACTMAT:
                return ResManager.loadKDString("实际金额", "TemplateMetricType_1", "tmc-fpm-business");
            default:
                return ResManager.loadKDString("占用金额", "TemplateMetricType_2", "tmc-fpm-business");
        }
    }

    /** The type with this code; null for an unknown code. */
    public static TemplateMetricType getByCode(String code) {
        for (TemplateMetricType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
