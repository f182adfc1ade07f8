/*
 * Lists the data types a detail plan field can take. MUTIBASEDATA is stored as "mulbasedata", so
 * match on getValue(), not on the constant name.
 */
package kd.tmc.fpm.common.enums;

/**
 * 明细计划字段的数据类型
 */
public enum DetailPlanFieldDataTypeEnum {
    TEXT("text"),
    ENUM("enum"),
    BASEDATA("basedata"),
    MUTIBASEDATA("mulbasedata"),
    DATE("date"),
    AMOUNT("amount");

    private final String value;

    DetailPlanFieldDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
