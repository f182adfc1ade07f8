/*
 * Lists how a summary configuration entry checks subordinate limits: audit the summary only, or
 * summarize and also check the parent limit.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总参数分录的下级额度校验方式（fpm_summaryconfig.treeentryentity.sum_ischecksublimit）
 */
public enum SummaryConfigCheckSubLimitEnum {
    ONLY_SUM_AUDIT("1"),
    SUM_AND_CHECK_MAIN_LIMIT("2");

    private final String value;

    SummaryConfigCheckSubLimitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Any constant other than ONLY_SUM_AUDIT gets the second caption.
        if (this == ONLY_SUM_AUDIT) {
            return ResManager.loadKDString("仅汇总审核", "SummaryConfigCheckSubLimitEnum_0", "tmc-fpm-common");
        }
        return ResManager.loadKDString("汇总并校验上级额度", "SummaryConfigCheckSubLimitEnum_1", "tmc-fpm-common");
    }
}
