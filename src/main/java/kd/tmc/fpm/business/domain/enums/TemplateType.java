/*
 * Maps stored template-type codes to constants, gives each a localized name, and maps a code back
 * through the shared ITypeEnum lookup. isDetail lets callers branch on the detail kind.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板类型：固定报表/明细报表
 */
public enum TemplateType implements ITypeEnum {
    /**
     * The two codes have different forms, "FIX" and "2", so they must be matched as exact strings
     * and never parsed as numbers.
     */
    FIXED("FIX"),
    DETAIL("2");

    private final String number;

    TemplateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        switch (this) {
            case FIXED:
                return ResManager.loadKDString("固定报表", "TemplateType_0", "tmc-fpm-business");
            case DETAIL:
                return ResManager.loadKDString("明细报表", "TemplateType_1", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static TemplateType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, TemplateType.class);
    }

    /**
     * Identity comparison is enough because enum constants are singletons.
     */
    public boolean isDetail() {
        return this == DETAIL;
    }
}
