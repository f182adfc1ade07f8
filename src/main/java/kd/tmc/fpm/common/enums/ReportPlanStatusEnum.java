/*
 * Lists the plan statuses of a report bill with their one-letter codes and localized names.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编报单据的计划状态（fpm_report.planstatus），与 ReportStatus 同一编码
 */
public enum ReportPlanStatusEnum {
    /**
     * Declaration order differs from code order: REPORTING is C and EFFECTIVE is B. Sorting by
     * constant and sorting by code therefore give different orders.
     */
    INEFFECTIVE("A"),
    REPORTING("C"),
    EFFECTIVE("B"),
    BEBACK("D");

    private final String value;

    ReportPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Every declared constant has its own case here.
        switch (this) {
            case INEFFECTIVE:
                return ResManager.loadKDString("未生效", "ReportPlanStatusEnum_0", "tmc-fpm-common");
            case REPORTING:
                return ResManager.loadKDString("编报中", "ReportPlanStatusEnum_1", "tmc-fpm-common");
            case EFFECTIVE:
                return ResManager.loadKDString("已生效", "ReportPlanStatusEnum_2", "tmc-fpm-common");
            case BEBACK:
                return ResManager.loadKDString("已退回", "ReportPlanStatusEnum_3", "tmc-fpm-common");
            default:
                return value;
        }
    }
}
