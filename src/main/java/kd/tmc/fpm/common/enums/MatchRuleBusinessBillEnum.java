/*
 * Lists the business bills a match rule can target, keyed by entity code, with a lookup from code
 * back to constant.
 */
package kd.tmc.fpm.common.enums;

/**
 * 匹配规则支持的业务单据，编码为单据的实体编码
 */
public enum MatchRuleBusinessBillEnum {
    PAYMENT_ORDER("cas_paybill"),
    GENERATION_ORDER("cas_agentpaybill"),
    COLLECTION_ORDER("cas_recbill");

    private final String code;

    MatchRuleBusinessBillEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 编码对应的单据，非支持的单据为 null */
    public static MatchRuleBusinessBillEnum getEnumByCode(String code) {
        // A null or unsupported code falls through the loop and returns null.
        for (MatchRuleBusinessBillEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
