/*
 * Maps the eight stored period-type numbers to constants. It has no shown-name method and does not
 * implement ITypeEnum, so lookup goes through its own getByNumber.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 期间类型，编号与编报周期（fpm_orgreporttype.orgreportcycle）一致
 */
public enum PeriodType {
    YEAR("year"),
    HALF_YEAR("halfyear"),
    QUARTER("quarter"),
    MONTH("month"),
    TEN_DAY("ten"),
    MONTH_WEEK("week"),
    YEAR_WEEK("yearweek"),
    DAY("day");

    private final String number;

    PeriodType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The type with this number; null for an unknown number. */
    public static PeriodType getByNumber(String number) {
        // The match is exact and case-sensitive and a null number gives null; for example "ten"
        // returns TEN_DAY and "Ten" returns null.
        for (PeriodType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
