/*
 * Maps the source entity names stored on a bias-analysis record to constants. Each constant also
 * carries a default Chinese name and a resource key.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 执行偏差分析的来源单据类型（fpm_execbiasanalys.sourcebilltype），值为来源单据的实体：计划编制或汇总计划
 */
public enum SourceBillType {
    REPORT("fpm_report", "计划编制", "SourceBillType_0"),
    SUMPLAN("fpm_reportplansum", "汇总计划", "SourceBillType_1");

    private final String value;
    private final String name;
    private final String resKey;

    SourceBillType(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The name is localized from the resource key, with the Chinese text as its default.
        return ResManager.loadKDString(name, resKey, "tmc-fpm-business");
    }

    /** The type stored as this value; null for an empty or unknown value. */
    public static SourceBillType getStatusByVal(String value) {
        // The value must equal the entity name exactly: "fpm_reportplansum" gives SUMPLAN, and
        // null gives null instead of throwing.
        for (SourceBillType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
