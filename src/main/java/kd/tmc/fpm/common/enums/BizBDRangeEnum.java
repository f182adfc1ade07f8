/*
 * Stores the mapping range as "1" for ONLYSELF and "2" for SUBLEVEL, read through getValue().
 */
package kd.tmc.fpm.common.enums;

/**
 * 业务基础资料的映射范围
 */
public enum BizBDRangeEnum {
    ONLYSELF("1"),
    SUBLEVEL("2");

    private final String value;

    BizBDRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
