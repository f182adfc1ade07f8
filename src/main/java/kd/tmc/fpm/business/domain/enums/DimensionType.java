package kd.tmc.fpm.business.domain.enums;

/**
 * 维度类型，编号与维度的基础资料类型（fpm_dimension.basedata）一致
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

    /** The type with this number; null for an unknown number. */
    public static DimensionType getDimsionByNumber(String number) {
        for (DimensionType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
