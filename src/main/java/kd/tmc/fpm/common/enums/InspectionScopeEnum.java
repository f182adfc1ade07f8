/*
 * Lists the check scopes of a data inspection configuration, each with its stored code and a
 * localized name; getByValue turns a stored code back into a constant.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据巡检配置的检查范围（fpm_inspection_config.inspectionscope）
 */
public enum InspectionScopeEnum {
    BILL_INSPECTION("BILL"),
    BILL_NOT_EXIST("BILL_NOT_EXIST"),
    REPORT_INSPECTION("REPORT");

    private final String value;

    InspectionScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // REPORT_INSPECTION is reached through the default branch, so any constant without its own
        // case would also show the report caption.
        switch (this) {
            case BILL_INSPECTION:
                return ResManager.loadKDString("业务单据巡检", "InspectionScopeEnum_0", "tmc-fpm-common");
            case BILL_NOT_EXIST:
                return ResManager.loadKDString("业务单据不存在", "InspectionScopeEnum_1", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("计划表巡检", "InspectionScopeEnum_2", "tmc-fpm-common");
        }
    }

    /** The scope with this value; null for an unknown value. */
    public static InspectionScopeEnum getByValue(String value) {
        // A null or unmatched code returns null, because each constant's value is the receiver of
        // equals.
        for (InspectionScopeEnum scope : values()) {
            if (scope.value.equals(value)) {
                return scope;
            }
        }
        return null;
    }
}
