package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;

/**
 * 汇总编制的读取：汇总参数配置
 */
public interface ISumPlanRepository {

    /**
     * The summary configs of a system that cover one of the report types (all of them for an empty
     * set), ordered by number; only the enabled ones when onlyEnabled.
     */
    List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId, Set<Long> reportTypeIds, boolean onlyEnabled);
}
