/*
 * Lists the three ways a summary planning sheet can be loaded.
 */
package kd.tmc.fpm.common.enums;

/**
 * 汇总编制表的加载方式：首次加载、切换编制表（先释放已加载的）、刷新当前表页
 */
public enum SumPlanLoadType {
    LOAD,
    SWITCH,
    REFRESH
}
