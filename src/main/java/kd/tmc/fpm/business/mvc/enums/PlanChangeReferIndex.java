/*
 * Lists the reference columns of a plan adjustment. Each constant pairs an adjust data type member
 * code with a flag saying whether a person may tick it. getName returns the localized header text
 * through ResManager. getIsChoiceReferIndex filters the constants on that flag.
 */
package kd.tmc.fpm.business.mvc.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划调整的参考指标：值为调整数据类型维度（AdjustDataType）成员的编码，名称是表头列的显示文字。
 * 当前计划额、调整额、调整后固定显示，其余可在“参考调整项”中勾选。
 */
public enum PlanChangeReferIndex {
    CURRENTPLANAMT("CurrentPlanAmt", false),
    ADJUSTAMT("AdjustAmt", false),
    AFTERADJUSTAMT("AfterAdjustAmt", false),
    PLANAMT("PlanAmt", true),
    LOCKAMT("LockAmt", true),
    REALAMT("RealAmt", true),
    AVAILABLEAMT("AvailableAmt", true),
    ADJUSTEDAVAILABLEAMT("AdjustedAvailableAmt", true);

    private final String value;
    /**
     * True marks a constant offered in the tickable list; false marks a fixed column.
     */
    private final boolean choice;

    PlanChangeReferIndex(String value, boolean choice) {
        this.value = value;
        this.choice = choice;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The default branch gives ADJUSTEDAVAILABLEAMT its label. A new constant without its own
        // case would get that label too.
        switch (this) {
            case CURRENTPLANAMT:
                return ResManager.loadKDString("当前计划额", "PlanChangeReferIndex_0", "tmc-fpm-business");
            case ADJUSTAMT:
                return ResManager.loadKDString("调整额", "PlanChangeReferIndex_1", "tmc-fpm-business");
            case AFTERADJUSTAMT:
                return ResManager.loadKDString("调整后", "PlanChangeReferIndex_2", "tmc-fpm-business");
            case PLANAMT:
                return ResManager.loadKDString("资金计划", "PlanChangeReferIndex_3", "tmc-fpm-business");
            case LOCKAMT:
                return ResManager.loadKDString("锁定额", "PlanChangeReferIndex_4", "tmc-fpm-business");
            case REALAMT:
                return ResManager.loadKDString("实际额", "PlanChangeReferIndex_5", "tmc-fpm-business");
            case AVAILABLEAMT:
                return ResManager.loadKDString("可用额", "PlanChangeReferIndex_6", "tmc-fpm-business");
            default:
                return ResManager.loadKDString("调整后可用额", "PlanChangeReferIndex_7", "tmc-fpm-business");
        }
    }

    /** The items a person may tick as reference columns, in display order. */
    public static List<PlanChangeReferIndex> getIsChoiceReferIndex() {
        List<PlanChangeReferIndex> items = new ArrayList<>();
        // values() runs in declaration order, so the result is PlanAmt, LockAmt, RealAmt,
        // AvailableAmt, AdjustedAvailableAmt. A new list is built on each call.
        for (PlanChangeReferIndex item : values()) {
            if (item.choice) {
                items.add(item);
            }
        }
        return items;
    }
}
