package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 取数关联实体：单据头或某个分录
 */
public enum MatchRuleLinkEntityEnum {
    /** 单据头 */
    BILL_HEAD;

    public String getName() {
        return ResManager.loadKDString("单据头", "MatchRuleLinkEntityEnum_0", "tmc-fpm-common");
    }
}
