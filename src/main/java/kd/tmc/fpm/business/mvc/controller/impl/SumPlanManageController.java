/*
 * Shows a summary plan's report sheet by handing the drawing to a ReportManageController whose
 * view is the inner SheetView, so the sheet, its cache and its messages land on the summary page.
 * After a load it copies the sheet's manager to the summary cache key, puts the summary org on the
 * org page dimension, buffers the last drawn book, and marks each amount cell with its summary
 * rows, approved amounts and offset deductions. It also counts the lower plans and summary plans
 * of the summary configuration, runs the internal offset once per plan, and clears the sheet
 * caches on release. The page cache is state shared between both controllers: MANAGER_CACHE is
 * written by the report controller and read back here, and lastBook is set only through
 * SheetView.refreshBook.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.mvc.repository.impl.EvaluateAmtRepository;
import kd.tmc.fpm.business.mvc.repository.impl.InnerCancelRecordRepository;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.cache.impl.PageBookCacheImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 汇总编制单：汇总编制表（卡片所选的一张，默认 originalreportids 的第一张）由编制表的表格画出，只读展示汇总金额；
 * 下级单据按汇总参数中汇总组织的下级计数（汇总审核节点数下级汇总单，其余数下级编制单）
 */
public class SumPlanManageController implements ISumPlanManageController {
    /** The formula cells of the sheet shown, kept for the page. */
    public static final String FORMULA_CACHE = "sumplan_formulacells";
    /** The manager of the summary report last loaded, read by the page's analysis cards. */
    public static final String SUMPLAN_MANAGER_CACHE = "sumplanbill_reportdata_manager_cache";
    private final ISumPlanManageView view;
    /**
     * Built over SheetView in the constructor, so every draw, cache write and message of the
     * report controller goes to this summary page.
     */
    private final IReportManageController reportController;
    /** The book drawn last, kept for the page's cell cache once the page members are chosen. */
    private Book lastBook;

    public SumPlanManageController(ISumPlanManageView view) {
        this.view = view;
        this.reportController = new ReportManageController(new SheetView());
    }

    /**
     * Loads or refreshes the sheet, then runs the follow-up steps in order; markSummedRows reads
     * the manager the load has just cached, so it must come after the load.
     */
    @Override
    public void load(Long sumPlanId, Long systemId, SumPlanLoadType loadType) {
        DynamicObject sumPlan = sumPlanId == null ? null : BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
        Long reportId = sumPlan == null ? null : currentReportId(sumPlan);
        // No report id or no stored report ends the load with an error message and a failed
        // callback.
        if (reportId == null || BusinessDataServiceHelper.loadSingle(reportId, "fpm_report") == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("汇总编制单没有可加载的汇总编制表。", "SumPlanManageController_0", "tmc-fpm-business")));
            view.loadCallback(false);
            return;
        }
        ReportDataManagerV2 loaded = (ReportDataManagerV2) getManagerFromCache();
        // A refresh redraws in place only when the cached manager already holds the same report;
        // otherwise the report is loaded in full.
        if (loadType == SumPlanLoadType.REFRESH && loaded != null && reportId.equals(loaded.getReportId())) {
            SumPlanHeader header = view.getReferIndex(false);
            reportController.refreshReport(header == null ? null : header.getPageDimMemberIds(), systemId, false);
        } else {
            // a page the person picked (a page dimension switched) stays shown after the load
            SumPlanHeader picked = loadType == SumPlanLoadType.LOAD ? view.getReferIndex(false) : null;
            reportController.loadReport(reportId, systemId, false);
            if (picked != null && picked.getPageDimMemberIds() != null && !picked.getPageDimMemberIds().isEmpty()) {
                reportController.refreshReport(picked.getPageDimMemberIds(), systemId, false);
            }
        }
        // Copies the serialized manager text under the summary key as it stands after this load.
        view.getCache().put(SUMPLAN_MANAGER_CACHE, view.getCache().get(ReportManageController.MANAGER_CACHE));
        keepSumOrgOnPage(sumPlan);
        // lastBook is null until SheetView.refreshBook has run, so nothing is buffered before the
        // first draw.
        if (lastBook != null) {
            SumPlanHeader page = view.getReferIndex(false);
            new PageBookCacheImpl(view.getPageId(), "ReportPlanPlugin-load", "load", page == null ? null : page.getPageDimMemberIds()).bufferBook(lastBook);
        }
        markSummedRows(sumPlanId);
        view.loadCallback(true);
    }

    @Override
    public IReportDataManagerV2 getManagerFromCache() {
        // before a report is loaded the page reads an empty manager with an empty template
        ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(view.getCache().get(ReportManageController.MANAGER_CACHE), ReportDataManagerV2.class);
        // A cached manager with no template gets an empty template, so callers can read template
        // lists from it.
        if (manager != null && manager.getReportTemplate() == null) {
            manager.setReportTemplate(new ReportTemplate());
        }
        return manager;
    }

    @Override
    public void countSumPlan(Long sumPlanId) {
        // An id that is null or finds no plan leaves the page counts as they are.
        DynamicObject sumPlan = sumPlanId == null ? null : BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
        if (sumPlan == null) {
            return;
        }
        view.refreshCnt(count(sumPlan));
    }

    /** The counts of the plan's lower plans and lower summary plans, reported and not (reported: reporting or effective). */
    public static SumPlanRecordCount count(DynamicObject sumPlan) {
        Set<Long> planOrgs = new HashSet<>();
        Set<Long> sumOrgs = new HashSet<>();
        lowerOrgs(sumPlan, planOrgs, sumOrgs);
        List<DynamicObject> reports = lower("fpm_report", sumPlan, planOrgs);
        List<DynamicObject> sumPlans = lower("fpm_reportplansum", sumPlan, sumOrgs);
        List<DynamicObject> reported = reports.stream().filter(SumPlanManageController::reported).collect(Collectors.toList());
        List<DynamicObject> reportedSums = sumPlans.stream().filter(SumPlanManageController::reported).collect(Collectors.toList());
        Set<Long> orgsWithBills = new HashSet<>();
        // Orgs with any bill, reported or not, are removed from the full set below.
        reports.forEach(report -> orgsWithBills.add(report.getLong("reportorg.id")));
        sumPlans.forEach(plan -> orgsWithBills.add(plan.getLong("reportorg.id")));
        Set<Long> allOrgs = new HashSet<>(planOrgs);
        allOrgs.addAll(sumOrgs);
        // What remains are orgs with no bill at all: plan orgs {1,2,3} and summary org {4}, with
        // reports for 1 and 2 and a summary plan for 4, leave org 3, so the count is 1.
        allOrgs.removeAll(orgsWithBills);
        SumPlanRecordCount count = new SumPlanRecordCount();
        count.setNoSumPlanOrgCnt(allOrgs.size());
        count.setSubPlanNum(reports.size());
        count.setSubSumPlanNum(sumPlans.size());
        count.setReportPlanBillCnt(reported.size());
        count.setReportLLSumBillCnt(reportedSums.size());
        count.setNoReportPlanBillCnt(reports.size() - reported.size());
        count.setNoReportLLSumBillCnt(sumPlans.size() - reportedSums.size());
        // Reported and unreported totals take in both lower plans and lower summary plans.
        count.setReportedPlanNum(reported.size() + reportedSums.size());
        count.setUnReportedPlanNum(reports.size() + sumPlans.size() - reported.size() - reportedSums.size());
        count.setReportPlanBillIds(ids(reported));
        count.setReportLLSumBillIds(ids(reportedSums));
        count.setNoReportPlanBillIds(ids(reports.stream().filter(report -> !reported(report)).collect(Collectors.toList())));
        count.setNoReportLLSumBillIds(ids(sumPlans.stream().filter(plan -> !reported(plan)).collect(Collectors.toList())));
        return count;
    }

    /**
     * Needs a saved plan and runs only once; offsetornot is set and saved at the end, so a second
     * call only warns.
     */
    @Override
    public void interiorOffset(Long sumPlanId) {
        DynamicObject sumPlan = sumPlanId == null ? null : BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
        if (sumPlan == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("请先保存汇总编制单再进行内部抵消。", "SumPlanManageController_1", "tmc-fpm-business")));
            return;
        }
        if (sumPlan.getBoolean("offsetornot")) {
            view.showWarnMessage(ResManager.loadKDString("汇总编制单已完成内部抵消。", "SumPlanManageController_2", "tmc-fpm-business"));
            return;
        }
        Set<Long> planOrgs = new HashSet<>();
        Set<Long> sumOrgs = new HashSet<>();
        lowerOrgs(sumPlan, planOrgs, sumOrgs);
        Map<Object, DynamicObject> reports = new LinkedHashMap<>();
        // Keyed by primary key in insertion order, so a report reached twice is offset once.
        lower("fpm_report", sumPlan, planOrgs).forEach(report -> reports.put(report.getPkValue(), report));
        // a lower summary plan hands its orgs' amounts on through its original reports
        for (DynamicObject lowerSumPlan : lower("fpm_reportplansum", sumPlan, sumOrgs)) {
            // A null field becomes the text null, and any piece that is not all digits is skipped.
            for (String id : String.valueOf(lowerSumPlan.getString("originalreportids")).split(",")) {
                if (id.trim().matches("\\d+")) {
                    // A report already collected under the same key is not loaded again.
                    reports.computeIfAbsent(Long.valueOf(id.trim()), reportId -> BusinessDataServiceHelper.loadSingle(reportId, "fpm_report"));
                }
            }
        }
        // The success message reports the number of records the offset returns.
        int count = new InnerCancelRecordRepository().offset(sumPlan, new ArrayList<>(reports.values())).size();
        sumPlan.set("offsetornot", true);
        SaveServiceHelper.save(new DynamicObject[]{sumPlan});
        view.showSuccessMessage(String.format(ResManager.loadKDString("内部抵消完成，生成抵消记录%s条。", "SumPlanManageController_3", "tmc-fpm-business"), count));
    }

    /** The orgs below the plan's report org in its summary configuration: summary-audit nodes (lower summary plans) and the others (lower plans). */
    private static void lowerOrgs(DynamicObject sumPlan, Set<Long> planOrgs, Set<Long> sumOrgs) {
        List<SumPlanParamConfig> configs = new SumPlanRepository().loadSumConfigBySystem(sumPlan.getLong("bodysys.id"),
                Collections.singleton(sumPlan.getLong("reporttype.id")), true);
        // Only the first configuration returned is used, and only the entry for the plan's own
        // org.
        for (SumPlanParamConfig config : configs.isEmpty() ? Collections.<SumPlanParamConfig>emptyList() : configs.subList(0, 1)) {
            for (SumPlanParamConfigInfo info : config.getConfigInfoList()) {
                if (!info.getOrgMemberId().equals(sumPlan.getLong("reportorg.id"))) {
                    continue;
                }
                // Every child goes into exactly one set: summary-audit nodes to sumOrgs, the rest
                // to planOrgs.
                for (SumPlanParamConfigInfo child : info.getAllChildren()) {
                    (child.isSumAuditNode() ? sumOrgs : planOrgs).add(child.getOrgMemberId());
                }
            }
        }
    }

    @Override
    public void release() {
        // The report controller releases first, then the sheet's manager and formula cells are
        // removed from the page cache.
        reportController.release();
        view.getCache().remove(ReportManageController.MANAGER_CACHE);
        view.getCache().remove(FORMULA_CACHE);
    }

    /** The sheet's page shows the summary org as the member of the org page dimension. */
    private void keepSumOrgOnPage(DynamicObject sumPlan) {
        CellDataSource source = new CellDataSource(new FpmPageCacheService(view.getPageId()));
        CacheCellMeta meta = source.getMeta();
        IReportDataManagerV2 manager = getManagerFromCache();
        // Nothing is added before the page has cell metadata and a cached manager.
        if (meta == null || manager == null) {
            return;
        }
        for (TemplateDim dim : manager.getReportTemplate().getPageDimList()) {
            boolean shown = meta.getPageCalcValList().stream().anyMatch(val -> Objects.equals(val.getDimensionId(), dim.getDimensionId()));
            // Only an org page dimension missing from the page values gets the summary org;
            // dimensions already shown keep their member.
            if (dim.getDimType() == DimensionType.ORG && !shown) {
                ReportCalcVal val = new ReportCalcVal();
                val.setDimensionId(dim.getDimensionId());
                val.setDimType(dim.getDimensionNumber());
                val.setDimensionName(dim.getDimensionName());
                val.setValue(sumPlan.getLong("reportorg.id"));
                val.setName(sumPlan.getString("reportorg.name"));
                meta.getPageCalcValList().add(val);
                // The cell source is reset with a copy of its cells and the changed metadata, once
                // for each org value added.
                source.reset(new java.util.ArrayList<>(source.getCells()), meta);
            }
        }
    }

    /**
     * Each amount cell of the sheet knows the summary rows it shows (the rows whose members all match the cell's);
     * the cells of the approved-amount metric show the amounts approved for those rows, when approved.
     */
    private void markSummedRows(Long sumPlanId) {
        IReportDataManagerV2 manager = getManagerFromCache();
        if (!(manager instanceof ReportDataManagerV2)) {
            return;
        }
        CellDataSource source = new CellDataSource(new FpmPageCacheService(view.getPageId()));
        List<CacheCell> marked = new java.util.ArrayList<>();
        List<Cell> shown = new java.util.ArrayList<>();
        Map<Long, BigDecimal> approved = new java.util.HashMap<>();
        // Approved amounts keyed by report data row id; entries with no approved amount are left
        // out.
        for (ApprovedAmountAmtInfo info : new EvaluateAmtRepository().loadRecord(sumPlanId).getAmountAmtInfoList()) {
            if (info.getApprovedAmt() != null) {
                approved.put(info.getReportDataId(), info.getApprovedAmt());
            }
        }
        Set<Long> approvedMetrics = new HashSet<>();
        Set<Long> planMetrics = new HashSet<>();
        // ORIGINALPLANAMT metric members get approved amounts and PLANAMT members get offset
        // deductions; with no metric dimension both sets stay empty and neither applies.
        Dimension metric = manager.getSystem() == null ? null : manager.getSystem().getMainDimensionByDimType(DimensionType.METRIC);
        for (DimMember member : metric == null ? Collections.<DimMember>emptyList() : metric.getAllDimMemberList()) {
            if (member instanceof MetricMember && ((MetricMember) member).getTemplateMetricType() == TemplateMetricType.ORIGINALPLANAMT) {
                approvedMetrics.add(member.getId());
            }
            if (member instanceof MetricMember && ((MetricMember) member).getTemplateMetricType() == TemplateMetricType.PLANAMT) {
                planMetrics.add(member.getId());
            }
        }
        // after the internal offset the plan amounts are shown less the plan's offset records
        SumPlanHeader state = view.getReferIndex(false);
        // Offsets apply only when the header's data status is 2; any other status, or no header,
        // leaves the amounts as they are.
        Map<String, BigDecimal> offsets = state == null || !Integer.valueOf(2).equals(state.getDataStatus()) ? Collections.emptyMap()
                : InnerCancelRecordRepository.amounts(new QFilter("sumplanrecordid", "=", sumPlanId), false);
        for (CacheCell cell : source.getCells()) {
            // Cells with no dimension values hold no amounts and are skipped.
            if (cell.getDimValMap().isEmpty()) {
                continue;
            }
            // A row matches when each of its own dimensions equals the cell's value, with
            // dimensions the cell lacks counting as equal: row {subject A, currency X} matches
            // cell {subject A, metric M}.
            List<ReportData> rows = ((ReportDataManagerV2) manager).getReportDataList().stream()
                    .filter(data -> data.getDimValMap().entrySet().stream()
                            .allMatch(dim -> Objects.equals(dim.getValue(), cell.getDimValMap().getOrDefault(dim.getKey(), dim.getValue()))))
                    .collect(Collectors.toList());
            List<Long> ids = rows.stream().map(data -> data.getId()).collect(Collectors.toList());
            // The deduction sums the offsets keyed by each matched row's subject and currency,
            // skipping keys with no record; none found gives null and leaves the cell untouched.
            BigDecimal offset = offsets.isEmpty() || cell.getValue() == null || !planMetrics.contains(cell.getDimValMap().get(DimensionType.METRIC.getNumber())) ? null
                    : rows.stream().map(data -> offsets.get(InnerCancelRecordRepository.key("", data.getDimValMap().get(DimensionType.SUBJECTS.getNumber()),
                    data.getDimValMap().get(DimensionType.CURRENCY.getNumber())))).filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
            if (offset != null) {
                // A cell of 1000 with offsets 200 and 50 shows 950.
                cell.setValue(new BigDecimal(cell.getValue().toString()).subtract(offset));
                shown.add(cell);
            }
            // Cells matching no row get no data id and are not stored back.
            if (!ids.isEmpty()) {
                cell.setDataId(ids);
                marked.add(cell);
                // The summed approved amount replaces the cell's value rather than adding to it.
                BigDecimal approvedAmt = approved.isEmpty() || !approvedMetrics.contains(cell.getDimValMap().get(DimensionType.METRIC.getNumber())) ? null
                        : ids.stream().map(approved::get).filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
                if (approvedAmt != null) {
                    cell.setValue(approvedAmt);
                    shown.add(cell);
                }
            }
        }
        // Only cells given data ids are written back to the page cache.
        source.putCells(marked);
        if (!shown.isEmpty()) {
            view.updateCell(shown);
        }
    }

    /** The report of the selected card (kept under OLD_REPORT_ID), else the first of originalreportids. */
    private Long currentReportId(DynamicObject sumPlan) {
        String selected = view.getCache().get("OLD_REPORT_ID");
        // An empty selection or 0 counts as no card selected.
        if (selected != null && !selected.isEmpty() && !"0".equals(selected)) {
            return Long.valueOf(selected);
        }
        String ids = sumPlan.getString("originalreportids");
        // Takes the first comma-separated id; text that is not a number makes Long.valueOf throw
        // NumberFormatException.
        return ids == null || ids.trim().isEmpty() ? null : Long.valueOf(ids.split(",")[0].trim());
    }

    /**
     * Returns the bills of the plan's body system and period whose org is in the set, each loaded
     * in full with one load per bill.
     */
    private static List<DynamicObject> lower(String entity, DynamicObject sumPlan, Set<Long> orgIds) {
        // An empty org set returns at once and runs no query.
        if (orgIds.isEmpty()) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("bodysys", "=", sumPlan.getLong("bodysys.id"))
                .and("reportperiod", "=", sumPlan.getLong("reportperiod.id")).and("reportorg", "in", orgIds);
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter}))
                .map(found -> BusinessDataServiceHelper.loadSingle(found.getPkValue(), entity)).collect(Collectors.toList());
    }

    private static boolean reported(DynamicObject bill) {
        String status = bill.getString("planstatus");
        // Only reporting and effective count as reported; any other status, null included, counts
        // as not reported.
        return ReportPlanStatusEnum.REPORTING.getValue().equals(status) || ReportPlanStatusEnum.EFFECTIVE.getValue().equals(status);
    }

    private static String ids(List<DynamicObject> bills) {
        // Joins the ids with commas; an empty list gives an empty string.
        return bills.stream().map(bill -> String.valueOf(bill.getPkValue())).collect(Collectors.joining(","));
    }

    /** The summary page as the report sheet's view: the sheet is drawn into it, read-only. */
    private class SheetView implements IReportManageView {
        @Override
        public String getPageId() {
            return view.getPageId();
        }

        @Override
        public IPageCache getCache() {
            return view.getCache();
        }

        @Override
        public void refreshBook(Book book) {
            // Kept so load can buffer the book into the page's cell cache after the page members
            // are known.
            lastBook = book;
            view.refreshBook(book);
        }

        @Override
        public void updateCell(List<Cell> cells) {
            view.updateCell(cells);
        }

        @Override
        public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
            // Formula cells go into FORMULA_CACHE on the page cache rather than to the view.
            view.getCache().put(FORMULA_CACHE, FpmSerializeUtil.serialize(formulaCells));
        }

        @Override
        public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
            view.refreshPageDim(reportCalcVals, isChange, reportTemplate);
        }

        @Override
        public void refreshPageControl() {
            // The page control refresh is reported to the summary page as a successful load
            // callback.
            view.loadCallback(true);
        }

        @Override
        public void deleteRows(AskExecuteEvent event) {
            view.deleteRows(event);
        }

        @Override
        public void refreshFields(Map<String, Object> fields) {
            view.refreshFields(fields);
        }

        @Override
        public void showErrMessage(List<String> messages) {
            view.showErrMessage(messages);
        }

        @Override
        public void showSuccessMessage(String message) {
            view.showSuccessMessage(message);
        }

        @Override
        public void showWarnMessage(String message) {
            view.showWarnMessage(message);
        }
    }
}
