/*
 * Serves the link-query views of a plan: limit rows, execution records grouped by business bill
 * and data row, and single execution records. loadLimitRecords reads audited reports of the
 * system, periods and orgs, keeps the main rows that pass hits, and gives their plan, locked,
 * actual and usable amounts in the requested unit. Both execution views work in two steps: a
 * before-load call lists only keys, and the load call rebuilds the same list and keeps just the
 * keys of the current page. Amounts are given in the system's standard currency and pass through
 * inUnit.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;

/**
 * 报表联查执行记录：额度为已审核编报单主维度分录的行（fpm_report.maindimentry），执行记录（fpm_executeplan）在其
 * hold_entryentity 中按数据行记下锁定额（预占为正、释放为负）与实际额（实占为正、释放为负）。
 */
public class ReportLinkExecRecordBizServiceImpl implements IReportLinkExecRecordBizService {

    /**
     * Reports are treated as limits only when their billstatus equals this value.
     */
    private static final String AUDITED = "C";

    @Override
    public FpmOperateResult<List<LimitRecordDTO>> loadLimitRecords(LinkExecRecordParamDTO param) {
        QFilter filter = new QFilter("bodysys", "=", param.getBodySystemId())
                .and("reportperiod.reporttype", "=", param.getReportTypeId())
                .and("reportperiod", "in", param.getPeriodIds())
                .and("reportorg", "in", param.getOrgIds())
                .and("billstatus", "=", AUDITED);
        // With a query scope set, only reports whose template type matches it are read.
        if (param.getPlanQueryScope() != null) {
            filter.and("template.templatetype", "=", param.getPlanQueryScope().getNumber());
        }
        // Loaded once per call; every record gets this same list, and the values list built below
        // follows its order.
        List<Dimension> dims = mainDimensions(param.getBodySystemId());
        Long baseCurrencyId = baseCurrencyId(param.getBodySystemId());
        List<LimitRecordDTO> records = new ArrayList<>();
        for (DynamicObject report : TmcDataServiceHelper.load("fpm_report", "id,reportorg,reportperiod,maindimentry", filter.toArray())) {
            for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                if (!hits(row, param)) {
                    continue;
                }
                LimitRecordDTO record = new LimitRecordDTO();
                record.setId(row.getLong("id"));
                record.setReportId(report.getLong("id"));
                record.setDimList(dims);
                // values[i] is the member id for dims[i], taken from the row or, for org and
                // period, from the report header.
                List<Object> values = new ArrayList<>(dims.size());
                for (Dimension dim : dims) {
                    values.add(memberId(report, row, dim.getDimType()));
                }
                record.setDimValList(values);
                BigDecimal plan = amount(row, "planamt");
                BigDecimal lock = amount(row, "lockamt");
                BigDecimal act = amount(row, "realamt");
                record.setPlanAmt(inUnit(plan, param.getAmountUnit()));
                record.setLockAmt(inUnit(lock, param.getAmountUnit()));
                record.setActAmt(inUnit(act, param.getAmountUnit()));
                // Usable is plan less locked less actual, worked out in yuan before conversion;
                // for example, 100,000 - 20,000 - 30,000 = 50,000, which is 5 in ten-thousands.
                record.setUseAmt(inUnit(plan.subtract(lock).subtract(act), param.getAmountUnit()));
                record.setLimitCurrencyId(baseCurrencyId);
                records.add(record);
            }
        }
        return FpmOperateResult.success(records);
    }

    @Override
    public FpmOperateResult<List<ExecRecordVO>> beforeLoadExecRecords(LinkExecRecordParamDTO param) {
        // Gives one entry per bill-and-row group, ids only, in the order the groups first appear
        // among records sorted by execute date; loadExecRecords rebuilds the same groups and keeps
        // the page's keys.
        List<ExecRecordVO> groups = new ArrayList<>();
        for (List<Object[]> group : groupByBillAndRow(param).values()) {
            Object[] first = group.get(0);
            ExecRecordVO vo = new ExecRecordVO();
            vo.setBizBillId(((DynamicObject) first[0]).getLong("bizbillid"));
            vo.setReportDataId(((DynamicObject) first[1]).getLong("hold_reportdataid"));
            groups.add(vo);
        }
        return FpmOperateResult.success(groups);
    }

    @Override
    public FpmOperateResult<List<ExecRecordVO>> loadExecRecords(LinkExecRecordParamDTO param) {
        Map<String, List<Object[]>> groups = groupByBillAndRow(param);
        // The page arrives as two parallel id lists, and each pair is joined into the
        // groupByBillAndRow key form, so bill 1001 and row 55 give 1001#55. retainAll on the key
        // set removes every other group from the map, while the kept groups stay in order. Without
        // these lists every group is loaded.
        if (param.getLastPageBizBillIds() != null) {
            List<String> batch = new ArrayList<>();
            for (int i = 0; i < param.getLastPageBizBillIds().size(); i++) {
                batch.add(param.getLastPageBizBillIds().get(i) + "#" + param.getLastPageReportDataIds().get(i));
            }
            groups.keySet().retainAll(batch);
        }
        Long baseCurrencyId = baseCurrencyId(param.getBodySystemId());
        List<ExecRecordVO> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            // The group's latest record by execute date supplies the bill fields; a null date
            // counts as the epoch, and on equal dates the earlier record in the group is kept. get
            // cannot fail, because a group is only created together with its first pair.
            DynamicObject last = group.stream().map(pair -> (DynamicObject) pair[0])
                    .max(Comparator.comparing(rec -> rec.getDate("executedate") == null ? new Date(0) : rec.getDate("executedate"))).get();
            ExecRecordVO vo = new ExecRecordVO();
            vo.setBizBillId(last.getLong("bizbillid"));
            // All pairs in a group share this row id, since the row id is part of the group key.
            vo.setReportDataId(((DynamicObject) group.get(0)[1]).getLong("hold_reportdataid"));
            vo.setBizOrg(name(last.getDynamicObject("reportorg")));
            vo.setBillBizType(name(last.getDynamicObject("billbizetype")));
            vo.setBizBillCode(last.getString("bizbillcode"));
            vo.setBizBillCurrencyId(id(last.getDynamicObject("bizbillcurrency")));
            vo.setBizBillAmt(last.getBigDecimal("bizbillamount"));
            vo.setExecuteDate(last.getDate("executedate"));
            // Lists the operation names of all records in the group, each once, in first-seen
            // order.
            vo.setPlanExecuteOpList(group.stream().map(pair -> opName((DynamicObject) pair[0])).distinct().collect(Collectors.toList()));
            BigDecimal preOccupy = BigDecimal.ZERO;
            BigDecimal preOccupyRelease = BigDecimal.ZERO;
            BigDecimal write = BigDecimal.ZERO;
            BigDecimal release = BigDecimal.ZERO;
            for (Object[] pair : group) {
                DynamicObject hold = (DynamicObject) pair[1];
                BigDecimal lock = amount(hold, "hold_lockamt");
                BigDecimal act = amount(hold, "hold_actamt");
                // Signs split each hold row: a positive lock adds to pre-occupied, a negative lock
                // adds its size to released, and actual amounts split the same way. For example,
                // locks +500 and -200 with actuals +300 and -100 give 500, 200, 300 and 100.
                preOccupy = lock.signum() > 0 ? preOccupy.add(lock) : preOccupy;
                preOccupyRelease = lock.signum() < 0 ? preOccupyRelease.subtract(lock) : preOccupyRelease;
                write = act.signum() > 0 ? write.add(act) : write;
                release = act.signum() < 0 ? release.subtract(act) : release;
            }
            AmountUnit unit = param.getAmountUnit();
            vo.setPreOccupyAmt(inUnit(preOccupy, unit));
            vo.setPreOccupyReleaseAmt(inUnit(preOccupyRelease, unit));
            // Remaining is worked out in yuan before conversion; in the example above, 500 - 200 =
            // 300.
            vo.setRemainPreOccupyAmt(inUnit(preOccupy.subtract(preOccupyRelease), unit));
            vo.setWriteAmt(inUnit(write, unit));
            vo.setReleaseAmt(inUnit(release, unit));
            // Traced bills are looked up from every record in the group, not just the latest one.
            vo.setAssocBizBillInfoList(assocBills(param.getBodySystemId(), group.stream().map(pair -> (DynamicObject) pair[0]).collect(Collectors.toList())));
            vo.setRealAmtCurrencyId(baseCurrencyId);
            out.add(vo);
        }
        return FpmOperateResult.success(out);
    }

    @Override
    public FpmOperateResult<List<ExecDetailRecordVO>> beforeLoadExecDetailRecords(LinkExecRecordParamDTO param) {
        List<ExecDetailRecordVO> out = new ArrayList<>();
        // Gives one entry per live record that holds a queried row, ids only;
        // loadExecDetailRecords walks the same records and keeps the page's ids.
        for (DynamicObject record : execRecords(param)) {
            ExecDetailRecordVO vo = new ExecDetailRecordVO();
            vo.setExecutePlanId(record.getLong("id"));
            out.add(vo);
        }
        return FpmOperateResult.success(out);
    }

    @Override
    public FpmOperateResult<List<ExecDetailRecordVO>> loadExecDetailRecords(LinkExecRecordParamDTO param) {
        Long baseCurrencyId = baseCurrencyId(param.getBodySystemId());
        List<ExecDetailRecordVO> out = new ArrayList<>();
        for (DynamicObject record : execRecords(param)) {
            // A null page list means no paging, so every record is returned.
            if (param.getLastPageExecutePlanIds() != null && !param.getLastPageExecutePlanIds().contains(record.getLong("id"))) {
                continue;
            }
            ExecDetailRecordVO vo = new ExecDetailRecordVO();
            vo.setExecutePlanId(record.getLong("id"));
            vo.setBillNo(record.getString("billno"));
            vo.setPlanExecuteOp(opName(record));
            vo.setBodySysId(id(record.getDynamicObject("bodysys")));
            vo.setExecOpStatus(record.getString("executeoperatorstatus"));
            vo.setExecFailReason(record.getString("exectuefailreason"));
            vo.setReportOrgId(id(record.getDynamicObject("reportorg")));
            vo.setReportTypeId(id(record.getDynamicObject("reporttype")));
            vo.setSubjectMemId(id(record.getDynamicObject("subjectmem")));
            vo.setExecuteDate(record.getDate("executedate"));
            vo.setCurrencyMemId(id(record.getDynamicObject("currencymem")));
            vo.setRate(record.getBigDecimal("rate"));
            vo.setRealAmtCurrencyId(baseCurrencyId);
            // Only realamt is converted to the requested unit; the bill amount stays as the bill
            // holds it.
            vo.setRealAmt(inUnit(amount(record, "realamt"), param.getAmountUnit()));
            vo.setBizBillCode(record.getString("bizbillcode"));
            vo.setBillBizType(name(record.getDynamicObject("billbizetype")));
            vo.setBillStatus(record.getString("billstatus"));
            vo.setBizBillCurrencyId(id(record.getDynamicObject("bizbillcurrency")));
            vo.setBizBillAmt(record.getBigDecimal("bizbillamount"));
            vo.setCreatorId(id(record.getDynamicObject("creator")));
            vo.setCreateTime(record.getDate("createtime"));
            out.add(vo);
        }
        return FpmOperateResult.success(out);
    }

    /** The live execution records of the system that hold one of the query's report data rows. */
    private DynamicObject[] execRecords(LinkExecRecordParamDTO param) {
        // No data row ids gives no records at once, without running a query.
        if (param.getReportDataIds() == null || param.getReportDataIds().isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("bodysys", "=", param.getBodySystemId())
                .and("deleteflag", "=", "0")
                .and("hold_entryentity.hold_reportdataid", "in", param.getReportDataIds());
        // Sorted by execute date, which fixes the order in which groups and detail entries appear.
        return TmcDataServiceHelper.load("fpm_executeplan", "id,billno,bodysys,bizbillid,bizbillcode,billbizetype,bizbillcurrency,bizbillamount,"
                + "sourcebizbillid,reportorg,reporttype,subjectmem,currencymem,rate,realamt,executedate,planexecuteop,"
                + "executeoperatorstatus,exectuefailreason,billstatus,creator,createtime,hold_entryentity",
                filter.toArray(), "executedate");
    }

    /** Pairs of (record, hold row) on the query's rows, by business bill id and report data row id. */
    private Map<String, List<Object[]>> groupByBillAndRow(LinkExecRecordParamDTO param) {
        // A linked map, so groups keep the order in which their first pair was met.
        Map<String, List<Object[]>> groups = new LinkedHashMap<>();
        for (DynamicObject record : execRecords(param)) {
            for (DynamicObject hold : record.getDynamicObjectCollection("hold_entryentity")) {
                Long rowId = hold.getLong("hold_reportdataid");
                // A record may hold several rows and only queried ones count, so one record can
                // fall into several groups; several hold rows of one record on the same row share
                // one group.
                if (param.getReportDataIds().contains(rowId)) {
                    groups.computeIfAbsent(record.getLong("bizbillid") + "#" + rowId, key -> new ArrayList<>()).add(new Object[]{record, hold});
                }
            }
        }
        return groups;
    }

    /**
     * The bills the group's bill is traced to: the upstream bill whose occupation it took over
     * (sourcebizbillid) and the downstream bills that took over its own, each with its records.
     */
    private List<ControlTraceInfo> assocBills(Long systemId, List<DynamicObject> records) {
        Long billId = records.get(0).getLong("bizbillid");
        // Source ids that are null or zero are dropped and the rest are deduplicated; each must be
        // a Number to pass the zero check.
        List<Object> sourceIds = records.stream().map(rec -> rec.get("sourcebizbillid")).filter(Objects::nonNull)
                .filter(sourceId -> ((Number) sourceId).longValue() != 0L).distinct().collect(Collectors.toList());
        // Links both ways: downstream records that name this bill as their source and, when it has
        // sources, the records of those source bills. For example, bill B taken over from A and
        // passed on to C yields traces for A and C.
        QFilter linked = new QFilter("sourcebizbillid", "=", billId);
        if (!sourceIds.isEmpty()) {
            linked = linked.or(new QFilter("bizbillid", "in", sourceIds));
        }
        QFilter filter = new QFilter("bodysys", "=", systemId).and("deleteflag", "=", "0").and(linked);
        // Records are grouped by business bill into one trace per bill, each carrying only the
        // bill id and code.
        Map<Long, List<PlanExecuteRecord>> byBill = new LinkedHashMap<>();
        for (DynamicObject record : TmcDataServiceHelper.load("fpm_executeplan", "id,bizbillid,bizbillcode", filter.toArray())) {
            BillBizInfo bill = new BillBizInfo();
            bill.setBillId(record.getLong("bizbillid"));
            bill.setBillNo(record.getString("bizbillcode"));
            PlanExecuteRecord executeRecord = new PlanExecuteRecord();
            executeRecord.setBillBizInfo(bill);
            byBill.computeIfAbsent(bill.getBillId(), key -> new ArrayList<>()).add(executeRecord);
        }
        List<ControlTraceInfo> traces = new ArrayList<>();
        for (List<PlanExecuteRecord> billRecords : byBill.values()) {
            ControlTraceInfo trace = new ControlTraceInfo();
            trace.setExecuteRecordList(billRecords);
            traces.add(trace);
        }
        return traces;
    }

    /** Whether the report data row lies under the query's subject (and flow), currency, counterparty and settlement. */
    private static boolean hits(DynamicObject row, LinkExecRecordParamDTO param) {
        DynamicObject subject = row.getDynamicObject("subjectmem");
        // Unless the query's flow is NONLIMIT, the row needs a subject whose flow equals it, so
        // rows without a subject never pass.
        if (!FlowType.NONLIMIT.getNumber().equals(param.getFlow())
                && (subject == null || !Objects.equals(param.getFlow(), subject.getString("flow")))) {
            return false;
        }
        return in(subject, param.getSubjectIds()) && in(row.getDynamicObject("currencymem"), param.getCurrencyIds())
                && in(row.getDynamicObject("companymem"), param.getCompanyIds())
                && in(row.getDynamicObject("settletypemem"), param.getSettlementMethodIds());
    }

    /** No chosen members take every row. */
    private static boolean in(DynamicObject member, List<Long> chosen) {
        // Once any member is chosen, a row that lacks that member is excluded.
        return chosen == null || chosen.isEmpty() || (member != null && chosen.contains(member.getLong("id")));
    }

    /** The system's dimensions that a report data row carries, in the order of its dimension sequence. */
    private static List<Dimension> mainDimensions(Long systemId) {
        List<Dimension> dims = new ArrayList<>();
        for (DynamicObject dimDy : TmcDataServiceHelper.load("fpm_dimension", "id,name,basedata",
                new QFilter("bodysystem", "=", systemId).toArray(), "dimseq")) {
            // A dimension whose basedata maps to none of the six listed types, or to no type at
            // all, is skipped.
            DimensionType type = DimensionType.getByNumber(dimDy.getString("basedata"));
            if (type == DimensionType.ORG || type == DimensionType.PERIOD || type == DimensionType.SUBJECTS
                    || type == DimensionType.CURRENCY || type == DimensionType.COMPANY || type == DimensionType.SETTLEMENT_TYPE) {
                Dimension dim = new Dimension();
                dim.setId(dimDy.getLong("id"));
                dim.setName(dimDy.getString("name"));
                dim.setSystemId(systemId);
                dim.setDimType(type);
                dims.add(dim);
            }
        }
        return dims;
    }

    /**
     * Maps a main dimension to the row's member id; org and period fall back to the report header
     * when the row has none. Every type outside the first five reads settletypemem, and from
     * mainDimensions that can only be settlement type.
     */
    private static Long memberId(DynamicObject report, DynamicObject row, DimensionType type) {
        switch (type) {
            case ORG:
                return id(row.getDynamicObject("orgmem") != null ? row.getDynamicObject("orgmem") : report.getDynamicObject("reportorg"));
            case PERIOD:
                return id(row.getDynamicObject("periodmem") != null ? row.getDynamicObject("periodmem") : report.getDynamicObject("reportperiod"));
            case SUBJECTS:
                return id(row.getDynamicObject("subjectmem"));
            case CURRENCY:
                return id(row.getDynamicObject("currencymem"));
            case COMPANY:
                return id(row.getDynamicObject("companymem"));
            default:
                return id(row.getDynamicObject("settletypemem"));
        }
    }

    /** The system's standard currency, in which the plan amounts are kept. */
    private static Long baseCurrencyId(Long systemId) {
        // A missing system or currency gives null, which callers pass on as the currency id.
        DynamicObject system = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage", "currency");
        return system == null ? null : id(system.getDynamicObject("currency"));
    }

    /** The shown name of the record's plan execution operation. */
    private static String opName(DynamicObject record) {
        String op = record.getString("planexecuteop");
        if (op == null) {
            return "";
        }
        // The stored value becomes the combo item's text when the property is a combo that has
        // one; otherwise the raw value is shown.
        Object property = record.getDataEntityType().getProperty("planexecuteop");
        String caption = property instanceof ComboProp ? ((ComboProp) property).getItemByName(op) : null;
        return caption == null || caption.isEmpty() ? op : caption;
    }

    /** The amount shown in the unit, e.g. 12,500 in ten-thousands is 1.25; an empty unit shows yuan. */
    private static BigDecimal inUnit(BigDecimal amount, AmountUnit unit) {
        // Units other than the four listed, including null, use factor 1 and return the amount
        // itself, unscaled. Otherwise the quotient keeps six decimals, rounded half up, and then
        // drops trailing zeros: 1,234,567 in millions is 1.234567, and 1 yuan in hundred-millions
        // rounds to 0.
        long factor = 1L;
        if (unit == AmountUnit.THOUSAND) {
            factor = 1000L;
        } else if (unit == AmountUnit.TENTHOUSAND) {
            factor = 10000L;
        } else if (unit == AmountUnit.MILLION) {
            factor = 1000000L;
        } else if (unit == AmountUnit.HUNDREDMILLION) {
            factor = 100000000L;
        }
        return factor == 1L ? amount : amount.divide(BigDecimal.valueOf(factor), 6, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        // Null amounts read as zero, so the sums and subtractions above never meet null.
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * A missing reference gives a null id rather than failing.
     */
    private static Long id(DynamicObject object) {
        return object == null ? null : object.getLong("id");
    }

    private static String name(DynamicObject object) {
        return object == null ? null : object.getString("name");
    }
}
