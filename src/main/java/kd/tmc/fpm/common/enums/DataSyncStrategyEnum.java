/*
 * Pairs each strategy for an already existing target bill with its stored code. getByValue maps a
 * code back by exact match and gives null for a null or unknown code, so callers must choose their
 * own fallback.
 */
package kd.tmc.fpm.common.enums;

/**
 * 智能采集时目标单已存在（按唯一值判断）的处理策略
 */
public enum DataSyncStrategyEnum {
    /** 更新已有的采集单 */
    UPDATE("1"),
    /** 丢弃本次采集的数据 */
    DISCARD("2");

    private final String value;

    DataSyncStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DataSyncStrategyEnum getByValue(String value) {
        for (DataSyncStrategyEnum strategy : values()) {
            if (strategy.value.equals(value)) {
                return strategy;
            }
        }
        return null;
    }
}
