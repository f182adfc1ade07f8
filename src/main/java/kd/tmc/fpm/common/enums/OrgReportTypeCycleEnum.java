/*
 * Lists the reporting cycles from year down to day, and uses their declaration order to find the
 * cycles finer than a given one.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 编报周期，由低频到高频排列
 */
public enum OrgReportTypeCycleEnum {
    YEAR("year"),
    HALFYEAR("halfyear"),
    QUARTER("quarter"),
    MONTH("month"),
    TEN("ten"),
    WEEK("week"),
    DAY("day");

    private final String value;

    OrgReportTypeCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static OrgReportTypeCycleEnum getByNumber(String number) {
        for (OrgReportTypeCycleEnum cycle : values()) {
            if (cycle.value.equals(number)) {
                return cycle;
            }
        }
        return null;
    }

    /** The cycles shorter than the given one. */
    public static List<OrgReportTypeCycleEnum> getHighFrequencyCycle(OrgReportTypeCycleEnum cycle) {
        // The result relies on ordinal, so reordering the constants changes it. For QUARTER,
        // ordinal 2, it returns MONTH, TEN, WEEK and DAY. A null cycle or DAY gives an empty list.
        List<OrgReportTypeCycleEnum> out = new ArrayList<>();
        for (OrgReportTypeCycleEnum value : values()) {
            if (cycle != null && value.ordinal() > cycle.ordinal()) {
                out.add(value);
            }
        }
        return out;
    }
}
