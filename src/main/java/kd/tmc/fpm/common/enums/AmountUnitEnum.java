/*
 * Lists the amount units a template can use, each with its stored code and a display name. The
 * name is loaded through ResManager from the tmc-fpm-common resources, with the Chinese text as
 * fallback. get maps a stored code back to its constant by exact, case-sensitive match.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额单位：编码存于模板（fpm_template.amountunit）
 */
public enum AmountUnitEnum {
    ONE("one"),
    THOUSAND("thousand"),
    TENTHOUSAND("tenthousand"),
    MILLION("million"),
    HUNDREDMILLION("hundredmillion"),
    /**
     * Not a scale of its own: its caption says the unit is the one the main table uses.
     */
    FROMPARENT("fromparent");

    private final String value;

    AmountUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case ONE:
                return ResManager.loadKDString("元", "AmountUnitEnum_0", "tmc-fpm-common");
            case THOUSAND:
                return ResManager.loadKDString("千元", "AmountUnitEnum_1", "tmc-fpm-common");
            case TENTHOUSAND:
                return ResManager.loadKDString("万元", "AmountUnitEnum_2", "tmc-fpm-common");
            case MILLION:
                return ResManager.loadKDString("百万元", "AmountUnitEnum_3", "tmc-fpm-common");
            case HUNDREDMILLION:
                return ResManager.loadKDString("亿元", "AmountUnitEnum_4", "tmc-fpm-common");
            case FROMPARENT:
                return ResManager.loadKDString("同主表", "AmountUnitEnum_5", "tmc-fpm-common");
            // Not reached while every constant has a case; a constant added without one would show
            // its raw code.
            default:
                return value;
        }
    }

    /** The constant with this value; null for an unknown value. */
    public static AmountUnitEnum get(String value) {
        for (AmountUnitEnum item : values()) {
            // item.value is set for every constant, so a null argument gives no match and returns
            // null without throwing.
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
