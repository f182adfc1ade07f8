/*
 * Maps each detail field type to the code stored in detaildimtype and to a localized name. getName
 * returns the raw code only for a constant without a case.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细字段类型（fpm_detailplanfields.detaildimtype）
 */
public enum DetailDimTypeEnum {
    PLAN_AMOUNT("planamount"),
    /**
     * The constant name is spelled as it stands while the stored code is "counterpartytype"; code
     * that matches by constant name must use this exact spelling.
     */
    CONNTERPARTY_TYPE("counterpartytype"),
    COUNTERPARTY_NAME("counterpartyname");

    private final String value;

    DetailDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case PLAN_AMOUNT:
                return ResManager.loadKDString("计划金额", "DetailDimTypeEnum_0", "tmc-fpm-common");
            case CONNTERPARTY_TYPE:
                return ResManager.loadKDString("往来单位类型", "DetailDimTypeEnum_1", "tmc-fpm-common");
            case COUNTERPARTY_NAME:
                return ResManager.loadKDString("往来单位", "DetailDimTypeEnum_2", "tmc-fpm-common");
            default:
                return value;
        }
    }
}
