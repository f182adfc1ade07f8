/*
 * Stores "0" for NOT_APPROVAL and "1" for APPROVED, read through getCode.
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支计划采集单的报批状态：是否已进入处置审批单并审批
 */
public enum InoutCollectApprovalStatusEnum {
    /** 未报批 */
    NOT_APPROVAL("0"),
    /** 已报批 */
    APPROVED("1");

    private final String code;

    InoutCollectApprovalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
