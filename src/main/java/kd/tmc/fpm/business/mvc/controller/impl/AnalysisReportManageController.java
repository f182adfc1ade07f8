/*
 * Builds an analysis sheet from report plans selected by the header's filters. Each main-dimension
 * row that passes the subject, flow, currency, company and settlement filters is converted at the
 * exchange rate, reduced by any internal offset, and added into a line keyed by summary member and
 * subject, plus currency when shown. Lines become row headers, metrics become columns (under
 * period headers when periods are chosen), and each line-metric pair becomes a data cell computed
 * from the plan, executed and locked totals. Entry points fill rate defaults first, then either
 * cache the cells and meta for the page and show the Book, or just return it.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.InnerCancelRecordRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 分析报表的控制器：按表头从计划编制（fpm_report 的主维度分录 maindimentry）取计划、预占与执行金额，
 * 按编报主体（或表头选的汇总维度：往来单位、结算方式）、计划科目（区分原币时再按币种）汇总，度量成员（未选时按报表类型的默认度量）作列，画成一页表格交给界面；
 * 表格的行列维度与数据格记在页面缓存中，供选中单元格联查执行记录。
 */
public class AnalysisReportManageController implements IAnalysisReportManageController {

    private static final Log logger = LogFactory.getLog(AnalysisReportManageController.class);
    /**
     * Multiplier that turns the execution and deviation ratios into percentages.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /** The plan row fields of the summary dimensions other than the org (which is the report's). */
    private static final Map<DimensionType, String> SUMMARY_FIELDS = new HashMap<>(4);

    static {
        // Only these two dimensions, besides the org, can be summary dimensions; summaryDimension
        // falls back to ORG for anything else.
        SUMMARY_FIELDS.put(DimensionType.COMPANY, "companymem");
        SUMMARY_FIELDS.put(DimensionType.SETTLEMENT_TYPE, "settletypemem");
    }

    private final IAnalysisReportManageView view;

    public AnalysisReportManageController(IAnalysisReportManageView view) {
        this.view = view;
    }

    @Override
    public void loadAnalysisReport(AnalysisReportType type, AnalysisHeader header) {
        // The defaults must be in place before build, because rate() reads the header's table and
        // date.
        fillExchangeRate(header);
        Sheet sheet = build(type, header);
        // Hands the cells and meta to the cell data source of this page id, so that selecting a
        // cell on the new sheet can read its dimension values back.
        new CellDataSource(new FpmPageCacheService(view.getPageId())).reset(sheet.cells, sheet.meta);
        view.refreshBook(sheet.book());
    }

    @Override
    public void loadSumPlanSubReport(AnalysisHeader header) {
        // The summary plan's sub-report is the MULTI analysis of the same header.
        loadAnalysisReport(AnalysisReportType.MULTI, header);
    }

    @Override
    public void loadAnalysisTemplate(Long templateId) {
        ReportTemplate template = new TemplateRepository().load(templateId);
        view.initAnalysisTpl(template);
    }

    @Override
    public void loadSumPlanAnalysisReport(Long templateId, AnalysisHeader header) {
        // Writing the id into the header lets metrics() take the template's metrics when no metric
        // members are chosen.
        header.setAnalysisTemplateId(templateId);
        loadAnalysisReport(AnalysisReportType.MULTI, header);
    }

    /** The sheet of the analysis of the given type for the header (also what its export writes). */
    public static Book analysisBook(AnalysisReportType type, AnalysisHeader header) {
        // Export path: same rate defaults and the same build, but nothing is cached and the view
        // is not touched.
        fillExchangeRate(header);
        return build(type, header).book();
    }

    /** Amounts are converted with the body system's exchange-rate table on the day of the query unless the header names them. */
    private static void fillExchangeRate(AnalysisHeader header) {
        // The system's rate table is used only when the header names none and a system is set; a
        // system without a rate type leaves it null.
        if (header.getExchangeRateTableId() == null && header.getBodySystemId() != null) {
            DynamicObject system = BusinessDataServiceHelper.loadSingle(header.getBodySystemId(), "fpm_bodysysmanage");
            DynamicObject table = system == null ? null : system.getDynamicObject("ratetype");
            header.setExchangeRateTableId(table == null ? null : (Long) table.getPkValue());
        }
        if (header.getExchangeRateDate() == null) {
            // The date defaults to now and is written into the header, so later calls with the
            // same header reuse it.
            header.setExchangeRateDate(new Date());
        }
    }

    /** The report plans of the header's system, report types, periods, orgs and statuses. */
    private static DynamicObject[] loadReports(AnalysisHeader header) {
        QFilter filter = new QFilter("bodysys", "=", header.getBodySystemId());
        // Copied so adding the single report type does not change the header's own list.
        List<Long> reportTypes = new ArrayList<>(header.getReportTypeIdList());
        if (header.getReportTypeId() != null) {
            reportTypes.add(header.getReportTypeId());
        }
        List<Long> periods = header.getPeriodId();
        // Detail report types are added only when the flag is set, periods are chosen, and a
        // single report type is named.
        if (header.isContainDetailReportType() && periods != null && !periods.isEmpty() && header.getReportTypeId() != null) {
            // with the detail report types: their reports of the chosen periods' child periods too
            DynamicObject type = BusinessDataServiceHelper.loadSingle(header.getReportTypeId(), "fpm_orgreporttype");
            // Every report type whose orgreportcycle equals the chosen type's orgreporttype value
            // is added.
            for (DynamicObject detailType : BusinessDataServiceHelper.load("fpm_orgreporttype", "id",
                    new QFilter[]{new QFilter("orgreportcycle", "=", type.getString("orgreporttype"))})) {
                reportTypes.add(detailType.getLong("id"));
            }
            // Copied before the child periods of the chosen periods (one level down) are added, so
            // the header's list stays unchanged.
            periods = new ArrayList<>(periods);
            for (DynamicObject child : BusinessDataServiceHelper.load("fpm_member", "id", new QFilter[]{new QFilter("parent", "in", header.getPeriodId())})) {
                periods.add(child.getLong("id"));
            }
        }
        // With no report types there is no type condition, so all types of the system match.
        if (!reportTypes.isEmpty()) {
            filter.and("reporttype", "in", reportTypes);
        }
        // Null or empty lists add no condition, so all periods or orgs match.
        andIn(filter, "reportperiod", periods);
        andIn(filter, "reportorg", header.getOrg());
        if (header.getBillStateList() != null && !header.getBillStateList().isEmpty()) {
            List<String> states = new ArrayList<>();
            for (BillState state : header.getBillStateList()) {
                states.add(state.getNumber());
            }
            filter.and("billstatus", "in", states);
        }
        if (header.getReportStatusList() != null && !header.getReportStatusList().isEmpty()) {
            List<String> states = new ArrayList<>();
            for (ReportStatus status : header.getReportStatusList()) {
                states.add(status.getVal());
            }
            filter.and("planstatus", "in", states);
        }
        // Only these fields are loaded; build reads the org and the maindimentry rows.
        return BusinessDataServiceHelper.load("fpm_report", "id,reportorg,reportperiod,maindimentry", new QFilter[]{filter});
    }

    /** The orgs the chosen position accounts are used by, as org members of the system; null when no account is chosen. */
    private static List<Long> accountOrgs(AnalysisHeader header) {
        // Null means no account filter. A non-null list with no matching members makes build skip
        // every report.
        if (header.getFundPositionAcctIds() == null || header.getFundPositionAcctIds().isEmpty()) {
            return null;
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject use : BusinessDataServiceHelper.load("bd_accountbanks_u", "id,dataid,useorg",
                new QFilter[]{new QFilter("dataid", "in", header.getFundPositionAcctIds())})) {
            orgIds.add(use.getLong("useorg.id"));
        }
        List<Long> members = new ArrayList<>();
        // Maps the using orgs to this system's org members through their sourceid.
        for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id", new QFilter[]{new QFilter("sourceid", "in", orgIds),
                new QFilter("bodysystem", "=", header.getBodySystemId()), new QFilter("dimtype", "=", DimensionType.ORG.getNumber())})) {
            members.add(member.getLong("id"));
        }
        return members;
    }

    private static void andIn(QFilter filter, String field, Collection<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            filter.and(field, "in", ids);
        }
    }

    /**
     * A null or empty filter accepts anything, including a null member. A non-empty filter rejects
     * a null member. Example: filter {5} and a member with id 5 give true.
     */
    private static boolean accepts(Collection<Long> ids, DynamicObject member) {
        return ids == null || ids.isEmpty() || (member != null && ids.contains(member.getLong("id")));
    }

    /**
     * The metric columns: the chosen metric members in their order, else the analysis template's
     * metrics, else the type's default amounts.
     */
    private static List<ReportCalcVal> metrics(AnalysisReportType type, AnalysisHeader header) {
        List<ReportCalcVal> columns = new ArrayList<>();
        // The template is consulted only when no metric is chosen. Its ids are written into the
        // header, so later calls skip the template load.
        if ((header.getMetricIds() == null || header.getMetricIds().isEmpty()) && header.getAnalysisTemplateId() != null) {
            List<Long> templateMetrics = new ArrayList<>();
            new TemplateRepository().load(header.getAnalysisTemplateId()).getMetrics().forEach(metric -> templateMetrics.add(metric.getMetricId()));
            header.setMetricIds(templateMetrics);
        }
        if (header.getMetricIds() != null && !header.getMetricIds().isEmpty()) {
            // Members are indexed by key so the columns follow the header's id order rather than
            // the load order.
            Map<Object, DynamicObject> byId = new HashMap<>();
            for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,name,metricpresettype",
                    new QFilter[]{new QFilter("id", "in", header.getMetricIds())})) {
                byId.put(member.getPkValue(), member);
            }
            for (Long id : header.getMetricIds()) {
                DynamicObject member = byId.get(id);
                TemplateMetricType metricType = member == null ? null : TemplateMetricType.getByCode(member.getString("metricpresettype"));
                // Ids not found, or without a known preset type, produce no column.
                if (metricType != null) {
                    columns.add(metric(id, member.getString("name"), metricType));
                }
            }
            return columns;
        }
        // The position analysis gets three default columns; every other type gets five.
        List<TemplateMetricType> defaults = type == AnalysisReportType.POSITION
                ? Arrays.asList(TemplateMetricType.PLANAMT, TemplateMetricType.ACTMAT, TemplateMetricType.AVAILABLEAMT)
                : Arrays.asList(TemplateMetricType.PLANAMT, TemplateMetricType.LOCKAMT, TemplateMetricType.ACTMAT,
                TemplateMetricType.AVAILABLEAMT, TemplateMetricType.EXECUTEPERCENT);
        for (TemplateMetricType metricType : defaults) {
            // Default columns carry a null id, so their cells get no metric entry in the dimension
            // map.
            columns.add(metric(null, metricType.getName(), metricType));
        }
        return columns;
    }

    /**
     * The metric field code set here is what value() later resolves back to a metric type.
     */
    private static ReportCalcVal metric(Long id, String name, TemplateMetricType metricType) {
        ReportCalcVal val = new ReportCalcVal();
        val.setDimType(DimensionType.METRIC.getNumber());
        val.setValue(id);
        val.setName(name);
        val.setMetric(true);
        val.setMetricField(metricType.getCode());
        return val;
    }

    /** The value of a metric of a line: plan, executed and locked amounts (in the unit), or a rate from them. */
    private static Object value(TemplateMetricType metricType, BigDecimal[] amounts, BigDecimal divisor) {
        // The positions plan, executed, locked follow the field order used when build sums the
        // rows.
        BigDecimal plan = amounts[0];
        BigDecimal real = amounts[1];
        BigDecimal lock = amounts[2];
        switch (metricType) {
            case ACTMAT:
                // Amounts are divided by the unit divisor to 2 places, half up: with a divisor of
                // 10000, 12345.678 becomes 1.23.
                return real.divide(divisor, 2, RoundingMode.HALF_UP);
            case LOCKAMT:
                return lock.divide(divisor, 2, RoundingMode.HALF_UP);
            case AVAILABLEAMT:
                // Available is plan minus executed minus locked, e.g. 100 − 30 − 20 = 50, then
                // divided by the divisor.
                return plan.subtract(real).subtract(lock).divide(divisor, 2, RoundingMode.HALF_UP);
            case EXECUTEPERCENT:
                // The ratio uses undivided amounts, so the unit cancels out: executed 30 of plan
                // 120 gives "25.00%". A zero plan gives null, an empty cell.
                return plan.signum() == 0 ? null : real.multiply(HUNDRED).divide(plan, 2, RoundingMode.HALF_UP) + "%";
            case DEVIATIONPERCENT:
                // With plan 120 and executed 30: (120 − 30) × 100 / 120 gives "75.00%".
                return plan.signum() == 0 ? null : plan.subtract(real).multiply(HUNDRED).divide(plan, 2, RoundingMode.HALF_UP) + "%";
            default:
                // PLANAMT and any other metric type show the plan amount.
                return plan.divide(divisor, 2, RoundingMode.HALF_UP);
        }
    }

    private static Sheet build(AnalysisReportType type, AnalysisHeader header) {
        DynamicObject[] reports = loadReports(header);
        // Only the position analysis applies the account-org filter.
        List<Long> accountOrgs = type == AnalysisReportType.POSITION ? accountOrgs(header) : null;
        DimensionType sumDim = summaryDimension(header);
        // When currencies are shown, no target is set, so every rate is 1 and amounts stay in
        // their own currency.
        Long targetCurrency = header.isDisplaycurrency() ? null : targetCurrency(header);
        Map<String, BigDecimal> offsets = offsets(header);
        // summary member (org unless another summary dimension is chosen) -> line (subject, and currency when shown) -> plan, executed, locked
        Map<DynamicObject, Map<String, Object[]>> lines = new LinkedHashMap<>(16);
        for (DynamicObject report : reports) {
            DynamicObject org = report.getDynamicObject("reportorg");
            // && binds before ||: a report is skipped when it has no org, or when an account
            // filter exists and excludes its org.
            if (org == null || accountOrgs != null && !accountOrgs.contains(org.getLong("id"))) {
                continue;
            }
            for (DynamicObject entry : report.getDynamicObjectCollection("maindimentry")) {
                // The group member is the report org, or the row's company or settlement type
                // member.
                DynamicObject sumMember = sumDim == DimensionType.ORG ? org : entry.getDynamicObject(SUMMARY_FIELDS.get(sumDim));
                if (sumMember == null) {
                    continue;
                }
                // Looks for an existing key with the same primary key, so rows of one member from
                // different reports fall into one group even as separate objects. LinkedHashMap
                // keeps first-appearance order, which becomes the row order.
                Map<String, Object[]> orgLines = lines.computeIfAbsent(lines.keySet().stream()
                        .filter(o -> o.getPkValue().equals(sumMember.getPkValue())).findFirst().orElse(sumMember), k -> new LinkedHashMap<>());
                DynamicObject subject = entry.getDynamicObject("subjectmem");
                DynamicObject currency = entry.getDynamicObject("currencymem");
                // The row passes the flow test when no flow is chosen, when the chosen flow is
                // NONLIMIT, or when the subject's flow equals it.
                boolean flowShown = header.getFlow() == null || SubjectFlowType.NONLIMIT.getNumber().equals(header.getFlow())
                        || subject != null && header.getFlow().equals(subject.getString("flow"));
                // The group was already created above, so a member whose rows are all filtered out
                // leaves an empty group.
                if (subject == null || !flowShown || !accepts(header.getSubjects(), subject) || !accepts(header.getCurrency(), currency)
                        || !accepts(header.getCompany(), entry.getDynamicObject("companymem"))
                        || !accepts(header.getSettlementMethod(), entry.getDynamicObject("settletypemem"))) {
                    continue;
                }
                // The currency joins the line key only when shown; otherwise rows of different
                // currencies merge after conversion.
                DynamicObject shownCurrency = header.isDisplaycurrency() ? currency : null;
                // The key is, e.g., "101|7" with the currency shown and "101|" without it.
                String key = subject.getPkValue() + "|" + (shownCurrency == null ? "" : shownCurrency.getPkValue());
                Object[] line = orgLines.computeIfAbsent(key, k -> new Object[]{subject, shownCurrency,
                    new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}});
                BigDecimal[] amounts = (BigDecimal[]) line[2];
                BigDecimal rate = rate(header, currency, targetCurrency);
                String[] fields = {"planamt", "realamt", "lockamt"};
                // The offset is keyed by report org, subject and currency (0 when none). remove
                // makes it apply to the first matching row only.
                BigDecimal offset = offsets.remove(InnerCancelRecordRepository.key(org.getLong("id"), subject.getLong("id"), currency == null ? 0L : currency.getLong("id")));
                for (int i = 0; i < fields.length; i++) {
                    BigDecimal amount = entry.getBigDecimal(fields[i]);
                    // The offset reduces only the plan amount, with a missing plan taken as zero:
                    // a plan of 500 with an offset of 120 gives 380, before the rate is applied.
                    amount = i == 0 && offset != null ? (amount == null ? BigDecimal.ZERO : amount).subtract(offset) : amount;
                    // Missing amounts add zero; the rate multiplies the amount after the offset is
                    // taken off.
                    amounts[i] = amounts[i].add(amount == null ? BigDecimal.ZERO : amount.multiply(rate));
                }
            }
        }
        List<ReportCalcVal> metrics = metrics(type, header);
        Map<String, Long> dimensionIds = new HashMap<>(8);
        String sumDimName = null;
        // Reads the system's dimension ids by number, and the summary dimension's display name,
        // for the header nodes and the first title.
        for (DynamicObject dimension : BusinessDataServiceHelper.load("fpm_dimension", "id,number,name",
                new QFilter[]{new QFilter("bodysystem", "=", header.getBodySystemId())})) {
            dimensionIds.put(dimension.getString("number"), dimension.getLong("id"));
            sumDimName = sumDim.getNumber().equals(dimension.getString("number")) ? dimension.getString("name") : sumDimName;
        }
        metrics.forEach(metric -> metric.setDimensionId(dimensionIds.get(DimensionType.METRIC.getNumber())));
        // Column 0 is the summary member and column 1 the subject; column 2 is the currency when
        // shown. Metrics start after these.
        int colOffset = header.isDisplaycurrency() ? 3 : 2;
        Sheet sheet = new Sheet();
        // The localized org caption is used for the org, or when the system has no dimension of
        // the chosen number.
        sheet.title(0, sumDim == DimensionType.ORG || sumDimName == null
                ? ResManager.loadKDString("编报主体", "AnalysisReportManageController_0", "tmc-fpm-business") : sumDimName);
        sheet.title(1, ResManager.loadKDString("计划科目", "AnalysisReportManageController_1", "tmc-fpm-business"));
        if (header.isDisplaycurrency()) {
            sheet.title(2, ResManager.loadKDString("币种", "AnalysisReportManageController_2", "tmc-fpm-business"));
        }
        // the chosen periods head the metric columns in the column tree (a link reads the period from the column header)
        List<ReportCalcValTreeNode> heads = new ArrayList<>();
        // Each period header sits at row 0 and column colOffset, and spans all metric columns.
        for (DynamicObject period : header.getPeriodId() == null || header.getPeriodId().isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("fpm_member", "id,name", new QFilter[]{new QFilter("id", "in", header.getPeriodId())})) {
            ReportCalcVal periodVal = header(DimensionType.PERIOD, period, 0, colOffset);
            periodVal.setColSpan(metrics.size());
            periodVal.setDimensionId(dimensionIds.get(DimensionType.PERIOD.getNumber()));
            heads.add(new ReportCalcValTreeNode(periodVal));
        }
        if (heads.isEmpty()) {
            // With no period, the root stands in as the only head, so the metrics hang directly
            // under it.
            heads.add(sheet.colTree.getRoot());
        } else {
            heads.forEach(head -> sheet.colTree.getRoot().addChild(head));
        }
        // The same metric value is added under every period head at one column. Two periods and
        // three metrics still give three columns, colOffset to colOffset+2.
        for (int i = 0; i < metrics.size(); i++) {
            ReportCalcVal metric = metrics.get(i);
            metric.setRow(0);
            metric.setCol(colOffset + i);
            heads.forEach(head -> head.addChild(new ReportCalcValTreeNode(metric)));
            sheet.title(colOffset + i, metric.getName());
        }
        BigDecimal divisor = divisor(header.getAmountUnit());
        // Row 0 holds the titles, so data lines start at row 1, matching the row offset set at the
        // end.
        int row = 1;
        for (Map.Entry<DynamicObject, Map<String, Object[]>> org : lines.entrySet()) {
            // Empty groups get no header row and use no rows.
            if (org.getValue().isEmpty()) {
                continue;
            }
            // The summary header spans its lines: three lines starting at row 4 give a span of 3
            // over rows 4–6.
            ReportCalcVal orgVal = header(sumDim, org.getKey(), row, 0);
            orgVal.setDimensionId(dimensionIds.get(sumDim.getNumber()));
            orgVal.setRowSpan(org.getValue().size());
            ReportCalcValTreeNode orgNode = new ReportCalcValTreeNode(orgVal);
            sheet.rowTree.getRoot().addChild(orgNode);
            sheet.label(row, 0, orgVal.getName(), org.getValue().size());
            for (Object[] line : org.getValue().values()) {
                DynamicObject subject = (DynamicObject) line[0];
                ReportCalcVal subjectVal = header(DimensionType.SUBJECTS, subject, row, 1);
                subjectVal.setDimensionId(dimensionIds.get(DimensionType.SUBJECTS.getNumber()));
                orgNode.addChild(new ReportCalcValTreeNode(subjectVal));
                sheet.label(row, 1, subject.getString("name"), 1);
                // The currency label is written only when currencies are shown, since only then is
                // a currency kept in the line.
                if (line[1] != null) {
                    sheet.label(row, 2, ((DynamicObject) line[1]).getString("name"), 1);
                }
                for (int i = 0; i < metrics.size(); i++) {
                    ReportCalcVal metric = metrics.get(i);
                    CacheCell cell = new CacheCell(row, colOffset + i, value(TemplateMetricType.getByCode(metric.getMetricField()), (BigDecimal[]) line[2], divisor));
                    // rates are shown as text ("12.50%"), amounts as numbers
                    cell.setCellType(cell.getValue() instanceof String ? CellTypeEnum.TEXT : CellTypeEnum.AMOUNT);
                    cell.setCellDimType(CellDimTypeEnum.DATADIMS);
                    cell.setMetricField(metric.getMetricField());
                    // The cell records the summary member, subject and, for chosen metrics, the
                    // metric id. Currency and period are not put in the map.
                    cell.getDimValMap().put(sumDim.getNumber(), org.getKey().getLong("id"));
                    cell.getDimValMap().put(DimensionType.SUBJECTS.getNumber(), subject.getLong("id"));
                    if (metric.getValue() != null) {
                        cell.getDimValMap().put(DimensionType.METRIC.getNumber(), (Long) metric.getValue());
                    }
                    sheet.cells.add(cell);
                    // Null values, such as rates over a zero plan, are not recorded as non-empty.
                    if (cell.getValue() != null) {
                        sheet.meta.getRowNonEmptyValMap().computeIfAbsent(row, k -> new ArrayList<>()).add(cell.getValue());
                    }
                }
                row++;
            }
        }
        // A data cell's row index starts at 1 and its column index at colOffset. maxRow is the
        // last data row, or 0 when there are no lines. With colOffset 2 and five metrics, maxCol
        // is 6.
        sheet.meta.setRowOffSet(1);
        sheet.meta.setColOffSet(colOffset);
        sheet.meta.setMaxRow(row - 1);
        sheet.meta.setMaxCol(colOffset + metrics.size() - 1);
        logger.info("analysis " + type + ": " + (row - 1) + " lines from " + reports.length + " reports");
        return sheet;
    }

    /** After the internal offset ("2"): the offset records of the summary plans of the header's system, report types and periods, by org, subject and currency. */
    private static Map<String, BigDecimal> offsets(AnalysisHeader header) {
        // Any other state gives an empty map, so no offset is taken off.
        if (!"2".equals(header.getInternalOffsetState())) {
            return new HashMap<>();
        }
        QFilter filter = new QFilter("systemid", "=", header.getBodySystemId());
        if (header.getReportTypeId() != null) {
            filter.and("sumplanrecordid.reporttype", "=", header.getReportTypeId());
        }
        andIn(filter, "sumplanrecordid.reportperiod", header.getPeriodId());
        // The map keys are built the same way as the InnerCancelRecordRepository.key lookup in
        // build.
        return InnerCancelRecordRepository.amounts(filter, true);
    }

    /**
     * The currency (bd_currency) lines are summed in: the header's report currency member's, else
     * none when the header filters one currency (a page of that currency: its amounts as they are), else the body system's.
     */
    private static Long targetCurrency(AnalysisHeader header) {
        // A chosen report currency member converts to its sourceid; a missing member means no
        // conversion.
        if (header.getReportCurrency() != null) {
            DynamicObject member = BusinessDataServiceHelper.loadSingle(header.getReportCurrency(), "fpm_member");
            return member == null ? null : member.getLong("sourceid");
        }
        // With exactly one currency filtered, nothing is converted.
        if (header.getCurrency() != null && header.getCurrency().size() == 1) {
            return null;
        }
        DynamicObject system = header.getBodySystemId() == null ? null : BusinessDataServiceHelper.loadSingle(header.getBodySystemId(), "fpm_bodysysmanage");
        // Otherwise the body system's currency is the target, or null when there is none.
        return system == null || system.getDynamicObject("currency") == null ? null : system.getLong("currency.id");
    }

    /** The rate from a plan row's currency member to the target currency in the header's rate table; 1 when nothing is converted. */
    private static BigDecimal rate(AnalysisHeader header, DynamicObject currency, Long targetCurrency) {
        // The rate is 1 when there is no target currency, no row currency, or a currency member
        // with sourceid 0.
        if (targetCurrency == null || currency == null || currency.getLong("sourceid") == 0L) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(header.getExchangeRateTableId(), currency.getLong("sourceid"),
                targetCurrency, header.getExchangeRateDate());
        // A missing rate stops the whole build with a message naming the source currency.
        if (rate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("汇率表没有维护源币别【%s】到目标币别的汇率信息，请确认后再操作。",
                    "AnalysisReportManageController_3", "tmc-fpm-business"), currency.getString("name")));
        }
        return rate;
    }

    /**
     * The dimension the lines are summed by: the one chosen on the header (its number) when the
     * plan rows carry it (company, settlement type), else the report org.
     */
    private static DimensionType summaryDimension(AnalysisHeader header) {
        DimensionType chosen = DimensionType.getDimsionByNumber(header.getDimType());
        // Anything that is not a key of SUMMARY_FIELDS falls back to ORG.
        return SUMMARY_FIELDS.containsKey(chosen) ? chosen : DimensionType.ORG;
    }

    /**
     * A header node for one member at a position, holding the member's id as its value and its
     * name.
     */
    private static ReportCalcVal header(DimensionType dimType, DynamicObject member, int row, int col) {
        ReportCalcVal val = new ReportCalcVal();
        val.setDimType(dimType.getNumber());
        val.setValue(member.getLong("id"));
        val.setName(member.getString("name"));
        val.setRow(row);
        val.setCol(col);
        return val;
    }

    /** Yuan per unit of the amount unit; the plan amounts are kept in yuan. */
    private static BigDecimal divisor(AmountUnit unit) {
        // A null unit divides by 1, leaving amounts as stored.
        return unit == null ? BigDecimal.ONE : AmountUtil.convert(AmountUnitEnum.valueOf(unit.name()), AmountUnitEnum.ONE, BigDecimal.ONE);
    }

    /** The cells of the analysis sheet and its dimension trees, as the page caches them. */
    private static class Sheet {
        /**
         * Cells are kept in the order added, which is the order book() writes them.
         */
        private final List<CacheCell> cells = new ArrayList<>();
        private final CacheCellMeta meta = new CacheCellMeta();
        private final ReportCalcTree rowTree = new ReportCalcTree();
        private final ReportCalcTree colTree = new ReportCalcTree();

        Sheet() {
            // The trees are wired into the meta here, so nodes added to them later are part of
            // what the page caches.
            meta.setRowDimTree(rowTree);
            meta.setColDimTree(colTree);
            meta.setRowNonEmptyValMap(new HashMap<>());
        }

        /**
         * Titles sit on row 0 as column-dimension cells.
         */
        void title(int col, String text) {
            CacheCell cell = new CacheCell(0, col, text);
            cell.setCellType(CellTypeEnum.DIMENSION);
            cell.setCellDimType(CellDimTypeEnum.COLDIMS);
            cells.add(cell);
        }

        void label(int row, int col, String text, int rowSpan) {
            CacheCell cell = new CacheCell(row, col, text);
            cell.setCellType(CellTypeEnum.DIMENSION);
            cell.setCellDimType(CellDimTypeEnum.ROWDIMS);
            // A single-row label gets span 0; only labels of more than one row merge.
            cell.setRowSpan(rowSpan > 1 ? rowSpan : 0);
            cells.add(cell);
        }

        Book book() {
            Book book = new Book();
            for (CacheCell cell : cells) {
                // Each cached cell is written at its own row and column, so a later cell at the
                // same position replaces the earlier one.
                Cell shown = book.getSheet().setCell(cell.getRow(), cell.getCol(), cell.getValue());
                // header cells show their text; the sheet's readers match columns by it
                shown.setDisplayValue(cell.getCellType() == CellTypeEnum.DIMENSION ? cell.getValue() : shown.getDisplayValue());
                shown.setRowSpan(cell.getRowSpan());
                shown.setCellType(cell.getCellType());
                shown.setCellDimType(cell.getCellDimType());
                // every cell has its own style, which the page colours (header cells as on the report sheet)
                CellStyleInfo style = new CellStyleInfo();
                if (cell.getCellType() == CellTypeEnum.DIMENSION) {
                    style.setBkc("#D9E1F2");
                    style.setL(true);
                }
                shown.setStyleInfo(style);
            }
            return book;
        }
    }
}
