/*
 * Maps the summary-type codes "1" and "2" to constants with localized names.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总编制的汇总类型（summarytype）：计划编制汇总、计划调整汇总
 */
public enum SumPlanSumType implements ITypeEnum {
    REPORTPLAN("1"),
    CHANGEPLAN("2");

    private final String number;

    SumPlanSumType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // Only CHANGEPLAN gets 计划调整汇总; every other constant falls through to 计划编制汇总.
        if (this == CHANGEPLAN) {
            return ResManager.loadKDString("计划调整汇总", "SumPlanSumType_1", "tmc-fpm-business");
        }
        return ResManager.loadKDString("计划编制汇总", "SumPlanSumType_0", "tmc-fpm-business");
    }
}
