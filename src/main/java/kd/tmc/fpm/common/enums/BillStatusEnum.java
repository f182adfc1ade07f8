/*
 * SAVE and STAGE share code "A", so any comparison by code treats them as the same status.
 */
package kd.tmc.fpm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDITED("C"),
    /** 暂存（汇总编制的读法） */
    STAGE("A");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
