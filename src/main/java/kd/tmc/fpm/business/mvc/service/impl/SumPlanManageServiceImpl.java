/*
 * Loads a summary plan's report, wraps its template and data rows in a report data manager,
 * assigns one member to each page dimension, caches the manager for the page and returns it. The
 * org page dimension takes the plan's reporting org; the others take the first header-chosen
 * member inside their scope, else their first scope member.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.EvaluateAmtRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;

/**
 * 汇总编制单的加载：汇总编制表（originalreportids 的第一张）的模板与数据行；表页为汇总组织与各页面维的所选成员（未选时取第一个）
 */
public class SumPlanManageServiceImpl implements ISumPlanManageService {
    private final EvaluateAmtRepository repository = new EvaluateAmtRepository();

    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long sumPlanId, Long systemId, SumPlanHeader header, IFpmPageCacheService cacheService) {
        DynamicObject sumPlan = repository.loadSumPlan(sumPlanId);
        Report report = sumPlan == null ? null : repository.loadSumReport(sumPlan);
        // A missing plan, report, report id or template all end here with the localized error, and
        // nothing is cached.
        if (report == null || report.getId() == null || report.getTemplate() == null) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总编制单没有可加载的汇总编制表。", "SumPlanManageServiceImpl_0", "tmc-fpm-business"));
        }
        ReportTemplate template = report.getTemplate();
        ReportDataManagerV2 manager = new ReportDataManagerV2();
        manager.setReportId(report.getId());
        manager.setSystemId(systemId);
        manager.setReportTemplate(template);
        manager.setReportDataList(report.getReportDataList());
        // A null header means no choice, so each scoped non-org page dimension falls back to its
        // first scope member.
        List<Long> chosen = header == null ? null : header.getPageDimMemberIds();
        List<ReportCalcVal> pageVals = new ArrayList<>();
        List<Long> pageIds = new ArrayList<>();
        for (TemplateDim dim : template.getPageDimList()) {
            Long member;
            if (dim.getDimType() == DimensionType.ORG) {
                member = sumPlan.getLong("reportorg.id");
            } else if (dim.getMemberScope().isEmpty()) {
                // A non-org dimension with an empty scope gets no page value, so both page lists
                // can be shorter than the template's page dimensions while staying aligned with
                // each other.
                continue;
            } else {
                // The order of the chosen list decides: with chosen [7, 3] and scope [5, 3], 7
                // lies outside the scope and 3 is picked; with chosen [9] the fallback picks 5.
                member = chosen == null ? null : chosen.stream().filter(dim.getMemberScope()::contains).findFirst().orElse(null);
                member = member != null ? member : dim.getMemberScope().get(0);
            }
            ReportCalcVal val = new ReportCalcVal();
            val.setDimensionId(dim.getDimensionId());
            val.setDimType(dim.getDimensionNumber());
            val.setDimensionName(dim.getDimensionName());
            val.setValue(member);
            pageVals.add(val);
            pageIds.add(member);
        }
        manager.getCurrCalcModel().setPageCalcValList(pageVals);
        manager.getCurrCalcModel().setPageDimMemberIds(pageIds);
        // Only a successful load reaches the cache, under the controller's manager key.
        cacheService.put(ReportManageController.MANAGER_CACHE, manager);
        return FpmOperateResult.success(manager);
    }
}
