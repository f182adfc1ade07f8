package kd.tmc.fpm.business.domain.enums;

/**
 * 维度成员（明细维度取值）的数据类型，编号存于明细计划字段的 datatype；主维度的成员都是基础资料
 */
public enum MemberType {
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

    public String getNumber() {
        return number;
    }

    /** The type with this number; null for an unknown number. */
    public static MemberType getDimsionByNumber(String number) {
        for (MemberType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
