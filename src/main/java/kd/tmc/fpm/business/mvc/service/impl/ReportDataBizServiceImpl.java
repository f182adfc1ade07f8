/*
 * Finds the collection bills (fpm_inoutcollect) that lie behind chosen report cells.
 * getSmartGetSourceIds takes either the given report or, through summedReports, every report of
 * the system and period that sits under the given org. It then loads the plan-report match rule
 * for collection bills that passes the enable filter. It keeps each bill linked to those reports
 * whose rule-mapped members fit at least one chosen cell, as tested by covers.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;

/**
 * 编制单数据的业务服务：来源单据为关联到本单据（entry_relateplanreportid）的收支采集单中，按计划编报取数规则映射到所选单元格维度组合的单据；
 * 汇总方案（未指定编制单）取其编报主体及下级主体在该期间的编制单。
 */
public class ReportDataBizServiceImpl implements IReportDataBizService {
    /** The main dimensions a data cell and a collection bill are matched on. */
    private static final List<DimensionType> CELL_DIMS = java.util.Arrays.asList(DimensionType.SUBJECTS, DimensionType.CURRENCY,
            DimensionType.COMPANY, DimensionType.SETTLEMENT_TYPE);

    @Override
    public FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam param) {
        List<Object> reportIds = param.getReportId() != null ? Collections.singletonList(param.getReportId()) : summedReports(param);
        // No report id and no summed reports, which includes a missing org or period, ends in an
        // error before anything else is loaded.
        if (reportIds.isEmpty()) {
            return FpmOperateResult.error(ResManager.loadKDString("未指定编制单。", "ReportDataBizServiceImpl_0", "tmc-fpm-business"));
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("fpm_matchrule", "id,bodysys,entryentity", new QFilter[]{
                new QFilter("businessbill", "=", "fpm_inoutcollect"), new QFilter("bodysys", "=", param.getSystemId()),
                new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()), new QFilter("enable", "=", "1")});
        // Bills are picked by an entry that links to any of the reports, then reloaded whole by id
        // so the rule can read their fields.
        QFilter filter = new QFilter("entryentity.entry_relateplanreportid", "in", reportIds);
        // The linked set drops a bill that is met twice and keeps first-seen order.
        Set<Long> ids = new LinkedHashSet<>();
        Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load("fpm_inoutcollect", "id", new QFilter[]{filter}))
                .map(DynamicObject::getPkValue).toArray();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("fpm_inoutcollect"))) {
            // Without a rule no bill's members can be mapped, so the result is an empty success,
            // not an error.
            Map<DimensionType, Long> members = rule == null ? null : GenerateControlExecLogParamHelper.dimensionValues(bill, rule);
            if (members != null && param.getReportDataList().stream().anyMatch(cell -> covers(cell, members))) {
                ids.add(bill.getLong("id"));
            }
        }
        return FpmOperateResult.success(new ArrayList<>(ids));
    }

    /** Whether the bill's members are those of the cell in each main dimension the cell has. */
    private static boolean covers(ReportData cell, Map<DimensionType, Long> members) {
        // A main dimension the cell has no key for is ignored; for example, a cell with only
        // subject S and currency C takes any bill of S and C, whatever its company or settlement
        // type.
        return CELL_DIMS.stream().allMatch(type -> !cell.getDimValMap().containsKey(type.getNumber())
                || Objects.equals(cell.getDimValMap().get(type.getNumber()), members.get(type)));
    }

    /** The reports a summary plan sums: those of its org and the orgs below it in its period. */
    private static List<Object> summedReports(SourceIdQueryParam param) {
        List<Object> reportIds = new ArrayList<>();
        if (param.getReportOrgId() == null || param.getReportPeriodId() == null) {
            return reportIds;
        }
        QFilter filter = new QFilter("bodysys", "=", param.getSystemId()).and(new QFilter("reportperiod", "=", param.getReportPeriodId()));
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", "id,reportorg", new QFilter[]{filter})) {
            DynamicObject org = report.getDynamicObject("reportorg");
            // Climbs the report org's parent chain one member load at a time until it reaches the
            // given org or runs out, comparing ids as text. A report of the given org itself
            // matches at once; for example, with the chain D to C to B and org B, a report of D is
            // kept after two steps.
            while (org != null && !Objects.equals(String.valueOf(org.getPkValue()), String.valueOf(param.getReportOrgId()))) {
                org = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "fpm_member").getDynamicObject("parent");
            }
            if (org != null) {
                reportIds.add(report.getPkValue());
            }
        }
        return reportIds;
    }
}
