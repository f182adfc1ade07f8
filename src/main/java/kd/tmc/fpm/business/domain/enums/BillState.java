/*
 * Bill states with the codes A, B and C, localized names and a lookup from code to constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态
 */
public enum BillState implements ITypeEnum {
    STAGE("A"),
    COMMITTED("B"),
    AUDITED("C");

    private final String number;

    BillState(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        switch (this) {
            case STAGE:
                return ResManager.loadKDString("暂存", "BillState_0", "tmc-fpm-business");
            case COMMITTED:
                return ResManager.loadKDString("已提交", "BillState_1", "tmc-fpm-business");
            case AUDITED:
                return ResManager.loadKDString("已审核", "BillState_2", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static BillState getByNumber(String number) {
        // Null or empty codes also give null, and a lowercase a matches nothing.
        return ITypeEnum.getByNumber(number, BillState.class);
    }
}
