/*
 * Kinds of detail dimension with the codes stored on detail plan fields, including eight extension
 * slots from detailext1 to detailext8. Only PLAN_AMOUNT, CONNTERPARTY_TYPE and COUNTERPARTY_NAME
 * have localized names; the others show their code. Two lookups map a code back to a constant, and
 * getExtVal gives the entity a picker lists.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细维度（明细计划字段 fpm_detailplanfields.detaildimtype）的类型
 */
public enum DetailDimType implements ITypeEnum {
    CONNTERPARTY_TYPE("counterpartytype"),
    COUNTERPARTY_NAME("counterpartyname"),
    PLAN_AMOUNT("planamount"),
    PLAN_DATE("plandate"),
    REMARK("remark"),
    CUSTOM("custom"),
    BANK_CATE("bankcate"),
    BUSINESS_PARTNER("businesspartner"),
    CONTRACT_NO("contractno"),
    CONTRACT_NAME("contractname"),
    BANK_ACCOUNT("bankaccount"),
    EXTRA_1("detailext1"),
    EXTRA_2("detailext2"),
    EXTRA_3("detailext3"),
    EXTRA_4("detailext4"),
    EXTRA_5("detailext5"),
    EXTRA_6("detailext6"),
    EXTRA_7("detailext7"),
    EXTRA_8("detailext8");

    private final String number;

    DetailDimType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /** The type with this number; null for an unknown number. */
    public static DetailDimType getDimsionByNumber(String number) {
        // Compares each code with equals, so a null code matches nothing and returns null.
        for (DetailDimType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        switch (this) {
            case PLAN_AMOUNT:
                return ResManager.loadKDString("计划金额", "DetailDimType_0", "tmc-fpm-business");
            case CONNTERPARTY_TYPE:
                return ResManager.loadKDString("往来单位类型", "DetailDimType_1", "tmc-fpm-business");
            case COUNTERPARTY_NAME:
                return ResManager.loadKDString("往来单位", "DetailDimType_2", "tmc-fpm-business");
            default:
                // All other types, including the extension slots, show their code, for example
                // detailext3.
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static DetailDimType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, DetailDimType.class);
    }

    /** The entity a picker of the dimension lists: banks by category, business partners; else the number. */
    public String getExtVal() {
        // BANK_CATE gives bd_bankcate, BUSINESS_PARTNER gives bd_bizpartner, and CONTRACT_NO falls
        // through to contractno.
        return this == BANK_CATE ? "bd_bankcate" : this == BUSINESS_PARTNER ? "bd_bizpartner" : number;
    }
}
