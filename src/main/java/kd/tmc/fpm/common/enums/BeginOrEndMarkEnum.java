/*
 * Codes a balance subject's opening mark as "1" and its closing mark as "2"; no lookup from a code
 * back to a constant is given here.
 */
package kd.tmc.fpm.common.enums;

/**
 * 余额科目的期初、期末标识
 */
public enum BeginOrEndMarkEnum {
    BEGIN_PERIOD("1"),
    END_TERM("2");

    private final String value;

    BeginOrEndMarkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
