/*
 * Lists the period control strategies with their stored values. The display name is not returned
 * as a string but produced by a small nested holder.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期间控制策略
 */
public enum PeriodControlStrategyEnum {
    CURRENT_CONTROL("current"),
    ACCUMULATE_CONTROL("accumulate"),
    DETAIL_PERIOD_CONTROL("detailperiod");

    private final String value;

    PeriodControlStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each call creates a new Name object, and the localized text is only obtained by calling
     * getDescription on it.
     */
    public Name getName() {
        return new Name(this);
    }

    /**
     * 策略的显示名称
     */
    public static class Name {
        /**
         * This field is set only through the package-private constructor, which getName calls with
         * this.
         */
        private final PeriodControlStrategyEnum strategy;

        Name(PeriodControlStrategyEnum strategy) {
            this.strategy = strategy;
        }

        public String getDescription() {
            // DETAIL_PERIOD_CONTROL takes the default branch.
            switch (strategy) {
                case CURRENT_CONTROL:
                    return ResManager.loadKDString("当期控制", "PeriodControlStrategyEnum_0", "tmc-fpm-common");
                case ACCUMULATE_CONTROL:
                    return ResManager.loadKDString("累计控制", "PeriodControlStrategyEnum_1", "tmc-fpm-common");
                default:
                    return ResManager.loadKDString("明细期间控制", "PeriodControlStrategyEnum_2", "tmc-fpm-common");
            }
        }
    }
}
