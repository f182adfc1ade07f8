/*
 * Drives the fill-in page of a plan report: loadReport builds a ReportDataManagerV2 from the
 * stored report and its template and keeps it serialized in the view's page cache under
 * MANAGER_CACHE. draw lays the page out as header and data cells in a CellDataSource and sends a
 * Book to the view. Every later action (refresh, edit, copy, row delete, smart fetch, save, status
 * change) restores that manager from the cache and writes it back with keep after changing it, so
 * loadReport must run first. Detail templates are delegated to DetailReportSheet; for other
 * templates, edited leaf cells update the matching ReportData and recalc recomputes summary and
 * formula cells. Saving merges the ReportData list into the report's maindimentry rows by subject,
 * currency, company and settlement-type members.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.opservice.report.ReportPlanStatusAuditService;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 编制单的填报。表格由模板画出：列维度成员按层级作表头，行维度成员按层级作行头，其余为数据格；
 * 数据格的值取自编制单主维度分录（maindimentry）中维度组合相同的行（度量成员决定取计划、实际或锁定金额，默认计划金额）。
 * 上级成员（其下级也在范围内）的行列为小计，按公式填报的科目按模板公式（[成员id] 的加减）计算，录入后一并重算。
 */
public class ReportManageController implements IReportManageController {
    /**
     * Page cache key of the serialized manager; refreshReport treats a null manager() result as no
     * report loaded yet.
     */
    public static final String MANAGER_CACHE = "reportdatamanager_cache";
    /**
     * Dimension type number mapped to the maindimentry field holding that dimension's member. Only
     * these four dimensions identify a data row: matches, readRow, applyData and smartGetVal
     * compare or copy members through this map, so page or metric members of a cell never decide
     * which row it belongs to.
     */
    private static final Map<String, String> ENTRY_FIELDS = new HashMap<>();
    /**
     * One formula term: an optional sign, spaces, then a member id in square brackets; group 1 is
     * the sign and group 2 the id. In "[101]-[102] + [103]" recalc adds 101 (no sign), subtracts
     * 102 and adds 103.
     */
    private static final Pattern MEMBER_REF = Pattern.compile("([+-]?)\\s*\\[(\\d+)]");

    static {
        ENTRY_FIELDS.put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
        ENTRY_FIELDS.put(DimensionType.CURRENCY.getNumber(), "currencymem");
        ENTRY_FIELDS.put(DimensionType.COMPANY.getNumber(), "companymem");
        ENTRY_FIELDS.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
    }

    private final IReportManageView view;

    public ReportManageController(IReportManageView view) {
        this.view = view;
    }

    /**
     * Each call wraps the page cache of the current page id, so draw, updateReportData,
     * copyDataHandle and deleteRows all work on the cells stored for that page rather than on
     * controller state.
     */
    private CellDataSource dataSource() {
        return new CellDataSource(new FpmPageCacheService(view.getPageId()));
    }

    /**
     * Deserialization returns a fresh copy, so changes made to it are lost unless keep is called
     * afterwards.
     */
    private ReportDataManagerV2 manager() {
        return FpmSerializeUtil.deserialize(view.getCache().get(MANAGER_CACHE), ReportDataManagerV2.class);
    }

    private void keep(ReportDataManagerV2 manager) {
        view.getCache().put(MANAGER_CACHE, FpmSerializeUtil.serialize(manager));
    }

    @Override
    public void loadReport(Long reportId, Long systemId, boolean isSmartVersion) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        // The templatebak reference wins over template when it is set; smartGetVal picks the
        // template the same way.
        DynamicObject template = report.getDynamicObject("templatebak") != null ? report.getDynamicObject("templatebak") : report.getDynamicObject("template");
        ReportDataManagerV2 manager = new ReportDataManagerV2();
        manager.setReportId(reportId);
        manager.setSystemId(systemId);
        manager.setSmartVersion(isSmartVersion);
        manager.setReportTemplate(new TemplateRepository().load((Long) template.getPkValue()));
        view.prepareTemplate(manager.getReportTemplate(), report);
        // Detail templates read their rows through DetailReportSheet; any other template gets one
        // ReportData per maindimentry row from readData.
        manager.setReportDataList(manager.getReportTemplate().getTemplateType() == TemplateType.DETAIL
                ? DetailReportSheet.read(report, manager.getReportTemplate()) : readData(report));
        keep(manager);
        // A null page member list makes draw show the first scope member of each page dimension.
        draw(manager, null, false);
        view.refreshPageControl();
    }

    @Override
    public void refreshReport(List<Long> pageDimMemberIds, Long systemId, boolean isSmartVersion) {
        ReportDataManagerV2 manager = manager();
        // Nothing is drawn when no manager was cached for the page, for example before loadReport
        // ran.
        if (manager == null) {
            return;
        }
        if (manager.isStale()) {
            // released: the stored data are read again
            DynamicObject report = BusinessDataServiceHelper.loadSingle(manager.getReportId(), "fpm_report");
            manager.setReportDataList(manager.getReportTemplate().getTemplateType() == TemplateType.DETAIL
                    ? DetailReportSheet.read(report, manager.getReportTemplate()) : readData(report));
            // Cleared so later refreshes reuse the cached data until release marks it stale again.
            manager.setStale(false);
        }
        keep(manager);
        draw(manager, pageDimMemberIds, true);
        view.refreshPageControl();
    }

    /**
     * One ReportData per maindimentry row in entry order; an empty entry gives an empty list, and
     * every data cell then starts empty.
     */
    static List<ReportData> readData(DynamicObject report) {
        List<ReportData> list = new ArrayList<>();
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            list.add(readRow(row));
        }
        return list;
    }

    /** Whether the data entry keeps the dimension (by its type number). */
    static boolean isEntryDim(String dimType) {
        return ENTRY_FIELDS.containsKey(dimType);
    }

    /** The members and amounts of one row of the data entry. */
    static ReportData readRow(DynamicObject row) {
        ReportData data = new ReportData();
        data.setId((Long) row.getPkValue());
        // A member field left empty leaves its dimension out of the map; matches then still pairs
        // it with cells lacking that dimension, because both sides read as null.
        for (Map.Entry<String, String> field : ENTRY_FIELDS.entrySet()) {
            DynamicObject member = row.getDynamicObject(field.getValue());
            if (member != null) {
                data.getDimValMap().put(field.getKey(), (Long) member.getPkValue());
            }
        }
        data.setPlanAmt(row.getBigDecimal("planamt"));
        data.setActAmt(row.getBigDecimal("realamt"));
        data.setLockAmt(row.getBigDecimal("lockamt"));
        data.setPlanReferenceAmt(row.getBigDecimal("planreferenceamt"));
        return data;
    }

    /** One header member of a dimension: the member, its name, whether it sums members below it. */
    private static ReportCalcVal member(TemplateDim dim, DynamicObject member, boolean summary) {
        ReportCalcVal val = new ReportCalcVal();
        val.setDimensionId(dim.getDimensionId());
        val.setDimType(dim.getDimensionNumber());
        val.setValue(member.getPkValue());
        val.setName(member.getString("name"));
        val.setDimensionName(dim.getDimensionName());
        val.setSummary(summary);
        if (dim.getDimType() == DimensionType.METRIC) {
            val.setMetric(true);
            // the preset type of a metric member names its amount; else its number does
            String preset = member.getString("metricpresettype");
            String number = preset != null && !preset.isEmpty() ? preset : member.getString("number") == null ? "" : member.getString("number").toLowerCase();
            // The resolved text picks the entry field: "realamt" or "actamt" give the actual
            // amount, "lockamt" the locked amount, anything else, even an empty number, "planamt".
            // A member numbered "ActAmt" with no preset type is lowercased and so selects realamt.
            val.setMetricField("realamt".equals(number) || "actamt".equals(number) ? "realamt" : "lockamt".equals(number) ? "lockamt" : "planamt");
        }
        return val;
    }

    /**
     * Returns the scope members in scope order, dropping ids for which no fpm_member record was
     * loaded; the stored order is what expand lays out.
     */
    private static List<ReportCalcVal> members(TemplateDim dim) {
        List<Long> scope = dim.getMemberScope();
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,name,number,parent,dimtype,metricpresettype", new QFilter[]{new QFilter("id", "in", scope)})) {
            byId.put(member.getPkValue(), member);
        }
        List<ReportCalcVal> vals = new ArrayList<>();
        for (Long id : scope) {
            DynamicObject member = byId.get(id);
            if (member != null) {
                // A member is a summary when another loaded member of the same scope names it as
                // parent; a member whose children lie outside the scope counts as a leaf.
                boolean parent = byId.values().stream().anyMatch(o -> o.getDynamicObject("parent") != null && Objects.equals(o.getDynamicObject("parent").getPkValue(), id));
                vals.add(member(dim, member, parent));
            }
        }
        return vals;
    }

    /** Draws the page of the given page members (null: the report org and each page dimension's first member). */
    private void draw(ReportDataManagerV2 manager, List<Long> pageDimMemberIds, boolean isChange) {
        ReportTemplate template = manager.getReportTemplate();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(manager.getReportId(), "fpm_report");
        List<ReportCalcVal> pageVals = new ArrayList<>();
        // pageMembers fills pageVals as a side effect; the current calc model and the view both
        // receive that same list.
        Map<String, Long> pageDims = pageMembers(template, pageDimMemberIds, pageVals);
        manager.getCurrCalcModel().setPageCalcValList(pageVals);
        List<Long> pageIds = new ArrayList<>();
        // The first page id is the report org (null when the report has none), then the other page
        // dimensions' members in template order. Callers that redraw pass this list back, and
        // pageMembers takes, per dimension, the first id of it that lies in that scope.
        pageIds.add(report.getDynamicObject("reportorg") == null ? null : (Long) report.getDynamicObject("reportorg").getPkValue());
        pageIds.addAll(pageDims.values());
        manager.getCurrCalcModel().setPageDimMemberIds(pageIds);
        // Cached now so deleteRows and smartGetVal can later redraw the same page from
        // getPageDimMemberIds.
        keep(manager);
        if (template.getTemplateType() == TemplateType.DETAIL) {
            DetailReportSheet.draw(this, manager, pageDims, pageVals, dataSource());
            view.refreshPageDim(pageVals, isChange, template);
            return;
        }

        // Only visible dimensions are laid out, ordered by level. The header band has one row per
        // column dimension and one column per row dimension, at least one each; with two column
        // dimensions and one row dimension the first data cell sits at row 2, column 1.
        List<TemplateDim> rowDims = visible(template.getRowDimList());
        List<TemplateDim> colDims = visible(template.getColDimList());
        int headerRows = Math.max(1, colDims.size());
        int headerCols = Math.max(1, rowDims.size());
        ReportCalcTree rowTree = new ReportCalcTree();
        ReportCalcTree colTree = new ReportCalcTree();
        List<List<ReportCalcVal>> rowCombos = new ArrayList<>();
        List<List<ReportCalcVal>> colCombos = new ArrayList<>();
        // Row combinations are the cross product of the row dimensions' members in order, numbered
        // from row headerRows.
        expand(rowTree.getRoot(), rowDims.stream().map(ReportManageController::members).collect(Collectors.toList()), 0, new ArrayList<>(), rowCombos, headerRows, true);
        List<Long> shownMetrics = view.shownMetricIds();
        // Metric members are limited to those the view lists as shown; a null or empty list shows
        // them all, and other column dimensions keep their full scope.
        expand(colTree.getRoot(), colDims.stream().map(dim -> members(dim).stream()
                .filter(val -> dim.getDimType() != DimensionType.METRIC || shownMetrics == null || shownMetrics.isEmpty() || shownMetrics.contains(((Number) val.getValue()).longValue()))
                .collect(Collectors.toList())).collect(Collectors.toList()), 0, new ArrayList<>(), colCombos, headerCols, false);
        // A column dimension with no members to show makes expand yield no combinations; one empty
        // combination keeps a single data column so each row still gets cells.
        if (colCombos.isEmpty()) {
            colCombos.add(new ArrayList<>());
        }
        // Subjects whose account setting uses formula input and has a formula, keyed by subject
        // member id; when a subject appears twice the first setting is kept.
        Map<Long, TemplateAccountSetting> formulas = template.getAccountSettings().stream()
                .filter(s -> s.getInputType() == ReportInputType.FORMULA && s.getFormula() != null)
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, s -> s, (a, b) -> a));

        List<CacheCell> cells = new ArrayList<>();
        // One header cell per node, at the position and span expand assigned to its value.
        for (ReportCalcValTreeNode node : rowTree.getRoot().getAllChildren()) {
            cells.add(header(node.getCalcVal(), CellDimTypeEnum.ROWDIMS));
        }
        for (ReportCalcValTreeNode node : colTree.getRoot().getAllChildren()) {
            cells.add(header(node.getCalcVal(), CellDimTypeEnum.COLDIMS));
        }
        // The row dimensions' names title the row-header columns on the last header row.
        for (int level = 0; level < rowDims.size(); level++) {
            CacheCell title = new CacheCell(headerRows - 1, level, rowDims.get(level).getDimensionName());
            title.setCellType(CellTypeEnum.DIMENSION);
            CellStyleInfo style = new CellStyleInfo();
            style.setBkc("#D9E1F2");
            style.setL(true);
            title.setStyleInfo(style);
            cells.add(title);
        }
        // Row index to the non-null amounts on that row, handed to the meta as rowNonEmptyValMap.
        Map<Integer, List<Object>> nonEmpty = new HashMap<>();
        for (int r = 0; r < rowCombos.size(); r++) {
            for (int c = 0; c < colCombos.size(); c++) {
                CacheCell cell = new CacheCell(headerRows + r, headerCols + c, null);
                cell.setCellType(CellTypeEnum.AMOUNT);
                cell.setCellDimType(CellDimTypeEnum.DATADIMS);
                // The dimension map starts with the page members and then takes each row and
                // column member keyed by dimension number, so a later member of the same dimension
                // overwrites an earlier one.
                cell.getDimValMap().putAll(pageDims);
                String field = "planamt";
                boolean summary = false;
                for (ReportCalcVal val : concat(rowCombos.get(r), colCombos.get(c))) {
                    cell.getDimValMap().put(val.getDimType(), ((Number) val.getValue()).longValue());
                    // A cell is a summary when any of its members sums children; its metric field
                    // comes from the last metric member in row-then-column order, else stays
                    // planamt.
                    summary |= val.isSummary();
                    field = val.getMetricField() != null ? val.getMetricField() : field;
                }
                cell.setMetricField(field);
                Long subject = cell.getDimValMap().get(DimensionType.SUBJECTS.getNumber());
                // Formula subject cells count as summaries too, so they get the calculated style,
                // are skipped by updateReportData and are filled by recalc.
                cell.setSummary(summary || (subject != null && formulas.containsKey(subject)));
                if (cell.isSummary()) {
                    // sums and formulas are calculated, not typed
                    CellStyleInfo style = new CellStyleInfo();
                    style.setBkc("#F2F2F2");
                    style.setL(true);
                    cell.setStyleInfo(style);
                }
                // The first ReportData with the same four entry members supplies the starting
                // value; recalc overwrites summary cells afterwards.
                cell.setValue(amount(manager.getReportDataList(), cell, manager.isSmartVersion()));
                if (cell.getValue() != null) {
                    nonEmpty.computeIfAbsent(cell.getRow(), k -> new ArrayList<>()).add(cell.getValue());
                }
                cells.add(cell);
            }
        }
        CacheCellMeta meta = new CacheCellMeta();
        meta.setRowOffSet(headerRows);
        meta.setColOffSet(headerCols);
        // Max row and column are inclusive: with 2 header rows and 3 row combinations maxRow is 4.
        // deleteRows uses these bounds to find the data area.
        meta.setMaxRow(headerRows + rowCombos.size() - 1);
        meta.setMaxCol(headerCols + colCombos.size() - 1);
        meta.setRowDimTree(rowTree);
        meta.setColDimTree(colTree);
        meta.setPageCalcValList(pageVals);
        meta.setRowNonEmptyValMap(nonEmpty);
        CellDataSource dataSource = dataSource();
        // reset replaces the page's cached cells and meta with this layout before recalc reads the
        // cells back.
        dataSource.reset(cells, meta);
        recalc(dataSource, formulas);

        Book book = new Book();
        Sheet sheet = book.getSheet();
        // A display value (a member name on header cells) is shown in preference to the raw value,
        // which for headers is the member id.
        for (CacheCell cell : dataSource.getCells()) {
            Cell shown = sheet.setCell(cell.getRow(), cell.getCol(), cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue());
            shown.setRowSpan(cell.getRowSpan());
            shown.setColSpan(cell.getColSpan());
            shown.setStyleInfo(cell.getStyleInfo());
        }
        view.refreshBook(book);
        // Each summary data cell is sent a formula referring to its own position as given by
        // ExcelUtils.xy2Pos.
        view.cellFormulaUpdate(formulaCells(dataSource));
        view.refreshPageDim(pageVals, isChange, template);
    }

    /** Shows a drawn book with no formulas. */
    void show(Book book) {
        view.refreshBook(book);
        view.cellFormulaUpdate(new ArrayList<>());
    }

    /**
     * Hidden dimensions are dropped and the rest sorted by level, which fixes the nesting: the
     * first dimension is the outermost header.
     */
    private static List<TemplateDim> visible(List<TemplateDim> dims) {
        return dims.stream().filter(TemplateDim::isVisible).sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
    }

    /**
     * A new list with row members first, so in draw a column member overrides a row member of the
     * same dimension and supplies the later metric field.
     */
    private static List<ReportCalcVal> concat(List<ReportCalcVal> a, List<ReportCalcVal> b) {
        List<ReportCalcVal> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /**
     * The member shown for each page dimension but the org (the given one in its scope, else the
     * first of its scope), by dimension number; their values are added to pageVals.
     */
    static Map<String, Long> pageMembers(ReportTemplate template, List<Long> pageDimMemberIds, List<ReportCalcVal> pageVals) {
        Map<String, Long> pageDims = new LinkedHashMap<>();
        for (TemplateDim dim : template.getPageDimList()) {
            // The org is skipped because draw takes it from the report itself; a dimension with an
            // empty scope gets no page member at all.
            if (dim.getDimType() == DimensionType.ORG || dim.getMemberScope().isEmpty()) {
                continue;
            }
            // The first given id that lies in the scope wins: given [5, 9] and scope [12, 9], 9 is
            // shown; with no match or a null list, 12, the first of the scope.
            Long chosen = pageDimMemberIds == null ? null : pageDimMemberIds.stream().filter(dim.getMemberScope()::contains).findFirst().orElse(null);
            Long id = chosen != null ? chosen : dim.getMemberScope().get(0);
            ReportCalcVal val = new ReportCalcVal();
            val.setDimensionId(dim.getDimensionId());
            val.setDimType(dim.getDimensionNumber());
            val.setValue(id);
            pageVals.add(val);
            pageDims.put(dim.getDimensionNumber(), id);
        }
        return pageDims;
    }

    /** Lays out the members of the dimensions from the level on, under the node; returns the lines used. */
    static int expand(ReportCalcValTreeNode parent, List<List<ReportCalcVal>> dims, int level, List<ReportCalcVal> path,
                      List<List<ReportCalcVal>> combos, int offset, boolean isRow) {
        // Past the last dimension the current path is one full combination, taking one line.
        if (level >= dims.size()) {
            combos.add(new ArrayList<>(path));
            return 1;
        }
        int used = 0;
        for (ReportCalcVal member : dims.get(level)) {
            // Each placement gets its own copy through a serialize round trip, because the same
            // member appears under every parent and each copy carries its own position and span.
            ReportCalcVal val = FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(member), ReportCalcVal.class);
            // start counts the combinations laid out so far, so a member begins on its first
            // combination's line. For rows at offset 1 with [A1, A2] × [B1, B2, B3]: A1 is at row
            // 1 spanning 3, A2 at row 4 spanning 3, and B1 under A2 at row 4, column 1.
            int start = combos.size();
            if (isRow) {
                val.setRow(offset + start);
                val.setCol(level);
            } else {
                val.setRow(level);
                val.setCol(offset + start);
            }
            ReportCalcValTreeNode node = new ReportCalcValTreeNode(val);
            parent.addChild(node);
            path.add(val);
            int span = expand(node, dims, level + 1, path, combos, offset, isRow);
            // The path is restored after the recursion so the next sibling reuses it.
            path.remove(path.size() - 1);
            if (isRow) {
                val.setRowSpan(span);
            } else {
                val.setColSpan(span);
            }
            // used sums the leaf lines below this node and becomes the caller's span; a dimension
            // with no members gives 0 lines and no combinations under that branch.
            used += span;
        }
        return used;
    }

    private static CacheCell header(ReportCalcVal val, CellDimTypeEnum type) {
        CacheCell cell = new CacheCell(val.getRow(), val.getCol(), val.getValue());
        cell.setDisplayValue(val.getName());
        cell.setCellType(CellTypeEnum.DIMENSION);
        cell.setCellDimType(type);
        // Spans of 1 are sent as 0; only spans above 1 are set as merges.
        cell.setRowSpan(val.getRowSpan() > 1 ? val.getRowSpan() : 0);
        cell.setColSpan(val.getColSpan() > 1 ? val.getColSpan() : 0);
        CellStyleInfo style = new CellStyleInfo();
        style.setBkc("#D9E1F2");
        style.setL(true);
        cell.setStyleInfo(style);
        return cell;
    }

    /**
     * Compares only the four entry dimensions, each missing side read as null, so cells differing
     * only in page or metric members match the same ReportData.
     */
    private static boolean matches(ReportData data, CacheCell cell) {
        for (Map.Entry<String, String> field : ENTRY_FIELDS.entrySet()) {
            if (!Objects.equals(data.getDimValMap().get(field.getKey()), cell.getDimValMap().get(field.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** The amount of the cell's data; the automatically fetched version shows the plan's reference values. */
    private static BigDecimal amount(List<ReportData> list, CacheCell cell, boolean smartVersion) {
        for (ReportData data : list) {
            if (matches(data, cell)) {
                // In the smart version a plan-metric cell shows planReferenceAmt instead of
                // planAmt; actual and locked metrics are unaffected.
                if (smartVersion && "planamt".equals(cell.getMetricField())) {
                    return data.getPlanReferenceAmt();
                }
                return "realamt".equals(cell.getMetricField()) ? data.getActAmt() : "lockamt".equals(cell.getMetricField()) ? data.getLockAmt() : data.getPlanAmt();
            }
        }
        // Null when no row matches; draw then leaves the cell out of nonEmpty.
        return null;
    }

    /**
     * A null cell, a null value or an empty string counts as zero; any other text must parse as a
     * BigDecimal or the constructor throws NumberFormatException.
     */
    private static BigDecimal value(CacheCell cell) {
        return cell == null || cell.getValue() == null || cell.getValue().toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(cell.getValue().toString());
    }

    /** The data cell of the same combination with another member of one dimension. */
    private static CacheCell sibling(List<CacheCell> dataCells, CacheCell cell, String dimType, Long member) {
        for (CacheCell other : dataCells) {
            // The candidate needs the wanted member and the same metric field, and then all its
            // other dimensions must equal the cell's, so it differs only in dimType.
            if (Objects.equals(other.getDimValMap().get(dimType), member) && Objects.equals(other.getMetricField(), cell.getMetricField())) {
                Map<String, Long> rest = new HashMap<>(other.getDimValMap());
                Map<String, Long> mine = new HashMap<>(cell.getDimValMap());
                rest.remove(dimType);
                mine.remove(dimType);
                if (rest.equals(mine)) {
                    return other;
                }
            }
        }
        // Null when that combination is not on the sheet, which value turns into zero.
        return null;
    }

    /**
     * Recalculates the summary cells (the sum of the member's children present on the sheet) and
     * the formula subjects' cells until nothing changes; returns the changed cells.
     */
    private List<CacheCell> recalc(CellDataSource dataSource, Map<Long, TemplateAccountSetting> formulas) {
        List<CacheCell> dataCells = dataSource.getCells().stream().filter(c -> c.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.toList());
        // Only members whose parent is also on the sheet appear here, so sums use just children
        // present on the page.
        Map<Long, Long> parents = parents(dataCells);
        Map<String, CacheCell> changed = new LinkedHashMap<>();
        // Passes repeat while one changes a cell, up to one more than the number of data cells; a
        // summary read before its child summary was updated is corrected on the next pass.
        for (int pass = 0; pass <= dataCells.size(); pass++) {
            boolean any = false;
            for (CacheCell cell : dataCells) {
                if (!cell.isSummary()) {
                    continue;
                }
                BigDecimal sum = BigDecimal.ZERO;
                Long subject = cell.getDimValMap().get(DimensionType.SUBJECTS.getNumber());
                // A formula subject's cell is its formula evaluated on the same combination's
                // cells for each referenced subject, missing ones counting as zero: for
                // [101]-[102] with 500 and 200 the cell becomes 300.
                if (subject != null && formulas.containsKey(subject)) {
                    Matcher m = MEMBER_REF.matcher(formulas.get(subject).getFormula());
                    while (m.find()) {
                        BigDecimal term = value(sibling(dataCells, cell, DimensionType.SUBJECTS.getNumber(), Long.valueOf(m.group(2))));
                        sum = "-".equals(m.group(1)) ? sum.subtract(term) : sum.add(term);
                    }
                } else {
                    // Otherwise the first dimension, in the map's iteration order, whose member
                    // has children on the sheet is summed across those children's cells, and the
                    // loop stops there.
                    for (Map.Entry<String, Long> dim : cell.getDimValMap().entrySet()) {
                        boolean found = false;
                        for (Map.Entry<Long, Long> child : parents.entrySet()) {
                            if (Objects.equals(child.getValue(), dim.getValue())) {
                                sum = sum.add(value(sibling(dataCells, cell, dim.getKey(), child.getKey())));
                                found = true;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
                // A cell is changed when it was empty or differs numerically; compareTo ignores
                // scale, so 1.0 and 1.00 are equal. Keying by "row,col" lists a cell once even if
                // it changes in several passes.
                if (cell.getValue() == null || value(cell).compareTo(sum) != 0) {
                    cell.setValue(sum);
                    changed.put(cell.getRow() + "," + cell.getCol(), cell);
                    any = true;
                }
            }
            if (!any) {
                break;
            }
        }
        // Only changed cells are written back to the page cache.
        dataSource.putCells(changed.values());
        return new ArrayList<>(changed.values());
    }

    /** The parent of each member on the sheet whose parent is on the sheet too. */
    private static Map<Long, Long> parents(List<CacheCell> dataCells) {
        // Ids of every member on every data cell, page members included.
        List<Long> ids = dataCells.stream().flatMap(c -> c.getDimValMap().values().stream()).distinct().collect(Collectors.toList());
        Map<Long, Long> parents = new HashMap<>();
        // With no data cells no member lookup is made.
        if (ids.isEmpty()) {
            return parents;
        }
        for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,parent", new QFilter[]{new QFilter("id", "in", ids)})) {
            DynamicObject parent = member.getDynamicObject("parent");
            if (parent != null && ids.contains((Long) parent.getPkValue())) {
                parents.put((Long) member.getPkValue(), (Long) parent.getPkValue());
            }
        }
        return parents;
    }

    /** Recalculates the summary and formula cells of the page drawn last (after its leaves changed). */
    List<CacheCell> recalc(CellDataSource dataSource) {
        return recalc(dataSource, formulas(manager().getReportTemplate()));
    }

    private static List<FormulaCell> formulaCells(CellDataSource dataSource) {
        List<FormulaCell> list = new ArrayList<>();
        for (CacheCell cell : dataSource.getCells()) {
            if (cell.isSummary() && cell.getCellDimType() == CellDimTypeEnum.DATADIMS) {
                list.add(new FormulaCell(cell.getRow(), cell.getCol(), "=" + ExcelUtils.xy2Pos(cell.getCol(), cell.getRow())));
            }
        }
        return list;
    }

    /**
     * The same selection draw uses: formula-input settings with a formula, first one kept per
     * subject.
     */
    private Map<Long, TemplateAccountSetting> formulas(ReportTemplate template) {
        return template.getAccountSettings().stream()
                .filter(s -> s.getInputType() == ReportInputType.FORMULA && s.getFormula() != null)
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, s -> s, (a, b) -> a));
    }

    @Override
    public void updateReportData(List<Cell> cells) {
        ReportDataManagerV2 manager = manager();
        CellDataSource dataSource = dataSource();
        // Detail templates write through DetailReportSheet, and the manager is kept afterwards
        // because that write receives it.
        if (manager.getReportTemplate().getTemplateType() == TemplateType.DETAIL) {
            List<CacheCell> written = DetailReportSheet.write(manager, dataSource, cells);
            keep(manager);
            view.updateCell(new ArrayList<>(written));
            return;
        }
        List<CacheCell> updated = new ArrayList<>();
        for (Cell cell : cells) {
            CacheCell cached = dataSource.getCell(cell.getRow(), cell.getCol());
            // Unknown positions, header cells and summary or formula cells are skipped, so typed
            // values never land on calculated cells.
            if (cached == null || cached.isSummary() || cached.getCellDimType() != CellDimTypeEnum.DATADIMS) {
                continue;
            }
            cached.setValue(cell.getValue());
            cached.setDisplayValue(cell.getDisplayValue());
            // Empty input stores null; non-numeric text throws NumberFormatException.
            BigDecimal amount = cell.getValue() == null || cell.getValue().toString().isEmpty() ? null : new BigDecimal(cell.getValue().toString());
            // The first ReportData with the same four entry members; if none, a new one is added
            // holding only those members the cell has, and saving later appends an entry row for
            // it.
            ReportData data = manager.getReportDataList().stream().filter(d -> matches(d, cached)).findFirst().orElse(null);
            if (data == null) {
                data = new ReportData();
                for (String dim : ENTRY_FIELDS.keySet()) {
                    if (cached.getDimValMap().containsKey(dim)) {
                        data.getDimValMap().put(dim, cached.getDimValMap().get(dim));
                    }
                }
                manager.getReportDataList().add(data);
            }
            // The cell's metric field picks the amount written; anything but realamt or lockamt
            // writes the plan amount.
            if ("realamt".equals(cached.getMetricField())) {
                data.setActAmt(amount);
            } else if ("lockamt".equals(cached.getMetricField())) {
                data.setLockAmt(amount);
            } else {
                data.setPlanAmt(amount);
            }
            updated.add(cached);
        }
        // Edited leaves are written to the cache before recalc, which reads them back to refresh
        // the sums.
        dataSource.putCells(updated);
        keep(manager);
        List<Cell> shown = new ArrayList<>(updated);
        // The view receives the edited cells followed by every summary or formula cell whose value
        // changed.
        shown.addAll(recalc(dataSource, formulas(manager.getReportTemplate())));
        view.updateCell(shown);
    }

    @Override
    public void copyDataHandle(List<Cell> cells) {
        CellDataSource dataSource = dataSource();
        ReportDataManagerV2 manager = manager();
        // For detail templates the copied cells and the refused messages are both sent to the
        // view.
        if (manager.getReportTemplate().getTemplateType() == TemplateType.DETAIL) {
            List<String> refused = new ArrayList<>();
            List<CacheCell> copied = DetailReportSheet.copy(manager, dataSource, cells, refused);
            keep(manager);
            view.updateCell(new ArrayList<>(copied));
            view.showErrMessage(refused);
            return;
        }
        List<CacheCell> changed = new ArrayList<>();
        for (Cell cell : cells) {
            CacheCell cached = dataSource.getCell(cell.getRow(), cell.getCol());
            // Only cached cells with a widget value take part.
            if (cached == null || cached.getWidgetValue() == null) {
                continue;
            }
            Object display = cell.getValue();
            // F7 cells load the picked record from the entity named by the widget value and show
            // its name, null if it is not found; map widgets look the pasted value up by its
            // string form.
            if (cached.getCellType() == CellTypeEnum.F7WIDGET && cell.getValue() != null) {
                DynamicObject picked = BusinessDataServiceHelper.loadSingle(Long.valueOf(cell.getValue().toString()), cached.getWidgetValue().toString(), "id,name");
                display = picked == null ? null : picked.getString("name");
            } else if (cached.getWidgetValue() instanceof Map) {
                display = ((Map<?, ?>) cached.getWidgetValue()).get(String.valueOf(cell.getValue()));
            }
            // Only the cached cell is changed here; the manager's ReportData list is neither
            // updated nor kept.
            cached.setValue(cell.getValue());
            cached.setDisplayValue(display);
            changed.add(cached);
        }
        dataSource.putCells(changed);
        view.updateCell(new ArrayList<>(changed));
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        // The event parameters are the selected row indexes, each read through toString.
        @SuppressWarnings("unchecked")
        List<Object> rows = (List<Object>) event.getParams();
        ReportDataManagerV2 manager = manager();
        if (manager.getReportTemplate().getTemplateType() == TemplateType.DETAIL) {
            DetailReportSheet.delete(manager, dataSource(), rows);
            keep(manager);
            // The detail sheet is redrawn on the same page members after the rows are removed.
            draw(manager, manager.getCurrCalcModel().getPageDimMemberIds(), true);
            view.showSuccessMessage(ResManager.loadKDString("已删除所选的明细行。", "ReportManageController_8", "tmc-fpm-business"));
            return;
        }
        CacheCellMeta meta = dataSource().getMeta();
        List<Cell> emptied = new ArrayList<>();
        for (Object row : rows) {
            int r = Integer.parseInt(row.toString());
            // Header rows and rows beyond maxRow are ignored.
            if (r < meta.getRowOffSet() || r > meta.getMaxRow()) {
                continue;
            }
            // Each data column of the row gets an empty cell; updateReportData then clears the
            // matching amounts, skips summary cells and recalculates.
            for (int c = meta.getColOffSet(); c <= meta.getMaxCol(); c++) {
                emptied.add(new Cell(r, c, null));
            }
        }
        updateReportData(emptied);
        view.showSuccessMessage(ResManager.loadKDString("已清空所选行的数据。", "ReportManageController_3", "tmc-fpm-business"));
    }

    @Override
    public void smartGetVal(boolean updatePlan) {
        ReportDataManagerV2 manager = manager();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(manager.getReportId(), "fpm_report");
        Object systemId = report.getDynamicObject("bodysys").getPkValue();
        // the plan-reporting rule (the page's match rule) maps the collection bills into the report's cells
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("fpm_matchrule", "id,bodysys,entryentity", new QFilter[]{
                new QFilter("businessbill", "=", "fpm_inoutcollect"), new QFilter("bodysys", "=", systemId),
                new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()), new QFilter("enable", "=", "1")});
        if (rule == null) {
            view.showWarnMessage(ResManager.loadKDString("无可用的智能编报业务取数规则。", "ReportManageController_4", "tmc-fpm-business"));
            return;
        }
        DynamicObject template = report.getDynamicObject("templatebak") != null ? report.getDynamicObject("templatebak") : report.getDynamicObject("template");
        // fill-plan templates take the values as plan amounts; reference templates as reference values, and as plan amounts when asked
        boolean fillPlan = updatePlan || TemplateSmartGetValSetEnum.get(template.getString("smartgetvalset")) == TemplateSmartGetValSetEnum.FILLPLANAMT;
        // Expected cash amounts summed by the bill's entry-dimension members, so bills with the
        // same members add up; a null amount adds zero.
        Map<Map<String, Long>, BigDecimal> sums = new HashMap<>();
        List<DynamicObject> taken = new ArrayList<>();
        // Bills of the report's system with billstatus C; each found id is loaded in full before
        // mapping.
        for (DynamicObject found : BusinessDataServiceHelper.load("fpm_inoutcollect", "id", new QFilter[]{new QFilter("bodysys", "=", systemId),
                new QFilter("billstatus", "=", "C")})) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(found.getPkValue(), "fpm_inoutcollect");
            // Abandoned bills and bills the rule maps to no members are skipped, as are bills
            // mapped to another org or to a period neither equal to nor below the report period.
            Map<DimensionType, Long> members = bill.getBoolean("abandonstatus") ? null : GenerateControlExecLogParamHelper.dimensionValues(bill, rule);
            if (members == null || members.containsKey(DimensionType.ORG) && !Objects.equals(members.get(DimensionType.ORG), report.getLong("reportorg.id"))
                    || members.containsKey(DimensionType.PERIOD) && !within(members.get(DimensionType.PERIOD), report.getLong("reportperiod.id"))) {
                continue;
            }
            // Only the four entry dimensions key the sum, matching how ReportData rows are keyed.
            Map<String, Long> cell = new HashMap<>();
            members.forEach((type, member) -> {
                if (ENTRY_FIELDS.containsKey(type.getNumber())) {
                    cell.put(type.getNumber(), member);
                }
            });
            BigDecimal amount = bill.getBigDecimal("expectcashamount");
            sums.merge(cell, amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
            taken.add(bill);
        }
        // Reference values are cleared on every row first, so rows no bill maps to lose earlier
        // fetched values; plan amounts stay unless fillPlan overwrites them.
        manager.getReportDataList().forEach(data -> data.setPlanReferenceAmt(null));
        for (Map.Entry<Map<String, Long>, BigDecimal> sum : sums.entrySet()) {
            // A row is reused only when its member map equals the key; otherwise a new row for
            // those members is added.
            ReportData mine = manager.getReportDataList().stream().filter(d -> d.getDimValMap().equals(sum.getKey())).findFirst().orElse(null);
            if (mine == null) {
                mine = new ReportData();
                mine.setDimValMap(new LinkedHashMap<>(sum.getKey()));
                manager.getReportDataList().add(mine);
            }
            mine.setPlanReferenceAmt(sum.getValue());
            if (fillPlan) {
                mine.setPlanAmt(sum.getValue());
            }
        }
        // The taken bills are linked to this report and saved before the page is redrawn.
        mark(taken, report);
        keep(manager);
        draw(manager, manager.getCurrCalcModel().getPageDimMemberIds(), true);
        view.showSuccessMessage(String.format(ResManager.loadKDString("已从收支计划采集单取值 %s 张。", "ReportManageController_5", "tmc-fpm-business"), taken.size()));
    }

    /** Whether the period is the report's period or lies below it. */
    private static boolean within(Long period, Long reportPeriod) {
        // Walks up the parent chain, loading one member per step, until it meets the report period
        // or a member without a parent; for a month under a quarter under the report's year it
        // returns true after two steps. Ids are compared as strings.
        Object id = period;
        while (id != null) {
            if (Objects.equals(String.valueOf(id), String.valueOf(reportPeriod))) {
                return true;
            }
            DynamicObject member = BusinessDataServiceHelper.loadSingle(id, "fpm_member");
            id = member == null || member.getDynamicObject("parent") == null ? null : member.getDynamicObject("parent").getPkValue();
        }
        return false;
    }

    /** Marks the collection bills taken with the report, so they link to it and trace up to it. */
    private static void mark(List<DynamicObject> bills, DynamicObject report) {
        for (DynamicObject bill : bills) {
            // A bill already holding an entry row for this report gets no second one, though every
            // taken bill is still saved.
            boolean linked = bill.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(row -> Objects.equals(row.getLong("entry_relateplanreportid"), report.getPkValue()));
            if (!linked) {
                DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                row.set("entry_relateplanreportid", report.getPkValue());
                row.set("entry_relatereportno", report.getString("billno"));
                row.set("entry_relatereportperiod", report.getDynamicObject("reportperiod"));
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    @Override
    public void saveReport() {
        // Saves the data without changing the bill status.
        store(null, ResManager.loadKDString("保存成功。", "ReportManageController_0", "tmc-fpm-business"));
    }

    /** Writes the report data into the data entry, with a new bill status when given. */
    private void store(String billStatus, String message) {
        ReportDataManagerV2 manager = manager();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(manager.getReportId(), "fpm_report");
        if (manager.getReportTemplate().getTemplateType() == TemplateType.DETAIL) {
            DetailReportSheet.apply(report, manager);
        } else {
            applyData(report, manager.getReportDataList());
        }
        // The status is set before the single save, so amounts and status are stored together; the
        // view's status field and controls are refreshed only when a status was given.
        if (billStatus != null) {
            report.set("billstatus", billStatus);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        if (billStatus != null) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("billstatus", billStatus);
            view.refreshFields(fields);
            view.refreshPageControl();
        }
        view.showSuccessMessage(message);
    }

    /** Puts the amounts of the data into the report's data entry rows of the same members, adding rows for new members. */
    public static void applyData(DynamicObject report, List<ReportData> dataList) {
        for (ReportData data : dataList) {
            DynamicObject target = null;
            // Linear scan for the row whose four member fields equal the data's members; null on
            // both sides counts as equal.
            for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                boolean same = ENTRY_FIELDS.entrySet().stream().allMatch(f -> Objects.equals(data.getDimValMap().get(f.getKey()),
                        row.getDynamicObject(f.getValue()) == null ? null : row.getDynamicObject(f.getValue()).getPkValue()));
                if (same) {
                    target = row;
                    break;
                }
            }
            if (target == null) {
                // A new row takes the four members from the data's ids; a missing dimension sets
                // null.
                target = report.getDynamicObjectCollection("maindimentry").addNew();
                for (Map.Entry<String, String> field : ENTRY_FIELDS.entrySet()) {
                    target.set(field.getValue(), data.getDimValMap().get(field.getKey()));
                }
            }
            // All four amounts are overwritten, nulls included, so an amount cleared on the page
            // clears the stored one.
            target.set("planamt", data.getPlanAmt());
            target.set("realamt", data.getActAmt());
            target.set("lockamt", data.getLockAmt());
            target.set("planreferenceamt", data.getPlanReferenceAmt());
        }
    }

    /**
     * Unlike store, writes only the bill status and no amounts from the manager.
     */
    private void status(String billStatus, String message) {
        ReportDataManagerV2 manager = manager();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(manager.getReportId(), "fpm_report");
        report.set("billstatus", billStatus);
        SaveServiceHelper.save(new DynamicObject[]{report});
        Map<String, Object> fields = new HashMap<>();
        fields.put("billstatus", billStatus);
        view.refreshFields(fields);
        view.refreshPageControl();
        view.showSuccessMessage(message);
    }

    @Override
    public void submitReport() {
        // Submitting saves the data together with status B.
        store("B", ResManager.loadKDString("提交成功。", "ReportManageController_1", "tmc-fpm-business"));
    }

    @Override
    public void unSubmit() {
        status("A", ResManager.loadKDString("撤销提交成功。", "ReportManageController_6", "tmc-fpm-business"));
    }

    @Override
    public void audit() {
        status("C", ResManager.loadKDString("审核成功。", "ReportManageController_2", "tmc-fpm-business"));
        // The status is saved first, then the plan status audit runs with true; unAudit sets A and
        // runs it with false.
        ReportPlanStatusAuditService.apply("fpm_report", manager().getReportId(), true);
    }

    @Override
    public void unAudit() {
        status("A", ResManager.loadKDString("反审核成功。", "ReportManageController_7", "tmc-fpm-business"));
        ReportPlanStatusAuditService.apply("fpm_report", manager().getReportId(), false);
    }

    /** The filters of the F7 list of a drop-down cell: by the typed text on name or number. */
    public List<QFilter> getF7Filter(int row, int col, String text) {
        // A null or empty text gives no filter; otherwise one filter matches name or number
        // containing the text.
        List<QFilter> filters = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            filters.add(new QFilter("name", "like", "%" + text + "%").or(new QFilter("number", "like", "%" + text + "%")));
        }
        return filters;
    }

    /** Drops the cached cells of the page; the report's data are read from the store again on the next draw. */
    @Override
    public void release() {
        new FpmPageCacheService(view.getPageId()).release();
        // Marking the manager stale instead of dropping it keeps the template and page members, so
        // refreshReport re-reads only the stored data.
        ReportDataManagerV2 manager = manager();
        if (manager != null) {
            manager.setStale(true);
            keep(manager);
        }
    }
}
