/*
 * Runs an execution bias analysis page by handing all sheet drawing to a ReportManageController
 * whose view is the inner ReportView, so its callbacks come back through this class. A load
 * remembers the one analysis bill of the source, clears the typed cells and sets loading when no
 * metric is chosen yet; the first refreshPageControl then passes the drawn template to the metric
 * header. A summary plan is drawn on its first original report with amounts summed over all of its
 * originals. Typed cells sit in the page cache as JSON keyed by page; save and submit move them
 * into the bias entry, mark the source analysed and drop them. delete frees the source and clears
 * this page's cache keys.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IExecBiasAnalysManageController;
import kd.tmc.fpm.business.mvc.view.IExecBiasAnalysManageView;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 执行偏差分析的控制器。来源计划的表格由编制单的填报控制器画出（模板、计划、执行与占用金额），
 * 画好后在其上显示分析单已存的偏差说明；录入的单元格记在页面缓存中，保存时写入分析单的偏差分录（biasentry）。
 */
public class ExecBiasAnalysManageController implements IExecBiasAnalysManageController {

    private static final Log logger = LogFactory.getLog(ExecBiasAnalysManageController.class);
    /** The report data manager of the page, as the analysis page reads it. */
    public static final String MANAGER_CACHE = "execbiasanalys_reportdata_manager_cache";
    /**
     * The analysis bill whose stored notes refreshBook lays over the sheet; save, submit and
     * rememberBill set it.
     */
    private static final String BILL_CACHE = "execbiasanalys_billid";
    /**
     * JSON map from page key to typed cells; updateReportData writes it, store reads it, and save,
     * submit, delete and a new source load remove it.
     */
    private static final String EDIT_CACHE = "execbiasanalys_editcells";
    private static final String ENTRY = "biasentry";
    /** The original reports of the summary plan drawn on the page. */
    private static final String SUM_CACHE = "execbiasanalys_sumreports";
    /** The data dimensions of a report's data row, as the report controller matches them. */
    private static final String[][] DATA_DIMS = {{DimensionType.SUBJECTS.getNumber(), "subjectmem"}, {DimensionType.CURRENCY.getNumber(), "currencymem"},
        {DimensionType.COMPANY.getNumber(), "companymem"}, {DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem"}};

    private final IExecBiasAnalysManageView view;
    private final ReportManageController reportController;
    /** A source bill is being loaded: its template's metrics become the bias columns. */
    private boolean loading;

    public ExecBiasAnalysManageController(IExecBiasAnalysManageView view) {
        this.view = view;
        // ReportView is an inner class, so the report controller's callbacks read this
        // controller's view and loading flag.
        this.reportController = new ReportManageController(new ReportView());
    }

    @Override
    public void loadReport(Long reportId, Long systemId) {
        // The bill is remembered before drawing so refreshBook finds its notes.
        rememberBill(reportId);
        // Without SUM_CACHE, refreshBook does no summing and prepareTemplate may add the period
        // head.
        view.getCache().remove(SUM_CACHE);
        view.getCache().remove(EDIT_CACHE);
        // Set before drawing because refreshPageControl, called during the draw, reads it and
        // resets it.
        loading = noMetricChosen();
        reportController.loadReport(reportId, systemId, false);
    }

    @Override
    public void loadReport(Long reportId, List<Long> pageDimMemberIds, String pageId) {
        // Reads the manager copy refreshPageControl stored under this class's key; with none, a
        // null system id is passed.
        ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(view.getCache().get(MANAGER_CACHE), ReportDataManagerV2.class);
        reportController.refreshReport(pageDimMemberIds, manager == null ? null : manager.getSystemId(), false);
    }

    @Override
    public void loadSumReport(Long sumPlanId, Long systemId) {
        DynamicObject sumPlan = BusinessDataServiceHelper.loadSingle(sumPlanId, "fpm_reportplansum");
        String originalIds = sumPlan == null ? null : sumPlan.getString("originalreportids");
        // A plan with no originals shows the error and leaves the cache as it was.
        if (originalIds == null || originalIds.trim().isEmpty()) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("汇总计划没有原计划编制单，无法加载。", "ExecBiasAnalysManageController_0", "tmc-fpm-business")));
            return;
        }
        rememberBill(sumPlanId);
        // Typed cells survive only a reload of the same originals: a cache of "5,6" with new "5,6"
        // keeps them, while "5,7" drops them.
        if (!originalIds.equals(view.getCache().get(SUM_CACHE))) {
            view.getCache().remove(EDIT_CACHE);
        }
        view.getCache().put(SUM_CACHE, originalIds);
        // the summary plan is drawn on the template of its first original report, its amounts summed over all of them
        loading = noMetricChosen();
        // Only the first original is drawn, e.g. "5, 6" draws report 5; refreshBook then sums
        // reports 5 and 6 into it.
        reportController.loadReport(Long.valueOf(originalIds.split(",")[0].trim()), systemId, false);
    }

    @Override
    public void updateReportData(List<Cell> cells) {
        Map<String, List<Cell>> pages = editedCells();
        // Cells are kept per page, so a note typed on one page never replaces one at the same
        // position on another.
        List<Cell> edits = pages.computeIfAbsent(pageKey(), k -> new ArrayList<>());
        for (Cell cell : cells) {
            // A cell typed again replaces its earlier entry, so the latest value wins; the copy
            // keeps only row, column and value.
            edits.removeIf(kept -> kept.getRow() == cell.getRow() && kept.getCol() == cell.getCol());
            edits.add(new Cell(cell.getRow(), cell.getCol(), cell.getValue()));
        }
        // The whole map is rewritten as JSON on each edit.
        view.getCache().put(EDIT_CACHE, JSON.toJSONString(pages));
        view.updateCell(cells);
    }

    /** The page the sheet shows (its page dimension members), which keeps a typed note apart from the other pages'. */
    private String pageKey() {
        // Reads the report controller's own manager entry, which holds the current calculation
        // model.
        ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(view.getCache().get(ReportManageController.MANAGER_CACHE), ReportDataManagerV2.class);
        List<Long> ids = manager == null || manager.getCurrCalcModel() == null ? null : manager.getCurrCalcModel().getPageDimMemberIds();
        // Page members 10 and 20 give "10,20"; no manager or model gives "", and a note stored
        // under "" shows on every page.
        return ids == null ? "" : ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    @Override
    public void save(Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "fpm_execbiasanalys");
        if (bill == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("执行偏差分析单不存在，请先保存。", "ExecBiasAnalysManageController_1", "tmc-fpm-business")));
            return;
        }
        // Caching the bill makes the next refreshBook show its notes.
        view.getCache().put(BILL_CACHE, String.valueOf(billId));
        // store runs before the save so the new entry rows and any new bill number go out in the
        // one save; the count is every entry row after storing, old rows included.
        int count = store(bill);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The source is marked only after the bill itself is saved.
        markSource(bill, "1");
        // Typed cells are dropped once the bill holds them.
        view.getCache().remove(EDIT_CACHE);
        view.showSuccessMessage(String.format(ResManager.loadKDString("保存成功，录入的单元格 %s 个。", "ExecBiasAnalysManageController_2", "tmc-fpm-business"), count));
    }

    @Override
    public void submit(Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "fpm_execbiasanalys");
        if (bill == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("执行偏差分析单不存在，请先保存。", "ExecBiasAnalysManageController_1", "tmc-fpm-business")));
            return;
        }
        view.getCache().put(BILL_CACHE, String.valueOf(billId));
        store(bill);
        // The status set here is saved together with the stored cells.
        bill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        markSource(bill, "1");
        view.getCache().remove(EDIT_CACHE);
        view.showSuccessMessage(ResManager.loadKDString("提交成功。", "ExecBiasAnalysManageController_3", "tmc-fpm-business"));
    }

    @Override
    public void delete(Long billId) {
        logger.info("execution bias analysis " + billId + " deleted, page sheet released");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "fpm_execbiasanalys");
        // A bill that is already gone skips the unmarking, but the page cache is still cleared.
        if (bill != null) {
            markSource(bill, "0");
        }
        view.getCache().remove(EDIT_CACHE);
        view.getCache().remove(MANAGER_CACHE);
        view.getCache().remove(BILL_CACHE);
        reportController.release();
    }

    /** The data cells of the sheet get the amounts summed over the summary plan's original reports. */
    private void sumAmounts(Book book, String originalIds) {
        List<Object> ids = new ArrayList<>();
        // Blank ids between commas are skipped.
        for (String id : originalIds.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        // The main dimension rows of all originals are pooled, so each cell sums over every
        // report.
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", "id,maindimentry", new QFilter[]{new QFilter("id", "in", ids)})) {
            rows.addAll(report.getDynamicObjectCollection("maindimentry"));
        }
        // Works on the page's cached cells, keyed by page id, which the report controller drew.
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(view.getPageId()));
        List<CacheCell> changed = new ArrayList<>();
        for (CacheCell cell : dataSource.getCells()) {
            // Only leaf data cells bound to a metric field are summed; summary and other cells
            // come from the recalculation below.
            if (cell.getCellDimType() != CellDimTypeEnum.DATADIMS || cell.isSummary() || cell.getMetricField() == null) {
                continue;
            }
            BigDecimal sum = null;
            for (DynamicObject row : rows) {
                if (sameDims(row, cell)) {
                    BigDecimal amount = row.getBigDecimal(cell.getMetricField());
                    // Null amounts are skipped and the sum stays null until a value is found:
                    // matches of 100, null and 50 give 150, and no matches leave the cell null.
                    sum = amount == null ? sum : sum == null ? amount : sum.add(amount);
                }
            }
            cell.setValue(sum);
            changed.add(cell);
        }
        // The summed leaves go back into the cache before recalculation so summaries and formulas
        // are worked out from them.
        dataSource.putCells(changed);
        // the summary and formula cells follow the summed leaves
        changed.addAll(reportController.recalc(dataSource));
        // Each changed cell is copied onto the sheet cell at the same row and column.
        for (CacheCell cell : changed) {
            for (Cell shown : book.getSheet().getCellList()) {
                if (shown.getRow() == cell.getRow() && shown.getCol() == cell.getCol()) {
                    shown.setValue(cell.getValue());
                }
            }
        }
    }

    private static boolean sameDims(DynamicObject row, CacheCell cell) {
        // All four dimensions must match by id; a null member matches only a cell whose value for
        // that dimension is null or absent.
        for (String[] dim : DATA_DIMS) {
            DynamicObject member = row.getDynamicObject(dim[1]);
            Long id = member == null ? null : (Long) member.getPkValue();
            if (!java.util.Objects.equals(id, cell.getDimValMap().get(dim[0]))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the page has no bias metric chosen yet (loading a source then chooses all of its template's metrics). */
    private boolean noMetricChosen() {
        List<Long> chosen = view.getMetricHeader().getMetricMemberIds();
        // Null or empty both count as none chosen.
        return chosen == null || chosen.isEmpty();
    }

    /** Marks the bill's source as analysed ("1") or free again ("0"): a source is analysed by one bill only. */
    private static void markSource(DynamicObject bill, String analysed) {
        DynamicObject source = bill.getDynamicObject("sourcebill");
        String entity = bill.getString("sourcebilltype");
        // A bill without a source or source type leaves nothing to mark.
        if (source == null || entity == null || entity.isEmpty()) {
            return;
        }
        // The source is reloaded from its own entity type before the flag is set and saved.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(source.getPkValue(), entity);
        if (stored != null) {
            stored.set("isexecbiasanalys", analysed);
            SaveServiceHelper.save(new DynamicObject[]{stored});
        }
    }

    /** The analysis bill of the source bill, when exactly one analyses it: its stored notes are shown on the sheet. */
    private void rememberBill(Long sourceBillId) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("fpm_execbiasanalys", "id",
                new QFilter[]{new QFilter("sourcebill", "=", sourceBillId)});
        // Zero or several analysing bills remove the cache entry, so no notes are shown.
        if (bills.length == 1) {
            view.getCache().put(BILL_CACHE, String.valueOf(bills[0].getPkValue()));
        } else {
            view.getCache().remove(BILL_CACHE);
        }
    }

    /** Writes the kept cells into the bill's bias entry (a cell typed again replaces its row), numbering a bill that has no number; the number of rows. */
    private int store(DynamicObject bill) {
        DynamicObject source = bill.getDynamicObject("sourcebill");
        String entity = bill.getString("sourcebilltype");
        // Numbering happens only for a bill that has no number and whose source and source type
        // are both set.
        if ((bill.getString("billno") == null || bill.getString("billno").isEmpty()) && source != null && entity != null && !entity.isEmpty()) {
            // a bill made in the form is numbered as the lists' execution bias numbers it: the source's number and "-PC"
            bill.set("billno", BusinessDataServiceHelper.loadSingle(source.getPkValue(), entity).getString("billno") + "-PC");
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        for (Map.Entry<String, List<Cell>> page : editedCells().entrySet()) {
            for (Cell cell : page.getValue()) {
                // A stored row at the same row, column and page is removed first, with a null
                // stored page compared as "", so each position on each page keeps one row.
                rows.removeIf(row -> row.getInt("cellrow") == cell.getRow() && row.getInt("cellcol") == cell.getCol()
                        && page.getKey().equals(Objects.toString(row.getString("cellpage"), "")));
                DynamicObject row = rows.addNew();
                row.set("cellrow", cell.getRow());
                row.set("cellcol", cell.getCol());
                row.set("cellpage", page.getKey());
                // Values are stored as text; a null value stays null.
                row.set("cellvalue", cell.getValue() == null ? null : cell.getValue().toString());
            }
        }
        return rows.size();
    }

    /** The typed cells by page. */
    private Map<String, List<Cell>> editedCells() {
        String json = view.getCache().get(EDIT_CACHE);
        // With nothing cached, a new empty mutable map is returned, so callers may add to it.
        return json == null ? new HashMap<>() : JSON.parseObject(json, new TypeReference<Map<String, List<Cell>>>() {
        });
    }

    /** The report page as the report controller draws on it: the analysis page with its stored bias notes. */
    private class ReportView implements IReportManageView {

        @Override
        public String getPageId() {
            return view.getPageId();
        }

        @Override
        public IPageCache getCache() {
            return view.getCache();
        }

        /** The sheet drawn last, shown once its page dimension members are (the page's book cache is keyed by them). */
        private Book pendingBook;
        /**
         * Formula updates held back while a drawn book waits for its page dimensions.
         */
        private List<FormulaCell> pendingFormulas;

        @Override
        public void refreshBook(Book book) {
            String sumReports = view.getCache().get(SUM_CACHE);
            // Summed amounts go in first, then the stored notes are laid over them.
            if (sumReports != null) {
                sumAmounts(book, sumReports);
            }
            String billId = view.getCache().get(BILL_CACHE);
            // The bill is reloaded on every draw, so notes saved since the last draw show up.
            DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "fpm_execbiasanalys");
            if (bill != null) {
                String page = pageKey();
                for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                    // a note shows on the page it was typed on (a note kept without a page on every page)
                    String rowPage = row.getString("cellpage");
                    if (rowPage == null || rowPage.isEmpty() || rowPage.equals(page)) {
                        book.getSheet().setCell(row.getInt("cellrow"), row.getInt("cellcol"), row.getString("cellvalue"));
                    }
                }
            }
            // The book is held rather than shown; refreshPageDim shows it after the page
            // dimensions.
            pendingBook = book;
        }

        @Override
        public void updateCell(List<Cell> cells) {
            view.updateCell(cells);
        }

        /**
         * A report source's sheet is headed by the report's period: the page reads a report's column
         * dimensions after that first one (a summary plan's, which brings its own layout, from the first).
         */
        @Override
        public void prepareTemplate(ReportTemplate template, DynamicObject report) {
            DynamicObject period = report.getDynamicObject("reportperiod");
            // The head is skipped for a summary plan, a report without a period, a detail
            // template, or a template that already has a period column.
            if (view.getCache().get(SUM_CACHE) != null || period == null || template.getTemplateType() == TemplateType.DETAIL
                    || template.getColDimList().stream().anyMatch(dim -> dim.getDimType() == DimensionType.PERIOD)) {
                return;
            }
            // A level-0 column of the period dimension whose only member is the report's period.
            TemplateDim head = new TemplateDim();
            DynamicObject dimension = period.getDynamicObject("dimension");
            head.setDimensionId(dimension == null ? null : (Long) dimension.getPkValue());
            head.setDimensionNumber(DimensionType.PERIOD.getNumber());
            head.setDimensionName(dimension == null ? DimensionType.PERIOD.getName() : dimension.getString("name"));
            head.setLocation(DimLocation.COL);
            head.setLevel(0);
            head.setMemberScope(new ArrayList<>(Collections.singletonList((Long) period.getPkValue())));
            // A new list is built and set back with the period head put first.
            List<TemplateDim> cols = new ArrayList<>(template.getColDimList());
            cols.add(0, head);
            template.setColDimList(cols);
        }

        /** The chosen bias metrics' columns, all of them while a source loads. */
        @Override
        public List<Long> shownMetricIds() {
            // Null asks for every metric column while a source loads.
            return loading ? null : view.getMetricHeader().getMetricMemberIds();
        }

        @Override
        public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
            if (pendingBook != null) {
                // Held so the formulas reach the view after the book they belong to.
                pendingFormulas = formulaCells;
                return;
            }
            view.cellFormulaUpdate(formulaCells);
        }

        @Override
        public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
            // The order is page dimensions, then the held book, then the held formulas; clearing
            // each makes it show once.
            view.refreshPageDim(reportCalcVals, isChange, reportTemplate);
            if (pendingBook != null) {
                view.refreshBook(pendingBook);
                pendingBook = null;
            }
            if (pendingFormulas != null) {
                view.cellFormulaUpdate(pendingFormulas);
                pendingFormulas = null;
            }
        }

        /** The drawn report's data manager goes where the analysis page reads it; on loading a source, its metrics become the bias columns. */
        @Override
        public void refreshPageControl() {
            String managerJson = view.getCache().get(ReportManageController.MANAGER_CACHE);
            // The report controller's manager is copied to this class's key, which the analysis
            // page and the page-switch loadReport read.
            view.getCache().put(MANAGER_CACHE, managerJson);
            if (loading) {
                // Reset before refreshMetric so the metrics are filled once per source load.
                loading = false;
                view.refreshMetric(FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class).getReportTemplate());
            }
        }

        @Override
        public void deleteRows(AskExecuteEvent event) {
            // Deleting rows is refused with an error; the source's rows stay as they are.
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("执行偏差分析不能删除来源计划的行。", "ExecBiasAnalysManageController_4", "tmc-fpm-business")));
        }

        @Override
        public void refreshFields(Map<String, Object> fields) {
            // Fields land in the page cache as strings; a null value is put as null.
            fields.forEach((key, value) -> view.getCache().put(key, value == null ? null : String.valueOf(value)));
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
            // Warnings are shown through the error message list.
            view.showErrMessage(Collections.singletonList(message));
        }
    }
}
