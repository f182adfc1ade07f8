/*
 * Declares the global parameter groups and the keys in each: GROUPS gives the groups, and groupMap
 * gives each group's keys.
 */
package kd.tmc.fpm.common.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 全局参数：每个分组的参数键，键同时是参数表单上的字段名
 */
public class GlobalConfigOperationProp {
    /** 异步同步与查询 */
    public static final String GROUP_MUTILSYNC = "mutilsync";

    public static final String[] GROUPS = {GROUP_MUTILSYNC};

    /**
     * A plain LinkedHashMap filled once at class load and kept in insertion order.
     */
    public static final Map<String, String[]> groupMap = new LinkedHashMap<>();

    static {
        groupMap.put(GROUP_MUTILSYNC, new String[]{"startmutilsync", "startmutilquery"});
    }
}
