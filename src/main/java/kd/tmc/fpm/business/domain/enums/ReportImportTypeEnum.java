/*
 * Holds the two import-mode codes, "single" and "batch", read through getCode.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 编制单引入方式：单张引入、批量引入
 */
public enum ReportImportTypeEnum {
    IMPORT_SINGLE("single"),
    IMPORT_BATCH("batch");

    private final String code;

    ReportImportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
