package kd.tmc.fpm.business.domain.enums;

/**
 * 维度类型；编号即维度（fpm_dimension.basedata）与成员（dimtype）上存的编号
 */
public enum DimensionType {
    ORG("Org"),
    PERIOD("Period"),
    SUBJECTS("Subjects"),
    CURRENCY("Currency"),
    METRIC("Metric"),
    SETTLEMENT_TYPE("SettleType"),
    COMPANY("Company"),
    CUSTOM("Custom"),
    DETAILDIM("DetailDim");

    private final String number;

    DimensionType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isMetric() {
        return this == METRIC;
    }

    /** 编号对应的类型，未知编号为 null */
    public static DimensionType getDimsionByNumber(String number) {
        for (DimensionType value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
