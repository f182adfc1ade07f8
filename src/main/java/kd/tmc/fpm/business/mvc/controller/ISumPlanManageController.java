/*
 * Declares the summary plan sheet's actions, including a load mode, reading back the data manager
 * kept in the page cache, counting lower bills, internal offset, and releasing the cache.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.common.enums.SumPlanLoadType;

/**
 * 汇总编制单：加载或刷新汇总编制表，下级单据计数，内部抵消，释放页面缓存
 */
public interface ISumPlanManageController {

    void load(Long sumPlanId, Long systemId, SumPlanLoadType loadType);

    IReportDataManagerV2 getManagerFromCache();

    void countSumPlan(Long sumPlanId);

    void interiorOffset(Long sumPlanId);

    void release();
}
