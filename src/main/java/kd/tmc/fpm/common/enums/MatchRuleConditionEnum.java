/*
 * Describes the abnormal condition and the apply condition of an execution fetch rule. Each
 * related key is derived by appending a fixed suffix to one base field name.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 执行取数规则上的两种条件：异常条件与应用条件。每种条件有显示字段、存放条件 JSON 的字段、条件编辑界面
 * 的回调标识（兼作字段树的页面缓存键）及不可用字段、函数列表的页面缓存键
 */
public enum MatchRuleConditionEnum {
    /**
     * Only APPLY_CONDITION sets hideAdvancePanel to true.
     */
    ABNORMAL_CONDITION("abnormalcondition", false),
    APPLY_CONDITION("applycondition", true);

    private final String field;
    private final boolean hideAdvancePanel;

    MatchRuleConditionEnum(String field, boolean hideAdvancePanel) {
        this.field = field;
        this.hideAdvancePanel = hideAdvancePanel;
    }

    public String getField() {
        return field;
    }

    public String getTagField() {
        return field + "_tag";
    }

    public String getRealField() {
        return field + "_real";
    }

    /**
     * For example, ABNORMAL_CONDITION gives abnormalcondition_nonfields.
     */
    public String getNotFundStrKey() {
        return field + "_nonfields";
    }

    public String getFunctionTypes() {
        return field + "_functiontypes";
    }

    public boolean isHideAdvancePanel() {
        return hideAdvancePanel;
    }

    public String getFormCaption() {
        // Any constant other than ABNORMAL_CONDITION gets the apply-condition caption.
        return this == ABNORMAL_CONDITION ? ResManager.loadKDString("异常条件设置", "MatchRuleConditionEnum_0", "tmc-fpm-common")
                : ResManager.loadKDString("应用条件设置", "MatchRuleConditionEnum_1", "tmc-fpm-common");
    }
}
