package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细字段的数据类型（fpm_detailplanfields.datatype）
 */
public enum MemberType implements ITypeEnum {
    AMOUNT("amount"),
    TEXT("text"),
    DATE("date"),
    ENUM("enum"),
    BASE_DATA("basedata"),
    MUTI_BASE_DATA("mulbasedata");

    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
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

    /** The type with this number; null for an unknown number. */
    public static MemberType getDimsionByNumber(String number) {
        return getByNumber(number);
    }
}
