/*
 * Amount units identified by lower-case codes, with localized names and a lookup from code back to
 * constant. FROMPARENT's name is the text for taking the main table's unit.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额单位
 */
public enum AmountUnit implements ITypeEnum {
    ONE("one"),
    THOUSAND("thousand"),
    TENTHOUSAND("tenthousand"),
    MILLION("million"),
    HUNDREDMILLION("hundredmillion"),
    FROMPARENT("fromparent");

    private final String number;

    AmountUnit(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        switch (this) {
            case ONE:
                return ResManager.loadKDString("元", "AmountUnit_0", "tmc-fpm-business");
            case THOUSAND:
                return ResManager.loadKDString("千元", "AmountUnit_1", "tmc-fpm-business");
            case TENTHOUSAND:
                return ResManager.loadKDString("万元", "AmountUnit_2", "tmc-fpm-business");
            case MILLION:
                return ResManager.loadKDString("百万元", "AmountUnit_3", "tmc-fpm-business");
            case HUNDREDMILLION:
                return ResManager.loadKDString("亿元", "AmountUnit_4", "tmc-fpm-business");
            case FROMPARENT:
                return ResManager.loadKDString("同主表", "AmountUnit_5", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static AmountUnit getByNumber(String number) {
        // Delegates to ITypeEnum.getByNumber, which compares codes exactly and also returns null
        // for a null or empty code, so thousand matches THOUSAND but Thousand matches nothing.
        return ITypeEnum.getByNumber(number, AmountUnit.class);
    }
}
