/*
 * Maps the two stored smart-fetch settings, "none" and "lastperiod", to constants with localized
 * names and maps a setting back through the shared ITypeEnum lookup.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能取数设置
 */
public enum TemplateSmartGetValSetType implements ITypeEnum {
    NONE("none"),
    LAST_PERIOD("lastperiod");

    private final String number;

    TemplateSmartGetValSetType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // Both constants have cases; the default branch, which returns the raw number, only runs
        // for a constant added without one.
        switch (this) {
            case NONE:
                return ResManager.loadKDString("不取数", "TemplateSmartGetValSetType_0", "tmc-fpm-business");
            case LAST_PERIOD:
                return ResManager.loadKDString("取上期数", "TemplateSmartGetValSetType_1", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static TemplateSmartGetValSetType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, TemplateSmartGetValSetType.class);
    }
}
