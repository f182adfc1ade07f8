package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度（明细计划字段 fpm_detailplanfields.detaildimtype）的类型
 */
public enum DetailDimType {
    CONNTERPARTY_TYPE("counterpartytype"),
    COUNTERPARTY_NAME("counterpartyname"),
    PLAN_AMOUNT("planamount"),
    PLAN_DATE("plandate"),
    REMARK("remark"),
    CUSTOM("custom");

    private final String number;

    DetailDimType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The type with this number; null for an unknown number. */
    public static DetailDimType getDimsionByNumber(String number) {
        for (DetailDimType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
