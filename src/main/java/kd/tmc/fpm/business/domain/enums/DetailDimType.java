package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度的类型；编号同明细计划字段的明细维度类型（DetailDimTypeEnum）
 */
public enum DetailDimType {
    CONNTERPARTY_TYPE("counterpartytype"),
    COUNTERPARTY_NAME("counterpartyname"),
    PLAN_AMOUNT("planamount"),
    PLAN_DATE("plandate"),
    CUSTOM("custom");

    private final String number;

    DetailDimType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** 编号对应的类型，未知编号为 null */
    public static DetailDimType getDimsionByNumber(String number) {
        for (DetailDimType value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
