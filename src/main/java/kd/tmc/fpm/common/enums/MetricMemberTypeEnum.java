/*
 * Lists the base and analysis indicator types of a metric member, with a localized name and a
 * lookup from the stored code.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 度量成员的指标类型：基础指标、分析指标
 */
public enum MetricMemberTypeEnum {
    BASE("BASE"),
    ANALYSE("ANALYSE");

    private final String code;

    MetricMemberTypeEnum(String code) {
        this.code = code;
    }

    public String getName() {
        if (this == BASE) {
            return ResManager.loadKDString("基础指标", "MetricMemberTypeEnum_0", "tmc-fpm-common");
        }
        return ResManager.loadKDString("分析指标", "MetricMemberTypeEnum_1", "tmc-fpm-common");
    }

    public static MetricMemberTypeEnum getEnumByCode(String code) {
        // The code has no getter and is read only here; a null or unknown code returns null.
        for (MetricMemberTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
