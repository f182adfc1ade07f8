/*
 * Pairs each way a field mapping gets its value with its stored code. getValueTypeEnum maps a code
 * back and returns null for an unknown one, and compare tests a code against a given type.
 */
package kd.tmc.fpm.common.enums;

/**
 * 智能采集方案字段映射的取值类型
 */
public enum GetValueTypeEnum {
    /** 源单字段 */
    SOURCE_FIELD("1"),
    /** 常量 */
    CONSTANT("2"),
    /** 计算公式 */
    CALC_FORMULA("3");

    private final String value;

    GetValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static GetValueTypeEnum getValueTypeEnum(String value) {
        for (GetValueTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static boolean compare(GetValueTypeEnum type, String value) {
        // A null type gives false instead of throwing; a null value also gives false, because
        // type.value is never null.
        return type != null && type.value.equals(value);
    }
}
