/*
 * Declares one entry point that loads a summary plan for a system and header into the given page
 * cache service and returns the data manager inside an operate result.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

/**
 * 汇总编制单的加载：汇总编制表的模板、数据与当前表页，存入页面缓存
 */
public interface ISumPlanManageService {

    FpmOperateResult<IReportDataManagerV2> load(Long sumPlanId, Long systemId, SumPlanHeader header, IFpmPageCacheService cacheService);
}
