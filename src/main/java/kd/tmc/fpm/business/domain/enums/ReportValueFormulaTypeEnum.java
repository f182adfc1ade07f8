/*
 * Maps the indicator tokens that formulas contain (PLANAMT, ACTAMT, LOCKAMT) to constants and
 * gives each a localized indicator name.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表校验规则取值公式的指标项：公式里写指标值，描述里显示指标名称
 */
public enum ReportValueFormulaTypeEnum {
    PLAN_QUOTA("PLANAMT"),
    ACTUAL_AMOUNT("ACTAMT"),
    LOCK_AMOUNT("LOCKAMT");

    private final String value;

    ReportValueFormulaTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // LOCK_AMOUNT is covered only by the default branch, so any constant added later without a
        // case would also be named 占用额.
        switch (this) {
            case PLAN_QUOTA:
                return ResManager.loadKDString("计划额度", "ReportValueFormulaTypeEnum_0", "tmc-fpm-business");
            case ACTUAL_AMOUNT:
                return ResManager.loadKDString("实际执行额", "ReportValueFormulaTypeEnum_1", "tmc-fpm-business");
            default:
                return ResManager.loadKDString("占用额", "ReportValueFormulaTypeEnum_2", "tmc-fpm-business");
        }
    }

    /** The indicator with this value; null for another text. */
    public static ReportValueFormulaTypeEnum get(String value) {
        // The match is exact and case-sensitive: get("ACTAMT") returns ACTUAL_AMOUNT, while
        // get("actamt") and get(null) return null.
        for (ReportValueFormulaTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
