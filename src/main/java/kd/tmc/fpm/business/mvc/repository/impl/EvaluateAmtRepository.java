/*
 * Loads and saves what approved amounts are built from: the summary plan (fpm_reportplansum), its
 * summary report, the data and detail rows of the lower orgs' report plans (fpm_report), and one
 * approval record (fpm_approvedplanquota) per summary plan. Report plans become Report and
 * ReportData models through toReport and dataOf. In those models each data row holds parallel
 * lists of dimensions and member values, built by addDim. Org and subject parents are found by
 * walking the parent links of fpm_member. The approval record is found by the summary plan id
 * through recordPo, which both loadRecord and saveRecord use, so a record saved once is updated
 * row by row afterwards.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 核定金额的读写：汇总编制单（fpm_reportplansum）与它的汇总编制表、下级编制单的数据行（fpm_report 的主维度分录 maindimentry，
 * 明细行在 detailentry，以 maindataid 指向数据行），核定记录（fpm_approvedplanquota）
 */
public class EvaluateAmtRepository {
    /**
     * Approval records are looked up by their sumplanrecordid field, which holds the summary plan
     * id.
     */
    private static final String RECORD = "fpm_approvedplanquota";
    /** The members of a data row, in this order, with the maindimentry field that holds each. */
    private static final Object[][] DATA_DIMS = {{DimensionType.SUBJECTS, "subjectmem"}, {DimensionType.CURRENCY, "currencymem"},
        {DimensionType.COMPANY, "companymem"}, {DimensionType.SETTLEMENT_TYPE, "settletypemem"}};

    /**
     * A null id returns null without a query.
     */
    public DynamicObject loadSumPlan(Long sumRecordId) {
        return sumRecordId == null ? null : BusinessDataServiceHelper.loadSingle(sumRecordId, "fpm_reportplansum");
    }

    /** The summary report of the summary plan (the first of its originalreportids) with its data rows. */
    public Report loadSumReport(DynamicObject sumPlan) {
        String ids = sumPlan.getString("originalreportids");
        // Only the first id of the comma-separated list is used, so "12, 34" loads report 12. A
        // null or blank list loads no report.
        Long reportId = ids == null || ids.trim().isEmpty() ? null : Long.valueOf(ids.split(",")[0].trim());
        DynamicObject po = reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        // With no report, an empty Report with no data rows is returned instead of null.
        Report report = po == null ? new Report() : toReport(po);
        if (po != null) {
            report.setReportDataList(dataOf(po));
        }
        return report;
    }

    /** All org members below the summary org in the summary config of the system and report type. */
    public List<Long> loadSubOrgIds(Long systemId, Long reportTypeId, Long sumOrgId) {
        List<SumPlanParamConfig> configs = new SumPlanRepository().loadSumConfigBySystem(systemId, Collections.singleton(reportTypeId), true);
        for (SumPlanParamConfig config : configs) {
            for (SumPlanParamConfigInfo info : config.getConfigInfoList()) {
                // The first config entry whose org member is the summary org wins. Every org id
                // under it, as given by getAllChildren, is returned.
                if (Objects.equals(info.getOrgMemberId(), sumOrgId)) {
                    return info.getAllChildren().stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
                }
            }
        }
        // An empty list is returned when the summary org is in no config of the system and report
        // type.
        return new ArrayList<>(0);
    }

    /** The data rows of the report plans of the orgs for the summary plan's system, report type and period. */
    public List<ReportData> loadSubReportData(DynamicObject sumPlan, Collection<Long> orgIds) {
        // An empty org list returns at once, without a query.
        if (orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("bodysys", "=", sumPlan.getLong("bodysys.id"))
                .and("reporttype", "=", sumPlan.getLong("reporttype.id"))
                .and("reportperiod", "=", sumPlan.getLong("reportperiod.id"))
                .and("reportorg", "in", orgIds);
        List<ReportData> rows = new ArrayList<>();
        // Only ids are queried, sorted by billno. Each report is then loaded in full so dataOf can
        // read its entries, and the rows come out grouped per report in bill-number order.
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[]{filter}, "billno")) {
            rows.addAll(dataOf(BusinessDataServiceHelper.loadSingle(report.getPkValue(), "fpm_report")));
        }
        return rows;
    }

    /** The detail rows filled for a data row of a report plan. */
    public List<ReportData> loadDetailData(Long reportDataId) {
        List<ReportData> rows = new ArrayList<>();
        // Filtering on the entry id finds the report plan that owns the data row.
        QFilter filter = new QFilter("maindimentry.id", "=", reportDataId);
        for (DynamicObject found : BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[]{filter})) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(found.getPkValue(), "fpm_report");
            // If the data row is not among the report's rows, main stays null and no detail rows
            // are produced.
            ReportData main = dataOf(report).stream().filter(data -> Objects.equals(data.getId(), reportDataId)).findFirst().orElse(null);
            for (DynamicObject detail : report.getDynamicObjectCollection("detailentry")) {
                if (main != null && Objects.equals(detail.getLong("maindataid"), reportDataId)) {
                    // Each detail row copies the main row's report, unit and dimensions, then
                    // takes the detail entry's own id and d_planamt. So every detail row carries
                    // its main row's members.
                    ReportData data = copyOf(main);
                    data.setId(detail.getLong("id"));
                    data.setPlanAmt(detail.getBigDecimal("d_planamt"));
                    rows.add(data);
                }
            }
        }
        return rows;
    }

    /** Whether two data rows are on the same subject, currency, company and settlement type. */
    public static boolean sameMembers(ReportData one, ReportData other) {
        // Only the four members in DATA_DIMS are compared. Org and period are ignored, so rows of
        // different orgs count as the same when these four match.
        for (Object[] dim : DATA_DIMS) {
            // Both sides default to null, so a dimension missing from both rows counts as equal.
            if (!Objects.equals(one.getDimValByDimType((DimensionType) dim[0], null), other.getDimValByDimType((DimensionType) dim[0], null))) {
                return false;
            }
        }
        return true;
    }

    /** The head of a report plan: id, number and template. */
    public Report loadReportHead(Long reportId) {
        // Only the head is filled, with no data rows. A null id or a missing report gives an empty
        // Report.
        DynamicObject po = reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        return po == null ? new Report() : toReport(po);
    }

    /** The template's setting of the subject (fill way, detail template), or null when the template does not set it. */
    public TemplateAccountSetting accountSetting(Report report, Long subjectId) {
        ReportTemplate template = report.getTemplate();
        if (template == null || template.getAccountSettings() == null) {
            return null;
        }
        // The first setting whose account member equals the subject is taken.
        return template.getAccountSettings().stream().filter(setting -> Objects.equals(setting.getAccountMemId(), subjectId)).findFirst().orElse(null);
    }

    /**
     * Returns the parent member's id. It returns null when the id is null, the member is not
     * found, or the member has no parent.
     */
    public Long parentSubjectOf(Long subjectId) {
        DynamicObject subject = subjectId == null ? null : BusinessDataServiceHelper.loadSingle(subjectId, "fpm_member");
        DynamicObject parent = subject == null ? null : subject.getDynamicObject("parent");
        return parent == null ? null : (Long) parent.getPkValue();
    }

    /**
     * The nearest org above the org that has rows of its own or is the summary org; the summary org
     * when none is found.
     */
    public Long parentOrgOf(Long orgId, List<ReportData> rows, Long sumOrgId) {
        Set<Long> orgs = new HashSet<>();
        for (ReportData row : rows) {
            orgs.add((Long) row.getDimValByDimType(DimensionType.ORG, null));
        }
        // The summary org is always a candidate, and the org itself is removed so it cannot be its
        // own answer.
        orgs.add(sumOrgId);
        orgs.remove(orgId);
        DynamicObject member = BusinessDataServiceHelper.loadSingle(orgId, "fpm_member");
        Set<Long> seen = new HashSet<>();
        // seen stops the walk if the parent chain revisits a member. The walk also stops at a
        // member with no parent or one that is not found. Example: org C under B under summary org
        // A, with rows from B: parentOrgOf(C) returns B. With rows only from C, it returns A.
        while (member != null && member.getDynamicObject("parent") != null && seen.add((Long) member.getPkValue())) {
            Long parentId = (Long) member.getDynamicObject("parent").getPkValue();
            if (orgs.contains(parentId)) {
                return parentId;
            }
            member = BusinessDataServiceHelper.loadSingle(parentId, "fpm_member");
        }
        return sumOrgId;
    }

    /** The custom dimensions of the system by id, numbered 1, 2, 3 in their dimension order. */
    public Map<Long, Integer> customDimSeq(Long systemId) {
        // LinkedHashMap keeps the dimseq order of the query in the map.
        Map<Long, Integer> seq = new LinkedHashMap<>(4);
        QFilter filter = new QFilter("bodysystem", "=", systemId).and("basedata", "=", DimensionType.CUSTOM.getNumber());
        for (DynamicObject dim : BusinessDataServiceHelper.load("fpm_dimension", "id", new QFilter[]{filter}, "dimseq")) {
            // The number is the map size before insertion plus one, so three custom dimensions get
            // 1, 2 and 3.
            seq.put((Long) dim.getPkValue(), seq.size() + 1);
        }
        return seq;
    }

    /** The saved approval record of the summary plan; an empty one when none was saved. */
    public ApprovedAmountRecord loadRecord(Long sumRecordId) {
        // The record always carries the summary plan id, even when nothing is saved, so saveRecord
        // can find or create it.
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        record.setSumPlanRecordId(sumRecordId);
        DynamicObject po = recordPo(sumRecordId);
        if (po == null) {
            return record;
        }
        record.setId((Long) po.getPkValue());
        record.setNumber(po.getString("billno"));
        record.setSystemId(po.getLong("bodysys.id"));
        record.setMember(po.getLong("sumreportorg.id"));
        record.setOrgReportType(po.getLong("reporttype.id"));
        record.setOrgReportPeriod(po.getLong("reportperiod.id"));
        record.setSummaryt(ITypeEnum.getByNumber(po.getString("sumtype"), SumPlanSumType.class));
        record.setAmountUnit(AmountUnit.getByNumber(po.getString("amtunit")));
        record.setExRateTable(po.getLong("ratetable.id"));
        record.setExRateDate(po.getDate("ratedate"));
        for (DynamicObject row : po.getDynamicObjectCollection("amtentry")) {
            ApprovedAmountAmtInfo info = new ApprovedAmountAmtInfo();
            info.setReportDataId(row.getLong("reportdataid"));
            info.setReportDataIdStr(row.getString("reportdataids"));
            info.setApprovedAmt(row.getBigDecimal("approvedamt"));
            // A detail row belongs to the amount row whose reportdataid equals the detail's
            // sumdataid. All detail rows are scanned for each amount row.
            for (DynamicObject detailRow : po.getDynamicObjectCollection("detailentry")) {
                if (!Objects.equals(detailRow.getLong("sumdataid"), info.getReportDataId())) {
                    continue;
                }
                ApprovedAmountAmtDetailInfo detail = new ApprovedAmountAmtDetailInfo();
                detail.setReportDataId(detailRow.getLong("reportdataid"));
                detail.setReportId(detailRow.getLong("reportid"));
                detail.setPlanReportNumber(detailRow.getString("reportnumber"));
                detail.setApprovedAmt(detailRow.getBigDecimal("approvedamt"));
                detail.setOriginalApprovedAmt(detailRow.getBigDecimal("originalamt"));
                detail.setEvalAdjustReason(detailRow.getString("reason"));
                detail.setFillUser(detailRow.getLong("filluser.id"));
                detail.setEvalDetail(detailRow.getBoolean("evaldetail"));
                info.getAmtDetailInfoList().add(detail);
            }
            record.getAmountAmtInfoList().add(info);
        }
        return record;
    }

    /**
     * Saves the record of the summary plan: the head when given, and for each summary data row given
     * its approved amount and the details given (a detail page saves only its own details).
     */
    public void saveRecord(ApprovedAmountRecord record) {
        // The stored record is reused when one exists. Otherwise a new one is bound to the summary
        // plan id.
        DynamicObject po = recordPo(record.getSumPlanRecordId());
        if (po == null) {
            po = BusinessDataServiceHelper.newDynamicObject(RECORD);
            po.set("sumplanrecordid", record.getSumPlanRecordId());
        }
        // The head fields are written only when the system id is set. A record without one, such
        // as one from a detail page, leaves the stored head unchanged.
        if (record.getSystemId() != null) {
            po.set("billno", record.getNumber());
            po.set("bodysys", record.getSystemId());
            po.set("sumreportorg", record.getMember());
            po.set("reporttype", record.getOrgReportType());
            po.set("reportperiod", record.getOrgReportPeriod());
            po.set("sumtype", record.getSummaryt() == null ? null : record.getSummaryt().getNumber());
            po.set("amtunit", record.getAmountUnit() == null ? null : record.getAmountUnit().getNumber());
            po.set("ratetable", record.getExRateTable());
            po.set("ratedate", record.getExRateDate());
        }
        DynamicObjectCollection amtRows = po.getDynamicObjectCollection("amtentry");
        DynamicObjectCollection detailRows = po.getDynamicObjectCollection("detailentry");
        for (ApprovedAmountAmtInfo info : record.getAmountAmtInfoList()) {
            // The amount row is matched by reportdataid, and a new row is added when none matches.
            // Stored rows that are absent from the record are kept as they are.
            DynamicObject amtRow = amtRows.stream().filter(row -> Objects.equals(row.getLong("reportdataid"), info.getReportDataId()))
                    .findFirst().orElseGet(amtRows::addNew);
            amtRow.set("reportdataid", info.getReportDataId());
            amtRow.set("reportdataids", info.getReportDataIdStr());
            amtRow.set("approvedamt", info.getApprovedAmt());
            for (ApprovedAmountAmtDetailInfo detail : info.getAmtDetailInfoList()) {
                // A detail row's key is sumdataid, reportdataid and evaldetail. So one lower data
                // row can hold two rows under the same summary row, one with evaldetail true and
                // one with it false.
                DynamicObject detailRow = detailRows.stream().filter(row -> Objects.equals(row.getLong("sumdataid"), info.getReportDataId())
                        && Objects.equals(row.getLong("reportdataid"), detail.getReportDataId()) && row.getBoolean("evaldetail") == detail.isEvalDetail())
                        .findFirst().orElseGet(detailRows::addNew);
                detailRow.set("sumdataid", info.getReportDataId());
                detailRow.set("reportdataid", detail.getReportDataId());
                detailRow.set("reportid", detail.getReportId());
                detailRow.set("reportnumber", detail.getPlanReportNumber());
                detailRow.set("approvedamt", detail.getApprovedAmt());
                detailRow.set("originalamt", detail.getOriginalApprovedAmt());
                detailRow.set("reason", detail.getEvalAdjustReason());
                detailRow.set("filluser", detail.getFillUser());
                detailRow.set("evaldetail", detail.isEvalDetail());
            }
        }
        // Head, amount rows and detail rows are saved together in one call.
        SaveServiceHelper.save(new DynamicObject[]{po});
    }

    private static DynamicObject recordPo(Long sumRecordId) {
        // If several records match the summary plan, the first one found is used.
        DynamicObject[] found = BusinessDataServiceHelper.load(RECORD, "id", new QFilter[]{new QFilter("sumplanrecordid", "=", sumRecordId)});
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), RECORD);
    }

    private static Report toReport(DynamicObject po) {
        Report report = new Report();
        report.setId((Long) po.getPkValue());
        report.setNumber(po.getString("billno"));
        DynamicObject template = po.getDynamicObject("template");
        if (template != null) {
            // The template is loaded in full through TemplateRepository, with its account
            // settings.
            report.setTemplate(new TemplateRepository().load((Long) template.getPkValue()));
        }
        return report;
    }

    /** The data rows of a report: org and period of the report, subject, currency, company and settlement type of the row. */
    private static List<ReportData> dataOf(DynamicObject report) {
        List<ReportData> rows = new ArrayList<>();
        Long systemId = report.getLong("bodysys.id");
        // Each maindimentry row becomes one ReportData. Org and period come from the report head,
        // so they are the same for every row of the report.
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            ReportData data = new ReportData();
            data.setId((Long) row.getPkValue());
            data.setReportId((Long) report.getPkValue());
            data.setPlanAmt(row.getBigDecimal("planamt"));
            data.setAmountUnit(unitOf(report));
            List<TemplateDim> dims = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            // Org and period come first, then the four DATA_DIMS members, which keeps the
            // dimension order the same in every row.
            addDim(dims, values, systemId, DimensionType.ORG, report.getDynamicObject("reportorg"));
            addDim(dims, values, systemId, DimensionType.PERIOD, report.getDynamicObject("reportperiod"));
            for (Object[] dim : DATA_DIMS) {
                addDim(dims, values, systemId, (DimensionType) dim[0], row.getDynamicObject((String) dim[1]));
            }
            data.setDimList(dims);
            data.setDimValList(values);
            rows.add(data);
        }
        return rows;
    }

    /** The unit the report's amounts are in: its template's (a sub-table "same as the main table" takes its main table's), else yuan. */
    private static AmountUnit unitOf(DynamicObject report) {
        // templatebak takes precedence over template when both are set.
        DynamicObject template = report.getDynamicObject("templatebak") != null ? report.getDynamicObject("templatebak") : report.getDynamicObject("template");
        AmountUnit unit = template == null ? null : AmountUnit.getByNumber(template.getString("amountunit"));
        if (unit == AmountUnit.FROMPARENT && report.getDynamicObject("parenttemplate") != null) {
            unit = AmountUnit.getByNumber(report.getDynamicObject("parenttemplate").getString("amountunit"));
        }
        // Example: a FROMPARENT template with no parenttemplate, or no template at all, gives ONE.
        return unit == null || unit == AmountUnit.FROMPARENT ? AmountUnit.ONE : unit;
    }

    private static ReportData copyOf(ReportData main) {
        ReportData data = new ReportData();
        data.setReportId(main.getReportId());
        data.setAmountUnit(main.getAmountUnit());
        // The lists are copied, so adding to the copy's lists leaves the main row's lists
        // unchanged. Id and plan amount are not copied; the caller sets them.
        data.setDimList(new ArrayList<>(main.getDimList()));
        data.setDimValList(new ArrayList<>(main.getDimValList()));
        return data;
    }

    private static void addDim(List<TemplateDim> dims, List<Object> values, Long systemId, DimensionType type, DynamicObject member) {
        // A null member adds neither a dimension nor a value, which keeps the two lists aligned
        // index by index.
        if (member == null) {
            return;
        }
        TemplateDim dim = new TemplateDim();
        dim.setDimensionNumber(type.getNumber());
        DynamicObject dimension = member.getDynamicObject("dimension");
        // Without a dimension on the member, the dimension has no id and takes its name from the
        // dimension type.
        if (dimension != null) {
            dim.setDimensionId((Long) dimension.getPkValue());
            dim.setDimensionName(dimension.getString("name"));
        } else {
            dim.setDimensionName(type.getName());
        }
        dims.add(dim);
        values.add(member.getPkValue());
    }
}
