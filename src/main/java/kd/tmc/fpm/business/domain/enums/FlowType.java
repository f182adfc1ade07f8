/*
 * Flow directions of a subject with codes 0 to 3 and localized names.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 科目流向，编码与科目成员的流向（flow）一致
 */
public enum FlowType implements ITypeEnum {
    NONLIMIT("0"),
    INFLOW("1"),
    OUTFLOW("2"),
    BALANCE("3");

    private final String number;

    FlowType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        switch (this) {
            case INFLOW:
                return ResManager.loadKDString("流入", "FlowType_1", "tmc-fpm-business");
            case OUTFLOW:
                return ResManager.loadKDString("流出", "FlowType_2", "tmc-fpm-business");
            case BALANCE:
                return ResManager.loadKDString("余额", "FlowType_3", "tmc-fpm-business");
            default:
                // Covers NONLIMIT, whose resource key FlowType_0 matches its code 0.
                return ResManager.loadKDString("不限", "FlowType_0", "tmc-fpm-business");
        }
    }
}
