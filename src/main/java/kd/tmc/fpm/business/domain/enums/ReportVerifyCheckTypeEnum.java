/*
 * Holds the two check-type codes "1" and "2", read through getCode.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 报表校验类型：表内数据校验或表间数据校验（fpm_reportcheckrule.checktype）
 */
public enum ReportVerifyCheckTypeEnum {
    IN_TABLE("1"),
    BETWEEN_TABLE("2");

    private final String code;

    ReportVerifyCheckTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
