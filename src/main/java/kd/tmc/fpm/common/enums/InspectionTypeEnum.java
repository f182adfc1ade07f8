/*
 * Lists the two inspection types of a data inspection configuration, with their stored codes,
 * localized names and a reverse lookup by code.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据巡检配置的巡检类型（fpm_inspection_config.inspectiontype）
 */
public enum InspectionTypeEnum {
    EXEC_RECORD_INSPECTION("EXEC_RECORD"),
    EXEC_CONSISTENCY_INSPECTION("EXEC_CONSISTENCY");

    private final String value;

    InspectionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Any constant other than EXEC_RECORD_INSPECTION gets the consistency caption.
        return this == EXEC_RECORD_INSPECTION ? ResManager.loadKDString("执行记录巡检", "InspectionTypeEnum_0", "tmc-fpm-common")
                : ResManager.loadKDString("执行一致性巡检", "InspectionTypeEnum_1", "tmc-fpm-common");
    }

    /** The type with this value; null for an unknown value. */
    public static InspectionTypeEnum getByValue(String value) {
        // A null or unknown code returns null rather than throwing.
        for (InspectionTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
