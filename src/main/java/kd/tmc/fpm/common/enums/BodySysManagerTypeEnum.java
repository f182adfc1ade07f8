/*
 * Stores the manager type as "1" for CREATER and "2" for MANAGER, read through getValue().
 */
package kd.tmc.fpm.common.enums;

/**
 * 体系管理人类型
 */
public enum BodySysManagerTypeEnum {
    CREATER("1"),
    MANAGER("2");

    private final String value;

    BodySysManagerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
