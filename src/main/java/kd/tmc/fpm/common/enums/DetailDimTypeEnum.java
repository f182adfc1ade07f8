package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细计划字段的明细维度类型
 */
public enum DetailDimTypeEnum {
    CONNTERPARTY_TYPE("counterpartytype"),
    COUNTERPARTY_NAME("counterpartyname"),
    PLAN_AMOUNT("planamount");

    private final String value;

    DetailDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case CONNTERPARTY_TYPE:
                return ResManager.loadKDString("交易对手类型", "DetailDimTypeEnum_0", "tmc-fpm-common");
            case COUNTERPARTY_NAME:
                return ResManager.loadKDString("交易对手名称", "DetailDimTypeEnum_1", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("计划金额", "DetailDimTypeEnum_2", "tmc-fpm-common");
        }
    }
}
