/*
 * Stores "0" for NOT_APPLY and "1" for APPLIED, read through getCode.
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支计划采集单的申报状态：是否已申报进计划编制
 */
public enum InoutCollectApplyStatusEnum {
    /** 未申报 */
    NOT_APPLY("0"),
    /** 已申报 */
    APPLIED("1");

    private final String code;

    InoutCollectApplyStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
