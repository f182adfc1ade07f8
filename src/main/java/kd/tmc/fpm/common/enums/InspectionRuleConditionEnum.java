/*
 * Describes the six check conditions on the pre-occupation and actual-occupation entries of an
 * inspection configuration, and derives every related key from one base field name. Each accessor
 * appends a fixed suffix to that base field, so changing a field name changes the tag field, the
 * callback and cache key, and the cache keys for unavailable fields and functions all at once.
 * getByFieldName maps a display field back to its condition. getFormCaption supplies the localized
 * title for that condition's editor.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 巡检配置预占、实占分录上的六个检查条件。每个条件有显示字段、存放条件 JSON 的字段（_tag）、条件编辑界面的
 * 回调标识兼字段树页面缓存键（_real）及不可用字段、函数列表的页面缓存键
 */
public enum InspectionRuleConditionEnum {
    INSPECT_PRE("entry_preocp_inspectpre", false),
    CANCEL_PRE("entry_preocp_ispcnclpre", false),
    RELEASE_PRE("entry_preocp_isprlspre", false),
    INSPECT_ACTUAL("entry_actocp_inspectact", false),
    CANCEL_ACTUAL("entry_actocp_ispcnclact", false),
    RELEASE_ACTUAL("entry_actocp_isprlsact", false);

    private final String field;
    /**
     * Every constant passes false, so isHideAdvancePanel is false for all six conditions.
     */
    private final boolean hideAdvancePanel;

    InspectionRuleConditionEnum(String field, boolean hideAdvancePanel) {
        this.field = field;
        this.hideAdvancePanel = hideAdvancePanel;
    }

    public String getField() {
        return field;
    }

    /**
     * For example, INSPECT_PRE keeps its condition JSON in entry_preocp_inspectpre_tag.
     */
    public String getTagField() {
        return field + "_tag";
    }

    public String getRealField() {
        return field + "_real";
    }

    public String getNotFoundStrKey() {
        return field + "_nonfields";
    }

    public String getFunctionTypes() {
        return field + "_functiontypes";
    }

    public boolean isHideAdvancePanel() {
        return hideAdvancePanel;
    }

    public String getFormCaption() {
        switch (this) {
            case INSPECT_PRE:
                return ResManager.loadKDString("预占检查条件", "InspectionRuleConditionEnum_0", "tmc-fpm-common");
            case CANCEL_PRE:
                return ResManager.loadKDString("取消预占检查条件", "InspectionRuleConditionEnum_1", "tmc-fpm-common");
            case RELEASE_PRE:
                return ResManager.loadKDString("释放预占检查条件", "InspectionRuleConditionEnum_2", "tmc-fpm-common");
            case INSPECT_ACTUAL:
                return ResManager.loadKDString("实占检查条件", "InspectionRuleConditionEnum_3", "tmc-fpm-common");
            case CANCEL_ACTUAL:
                return ResManager.loadKDString("取消实占检查条件", "InspectionRuleConditionEnum_4", "tmc-fpm-common");
            default:
                return ResManager.loadKDString("释放实占检查条件", "InspectionRuleConditionEnum_5", "tmc-fpm-common");
        }
    }

    /** The condition shown in this field; null for any other field. */
    public static InspectionRuleConditionEnum getByFieldName(String fieldName) {
        // The stored field is the receiver of equals, so a null name matches nothing and returns
        // null instead of throwing.
        for (InspectionRuleConditionEnum condition : values()) {
            if (condition.field.equals(fieldName)) {
                return condition;
            }
        }
        return null;
    }
}
