/*
 * Filter-control plugin for the summary total list; all its behaviour comes from
 * FpmBaseFilterPlugin.
 */
package kd.tmc.fpm.formplugin.report;

import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

/**
 * 汇总测算总表过滤条件控制插件
 */
public class ReportPlanSumListFilter extends FpmBaseFilterPlugin {
    private static final String MODELID = "currModelId";
}
