/*
 * Holds the single bill-head option of the link entity list, together with its localized display
 * name.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 执行取数规则联动实体下拉里单据头的显示
 */
public enum MatchRuleLinkEntityEnum {
    BILL_HEAD;

    public String getName() {
        return ResManager.loadKDString("单据头", "MatchRuleLinkEntityEnum_0", "tmc-fpm-common");
    }
}
