/*
 * Lists the period granularities a report can use, from half-year down to day, each with its
 * stored code and localized name.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编报类型（编报的期间粒度）
 */
public enum OrgReportTypeEnum {
    /**
     * The codes match those of OrgReportTypeCycleEnum, which also has a year cycle that is absent
     * here.
     */
    HALFYEAR("halfyear"),
    QUARTER("quarter"),
    MONTH("month"),
    TEN("ten"),
    WEEK("week"),
    DAY("day");

    private final String value;

    OrgReportTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // DAY is reached through the default branch, so it would also label any constant added
        // without its own case.
        switch (this) {
            case HALFYEAR:
                return ResManager.loadKDString("半年", "OrgReportTypeEnum_0", "tmc-fpm-common");
            case QUARTER:
                return ResManager.loadKDString("季", "OrgReportTypeEnum_1", "tmc-fpm-common");
            case MONTH:
                return ResManager.loadKDString("月", "OrgReportTypeEnum_2", "tmc-fpm-common");
            case TEN:
                return ResManager.loadKDString("旬", "OrgReportTypeEnum_3", "tmc-fpm-common");
            case WEEK:
                return ResManager.loadKDString("周", "OrgReportTypeEnum_4", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("日", "OrgReportTypeEnum_5", "tmc-fpm-common");
        }
    }
}
