package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细维度（fpm_detailplanfields.detaildimtype）
 */
public enum DetailDimType implements ITypeEnum {
    PLAN_AMOUNT("planamount"),
    CONNTERPARTY_TYPE("counterpartytype"),
    COUNTERPARTY_NAME("counterpartyname");

    private final String number;

    DetailDimType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        switch (this) {
            case PLAN_AMOUNT:
                return ResManager.loadKDString("计划金额", "DetailDimType_0", "tmc-fpm-business");
            case CONNTERPARTY_TYPE:
                return ResManager.loadKDString("往来单位类型", "DetailDimType_1", "tmc-fpm-business");
            case COUNTERPARTY_NAME:
                return ResManager.loadKDString("往来单位", "DetailDimType_2", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static DetailDimType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, DetailDimType.class);
    }

    /** The detail dimension with this number; null for an unknown number. */
    public static DetailDimType getDimsionByNumber(String number) {
        return getByNumber(number);
    }
}
