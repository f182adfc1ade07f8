package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划科目的流向
 */
public enum FlowEnum {
    INFLOW("inflow"),
    OUTFLOW("outflow"),
    BALANCE("balance"),
    NONLIMIT("nonlimit");

    private final String value;

    FlowEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case INFLOW:
                return ResManager.loadKDString("流入", "FlowEnum_0", "tmc-fpm-common");
            case OUTFLOW:
                return ResManager.loadKDString("流出", "FlowEnum_1", "tmc-fpm-common");
            case BALANCE:
                return ResManager.loadKDString("余额", "FlowEnum_2", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("不限", "FlowEnum_3", "tmc-fpm-common");
        }
    }
}
