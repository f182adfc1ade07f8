/*
 * Maps the stored fund-flow codes "0" to "3" to constants and gives each a localized name.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 科目的资金流向（flow）：不限、流入、流出、余额
 */
public enum SubjectFlowType implements ITypeEnum {
    NONLIMIT("0"),
    INFLOW("1"),
    OUTFLOW("2"),
    BALANCE("3");

    private final String number;

    SubjectFlowType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // NONLIMIT is handled by the default branch, so a constant added without its own case
        // would also be shown as 不限.
        switch (this) {
            case INFLOW:
                return ResManager.loadKDString("流入", "SubjectFlowType_1", "tmc-fpm-business");
            case OUTFLOW:
                return ResManager.loadKDString("流出", "SubjectFlowType_2", "tmc-fpm-business");
            case BALANCE:
                return ResManager.loadKDString("余额", "SubjectFlowType_3", "tmc-fpm-business");
            default:
                return ResManager.loadKDString("不限", "SubjectFlowType_0", "tmc-fpm-business");
        }
    }
}
