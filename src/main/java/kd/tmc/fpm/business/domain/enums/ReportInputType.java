/*
 * Maps the stored reporting-way codes "1" to "4" to constants, each with a localized name through
 * getName, and maps a code back through the shared ITypeEnum lookup.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 科目填报方式（reportways）
 */
public enum ReportInputType implements ITypeEnum {
    MANUAL_INPUT("1"),
    SUMMARY("2"),
    DETAIL_INPUT("3"),
    FORMULA("4");

    private final String number;

    ReportInputType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // The resource keys do not follow the codes. FORMULA (code "4") uses key _2 and
        // DETAIL_INPUT (code "3") uses key _3, so any key added later must be matched by constant,
        // not by code order. The default branch returns the raw number only for a constant that
        // has no case.
        switch (this) {
            case MANUAL_INPUT:
                return ResManager.loadKDString("手工录入", "ReportInputType_0", "tmc-fpm-business");
            case SUMMARY:
                return ResManager.loadKDString("汇总项", "ReportInputType_1", "tmc-fpm-business");
            case FORMULA:
                return ResManager.loadKDString("公式项", "ReportInputType_2", "tmc-fpm-business");
            case DETAIL_INPUT:
                return ResManager.loadKDString("明细填报", "ReportInputType_3", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static ReportInputType getByNumber(String number) {
        // Passes this enum's class to the shared ITypeEnum lookup.
        return ITypeEnum.getByNumber(number, ReportInputType.class);
    }
}
