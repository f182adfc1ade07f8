package kd.tmc.fpm.common.enums;

/**
 * 周起始日
 */
public enum WeekEnum {
    /**
     * Codes run from 1 for Monday to 7 for Sunday, the numbering java.time.DayOfWeek uses.
     */
    Monday("1"), Tuesday("2"), Wednesday("3"), Thursday("4"), Friday("5"), Saturday("6"), Sunday("7");

    private final String code;

    WeekEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The day with this code; null for an unknown or empty code. */
    public static WeekEnum getWeekEnumByCode(String code) {
        // Exact match; "01" or null gives null.
        for (WeekEnum day : values()) {
            if (day.code.equals(code)) {
                return day;
            }
        }
        return null;
    }
}
