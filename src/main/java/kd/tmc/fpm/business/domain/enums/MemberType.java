package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度成员的数据类型；编号同明细计划字段的数据类型（DetailPlanFieldDataTypeEnum）
 */
public enum MemberType {
    TEXT("text"),
    ENUM("enum"),
    BASE_DATA("basedata"),
    MUTI_BASE_DATA("mulbasedata"),
    DATE("date"),
    AMOUNT("amount");

    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** 编号对应的类型，未知编号为 null */
    public static MemberType getDimsionByNumber(String number) {
        for (MemberType value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
