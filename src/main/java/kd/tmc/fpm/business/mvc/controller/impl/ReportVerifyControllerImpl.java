/*
 * Checks one report's amounts against the enabled check rules of its body system, and reports
 * failures through the view. loadRule must run first: it filters the rules and stores them under
 * the report id, and ruleCheck reads only that stored list, so a report never passed to loadRule
 * checks no rules and passes. ruleCheck rebuilds the plan-change adjustments in pendingAdjust,
 * lays the page's unsaved amounts over the loaded report when the page shows it, and then sums
 * each rule's two sides with sum. Failed rules become notify DTOs shown in a result dialog, and on
 * commit the operation is cancelled.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyDataRelTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;

/**
 * 编制单的数据校验。规则（fpm_reportcheckrule）适用于同一体系、其编报类型含单据的编报类型、且（勾选模板校验时）模板在范围内的单据；
 * 每条规则把校验维度成员下的取数（计划额度、实际执行额或占用额）之和，与被校验维度成员下的取数之和按数据关系比较。
 * 表内校验两边都取本单据，表间校验右边取同一编报主体在被校验编报类型下的单据。单据数据为其主维度分录（maindimentry）的行。
 */
public class ReportVerifyControllerImpl implements IReportVerifyController {
    private static final Log logger = LogFactory.getLog(ReportVerifyControllerImpl.class);
    /**
     * Value of a rule's checktype that takes the right side from other reports; any other value
     * compares the report with itself.
     */
    private static final String INTER_TABLE = "2";

    private final IReportVerifyView view;
    /**
     * Written only by loadRule and read by ruleCheck; each loadRule call replaces the list for its
     * report id.
     */
    private final Map<Long, List<DynamicObject>> rulesByReport = new HashMap<>();
    /** The plan amounts an adjustment under check adds, by report data row id. */
    private final Map<Long, BigDecimal> pendingAdjust = new HashMap<>();

    /**
     * shownReportId stays null here, so every check through this instance must carry its own
     * report id.
     */
    public ReportVerifyControllerImpl(IReportVerifyView view) {
        this.view = view;
    }

    /** The report the page shows now: the one checked when a check names none. */
    private Long shownReportId;

    public ReportVerifyControllerImpl(IReportVerifyView view, Long shownReportId) {
        this.view = view;
        this.shownReportId = shownReportId;
    }

    /**
     * The DTO's own report id wins; the shown report only fills in when the DTO names none.
     */
    private Long reportOf(ReportRuleCheckDTO checkDTO) {
        return checkDTO.getReportId() == null ? shownReportId : checkDTO.getReportId();
    }

    /**
     * Loads the report, queries enabled rules of its body system with all fields, and keeps those
     * that fit; a report with no body system gets an empty list, and the method returns whether
     * any rule applies.
     */
    @Override
    public Boolean loadRule(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportOf(checkDTO), "fpm_report");
        List<DynamicObject> rules = new ArrayList<>();
        if (report != null && report.getDynamicObject("bodysys") != null) {
            QFilter filter = new QFilter("bodysysmanage", "=", report.getDynamicObject("bodysys").getPkValue())
                    .and(new QFilter("enable", "=", "1"));
            Object templateId = report.getDynamicObject("template") == null ? null : report.getDynamicObject("template").getPkValue();
            for (DynamicObject rule : loadWhole("fpm_reportcheckrule", filter)) {
                // The report type tested is the one on the check DTO, not a field read from the
                // loaded report.
                boolean typeFits = ids(rule.getDynamicObjectCollection("reporttype")).contains(checkDTO.getReportTypeId());
                // A rule with template checking off fits any template, including a report that has
                // none.
                boolean templateFits = !rule.getBoolean("templatecheck") || ids(rule.getDynamicObjectCollection("templaterange")).contains(templateId);
                if (typeFits && templateFits) {
                    rules.add(rule);
                }
            }
        }
        // Stored even when empty, so a rule list from an earlier call for the same report does not
        // survive.
        rulesByReport.put(reportOf(checkDTO), rules);
        return !rules.isEmpty();
    }

    /**
     * Order matters: pending adjustments and page data must be in place before any sum is taken,
     * since sum reads pendingAdjust and the report's entries.
     */
    @Override
    public void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportOf(checkDTO), "fpm_report");
        ReportDataManagerV2 manager = checkDTO.getReportManagerJson() == null ? null
                : JSON.parseObject(checkDTO.getReportManagerJson(), ReportDataManagerV2.class);
        // The page's manager is applied only when it belongs to the report under check, so page
        // amounts never leak into another report checked in a batch.
        boolean shown = manager != null && Objects.equals(manager.getReportId(), reportOf(checkDTO));
        loadPendingAdjust(checkDTO, shown);
        if (shown) {
            // the page's amounts, saved or not, are the ones checked for the report the page shows
            ReportManageController.applyData(report, manager.getReportDataList());
        }
        List<ReportVerifyRuleNotifyDTO> failed = new ArrayList<>();
        // With no stored rules the loop is skipped and the check counts as passed.
        for (DynamicObject rule : rulesByReport.getOrDefault(reportOf(checkDTO), Collections.emptyList())) {
            List<ReportVerifyRuleDimension> leftDims = dimensions(rule.getString("checkdimensionvalue_tag"));
            List<ReportVerifyRuleDimension> rightDims = dimensions(rule.getString("checkeddimensionvalue_tag"));
            // The checking side always sums this report alone, whatever the check type.
            BigDecimal left = sum(Collections.singletonList(report), leftDims, rule.getString("valueformulavalue_tag"));
            // For an inter-table rule with no matching reports the right side is an empty list and
            // sums to zero.
            List<DynamicObject> rightReports = INTER_TABLE.equals(rule.getString("checktype")) ? checkedReports(report, rule)
                    : Collections.singletonList(report);
            BigDecimal right = sum(rightReports, rightDims, rule.getString("valuedformulavalue_tag"));
            if (holds(left, right, rule.getString("dataverifyrel"))) {
                continue;
            }
            logger.info(String.format("report %s fails check rule %s: %s against %s", report.getString("billno"), rule.getString("number"), left, right));
            // Only the checking side's dimensions go into the notice.
            failed.add(notify(checkDTO, report, rule, left, right, leftDims));
        }
        if (failed.isEmpty()) {
            // A passed check inside a commit or batch commit stays silent and lets the operation
            // go on.
            if (!checkDTO.isFromCommit() && !checkDTO.isBatchCommit()) {
                view.showSuccessMessage(ResManager.loadKDString("数据校验通过。", "ReportVerifyControllerImpl_0", "tmc-fpm-business"));
            }
            return;
        }
        // 提交时校验不通过：本次提交取消，由提醒页面决定是否继续
        if (checkDTO.isFromCommit() || checkDTO.isBatchCommit()) {
            args.setCancel(true);
        }
        Map<String, String> params = new HashMap<>();
        // fromCommit is true for a batch commit too, while batchCommit tells the two apart.
        params.put("fromCommit", String.valueOf(checkDTO.isFromCommit() || checkDTO.isBatchCommit()));
        params.put("batchCommit", String.valueOf(checkDTO.isBatchCommit()));
        params.put("dataVerifyResult", JSON.toJSONString(failed));
        view.showVerifyResultDialog(params);
    }

    /**
     * Builds one failure notice; org and period come from the check DTO, and the subject,
     * currency, company and settlement-type ids from the given dimensions, each empty when no
     * dimension of that type is present.
     */
    private ReportVerifyRuleNotifyDTO notify(ReportRuleCheckDTO checkDTO, DynamicObject report, DynamicObject rule, BigDecimal left,
            BigDecimal right, List<ReportVerifyRuleDimension> dims) {
        ReportVerifyRuleNotifyDTO dto = new ReportVerifyRuleNotifyDTO();
        dto.setReportNumber(report.getString("billno"));
        dto.setOrgName(checkDTO.getOrgName());
        dto.setRuleId(rule.getLong("id"));
        dto.setCheckResult(String.valueOf(false));
        dto.setFromCommit(checkDTO.isFromCommit());
        // Only a checkeffect equal to the DISABLE code gives DISABLE; any other value, null
        // included, gives REPORT.
        dto.setCheckEffect(ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(rule.getString("checkeffect"))
                ? ReportVerifyCheckEffectEnum.DISABLE : ReportVerifyCheckEffectEnum.REPORT);
        dto.setLeftExpressResult(left);
        dto.setRightExpressResult(right);
        dto.setReportOrgDimensionId(Collections.singletonList(checkDTO.getOrgId()));
        dto.setPeriodDimensionId(Collections.singletonList(checkDTO.getReportPeriodId()));
        dto.setSubjectDimensionId(memberIds(dims, DimensionType.SUBJECTS));
        dto.setCurrencyDimensionId(memberIds(dims, DimensionType.CURRENCY));
        dto.setCompanyDimensionId(memberIds(dims, DimensionType.COMPANY));
        dto.setSettlementTypeDimensionId(memberIds(dims, DimensionType.SETTLEMENT_TYPE));
        return dto;
    }

    /**
     * A plan change is checked on the amounts it would leave: its adjusted amounts count as planned,
     * those typed on the page for the report it shows, saved or not.
     */
    private void loadPendingAdjust(ReportRuleCheckDTO checkDTO, boolean shown) {
        // Cleared first so adjustments from an earlier check never count in this one.
        pendingAdjust.clear();
        if (checkDTO.getDataSourceType() != ReportDataSourceType.REPORT_PLAN_CHANGE || checkDTO.getRecordId() == null) {
            return;
        }
        DynamicObject change = BusinessDataServiceHelper.loadSingle(checkDTO.getRecordId(), "fpm_reportplan_adjust");
        for (DynamicObject row : change.getDynamicObjectCollection("adjust_entryentity")) {
            BigDecimal amt = row.getBigDecimal("adjust_amt");
            // Several rows on one data row add up, nulls as zero: 100 and 50 for data row 7 give
            // 150.
            pendingAdjust.merge(row.getLong("adjust_reportdataid"), amt == null ? BigDecimal.ZERO : amt, BigDecimal::add);
        }
        // Unsaved page values are read only for the shown report and only when the view is a
        // plan-change page.
        if (!shown || !(view instanceof IPlanChangeManageView)) {
            return;
        }
        for (CacheCell cell : new CellDataSource(new FpmPageCacheService(((IPlanChangeManageView) view).getPageId())).getCells()) {
            Object value = cell.getValue();
            if (PlanChangeReferIndex.ADJUSTAMT.getValue().equals(cell.getMetricField()) && cell.getDataId() != null) {
                // A page value replaces the saved sum rather than adding to it: saved 150 and
                // typed 80 give 80; blank gives zero, and non-numeric text throws
                // NumberFormatException.
                pendingAdjust.put(((Number) cell.getDataId()).longValue(), value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim()));
            }
        }
    }

    /** The reports of the same org in the rule's checked report type. */
    private List<DynamicObject> checkedReports(DynamicObject report, DynamicObject rule) {
        DynamicObject checkedType = rule.getDynamicObject("checkedreporttype");
        // Without a checked type or an org the right side has no reports and sums to zero.
        if (checkedType == null || report.getDynamicObject("reportorg") == null) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("reportorg", "=", report.getDynamicObject("reportorg").getPkValue())
                .and(new QFilter("reportperiod.reporttype", "=", checkedType.getPkValue()));
        List<DynamicObject> out = new ArrayList<>();
        Collections.addAll(out, loadWhole("fpm_report", filter));
        return out;
    }

    /** The entity's objects that pass the filter, with all their fields and entries. */
    private static DynamicObject[] loadWhole(String entity, QFilter filter) {
        // A first load fetches only ids, and a second loads those ids with the full entity type so
        // entries such as maindimentry are filled.
        Object[] pks = Arrays.stream(BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter}))
                .map(DynamicObject::getPkValue).toArray();
        return BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(entity));
    }

    /** The sum of the formula's amount over the data rows of the reports that lie under the dimensions' members. */
    private BigDecimal sum(List<DynamicObject> reports, List<ReportVerifyRuleDimension> dims, String formula) {
        ReportValueFormulaTypeEnum type = ReportValueFormulaTypeEnum.get(formula);
        // ACTUAL_AMOUNT reads realamt, LOCK_AMOUNT reads lockamt, and any other formula type reads
        // planamt.
        String field = type == ReportValueFormulaTypeEnum.ACTUAL_AMOUNT ? "realamt" : type == ReportValueFormulaTypeEnum.LOCK_AMOUNT ? "lockamt" : "planamt";
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject report : reports) {
            for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                // allMatch over an empty dimension list is true, so a side with no dimensions sums
                // every row.
                if (dims.stream().allMatch(dim -> under(memberOf(report, row, dim.getDimsionEnums()), dim))) {
                    BigDecimal amount = row.getBigDecimal(field);
                    // Pending adjustments count only for plan amounts: planamt 200 with a pending
                    // 30 gives 230, and a null planamt with 30 gives 30.
                    if ("planamt".equals(field) && pendingAdjust.containsKey(row.getLong("id"))) {
                        amount = pendingAdjust.get(row.getLong("id")).add(amount == null ? BigDecimal.ZERO : amount);
                    }
                    total = total.add(amount == null ? BigDecimal.ZERO : amount);
                }
            }
        }
        return total;
    }

    /**
     * Org and period come from the report header, the other types from the data row; null or any
     * other type gives null, which under rejects whenever the dimension lists members.
     */
    private DynamicObject memberOf(DynamicObject report, DynamicObject row, DimensionType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case ORG:
                return report.getDynamicObject("reportorg");
            case PERIOD:
                return report.getDynamicObject("reportperiod");
            case SUBJECTS:
                return row.getDynamicObject("subjectmem");
            case CURRENCY:
                return row.getDynamicObject("currencymem");
            case COMPANY:
                return row.getDynamicObject("companymem");
            case SETTLEMENT_TYPE:
                return row.getDynamicObject("settletypemem");
            default:
                return null;
        }
    }

    /** Whether the member is one of the dimension's members or lies below one of them; a dimension with no members takes every row. */
    private boolean under(DynamicObject member, ReportVerifyRuleDimension dim) {
        List<Object> wanted = dim.getMemberParams() == null ? Collections.emptyList()
                : dim.getMemberParams().stream().map(ReportVerifyRuleDimensionMember::getDimensionMemberId).collect(Collectors.toList());
        if (wanted.isEmpty()) {
            return true;
        }
        // Walks up the parent chain one stored member at a time, comparing ids as strings so
        // numeric and text ids match: member 30 with parent 20 matches a wanted 20 on the second
        // pass.
        Object id = member == null ? null : member.getPkValue();
        while (id != null) {
            String text = String.valueOf(id);
            if (wanted.stream().anyMatch(w -> Objects.equals(String.valueOf(w), text))) {
                return true;
            }
            // Each level costs one load per row tested, and the walk stops at a member with no
            // parent or one not found.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "fpm_member");
            DynamicObject parent = stored == null ? null : stored.getDynamicObject("parent");
            id = parent == null ? null : parent.getPkValue();
        }
        return false;
    }

    /**
     * compareTo ignores scale, so 1.0 and 1.00 are equal; any relation the enum maps to none of
     * the listed operators is checked as equality.
     */
    private static boolean holds(BigDecimal left, BigDecimal right, String relation) {
        int cmp = left.compareTo(right);
        switch (ReportVerifyDataRelTypeEnum.getValueByCode(relation)) {
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            case "!=":
                return cmp != 0;
            default:
                return cmp == 0;
        }
    }

    private static List<ReportVerifyRuleDimension> dimensions(String json) {
        // Null or blank JSON gives an empty list, which in sum means that side takes every row.
        List<ReportVerifyRuleDimension> dims = json == null || json.trim().isEmpty() ? null : JSON.parseArray(json, ReportVerifyRuleDimension.class);
        return dims == null ? Collections.emptyList() : dims;
    }

    private static List<Object> memberIds(List<ReportVerifyRuleDimension> dims, DimensionType type) {
        // Joins the member ids of every dimension of the type, in list order, skipping dimensions
        // whose member list is null.
        return dims.stream().filter(dim -> dim.getDimsionEnums() == type && dim.getMemberParams() != null)
                .flatMap(dim -> dim.getMemberParams().stream()).map(ReportVerifyRuleDimensionMember::getDimensionMemberId)
                .collect(Collectors.toList());
    }

    private static List<Object> ids(Iterable<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // An entry that holds its reference under fbasedataid gives that reference's id;
            // otherwise the entry's own id is used.
            DynamicObject ref = row.getDynamicObject("fbasedataid");
            ids.add(ref == null ? row.getPkValue() : ref.getPkValue());
        }
        return ids;
    }
}
