/*
 * Bill status codes A, B and C without names; SAVE and STAGE share A, so a stored A fits either
 * one.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 单据（及基础资料）状态
 */
public enum BillStatus {
    /** 暂存 */
    SAVE("A"),
    /** 暂存（调整单的说法） */
    STAGE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDITED("C");

    private final String code;

    BillStatus(String code) {
        this.code = code;
    }

    public String getNumber() {
        return code;
    }
}
