/*
 * Holds the two effect codes "1" and "2", read through getCode.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 报表校验不通过时对提交的影响：只提示（REPORT）或禁止提交（DISABLE）
 */
public enum ReportVerifyCheckEffectEnum {
    REPORT("1"),
    DISABLE("2");

    private final String code;

    ReportVerifyCheckEffectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
