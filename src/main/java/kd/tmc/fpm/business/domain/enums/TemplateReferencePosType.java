/*
 * Maps the stored reference-position numbers to constants, gives each a localized name, and maps a
 * number back through the shared ITypeEnum lookup.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 参考位置类型
 */
public enum TemplateReferencePosType implements ITypeEnum {
    PLANAMT("planamt"),
    ACTAMT("actamt"),
    LOCKAMT("lockamt");

    private final String number;

    TemplateReferencePosType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // All three constants have cases, with keys _0 to _2 in declaration order. The default
        // branch, which returns the raw number, only runs for a constant added without a case.
        switch (this) {
            case PLANAMT:
                return ResManager.loadKDString("计划金额", "TemplateReferencePosType_0", "tmc-fpm-business");
            case ACTAMT:
                return ResManager.loadKDString("实际金额", "TemplateReferencePosType_1", "tmc-fpm-business");
            case LOCKAMT:
                return ResManager.loadKDString("占用金额", "TemplateReferencePosType_2", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static TemplateReferencePosType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, TemplateReferencePosType.class);
    }
}
