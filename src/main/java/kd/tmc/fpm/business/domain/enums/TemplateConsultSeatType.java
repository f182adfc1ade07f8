/*
 * Maps the stored position numbers "right" and "bottom" to constants, gives each a localized name,
 * and maps a number back through the shared ITypeEnum lookup.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 参考值位置
 */
public enum TemplateConsultSeatType implements ITypeEnum {
    RIGHT("right"),
    BOTTOM("bottom");

    private final String number;

    TemplateConsultSeatType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // Both constants have cases, so the default branch, which returns the raw number, only
        // runs for a constant added without one.
        switch (this) {
            case RIGHT:
                return ResManager.loadKDString("右侧", "TemplateConsultSeatType_0", "tmc-fpm-business");
            case BOTTOM:
                return ResManager.loadKDString("下方", "TemplateConsultSeatType_1", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static TemplateConsultSeatType getByNumber(String number) {
        // Passes this enum's class to the shared ITypeEnum lookup.
        return ITypeEnum.getByNumber(number, TemplateConsultSeatType.class);
    }
}
