/*
 * Loads the summary configs of one system from fpm_summaryconfig, optionally narrowed to given
 * report types and to enabled records, ordered by number. ConverterUtils turns them into
 * SumPlanParamConfig objects.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;

/**
 * 汇总编制的读取（fpm_summaryconfig）
 */
public class SumPlanRepository implements ISumPlanRepository {

    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId, Set<Long> reportTypeIds, boolean onlyEnabled) {
        QFilter filter = new QFilter("bodysys", "=", systemId);
        // A null or empty set applies no report-type narrowing, so configs of every report type in
        // the system match.
        if (reportTypeIds != null && !reportTypeIds.isEmpty()) {
            filter = filter.and("sumreporttype.fbasedataid.id", "in", reportTypeIds);
        }
        if (onlyEnabled) {
            // The enabled flag is compared as the string "1", not as a boolean.
            filter = filter.and("enable", "=", "1");
        }
        return ConverterUtils.convert(SumPlanParamConfig.class,
                Arrays.asList(BusinessDataServiceHelper.load("fpm_summaryconfig", "id", new QFilter[]{filter}, "number")), true);
    }
}
