/*
 * Checks finance plan data against execution records and writes the findings to an inspection log,
 * then repairs from that log. inspect loads the configuration, turns the header into date ranges
 * and builds the log. It runs one of three checks: report consistency, business bills against
 * execution records, or execution records whose bill is gone. It counts the error rows to set the
 * result, saves the log and may notify staff. repair reloads a log. For report scope it rewrites
 * every inconsistent report through consistent(report, true). Otherwise it rechecks the bills
 * named in the header and releases the named execution records whose bill is gone. It then sets
 * the log's repair result from the rows still pending.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionExecType;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.helper.InspectionConditionHelper;
import kd.tmc.fpm.common.enums.InspectionRuleConditionEnum;

/**
 * 数据巡检：按巡检配置检查业务单据与执行记录（fpm_executeplan）是否一致并写巡检日志（fpm_inspection_log），
 * 及按日志修复异常记录。
 * <p>
 * 业务单据巡检：配置的每行业务单据、每个检查对象（检查条件有值的，预占/实占检查总在其中）记一行结果明细；
 * 范围内（按创建时间）满足条件却没有该执行操作记录的单据为异常业务单据，有该操作记录而单据不满足条件的
 * 执行记录为链路异常。单据不存在巡检：范围内（按执行日期）未释放的执行记录，其业务单据已删除的为异常执行记录。
 */
public class InspectionController {
    private static final Log logger = LogFactory.getLog(InspectionController.class);
    /**
     * The inspection log entity, shared by inspect, repair and the member field values.
     */
    private static final String LOG = "fpm_inspection_log";
    private static final String EXEC_RECORD = "fpm_executeplan";

    /** Runs the inspection of the header's configuration and range, saves its log and returns the log id. */
    public Long inspect(InspectHeader header) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(header.getInspectionConfigId(), "fpm_inspection_config");
        if (config == null) {
            // A missing configuration throws before any log is built, so nothing is saved.
            throw new IllegalArgumentException(ResManager.loadKDString("巡检配置不存在或已删除。", "InspectionController_0", "tmc-fpm-business"));
        }
        InspectionType type = ITypeEnum.getByNumber(config.getString("inspectiontype"), InspectionType.class);
        InspectionScope scope = ITypeEnum.getByNumber(config.getString("inspectionscope"), InspectionScope.class);
        // Ranges are built first; every check filters its data with them.
        List<Date[]> ranges = ranges(header);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        // The id is generated up front because the bill number ends with it: "IL-", the run time
        // to the second, "-", then the id.
        log.set("id", DB.genGlobalLongId());
        log.set("billno", "IL-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + log.getPkValue());
        log.set("bodysys", config.getDynamicObject("bodysys"));
        log.set("inspection_config", config);
        log.set("inspectiontype", type.getNumber());
        log.set("inspectionscope", scope.getNumber());
        log.set("exectype", header.getExecType() == null ? null : header.getExecType().getNumber());
        log.set("startdate", header.getStartDate());
        log.set("enddate", header.getEndDate());
        log.set("exec_period_scope", members(log, "exec_period_scope", header.getPeriodScope()));
        log.set("exec_org_scope", members(log, "exec_org_scope", header.getOrgScope()));
        log.set("exectime", new Date());
        log.set("executor", RequestContext.get().getCurrUserId());
        Object systemId = config.getDynamicObject("bodysys").getPkValue();
        // A consistency-type configuration checks reports whatever its scope; otherwise bill scope
        // checks bills, and any other scope checks for deleted bills.
        if (type == InspectionType.EXEC_CONSISTENCY_INSPECTION || scope == InspectionScope.REPORT_INSPECTION) {
            inspectReports(log, systemId, ranges, header.getOrgScope());
        } else if (scope == InspectionScope.BILL_INSPECTION) {
            inspectBills(log, config, systemId, ranges);
        } else {
            inspectBillNotExist(log, systemId, ranges, header.getOrgScope());
        }
        // Errors are the rows of the four error entries; result detail rows are not counted.
        int errors = log.getDynamicObjectCollection("entry_error_bizinfo").size()
                + log.getDynamicObjectCollection("entry_exec_chainerror").size()
                + log.getDynamicObjectCollection("entry_exec_record").size()
                + log.getDynamicObjectCollection("entry_consistency_error").size();
        log.set("execresult", errors > 0 ? InspectionExecResult.EXCEPTION.getNumber() : InspectionExecResult.SUCCESS.getNumber());
        // The repair result is pending only when something was found, and left empty otherwise.
        log.set("repairresult", errors > 0 ? InspectionRepairResult.PENDING.getNumber() : null);
        log.set("execinfo", String.format(ResManager.loadKDString("发现异常%s项。", "InspectionController_2", "tmc-fpm-business"), errors));
        SaveServiceHelper.save(new DynamicObject[]{log});
        if (errors > 0) {
            // Staff are notified only after the log is saved, so the message can name its bill
            // number.
            notifyStaffs(config, log, errors);
        }
        logger.info("inspection " + config.getString("number") + " logged " + log.getString("billno") + " with " + errors + " errors");
        return (Long) log.getPkValue();
    }

    private void inspectBills(DynamicObject log, DynamicObject config, Object systemId, List<Date[]> ranges) {
        // Both configuration entries are walked in turn; pre tells the pre-occupation entry from
        // the actual one.
        for (String entry : new String[]{"entry_preoccupation", "entry_actualoccupation"}) {
            boolean pre = "entry_preoccupation".equals(entry);
            for (DynamicObject row : config.getDynamicObjectCollection(entry)) {
                DynamicObject bizObj = row.getDynamicObject(pre ? "entry_preocp_obj" : "entry_actocp_obj");
                // Rows without a business object are skipped.
                if (bizObj == null) {
                    continue;
                }
                // Loads the entity's bills and keeps those created inside any range.
                List<DynamicObject> bills = Arrays.stream(BusinessDataServiceHelper.load(bizObj.getString("number"), "id", null))
                        .filter(bill -> inRanges(bill.getDate("createtime"), ranges)).collect(Collectors.toList());
                for (InspectionRuleConditionEnum condition : InspectionRuleConditionEnum.values()) {
                    // A condition belongs to the pre-occupation side when its field starts with
                    // "entry_preocp"; only the current side's conditions are used.
                    if (condition.getField().startsWith("entry_preocp") != pre) {
                        continue;
                    }
                    String conditionJson = row.getString(condition.getTagField());
                    // The plain pre and actual checks run even without a condition; any other
                    // check runs only when its condition is filled.
                    boolean always = condition == InspectionRuleConditionEnum.INSPECT_PRE || condition == InspectionRuleConditionEnum.INSPECT_ACTUAL;
                    if (!always && (conditionJson == null || conditionJson.isEmpty())) {
                        continue;
                    }
                    // The condition's inspection target comes from targetOf, which maps by
                    // position.
                    inspectTarget(log, systemId, bizObj, row.getDynamicObject(pre ? "entry_preocp_matchrule" : "entry_actocp_matchrule"),
                            targetOf(condition), InspectionConditionHelper.expression(conditionJson), bills);
                }
            }
        }
    }

    private void inspectTarget(DynamicObject log, Object systemId, DynamicObject bizObj, DynamicObject matchRule,
                               InspectionTargetType target, String expression, List<DynamicObject> bills) {
        // One result detail row is written per target, even when no bill is in range.
        DynamicObject detail = log.getDynamicObjectCollection("entry_result_detail").addNew();
        Long detailId = DB.genGlobalLongId();
        detail.set("id", detailId);
        detail.set("e_detail_bizobj", bizObj);
        detail.set("e_detail_matchrule", matchRule);
        detail.set("e_detail_inspecttarget", target.getNumber());
        DynamicObject[] records = records(systemId, bizObj.getString("number"), target);
        // Bills that already have an execution record for this target.
        Set<Long> recorded = Arrays.stream(records).map(r -> r.getLong("bizbillid")).collect(Collectors.toSet());
        Set<Long> meeting = new HashSet<>();
        int missing = 0;
        for (DynamicObject bill : bills) {
            // Bills failing the condition are not counted as missing, but can still be flagged
            // below if they have a record.
            if (!InspectionConditionHelper.matches(expression, bill)) {
                continue;
            }
            meeting.add((Long) bill.getPkValue());
            if (!recorded.contains((Long) bill.getPkValue())) {
                // A bill that meets the condition but has no record becomes an error-bill row
                // linked to this detail.
                DynamicObject error = log.getDynamicObjectCollection("entry_error_bizinfo").addNew();
                error.set("id", DB.genGlobalLongId());
                error.set("a_resultentryid", detailId);
                error.set("a_bizbillid", bill.getPkValue());
                error.set("a_bizbillnumber", bill.getString("billno"));
                error.set("a_errorinfo", String.format(ResManager.loadKDString("单据满足%s检查条件，但不存在%s执行记录。",
                        "InspectionController_3", "tmc-fpm-business"), target.getName(), target.getName()));
                error.set("a_repairresult", InspectionRepairResult.PENDING.getNumber());
                missing++;
            }
        }
        Set<Long> billIds = bills.stream().map(b -> (Long) b.getPkValue()).collect(Collectors.toSet());
        int extra = 0;
        for (DynamicObject record : records) {
            Long billId = record.getLong("bizbillid");
            // Only records of bills inside the range are judged; a recorded bill in range that
            // failed the condition becomes a chain error.
            if (billIds.contains(billId) && !meeting.contains(billId)) {
                DynamicObject error = log.getDynamicObjectCollection("entry_exec_chainerror").addNew();
                error.set("id", DB.genGlobalLongId());
                error.set("b_resultentryid", detailId);
                error.set("b_execrecordid", record.getPkValue());
                error.set("b_execrecordnumber", record.getString("billno"));
                error.set("b_errorinfo", String.format(ResManager.loadKDString("存在%s执行记录，但业务单据不满足检查条件。",
                        "InspectionController_4", "tmc-fpm-business"), target.getName()));
                error.set("b_repairresult", InspectionRepairResult.PENDING.getNumber());
                extra++;
            }
        }
        // E.g. 10 bills meeting the condition, 2 missing records and 1 extra record mark the
        // detail as an exception and give the counts 10, 2 and 1.
        boolean exception = missing + extra > 0;
        detail.set("e_detail_inspectresult", exception ? InspectionExecResult.EXCEPTION.getNumber() : InspectionExecResult.SUCCESS.getNumber());
        detail.set("e_detail_repairreuslt", exception ? InspectionRepairResult.PENDING.getNumber() : null);
        detail.set("e_detail_info", String.format(ResManager.loadKDString("检查单据%1$s张，缺少执行记录%2$s张，不符执行记录%3$s条。",
                "InspectionController_5", "tmc-fpm-business"), meeting.size(), missing, extra));
    }

    private void inspectBillNotExist(DynamicObject log, Object systemId, List<Date[]> ranges, List<Long> orgScope) {
        // Only records with a non-zero actual amount are checked.
        QFilter filter = new QFilter("bodysys", "=", systemId).and("realamt", "!=", BigDecimal.ZERO);
        if (orgScope != null && !orgScope.isEmpty()) {
            filter.and("reportorg", "in", orgScope);
        }
        for (DynamicObject record : BusinessDataServiceHelper.load(EXEC_RECORD, "id", new QFilter[]{filter})) {
            DynamicObject billType = record.getDynamicObject("billbizetype");
            // A record is skipped when it has no bill type, its execution date is out of range, or
            // its bill still exists.
            if (billType == null || !inRanges(record.getDate("executedate"), ranges)
                    || QueryServiceHelper.exists(billType.getString("number"), record.getLong("bizbillid"))) {
                continue;
            }
            DynamicObject row = log.getDynamicObjectCollection("entry_exec_record").addNew();
            row.set("id", DB.genGlobalLongId());
            row.set("e_exec_record", record);
            row.set("e_exec_repairresult", InspectionRepairResult.PENDING.getNumber());
        }
    }

    /**
     * Repairs what the header names and records the run as a repair row with one detail row a bill
     * or execution record. A bill is repaired once its execution record exists or it no longer needs
     * one (deleted); writing the record itself is the plan control's work, so other bills stay failed.
     * An execution record whose bill is gone is released (its amount set to zero).
     */
    public void repair(RepairHeader header) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(header.getInspectionLogId(), LOG);
        if (log == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("巡检日志不存在或已删除。", "InspectionController_6", "tmc-fpm-business"));
        }
        // Each call adds one repair row; every detail row below points to it by repairId.
        DynamicObject repair = log.getDynamicObjectCollection("repair_entry").addNew();
        Long repairId = DB.genGlobalLongId();
        repair.set("id", repairId);
        repair.set("repair_time", new Date());
        repair.set("repair_user", TmcDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        // Report scope ignores the header's bill and record lists.
        if (header.getInspectionScope() == InspectionScope.REPORT_INSPECTION) {
            // the plan amounts of each inconsistent report are rewritten from its execution records
            int count = 0;
            for (DynamicObject error : log.getDynamicObjectCollection("entry_consistency_error")) {
                DynamicObject report = BusinessDataServiceHelper.loadSingle(error.getLong("e_cons_reportid"), "fpm_report");
                if (report != null) {
                    // The consistency result is ignored here; repair mode has already written the
                    // expected amounts into the rows.
                    consistent(report, true);
                    SaveServiceHelper.save(new DynamicObject[]{report});
                    // Only reports that still exist are rewritten and counted.
                    repairDetail(log, repairId, true).set("rdetail_billid", report.getPkValue());
                    count++;
                }
            }
            repair.set("repair_result", InspectionRepairResult.REPAIRED.getNumber());
            repair.set("repair_info", String.format(ResManager.loadKDString("修复%1$s项，失败%2$s项。", "InspectionController_9", "tmc-fpm-business"), count, 0));
            log.set("repairresult", InspectionRepairResult.REPAIRED.getNumber());
            SaveServiceHelper.save(new DynamicObject[]{log});
            return;
        }
        int failed = 0;
        for (ControlRepairInfo info : header.getControlRepairInfoList()) {
            // The log's result detail named by the header; it is null when the id is not in the
            // log.
            DynamicObject detail = row(log, "entry_result_detail", info.getLogDetailEntryId());
            Set<Long> recorded = Arrays.stream(records(log.getDynamicObject("bodysys").getPkValue(), info.getEntityType(), info.getInspectionTargetType()))
                    .map(r -> r.getLong("bizbillid")).collect(Collectors.toSet());
            for (ControlRepairInfo.LogBillInfo bill : info.getLogBillInfoList()) {
                // A bill counts as repaired when a record now exists or the bill is gone; e.g. a
                // bill still present without a record fails.
                boolean ok = recorded.contains(bill.getBillId()) || !QueryServiceHelper.exists(info.getEntityType(), bill.getBillId());
                DynamicObject error = row(log, "entry_error_bizinfo", bill.getEntryId());
                // The error row is marked only on success; without a matching row, only the repair
                // detail is written.
                if (ok && error != null) {
                    error.set("a_repairresult", InspectionRepairResult.REPAIRED.getNumber());
                }
                DynamicObject repairDetail = repairDetail(log, repairId, ok);
                repairDetail.set("rdetail_billid", bill.getBillId());
                repairDetail.set("rdetail_entitytype", info.getEntityType());
                // 0L stands in for the rule when the detail or its match rule is missing.
                repairDetail.set("rdetail_matchruleid", detail == null || detail.getDynamicObject("e_detail_matchrule") == null ? 0L
                        : detail.getDynamicObject("e_detail_matchrule").getPkValue());
                failed += ok ? 0 : 1;
            }
            // The detail is marked repaired only when no pending error-bill or chain-error row
            // points to it.
            if (detail != null && !pending(log, "entry_error_bizinfo", "a_resultentryid", "a_repairresult", detail.getPkValue())
                    && !pending(log, "entry_exec_chainerror", "b_resultentryid", "b_repairresult", detail.getPkValue())) {
                detail.set("e_detail_repairreuslt", InspectionRepairResult.REPAIRED.getNumber());
            }
        }
        for (Long recordId : header.getExecRecordIdList()) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, EXEC_RECORD);
            // A record is released only if its bill type is set and its bill is gone.
            if (record != null && record.getDynamicObject("billbizetype") != null
                    && !QueryServiceHelper.exists(record.getDynamicObject("billbizetype").getString("number"), record.getLong("bizbillid"))) {
                record.set("realamt", BigDecimal.ZERO);
                record.set("executeinfo", ResManager.loadKDString("业务单据已删除，额度已由数据修复释放。", "InspectionController_8", "tmc-fpm-business"));
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
            // The log row of this record is marked repaired and a success detail is written
            // whether or not it was released.
            for (DynamicObject row : log.getDynamicObjectCollection("entry_exec_record")) {
                if (Objects.equals(row.getLong("e_exec_record.id"), recordId)) {
                    row.set("e_exec_repairresult", InspectionRepairResult.REPAIRED.getNumber());
                }
            }
            repairDetail(log, repairId, true).set("rdetail_executerecordid", recordId);
        }
        // Only bills can fail; record releases never add to failed.
        repair.set("repair_result", failed == 0 ? InspectionRepairResult.REPAIRED.getNumber() : InspectionRepairResult.PENDING.getNumber());
        // The total is bills plus records: 3 bills and 2 records with 1 failure give 5 and 1.
        repair.set("repair_info", String.format(ResManager.loadKDString("修复%1$s项，失败%2$s项。", "InspectionController_9", "tmc-fpm-business"),
                header.getControlRepairInfoList().stream().mapToInt(i -> i.getLogBillInfoList().size()).sum() + header.getExecRecordIdList().size(), failed));
        // The log stays pending while any error-bill, chain-error or record row is pending;
        // consistency rows are not consulted here.
        boolean anyPending = pending(log, "entry_error_bizinfo", null, "a_repairresult", null)
                || pending(log, "entry_exec_chainerror", null, "b_repairresult", null)
                || pending(log, "entry_exec_record", null, "e_exec_repairresult", null);
        log.set("repairresult", anyPending ? InspectionRepairResult.PENDING.getNumber() : InspectionRepairResult.REPAIRED.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Logs the reports of the system (and org scope) whose period starts in the range and whose
     * amounts disagree with their execution records or whose parent subjects are not the sum of
     * their children.
     */
    private void inspectReports(DynamicObject log, Object systemId, List<Date[]> ranges, List<Long> orgScope) {
        QFilter filter = new QFilter("bodysys", "=", systemId);
        if (orgScope != null && !orgScope.isEmpty()) {
            filter.and("reportorg", "in", orgScope);
        }
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[]{filter})) {
            // A report is checked only if its period's start date falls in a range.
            if (inRanges(report.getDate("reportperiod.startdate"), ranges) && !consistent(report, false)) {
                DynamicObject row = log.getDynamicObjectCollection("entry_consistency_error").addNew();
                row.set("id", DB.genGlobalLongId());
                row.set("e_cons_reportid", report.getPkValue());
                row.set("e_cons_reporttype", report.getString("reportplantype"));
            }
        }
    }

    /**
     * Whether the report's main-dimension rows hold what they should, and with repair, sets them so:
     * a row no other row of the same cell hangs under holds the pre-occupied and actual amounts of the
     * live execution records that hold it; a parent subject's row holds the sum of its children's.
     */
    private static boolean consistent(DynamicObject report, boolean repair) {
        DynamicObjectCollection rows = report.getDynamicObjectCollection("maindimentry");
        Map<Long, BigDecimal[]> held = new HashMap<>();
        // Live execution records (deleteflag "0") holding any row of this report.
        QFilter filter = new QFilter("bodysys", "=", report.getLong("bodysys.id")).and("deleteflag", "=", "0")
                .and("hold_entryentity.hold_reportdataid", "in", rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        for (DynamicObject record : BusinessDataServiceHelper.load(EXEC_RECORD, "id", new QFilter[]{filter})) {
            for (DynamicObject hold : record.getDynamicObjectCollection("hold_entryentity")) {
                // sums[0] is the held pre-occupied amount and sums[1] the actual amount, keyed by
                // the held report row id.
                BigDecimal[] sums = held.computeIfAbsent(hold.getLong("hold_reportdataid"), id -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                sums[0] = sums[0].add(amount(hold, "hold_lockamt"));
                sums[1] = sums[1].add(amount(hold, "hold_actamt"));
            }
        }
        boolean same = true;
        // Tracks checked rows so a row reached both as a child and from the outer loop is judged
        // and repaired once.
        Set<Object> done = new HashSet<>();
        for (DynamicObject row : rows) {
            same &= consistent(row, rows, held, done, repair);
        }
        return same;
    }

    private static boolean consistent(DynamicObject row, DynamicObjectCollection rows, Map<Long, BigDecimal[]> held, Set<Object> done, boolean repair) {
        // A row already checked counts as consistent here; its own visit gave the real result.
        if (!done.add(row.getPkValue())) {
            return true;
        }
        // Children share the row's five cell dimensions and have a subject whose parent is the
        // row's subject.
        List<DynamicObject> children = rows.stream().filter(child -> child != row && sameCell(child, row) && child.getDynamicObject("subjectmem") != null
                && Objects.equals(child.getLong("subjectmem.parent.id"), row.getLong("subjectmem.id"))).collect(Collectors.toList());
        boolean same = true;
        BigDecimal[] expected = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject child : children) {
            // Children are checked first so that, when repairing, the sum below is taken from
            // their corrected amounts.
            same &= consistent(child, rows, held, done, repair);
            expected[0] = expected[0].add(amount(child, "lockamt"));
            expected[1] = expected[1].add(amount(child, "realamt"));
        }
        if (children.isEmpty()) {
            // A leaf is compared with what live records hold for it, or with zero when none hold
            // it; e.g. held 100 and 40 against a row of 100 and 30 is inconsistent, and repair
            // sets 40.
            expected = held.getOrDefault(row.getLong("id"), expected);
        }
        // compareTo ignores scale, so 1.0 and 1.00 are equal.
        if (amount(row, "lockamt").compareTo(expected[0]) == 0 && amount(row, "realamt").compareTo(expected[1]) == 0) {
            return same;
        }
        if (repair) {
            row.set("lockamt", expected[0]);
            row.set("realamt", expected[1]);
        }
        // A mismatch returns false even after the repair has set the amounts.
        return false;
    }

    private static boolean sameCell(DynamicObject one, DynamicObject other) {
        // The two rows are the same cell when org, currency, period, company and settlement type
        // match by id.
        return Arrays.stream(new String[]{"orgmem", "currencymem", "periodmem", "companymem", "settletypemem"})
                .allMatch(field -> Objects.equals(one.getLong(field + ".id"), other.getLong(field + ".id")));
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static DynamicObject repairDetail(DynamicObject log, Long repairId, boolean ok) {
        DynamicObject row = log.getDynamicObjectCollection("rdetail_entry").addNew();
        row.set("id", DB.genGlobalLongId());
        row.set("rdetail_repairid", repairId);
        row.set("rdetail_successflag", ok);
        return row;
    }

    private static boolean pending(DynamicObject log, String entry, String parentField, String resultField, Object parentId) {
        // A null parentField checks the whole entry; otherwise only rows pointing to parentId.
        return log.getDynamicObjectCollection(entry).stream()
                .filter(row -> parentField == null || Objects.equals(row.getLong(parentField), parentId))
                .anyMatch(row -> InspectionRepairResult.PENDING.getNumber().equals(row.getString(resultField)));
    }

    private static DynamicObject row(DynamicObject log, String entry, Object id) {
        return log.getDynamicObjectCollection(entry).stream().filter(row -> Objects.equals(row.getPkValue(), id)).findFirst().orElse(null);
    }

    /**
     * Loads the system's records of one bill type and execution operation, with only id, bill id
     * and number selected.
     */
    private static DynamicObject[] records(Object systemId, String entityType, InspectionTargetType target) {
        return BusinessDataServiceHelper.load(EXEC_RECORD, "id,bizbillid,billno", new QFilter[]{
                new QFilter("bodysys", "=", systemId), new QFilter("billbizetype", "=", entityType),
                new QFilter("planexecuteop", "=", target.getNumber())});
    }

    private static InspectionTargetType targetOf(InspectionRuleConditionEnum condition) {
        // Relies on the two enums listing their constants in the same order.
        return InspectionTargetType.values()[condition.ordinal()];
    }

    /** The date ranges of the run: the given days (whole end day) or the spans of the given periods. */
    private static List<Date[]> ranges(InspectHeader header) {
        List<Date[]> ranges = new ArrayList<>();
        // By period there is one range per period member; otherwise one range comes from the
        // header's dates.
        if (header.getExecType() == InspectionExecType.BY_PERIOD) {
            for (DynamicObject period : BusinessDataServiceHelper.load("fpm_member", "id,startdate,enddate",
                    new QFilter[]{new QFilter("id", "in", header.getPeriodScope())})) {
                ranges.add(new Date[]{period.getDate("startdate"), endOfDay(period.getDate("enddate"))});
            }
        } else {
            ranges.add(new Date[]{header.getStartDate(), endOfDay(header.getEndDate())});
        }
        return ranges;
    }

    private static Date endOfDay(Date date) {
        if (date == null) {
            return null;
        }
        // Moves the time to 23:59:59 on the same day so the end day counts whole; milliseconds are
        // kept from the input.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    private static boolean inRanges(Date date, List<Date[]> ranges) {
        // A null date is in no range; a null bound is open, and both bounds are inclusive.
        return date != null && ranges.stream().anyMatch(r -> (r[0] == null || !date.before(r[0])) && (r[1] == null || !date.after(r[1])));
    }

    private static DynamicObjectCollection members(DynamicObject log, String field, List<Long> ids) {
        // Empty or null ids give an empty multi-value field.
        List<DynamicObject> members = ids == null || ids.isEmpty() ? new ArrayList<>()
                : Arrays.asList(BusinessDataServiceHelper.load("fpm_member", "id,name", new QFilter[]{new QFilter("id", "in", ids)}));
        return TmcDataServiceHelper.generateMultiPropValue(LOG, field, members);
    }

    private static void notifyStaffs(DynamicObject config, DynamicObject log, int errors) {
        DynamicObjectCollection staffs = config.getDynamicObjectCollection("notifiedstaffs");
        // 处理方式为“仅记录”（1）时不通知，“记录并通知”（2）才通知
        if (!"2".equals(config.getString("handletype")) || staffs == null || staffs.isEmpty()) {
            return;
        }
        MessageInfo message = new MessageInfo();
        message.setTitle(String.format(ResManager.loadKDString("数据巡检【%1$s】发现异常%2$s项，请查看巡检日志%3$s。",
                "InspectionController_10", "tmc-fpm-business"), config.getString("name"), errors, log.getString("billno")));
        // Each notified staff row gives its user id from fbasedataid_id.
        message.setUserIds(staffs.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toList()));
        MessageCenterServiceHelper.sendMessage(message);
    }
}
