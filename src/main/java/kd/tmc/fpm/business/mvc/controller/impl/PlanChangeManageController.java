/*
 * Builds and edits the spreadsheet of a plan adjustment bill over one report. load turns the
 * report's main-dimension entry rows into ReportData and appends the adjust-data-type dimension as
 * the innermost column dimension. It then has draw lay out the cells: grid templates get one row
 * per row-member combination, and detail templates get one row per data row. draw stores the cells
 * in the page cache through CellDataSource and the serialized ReportDataManagerV2 under
 * MANAGER_CACHE. update, copy and deleteRows recompute a row's reference cells from an edited
 * adjust amount, and save rebuilds the bill's adjust entries from the cached adjust cells, so both
 * need a load on the same page first. release drops the cached cells and manager.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 计划调整单的控制器。调整表是原编报单的表格，列维最内层加上调整数据类型维度（其成员编码即
 * {@link PlanChangeReferIndex} 的值）：当前计划额、调整额、调整后及参考列（计划、锁定、实际、可用、调整后可用）。
 * 只有暂存单据的调整额单元格可录入；录入后同一行的调整后与调整后可用随之重算，保存时写回调整单分录。
 */
public class PlanChangeManageController implements IPlanChangeManageController {
    /**
     * Cache key of the serialized ReportDataManagerV2 that draw writes; update and save read it
     * back through manager().
     */
    public static final String MANAGER_CACHE = "adjustbill_reportdata_manager_cache";
    /**
     * Cache key of the adjust bill id, kept as a string by load; billStatus reads it, and a
     * missing value or "0" counts as an unsaved bill in stage status.
     */
    private static final String ADJUST_ID_CACHE = "adjustbill_id_cache";
    /** The background of a row whose subject is adjusted. */
    private static final String ADJUSTED_COLOR = "#DFE6FA";
    /**
     * Main dimension number to the field of a report entry row that holds its member. readData
     * copies exactly these members into each ReportData, and matches compares exactly these plus
     * the period.
     */
    private static final Map<String, String> ENTRY_FIELDS = new LinkedHashMap<>();

    static {
        ENTRY_FIELDS.put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
        ENTRY_FIELDS.put(DimensionType.CURRENCY.getNumber(), "currencymem");
        ENTRY_FIELDS.put(DimensionType.COMPANY.getNumber(), "companymem");
        ENTRY_FIELDS.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
    }

    /**
     * Supplies the page id, the page cache, the reference-index header and the callbacks that
     * redraw the sheet.
     */
    private final IPlanChangeManageView view;
    /**
     * Encodes a lock flag and a background into a cell's style mark and decodes it again; update
     * reads the lock back from the mark, not from the status.
     */
    private final AuxiliaryCellStyleConvert styleConvert = new AuxiliaryCellStyleConvert();

    public PlanChangeManageController(IPlanChangeManageView view) {
        this.view = view;
    }

    /**
     * A new CellDataSource over the page's cache on each call, so cell state lives in the page
     * cache and each call sees what reset or putCells last stored there.
     */
    private CellDataSource dataSource() {
        return new CellDataSource(new FpmPageCacheService(view.getPageId()));
    }

    /**
     * A fresh deserialized copy on each call; save checks it for null before use.
     */
    private ReportDataManagerV2 manager() {
        return FpmSerializeUtil.deserialize(view.getCache().get(MANAGER_CACHE), ReportDataManagerV2.class);
    }

    /**
     * Passes null page members, leaving their choice to ReportManageController.pageMembers.
     */
    @Override
    public void load(Long adjustId, Long reportId, String pageId) {
        load(adjustId, reportId, null, pageId);
    }

    @Override
    public void load(Long adjustId, Long reportId, List<Long> pageDimMemberIds, String pageId) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        // A missing report stops the load after the message, with nothing cached.
        if (report == null) {
            view.showErrMessage(java.util.Collections.singletonList(ResManager.loadKDString("调整的编报单不存在。", "PlanChangeManageController_0", "tmc-fpm-business")));
            return;
        }
        DynamicObject templateDy = report.getDynamicObject("template");
        ReportDataManagerV2 manager = new ReportDataManagerV2();
        manager.setReportId(reportId);
        // The system id is set before manager.getSystem() is read below for the adjust-data-type
        // dimension.
        manager.setSystemId(report.getLong("bodysys.id"));
        ReportTemplate template = new TemplateRepository().load((Long) templateDy.getPkValue());
        Dimension adjustDim = manager.getSystem() == null ? null : manager.getSystem().getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        // A manager without a system, or a system without that dimension, also stops here before
        // anything is cached.
        if (adjustDim == null) {
            view.showErrMessage(java.util.Collections.singletonList(ResManager.loadKDString("体系没有调整数据类型维度，无法编制调整表。", "PlanChangeManageController_1", "tmc-fpm-business")));
            return;
        }
        // The adjust dimension is appended to a copy that is set back on the template, so the
        // manager's template carries it; drawDetail and members find it there.
        List<TemplateDim> colDims = new ArrayList<>(template.getColDimList());
        colDims.add(adjustTemplateDim(adjustDim, colDims, view.getReferIndex().getReferIndexS()));
        template.setColDimList(colDims);
        manager.setReportTemplate(template);
        manager.setReportDataList(readData(report));
        // Cached before draw because draw's billStatus reads this id to decide whether the sheet
        // can be edited.
        view.getCache().put(ADJUST_ID_CACHE, String.valueOf(adjustId));
        draw(manager, adjustAmounts(adjustId, reportId), pageDimMemberIds);
    }

    /**
     * The adjust-data-type dimension as the innermost column dimension: its members of the
     * reference indexes the page lays out (all when it names none), in their order.
     */
    private static TemplateDim adjustTemplateDim(Dimension adjustDim, List<TemplateDim> colDims, List<PlanChangeReferIndex> referIndexes) {
        // On duplicate member numbers the first id wins, which also keeps toMap from throwing on a
        // duplicate key.
        Map<String, Long> idByNumber = adjustDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getNumber, DimMember::getId, (a, b) -> a));
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(adjustDim.getId());
        dim.setDimensionNumber(DimensionType.ADJUSTDATATYPE.getNumber());
        dim.setDimensionName(adjustDim.getName());
        dim.setLocation(DimLocation.COL);
        // One level deeper than the deepest column dimension, so visible's ascending sort puts it
        // last: levels 1 and 2 give 3, and no column dimensions give 1.
        dim.setLevel(colDims.stream().mapToInt(TemplateDim::getLevel).max().orElse(0) + 1);
        dim.setVisible(true);
        List<Long> scope = new ArrayList<>();
        // Members follow the page's index order, or the enum's declaration order when the page
        // names none; an index with no member of that number is skipped, so the scope can be
        // shorter or empty.
        List<PlanChangeReferIndex> indexes = referIndexes == null || referIndexes.isEmpty()
                ? java.util.Arrays.asList(PlanChangeReferIndex.values()) : referIndexes;
        for (PlanChangeReferIndex index : indexes) {
            if (idByNumber.containsKey(index.getValue())) {
                scope.add(idByNumber.get(index.getValue()));
            }
        }
        dim.setMemberScope(scope);
        return dim;
    }

    /** The adjusted amounts the bill keeps for the report, by report data row. */
    private static Map<Long, BigDecimal> adjustAmounts(Long adjustId, Long reportId) {
        Map<Long, BigDecimal> amounts = new HashMap<>();
        // A null or zero id means no stored bill, so the map stays empty and every row shows a
        // zero adjustment.
        DynamicObject bill = adjustId == null || adjustId == 0L ? null : BusinessDataServiceHelper.loadSingle(adjustId, "fpm_reportplan_adjust");
        if (bill != null) {
            for (DynamicObject row : bill.getDynamicObjectCollection("adjust_entryentity")) {
                // Entries of other reports and entries without an amount are skipped. Several
                // entries of one data row are summed: 100 and -30 give 70.
                if (Objects.equals(row.getLong("adjust_reportid"), reportId) && row.getBigDecimal("adjust_amt") != null) {
                    amounts.merge(row.getLong("adjust_reportdataid"), row.getBigDecimal("adjust_amt"), BigDecimal::add);
                }
            }
        }
        return amounts;
    }

    private static List<ReportData> readData(DynamicObject report) {
        List<ReportData> list = new ArrayList<>();
        // One ReportData per entry row, with the entry's pk as id; save writes this id into
        // adjust_reportdataid and adjustAmounts keys by it.
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            ReportData data = new ReportData();
            data.setId((Long) row.getPkValue());
            for (Map.Entry<String, String> field : ENTRY_FIELDS.entrySet()) {
                DynamicObject member = row.getDynamicObject(field.getValue());
                // An empty member leaves the dimension out of the map, so matches then pairs it
                // only with a cell that also lacks it.
                if (member != null) {
                    data.getDimValMap().put(field.getKey(), (Long) member.getPkValue());
                }
            }
            // a row names its (detail) period, else it is of the report's period
            DynamicObject period = row.getDynamicObject("periodmem") != null ? row.getDynamicObject("periodmem") : report.getDynamicObject("reportperiod");
            if (period != null) {
                data.getDimValMap().put(DimensionType.PERIOD.getNumber(), (Long) period.getPkValue());
            }
            // Amounts are copied as they are and may be null; referValue reads null as zero.
            data.setPlanAmt(row.getBigDecimal("planamt"));
            data.setActAmt(row.getBigDecimal("realamt"));
            data.setLockAmt(row.getBigDecimal("lockamt"));
            list.add(data);
        }
        return list;
    }

    /**
     * Fixes the page members and caches the manager, then hands detail templates to drawDetail or
     * lays out a grid of header cells and data cells.
     */
    private void draw(ReportDataManagerV2 manager, Map<Long, BigDecimal> adjusted, List<Long> pageDimMemberIds) {
        ReportTemplate template = manager.getReportTemplate();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(manager.getReportId(), "fpm_report");
        List<ReportCalcVal> pageVals = new ArrayList<>();
        // pageMembers fills pageVals and returns dimension number to member id; the page ids start
        // with the report's org, followed by those members.
        Map<String, Long> pageDims = ReportManageController.pageMembers(template, pageDimMemberIds, pageVals);
        List<Long> pageIds = new ArrayList<>();
        pageIds.add(report.getLong("reportorg.id"));
        pageIds.addAll(pageDims.values());
        manager.getCurrCalcModel().setPageCalcValList(pageVals);
        manager.getCurrCalcModel().setPageDimMemberIds(pageIds);
        // Cached after the page values are set on it, so update and save work with the page being
        // drawn.
        view.getCache().put(MANAGER_CACHE, FpmSerializeUtil.serialize(manager));

        PlanChangeHeader header = view.getReferIndex();
        // Only a stage bill is editable, and an unsaved bill counts as stage; each billStatus call
        // loads the bill again.
        boolean editable = BillStatus.STAGE.getNumber().equals(billStatus());
        // an audited bill's adjustments are in the report's plan amounts already
        boolean audited = BillStatus.AUDITED.getNumber().equals(billStatus());
        if (template.getTemplateType() == TemplateType.DETAIL) {
            drawDetail(manager, adjusted, pageDims, pageVals, pageDimMemberIds != null, report);
            return;
        }
        List<TemplateDim> rowDims = visible(template.getRowDimList());
        List<TemplateDim> colDims = visible(template.getColDimList());
        if (!header.getDetailPeriods().isEmpty()) {
            // Works on the new lists from visible, so the cached manager's template keeps its own
            // period scope.
            detailPeriods(manager, rowDims, colDims, header.getDetailPeriods());
        }
        // Each visible column dimension takes one header row; at least one header column is kept,
        // so with no row dimensions the data start at column 1.
        int headerRows = colDims.size();
        int headerCols = Math.max(1, rowDims.size());
        List<List<ReportCalcVal>> rowCombos = new ArrayList<>();
        List<List<ReportCalcVal>> colCombos = new ArrayList<>();
        ReportCalcTree rowTree = new ReportCalcTree();
        ReportCalcTree colTree = new ReportCalcTree();
        // expand fills each tree and each combination list. Every entry of rowCombos is then read
        // as one row's member per row dimension, and every entry of colCombos as one column's
        // members.
        ReportManageController.expand(rowTree.getRoot(), rowDims.stream().map(PlanChangeManageController::members).collect(Collectors.toList()), 0, new ArrayList<>(), rowCombos, headerRows, true);
        ReportManageController.expand(colTree.getRoot(), colDims.stream().map(PlanChangeManageController::members).collect(Collectors.toList()), 0, new ArrayList<>(), colCombos, headerCols, false);

        List<CacheCell> cells = new ArrayList<>();
        // When only adjusted rows are shown, rows are dropped and renumbered, so the tree's row
        // headers are not written; headers are added per kept row further down.
        boolean onlyAdjusted = Boolean.TRUE.equals(header.getShowAdjustSubjects());
        for (ReportCalcValTreeNode node : rowTree.getRoot().getAllChildren()) {
            if (!onlyAdjusted) {
                cells.add(headerCell(node.getCalcVal(), CellDimTypeEnum.ROWDIMS));
            }
        }
        for (ReportCalcValTreeNode node : colTree.getRoot().getAllChildren()) {
            cells.add(headerCell(node.getCalcVal(), CellDimTypeEnum.COLDIMS));
        }
        // Counts kept rows only, starting under the header rows.
        int shownRow = headerRows;
        for (List<ReportCalcVal> rowCombo : rowCombos) {
            // Page members first; a row member of the same dimension overrides them.
            Map<String, Long> rowDimsMap = new HashMap<>(pageDims);
            rowCombo.forEach(val -> rowDimsMap.put(val.getDimType(), ((Number) val.getValue()).longValue()));
            List<CacheCell> line = new ArrayList<>();
            boolean rowAdjusted = false;
            for (int c = 0; c < colCombos.size(); c++) {
                CacheCell cell = new CacheCell(shownRow, headerCols + c, null);
                cell.setCellType(CellTypeEnum.AMOUNT);
                cell.setCellDimType(CellDimTypeEnum.DATADIMS);
                cell.getDimValMap().putAll(rowDimsMap);
                String refer = null;
                for (ReportCalcVal val : colCombos.get(c)) {
                    cell.getDimValMap().put(val.getDimType(), ((Number) val.getValue()).longValue());
                    // Ends as the reference index of the column's adjust-data-type member, or null
                    // when the column has none, which makes referValue show the plan.
                    refer = DimensionType.ADJUSTDATATYPE.getNumber().equals(val.getDimType()) ? val.getMetricField() : refer;
                }
                cell.setMetricField(refer);
                // A linear search for the first data row whose four main members match and whose
                // period matches when the cell has one. With no match the cell has no data id and
                // shows values computed from zeros.
                ReportData data = manager.getReportDataList().stream().filter(d -> matches(d, cell)).findFirst().orElse(null);
                cell.setDataId(data == null ? null : data.getId());
                BigDecimal adjust = data == null ? BigDecimal.ZERO : adjusted.getOrDefault(data.getId(), BigDecimal.ZERO);
                // The row counts as adjusted when any of its columns has a non-zero adjustment.
                rowAdjusted |= adjust.signum() != 0;
                cell.setValue(referValue(refer, data, adjust, audited));
                line.add(cell);
            }
            // A dropped row discards its built cells and does not advance shownRow.
            if (Boolean.TRUE.equals(header.getShowAdjustSubjects()) && !rowAdjusted) {
                continue;
            }
            // Runs only in adjusted-only mode, writing one header cell per row dimension at column
            // i of the kept row.
            for (int i = 0; onlyAdjusted && i < rowCombo.size(); i++) {
                CacheCell rowHeader = new CacheCell(shownRow, i, rowCombo.get(i).getValue());
                rowHeader.setDisplayValue(rowCombo.get(i).getName());
                rowHeader.setCellType(CellTypeEnum.DIMENSION);
                rowHeader.setCellDimType(CellDimTypeEnum.ROWDIMS);
                cells.add(rowHeader);
            }
            for (CacheCell cell : line) {
                cell.setRow(shownRow);
                // A cell stays open only when the bill is editable, the column is the adjust
                // amount and a data row backs it.
                boolean locked = !editable || !PlanChangeReferIndex.ADJUSTAMT.getValue().equals(cell.getMetricField()) || cell.getDataId() == null;
                // Adjusted rows get the highlight on every cell, locked or not.
                cell.setCellStyleMark(styleConvert.toMark(locked, rowAdjusted ? ADJUSTED_COLOR : null));
                cell.setStyleInfo(styleConvert.toAuxiliaryCellStyle(cell.getCellStyleMark()).generateStyle());
                cells.add(cell);
            }
            shownRow++;
        }
        // Offsets mark where data begin, and the max values are last indexes: 2 header rows, 1
        // header column, 3 kept rows and 4 column combinations give maxRow 4 and maxCol 4.
        CacheCellMeta meta = new CacheCellMeta();
        meta.setRowOffSet(headerRows);
        meta.setColOffSet(headerCols);
        meta.setMaxRow(shownRow - 1);
        meta.setMaxCol(headerCols + colCombos.size() - 1);
        meta.setRowDimTree(rowTree);
        meta.setColDimTree(colTree);
        meta.setPageCalcValList(pageVals);
        CellDataSource dataSource = dataSource();
        // Replaces the page's cached cells, which update and save then read.
        dataSource.reset(cells, meta);

        view.refreshBook(book(cells));
        // Tells the view whether the page members were passed in by the caller.
        view.refreshPageDim(pageVals, pageDimMemberIds != null, template);
    }

    /**
     * The sheet of a detail template: a row per data row of the page (of the chosen detail periods, when some are
     * chosen) showing its main dimensions and its period, then the reference columns.
     */
    private void drawDetail(ReportDataManagerV2 manager, Map<Long, BigDecimal> adjusted, Map<String, Long> pageDims, List<ReportCalcVal> pageVals,
                            boolean isChange, DynamicObject report) {
        ReportTemplate template = manager.getReportTemplate();
        PlanChangeHeader header = view.getReferIndex();
        boolean editable = BillStatus.STAGE.getNumber().equals(billStatus());
        boolean audited = BillStatus.AUDITED.getNumber().equals(billStatus());
        // Dimension columns: the visible column dimensions other than detail dimensions and the
        // adjust dimension, followed by a period column and then the reference columns.
        List<TemplateDim> dims = visible(template.getColDimList()).stream()
                .filter(d -> !d.isDetailDim() && d.getDimType() != DimensionType.ADJUSTDATATYPE).collect(Collectors.toList());
        // load always appends the adjust dimension before drawing, so get() finds it.
        List<ReportCalcVal> refers = members(template.getColDimList().stream().filter(d -> d.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get());
        Dimension periodDim = manager.getSystem().getMainDimensionByDimType(DimensionType.PERIOD);
        List<ReportCalcVal> titles = new ArrayList<>();
        for (TemplateDim dim : dims) {
            // A title carries no metric field, which marks its column below as a dimension column.
            titles.add(title(dim.getDimensionId(), dim.getDimensionNumber(), dim.getDimensionName()));
        }
        titles.add(title(periodDim.getId(), DimensionType.PERIOD.getNumber(), periodDim.getName()));
        titles.addAll(refers);
        ReportCalcTree colTree = new ReportCalcTree();
        List<CacheCell> cells = new ArrayList<>();
        // All titles sit in header row 0, one column each, as direct children of a flat column
        // tree.
        for (int c = 0; c < titles.size(); c++) {
            titles.get(c).setRow(0);
            titles.get(c).setCol(c);
            colTree.getRoot().addChild(new ReportCalcValTreeNode(titles.get(c)));
            cells.add(headerCell(titles.get(c), CellDimTypeEnum.COLDIMS));
        }
        int row = 1;
        for (ReportData data : manager.getReportDataList()) {
            Map<String, Long> dimVals = new HashMap<>(data.getDimValMap());
            BigDecimal adjust = adjusted.getOrDefault(data.getId(), BigDecimal.ZERO);
            boolean rowAdjusted = adjust.signum() != 0;
            // A data row is on the page when every page dimension is either absent from it or
            // equal to the page member; a row with another company, for example, is dropped.
            boolean onPage = pageDims.entrySet().stream().allMatch(p -> dimVals.get(p.getKey()) == null || Objects.equals(dimVals.get(p.getKey()), p.getValue()));
            boolean chosenPeriod = header.getDetailPeriods().isEmpty() || header.getDetailPeriods().contains(dimVals.get(DimensionType.PERIOD.getNumber()));
            // The adjusted-only test binds tighter and applies only when that flag is set.
            if (!onPage || !chosenPeriod || Boolean.TRUE.equals(header.getShowAdjustSubjects()) && !rowAdjusted) {
                continue;
            }
            // Adds the page members the data row lacks; where it has them they already equal the
            // page's.
            dimVals.putAll(pageDims);
            for (int c = 0; c < titles.size(); c++) {
                ReportCalcVal title = titles.get(c);
                CacheCell cell = new CacheCell(row, c, null);
                cell.getDimValMap().putAll(dimVals);
                String refer = title.getMetricField();
                if (refer == null) {
                    // Loads the member on each cell; a row without that dimension shows an empty
                    // cell.
                    DynamicObject member = member(dimVals.get(title.getDimType()));
                    cell.setValue(member == null ? null : member.getPkValue());
                    cell.setDisplayValue(member == null ? null : member.getString("name"));
                    cell.setCellType(CellTypeEnum.DIMENSION);
                    cell.setCellDimType(CellDimTypeEnum.ROWDIMS);
                } else {
                    // The member id of the reference column lets sameCell tell this cell apart
                    // from its siblings.
                    cell.getDimValMap().put(DimensionType.ADJUSTDATATYPE.getNumber(), ((Number) title.getValue()).longValue());
                    cell.setMetricField(refer);
                    cell.setDataId(data.getId());
                    cell.setCellType(CellTypeEnum.AMOUNT);
                    cell.setCellDimType(CellDimTypeEnum.DATADIMS);
                    cell.setValue(referValue(refer, data, adjust, audited));
                }
                // Every detail row is backed by data, so only the status and the column decide the
                // lock here.
                boolean locked = !editable || !PlanChangeReferIndex.ADJUSTAMT.getValue().equals(refer);
                cell.setCellStyleMark(styleConvert.toMark(locked, rowAdjusted ? ADJUSTED_COLOR : null));
                cell.setStyleInfo(styleConvert.toAuxiliaryCellStyle(cell.getCellStyleMark()).generateStyle());
                cells.add(cell);
            }
            row++;
        }
        CacheCellMeta meta = new CacheCellMeta();
        // One header row at the top, no header columns, and an empty row tree.
        meta.setRowOffSet(1);
        meta.setColOffSet(0);
        meta.setMaxRow(row - 1);
        meta.setMaxCol(titles.size() - 1);
        meta.setRowDimTree(new ReportCalcTree());
        meta.setColDimTree(colTree);
        meta.setPageCalcValList(pageVals);
        dataSource().reset(cells, meta);
        view.refreshBook(book(cells));
        view.refreshPageDim(pageVals, isChange, template);
    }

    /**
     * Lays out the chosen detail periods: as the members of the template's period dimension, or, when the template
     * lays out none, as an outer row dimension.
     */
    private static void detailPeriods(ReportDataManagerV2 manager, List<TemplateDim> rowDims, List<TemplateDim> colDims, List<Long> periods) {
        // Searches the row dimensions before the column dimensions and changes only the first
        // period dimension found.
        for (List<TemplateDim> dims : java.util.Arrays.asList(rowDims, colDims)) {
            for (int i = 0; i < dims.size(); i++) {
                if (dims.get(i).getDimType() == DimensionType.PERIOD) {
                    // A serialize round trip gives a separate copy, so the template's own
                    // dimension keeps its member scope.
                    TemplateDim dim = FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(dims.get(i)), TemplateDim.class);
                    dim.setMemberScope(new ArrayList<>(periods));
                    dims.set(i, dim);
                    return;
                }
            }
        }
        Dimension periodDim = manager.getSystem().getMainDimensionByDimType(DimensionType.PERIOD);
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(periodDim.getId());
        dim.setDimensionNumber(DimensionType.PERIOD.getNumber());
        dim.setDimensionName(periodDim.getName());
        dim.setLocation(DimLocation.ROW);
        dim.setVisible(true);
        dim.setMemberScope(new ArrayList<>(periods));
        // Inserted at index 0, the outermost row dimension; no level is set on it.
        rowDims.add(0, dim);
    }

    /**
     * A column title whose value is the dimension id and which has no metric field.
     */
    private static ReportCalcVal title(Long dimensionId, String dimType, String name) {
        ReportCalcVal val = new ReportCalcVal();
        val.setDimensionId(dimensionId);
        val.setDimType(dimType);
        val.setValue(dimensionId);
        val.setName(name);
        return val;
    }

    private static Book book(List<CacheCell> cells) {
        Book book = new Book();
        Sheet sheet = book.getSheet();
        for (CacheCell cell : cells) {
            // The display value wins over the raw value for both the shown text and the display
            // value.
            Cell shown = sheet.setCell(cell.getRow(), cell.getCol(), cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue());
            shown.setDisplayValue(cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue());
            shown.setRowSpan(cell.getRowSpan());
            shown.setColSpan(cell.getColSpan());
            shown.setCellType(cell.getCellType());
            shown.setCellDimType(cell.getCellDimType());
            shown.setStyleInfo(cell.getStyleInfo());
        }
        return book;
    }

    /**
     * Loads the bill from the database on every call; without a cached id, with "0" or with no
     * stored bill, the status is stage.
     */
    private String billStatus() {
        String id = view.getCache().get(ADJUST_ID_CACHE);
        DynamicObject bill = id == null || "0".equals(id) ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "fpm_reportplan_adjust");
        return bill == null ? BillStatus.STAGE.getNumber() : bill.getString("billstatus");
    }

    /**
     * The amount a reference column shows for the report data row and its adjustment; once the
     * adjustment is applied (audited) the plan before it is the report's plan less the adjustment.
     */
    private static BigDecimal referValue(String refer, ReportData data, BigDecimal adjust, boolean applied) {
        // Null data or null amounts count as zero. Example, not applied: plan 1000, adjust 200,
        // lock 100, actual 300 give after 1200, available 600 and adjusted available 800. Applied,
        // a report plan of 1200 first becomes 1000 and gives the same figures.
        BigDecimal plan = data == null || data.getPlanAmt() == null ? BigDecimal.ZERO : data.getPlanAmt();
        plan = applied ? plan.subtract(adjust) : plan;
        BigDecimal lock = data == null || data.getLockAmt() == null ? BigDecimal.ZERO : data.getLockAmt();
        BigDecimal act = data == null || data.getActAmt() == null ? BigDecimal.ZERO : data.getActAmt();
        if (PlanChangeReferIndex.ADJUSTAMT.getValue().equals(refer)) {
            return adjust;
        } else if (PlanChangeReferIndex.AFTERADJUSTAMT.getValue().equals(refer)) {
            return plan.add(adjust);
        } else if (PlanChangeReferIndex.LOCKAMT.getValue().equals(refer)) {
            return lock;
        } else if (PlanChangeReferIndex.REALAMT.getValue().equals(refer)) {
            return act;
        } else if (PlanChangeReferIndex.AVAILABLEAMT.getValue().equals(refer)) {
            return plan.subtract(lock).subtract(act);
        } else if (PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue().equals(refer)) {
            return plan.add(adjust).subtract(lock).subtract(act);
        }
        // The current-plan column, and any null or other index, show the plan before the
        // adjustment.
        return plan;
    }

    private static List<TemplateDim> visible(List<TemplateDim> dims) {
        // A new list of the visible dimensions, sorted by ascending level.
        return dims.stream().filter(TemplateDim::isVisible).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
    }

    /** The header members of a dimension; an adjust-data-type member is named by its reference index and carries it. */
    private static List<ReportCalcVal> members(TemplateDim dim) {
        Map<Object, DynamicObject> byId = new HashMap<>();
        // One query for the whole scope; the results are then put back in the scope's order, and
        // ids the query did not return are skipped.
        for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", dim.getMemberScope())})) {
            byId.put(member.getPkValue(), member);
        }
        List<ReportCalcVal> vals = new ArrayList<>();
        for (Long id : dim.getMemberScope()) {
            DynamicObject member = byId.get(id);
            if (member == null) {
                continue;
            }
            ReportCalcVal val = new ReportCalcVal();
            val.setDimensionId(dim.getDimensionId());
            val.setDimType(dim.getDimensionNumber());
            val.setValue(member.getPkValue());
            val.setName(member.getString("name"));
            if (dim.getDimType() == DimensionType.ADJUSTDATATYPE) {
                // An adjust member whose number matches no index keeps its own name and gets no
                // metric field.
                for (PlanChangeReferIndex index : PlanChangeReferIndex.values()) {
                    if (index.getValue().equals(member.getString("number"))) {
                        val.setName(index.getName());
                        val.setMetricField(index.getValue());
                    }
                }
            }
            vals.add(val);
        }
        return vals;
    }

    private static CacheCell headerCell(ReportCalcVal val, CellDimTypeEnum type) {
        CacheCell cell = new CacheCell(val.getRow(), val.getCol(), val.getValue());
        cell.setDisplayValue(val.getName());
        cell.setCellType(CellTypeEnum.DIMENSION);
        cell.setCellDimType(type);
        // Spans of 1 or less are stored as 0.
        cell.setRowSpan(val.getRowSpan() > 1 ? val.getRowSpan() : 0);
        cell.setColSpan(val.getColSpan() > 1 ? val.getColSpan() : 0);
        return cell;
    }

    private static boolean matches(ReportData data, CacheCell cell) {
        for (String dim : ENTRY_FIELDS.keySet()) {
            // Nulls compare too: a data row without a currency matches only a cell without one.
            if (!Objects.equals(data.getDimValMap().get(dim), cell.getDimValMap().get(dim))) {
                return false;
            }
        }
        // a cell of a period holds the data of that period
        String period = DimensionType.PERIOD.getNumber();
        return !cell.getDimValMap().containsKey(period) || Objects.equals(data.getDimValMap().get(period), cell.getDimValMap().get(period));
    }

    /**
     * Handles each edited cell that is a cached, unlocked data cell of the adjust column and
     * recomputes every reference cell of its data row from the typed amount.
     */
    @Override
    public void update(List<Cell> cells) {
        CellDataSource dataSource = dataSource();
        ReportDataManagerV2 manager = manager();
        List<CacheCell> changed = new ArrayList<>();
        for (Cell cell : cells) {
            CacheCell cached = dataSource.getCell(cell.getRow(), cell.getCol());
            if (cached == null || cached.getCellDimType() != CellDimTypeEnum.DATADIMS
                    || !PlanChangeReferIndex.ADJUSTAMT.getValue().equals(cached.getMetricField())
                    || styleConvert.toAuxiliaryCellStyle(cached.getCellStyleMark()).generateStyle().isL()) {
                continue;
            }
            // Blank input means zero; text that is not a number makes the BigDecimal constructor
            // throw.
            BigDecimal adjust = cell.getValue() == null || cell.getValue().toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(cell.getValue().toString().trim());
            ReportData data = manager.getReportDataList().stream().filter(d -> Objects.equals(d.getId(), cached.getDataId())).findFirst().orElse(null);
            // Siblings are the data cells of the same sheet row with the same members apart from
            // the adjust dimension. With plan 1000 and input 200, the after column becomes 1200
            // and the adjust cell itself gets 200.
            for (CacheCell sibling : dataSource.getCells()) {
                if (sibling.getRow() == cached.getRow() && sibling.getCellDimType() == CellDimTypeEnum.DATADIMS && sameCell(sibling, cached)) {
                    // Not applied here, since an unlocked cell needs a stage bill.
                    sibling.setValue(referValue(sibling.getMetricField(), data, adjust, false));
                    changed.add(sibling);
                }
            }
        }
        // The cache is updated before the view so save sees the new values.
        dataSource.putCells(changed);
        view.updateCell(new ArrayList<>(changed));
    }

    /** Whether the two cells show the same report data row (they differ at most in the reference column). */
    private static boolean sameCell(CacheCell a, CacheCell b) {
        Map<String, Long> x = new HashMap<>(a.getDimValMap());
        Map<String, Long> y = new HashMap<>(b.getDimValMap());
        x.remove(DimensionType.ADJUSTDATATYPE.getNumber());
        y.remove(DimensionType.ADJUSTDATATYPE.getNumber());
        // Two cells of one data row that differ only in their reference column compare equal.
        return x.equals(y);
    }

    @Override
    public void copy(List<Cell> cells) {
        // Pasted cells go through the same checks and recomputation as typed ones.
        update(cells);
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        List<Cell> cleared = new ArrayList<>();
        // The event's params are read as a list of sheet row indexes.
        for (Object row : (List<?>) event.getParams()) {
            int r = Integer.parseInt(row.toString());
            for (CacheCell cell : dataSource().getCells()) {
                if (cell.getRow() == r && PlanChangeReferIndex.ADJUSTAMT.getValue().equals(cell.getMetricField())) {
                    // Each adjust cell of the row is set to zero through update, which skips
                    // locked cells and recomputes the row.
                    cleared.add(new Cell(cell.getRow(), cell.getCol(), BigDecimal.ZERO));
                }
            }
        }
        update(cleared);
    }

    @Override
    public void release() {
        new FpmPageCacheService(view.getPageId()).release();
        view.getCache().remove(MANAGER_CACHE);
    }

    @Override
    public void save(PlanChangeRecord record) {
        // A missing bill stops the save after the message.
        DynamicObject bill = pageBill(record.getId());
        if (bill == null) {
            view.showErrMessage(java.util.Collections.singletonList(ResManager.loadKDString("调整单不存在。", "PlanChangeManageController_2", "tmc-fpm-business")));
            return;
        }
        bill.set("adjusttype", record.getAdjustType() == null ? null : record.getAdjustType().getNumber());
        bill.set("applydate", record.getApplyDate());
        bill.set("adjustreason", record.getAdjustReason());
        bill.set("amountunit", record.getAmountUnit() == null ? null : record.getAmountUnit().getNumber());
        // The original report ids are stored as one comma-joined string.
        bill.set("originalreportids", record.getOriginalReportIdList().stream().map(String::valueOf).collect(Collectors.joining(",")));
        ReportDataManagerV2 manager = manager();
        // Without a cached manager only the header fields are saved.
        if (manager != null) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("adjust_entryentity");
            // only the rows of the page shown are replaced: the other pages' rows stay
            Set<String> shownDataIds = dataSource().getCells().stream().filter(cell -> PlanChangeReferIndex.ADJUSTAMT.getValue().equals(cell.getMetricField()))
                    .map(CacheCell::getDataId).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toSet());
            // Both ids are compared as strings.
            rows.removeIf(row -> Objects.equals(row.getLong("adjust_reportid"), manager.getReportId())
                    && shownDataIds.contains(String.valueOf(row.getLong("adjust_reportdataid"))));
            for (CacheCell cell : dataSource().getCells()) {
                // Blank cells count as no value; text that is not a number makes the constructor
                // throw.
                BigDecimal adjust = cell.getValue() == null || cell.getValue().toString().trim().isEmpty() ? null : new BigDecimal(cell.getValue().toString().trim());
                // Zero or blank adjustments write no entry, so clearing a cell removes its entry
                // through the removal above.
                if (!PlanChangeReferIndex.ADJUSTAMT.getValue().equals(cell.getMetricField()) || cell.getDataId() == null || adjust == null || adjust.signum() == 0) {
                    continue;
                }
                ReportData data = manager.getReportDataList().stream().filter(d -> Objects.equals(d.getId(), cell.getDataId())).findFirst().orElse(null);
                // The current amount is the data row's plan, zero when none is found.
                BigDecimal current = data == null || data.getPlanAmt() == null ? BigDecimal.ZERO : data.getPlanAmt();
                DynamicObject row = rows.addNew();
                row.set("adjust_reportid", manager.getReportId());
                row.set("adjust_reportdataid", cell.getDataId());
                row.set("adjust_subject", member(cell.getDimValMap().get(DimensionType.SUBJECTS.getNumber())));
                row.set("adjust_currency", member(cell.getDimValMap().get(DimensionType.CURRENCY.getNumber())));
                // Both custom page fields are written as 0.
                row.set("adjust_custompage1", 0L);
                row.set("adjust_custompage2", 0L);
                row.set("adjust_currentamt", current);
                row.set("adjust_amt", adjust);
                // Plan plus adjustment: 500 and -50 give 450.
                row.set("adjust_afteramt", current.add(adjust));
            }
        }
        // The bill is saved even when no entries changed.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        view.showSuccessMessage(ResManager.loadKDString("保存成功。", "PlanChangeManageController_3", "tmc-fpm-business"));
    }

    /**
     * The bill the page shows, so that what is saved here is also what the page's later
     * operations (submit) store; the stored bill when the page shows another.
     */
    private DynamicObject pageBill(Long id) {
        // Uses the page's own data entity when the view is a form plugin showing this bill; the
        // ids are compared as strings.
        if (view instanceof AbstractFormPlugin) {
            DynamicObject shown = ((AbstractFormPlugin) view).getView().getModel().getDataEntity();
            if (shown != null && Objects.equals(String.valueOf(shown.getPkValue()), String.valueOf(id))) {
                return shown;
            }
        }
        return BusinessDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust");
    }

    private static DynamicObject member(Long id) {
        // A null id gives null without a query.
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "fpm_member");
    }

    /** The filters of the F7 list of a drop-down cell: by the typed text on name or number. */
    public List<QFilter> getF7Filter(int row, int col, String text) {
        List<QFilter> filters = new ArrayList<>();
        // Null or empty text gives no filters; otherwise one filter matches the text anywhere in
        // the name or the number.
        if (text != null && !text.isEmpty()) {
            filters.add(new QFilter("name", "like", "%" + text + "%").or(new QFilter("number", "like", "%" + text + "%")));
        }
        return filters;
    }
}
