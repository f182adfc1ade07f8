/*
 * Adjustment types with their stored codes 1 to 3 and localized names read through ResManager.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划调整类型，编码存于调整单（fpm_reportplan_adjust.adjusttype）
 */
public enum AdjustType implements ITypeEnum {
    INCREASE("1"),
    DECREASE("2"),
    TRANSFER("3");

    private final String number;

    AdjustType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        switch (this) {
            case INCREASE:
                return ResManager.loadKDString("调增", "AdjustType_0", "tmc-fpm-business");
            case DECREASE:
                return ResManager.loadKDString("调减", "AdjustType_1", "tmc-fpm-business");
            // Only TRANSFER reaches this branch.
            default:
                return ResManager.loadKDString("调剂", "AdjustType_2", "tmc-fpm-business");
        }
    }
}
