/*
 * Maps the data-type numbers of detail-dimension values to constants, each with a localized name.
 * It offers two lookups by number: getDimsionByNumber scans the constants itself, and getByNumber
 * uses the shared ITypeEnum lookup.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度成员（明细维度取值）的数据类型，编号存于明细计划字段的 datatype；主维度的成员都是基础资料
 */
public enum MemberType implements ITypeEnum {
    BASE_DATA("basedata"),
    MUTI_BASE_DATA("mulbasedata"),
    TEXT("text"),
    AMOUNT("amount"),
    DATE("date"),
    ENUM("enum");

    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The type with this number; null for an unknown number. */
    public static MemberType getDimsionByNumber(String number) {
        // Compares with type.number.equals(number), so a null argument matches nothing and the
        // method returns null instead of throwing; the match is exact and case-sensitive, for
        // example "mulbasedata" gives MUTI_BASE_DATA.
        for (MemberType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        // All six constants have a case, so the default branch that returns the raw number only
        // runs for a constant added without its own case.
        switch (this) {
            case AMOUNT:
                return ResManager.loadKDString("金额", "MemberType_0", "tmc-fpm-business");
            case TEXT:
                return ResManager.loadKDString("文本", "MemberType_1", "tmc-fpm-business");
            case DATE:
                return ResManager.loadKDString("日期", "MemberType_2", "tmc-fpm-business");
            case ENUM:
                return ResManager.loadKDString("枚举", "MemberType_3", "tmc-fpm-business");
            case BASE_DATA:
                return ResManager.loadKDString("基础资料", "MemberType_4", "tmc-fpm-business");
            case MUTI_BASE_DATA:
                return ResManager.loadKDString("多选基础资料", "MemberType_5", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static MemberType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, MemberType.class);
    }
}
