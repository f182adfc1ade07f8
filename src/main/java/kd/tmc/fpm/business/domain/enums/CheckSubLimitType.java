/*
 * Two ways of checking subordinate limits when summarizing, with codes 1 and 2 and names resolved
 * by resource key in tmc-fpm-business.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总参数中下级额度的校验方式（fpm_summaryconfig 分录 sum_ischecksublimit），编码同 SummaryConfigCheckSubLimitEnum
 */
public enum CheckSubLimitType implements ITypeEnum {
    ONLY_SUM_AUDIT("1", "仅汇总审核", "CheckSubLimitType_0"),
    SUM_AND_CHECK_MAIN_LIMIT("2", "汇总并校验上级额度", "CheckSubLimitType_1");

    private final String number;
    private final String name;
    private final String resKey;

    CheckSubLimitType(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fpm-business");
    }
}
