package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * Spread plugin for the summary plan report. It styles amount cells, sets up the row and column
 * filter controls, and hides the rows and columns those filters exclude.
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {


    private static final Log logger = LogFactory.getLog(ReportPlanSumPlugin.class);
    private IReportRepository repository = new ReportRepository();

    /**
     * 设置金额单元格样式：空值或0字体灰色，调整金额列非零时设置底色，调整后可用余额列负数字体红色
     */

    private void dealCellStyle(List<Cell> cells) {

        // A null book reads the column map from the page cache. The map must have been stored
        // earlier by a call that passed a book.
        Map<String, Set<Integer>> markColMap = markFlagOfCol(null);
        Set<Integer> sumPlanCols = markColMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue());
        Set<Integer> adjustedAvaAmtCols = markColMap.get(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue());

        // Only data-dimension cells are styled. Header cells are dropped here.
        cells = cells.stream().filter(Objects::nonNull)
                .filter(cellItem -> cellItem.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .collect(Collectors.toList());

        for (Cell cell : cells) {
            CellStyleInfo styleInfo = cell.getStyleInfo();
            int col = cell.getCol();
            if (cell.getCellType() != CellTypeEnum.AMOUNT) {
                continue;
            }
            // 空值或0 字体灰色
            Object value = cell.getValue();
            // Amount values must be numeric text, otherwise new BigDecimal throws. Empty and zero
            // values end here, so the column rules below only see non-zero values.
            if (EmptyUtil.isEmpty(value) || new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) == 0) {
                styleInfo.setFrc("#999999");
                continue;
            }

            // 调整金额 非零---字体黑色 底色DFE6FA
            if (sumPlanCols.contains(col)) {
                if (EmptyUtil.isNoEmpty(value.toString())) {
                    String color = "#000000";
                    BigDecimal val = new BigDecimal(value.toString());
                    if (val.compareTo(BigDecimal.ZERO) == 0) {
                        color = "#999999";
                    } else {
                        styleInfo.setBkc("#DFE6FA");
                    }
                    styleInfo.setFrc(color);
                }
                continue;
            }
            // 调整后可用余额 负数---字体红色
            if (adjustedAvaAmtCols.contains(col)) {
                if (EmptyUtil.isNoEmpty(value.toString())) {
                    BigDecimal val = new BigDecimal(value.toString());
                    if (val.compareTo(BigDecimal.ZERO) < 0) {
                        styleInfo.setFrc("#ef4136");
                    }
                }
            }
        }
    }

    /**
     * Finds columns by matching the trimmed header text of column-dimension cells to each index
     * name. The column sets are stored under the index values, not the names.
     */
    private Map<String, Set<Integer>> markFlagOfCol(Book book) {
        if (EmptyUtil.isNoEmpty(book)) {
            Map<String, Set<Integer>> markMap = new HashMap<>(16);
            List<Cell> colDimsLst = book.getSheet().getCellList().stream().filter(Objects::nonNull)
                    .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.COLDIMS)
                    .collect(Collectors.toList());
            // 调整金额所在列
            Set<Integer> adjustAmtCols = colDimsLst.stream()
                    .filter(cell -> cell.getDisplayValue().toString().trim()
                            .equals(PlanChangeReferIndex.ADJUSTAMT.getName())).map(Cell::getCol)
                    .collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTAMT.getValue(), adjustAmtCols);
            // 调整后可用余额所在列
            Set<Integer> adjustedAvaAmtCols = colDimsLst.stream()
                    .filter(cell -> cell.getDisplayValue().toString().trim()
                            .equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getName())).map(Cell::getCol)
                    .collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue(), adjustedAvaAmtCols);

            // 调整后金额
            Set<Integer> afterAdjAmtCols = colDimsLst.stream()
                    .filter(cell -> cell.getDisplayValue().toString().trim()
                            .equals(PlanChangeReferIndex.AFTERADJUSTAMT.getName())).map(Cell::getCol)
                    .collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.AFTERADJUSTAMT.getValue(), afterAdjAmtCols);

            // The map is kept under this key so that calls without a book can read it back.
            getView().getPageCache().put("cellColMarkInfo", FpmSerializeUtil.serialize(markMap));
            return markMap;
        } else {
            return FpmSerializeUtil.deserialize(getView().getPageCache().get("cellColMarkInfo"), Map.class);
        }
    }

    private void filterControlInit() {
        // When a card report template id is set, the filter controls are left as they are.
        String value = (String) getModel().getValue("cardreporttemplateid");
        if (StringUtils.isNotEmpty(value)) {
            return;
        }
        initMainTableFilter();
    }

    /**
     * Shows one filter control per non-metric, non-VI filter dimension located in a row or column.
     * Example: column level 2 gives the key "filter_col_02". Dimensions in any other location get
     * no control.
     */
    private void initMainTableFilter() {
        IReportDataManagerV2 reportDataManager = getOrCreateReportController().getManagerFromCache();
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        Long systemId = reportTemplate.getSystemId();
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim()
                .stream().filter(item -> !item.isViDim())
                .filter(item -> item.getDimType() != DimensionType.METRIC)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", templateDim.getLevel());
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", templateDim.getLevel());
            } else {
                continue;
            }
            boolean isVisible = templateDim.isFilterDim();
            if (!isVisible) {
                continue;
            }

            logger.info("过滤条件字段标识：{}", controlKey);
            getView().setVisible(Boolean.TRUE, controlKey);
            BasedataEdit filterDim = getControl(controlKey);
            if (EmptyUtil.isEmpty(filterDim)) {
                continue;
            }
            filterDim.setCaption(new LocaleString(EmptyUtil.isEmpty(templateDim.getDimensionName()) ? ""
                    : templateDim.getDimensionName() + "："));
            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The F7 list is limited to members of the same system and dimension type. Period
                // dimensions use the report's period members, and others use the template's member
                // scope.
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    List<Long> currenPeriodChildList = getPeriodFilterMemberList();
                    filter.and("id", "in", currenPeriodChildList);
                } else {
                    filter.and("id", "in", templateDim.getMemberScope());
                }
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3",
                        "tmc-fpm-formplugin", new Object[]{}), templateDim.getDimensionName()));
            });
        }
    }

    /**
     * Builds the ids offered in a period filter. If the report does not roll to detail, only the
     * first period member is expanded into its children, and the remaining members are added by
     * their own ids. Example: members P1, P2, P3, not rolling to detail, gives the children of P1,
     * then P2, P3, then P1, P2, P3. If there is no detail period type, only P1 is added before the
     * full member list is appended. The report must have at least one period member, or get(0)
     * throws.
     */
    private List<Long> getPeriodFilterMemberList() {
        Report report = getReport();
        PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        List<Long> rollPeriodMembers = Collections.emptyList();
        List<PeriodMember> memberList = periodMemberList;
        PeriodMember periodMember = periodMemberList.get(0);
        // 非滚动到明细
        if (!report.isRollContainsDetail()) {
            memberList = Collections.singletonList(periodMember);
            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream()
                    .map(DimMember::getId).collect(Collectors.toList());
        }

        // The list is wrapped in a new ArrayList because the singleton list cannot grow, and the
        // two addAll calls below append to it. Ids may repeat. That does no harm, since the list
        // is only used in an "in" filter.
        List<Long> currenPeriodChildList = Objects.isNull(detailPeriodType) ? new ArrayList<>(Collections.singletonList(periodMember.getId())) : memberList.stream()
                .map(DimMember::getAllChildMember).flatMap(Collection::stream)
                .map(DimMember::getId).collect(Collectors.toList());
        currenPeriodChildList.addAll(rollPeriodMembers);
        currenPeriodChildList.addAll(periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        return currenPeriodChildList;
    }

    private Report getReport() {
        // The report id comes from originalreportids. Exactly one report must load, because only
        // the first element is used.
        Long reportId = (Long) getModel().getDataEntity(true).getLong("originalreportids");
        List<Report> reports = repository.loadSimpleReport(Collections.singleton(reportId), np -> {
            np.setNeedTemplate(true);
            np.setNeedPeriodMember(true);
            np.setNeedReportPeriodType(true);
        });
        return reports.get(0);
    }

    private void rowAndColVisible(boolean showSuccess) {
        IReportDataManagerV2 managerFromCache = getOrCreateReportController().getManagerFromCache();
        ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
        // 明细模板 隐藏空行控件
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            // Detail templates have no empty rows to hide, so the control is hidden.
            getView().setVisible(false, "hideemptyrow");
        }
        List<Integer> needHideColList = getColNeedHiddenByFilter(managerFromCache);
        List<Integer> needHideRowList = getRowNeedHiddenByFilter(managerFromCache);
        // 先恢复缓存中已隐藏的行列
        this.hiddenByCache();
        hiddenIfNeedAndRefreshCache(needHideColList, needHideRowList);
        if (showSuccess) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("查询成功", "ReportPlanSumPlugin_10", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    private void hiddenIfNeedAndRefreshCache(List<Integer> needHideColList, List<Integer> needHideRowList) {
        // When nothing needs hiding, the cache keeps the previous lists. The next query then shows
        // those rows and columns again, which has no visible effect.
        if (CollectionUtils.isEmpty(needHideRowList) && CollectionUtils.isEmpty(needHideColList)) {
            return;
        }
        ISpreadCommand hideSpreadCommand =
                new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
        hideSpreadCommand.execCommand();
        getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
        getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
    }

    private void hiddenByCache() {
        String hideColsStr = getPageCache().get("HIDECOLS");
        String hideRowsStr = getPageCache().get("HIDEROWS");
        // Both keys are always written together, so a missing key means nothing has been hidden
        // yet. The last argument, true, shows the cells instead of hiding them.
        if (EmptyUtil.isEmpty(hideColsStr) || EmptyUtil.isEmpty(hideRowsStr)) {
            return;
        }
        List<Integer> colS = new ArrayList<>(16);
        if (EmptyUtil.isNotEmpty(hideColsStr)) {
            colS = JSONArray.parseArray(hideColsStr, Integer.class);
        }
        List<Integer> rowS = new ArrayList<>(16);
        if (EmptyUtil.isNotEmpty(hideRowsStr)) {
            rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
        }
        ISpreadCommand showSpreadCommand =
                new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);
        showSpreadCommand.execCommand();
    }

    private List<Integer> getRowNeedHiddenByFilter(IReportDataManagerV2 reportDataManager) {
        CacheCellMeta meta = getCellDataSource().getMeta();
        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList()
                .stream().filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Predicate<ReportCalcVal> rowFilter = null;
        for (TemplateDim templateDim : rowDimList) {
            if (!templateDim.isFilterDim()) {
                continue;
            }
            int level = templateDim.getLevel();
            String filterProp = String.format("filter_row_0%s", level);
            DynamicObjectCollection filterColDy = dataEntity.getDynamicObjectCollection(filterProp);
            Set<Long> filterRowMemberIdSet = filterColDy.stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(filterRowMemberIdSet)) {
                continue;
            }
            Predicate<ReportCalcVal> rowMemberFilter = getFilterMemberIdFilter(calcVal -> true, filterRowMemberIdSet, templateDim);
            // Conditions are OR-ed across filter dimensions. Dimensions with no selection add
            // nothing, and if no dimension has a selection, no row is hidden.
            rowFilter = (rowFilter == null ? rowMemberFilter : rowFilter.or(rowMemberFilter));
        }
        if (rowFilter == null) {
            return Collections.emptyList();
        }
        List<ReportCalcVal> needHideList = currRowDimValList.stream()
                .filter(rowFilter::test)
                .collect(Collectors.toList());
        Set<Integer> needHideRowSet = new HashSet<>(needHideList.size());
        for (ReportCalcVal reportCalcVal : needHideList) {
            needHideRowSet.add(reportCalcVal.getRow());
            // Hiding a merged header hides every row it spans. Example: row 5 with a span of 3
            // hides rows 5, 6 and 7.
            for (int i = 1; i < reportCalcVal.getRowSpan(); i++) {
                needHideRowSet.add(reportCalcVal.getRow() + i);
            }
        }
        return new ArrayList<>(needHideRowSet);
    }

    private List<Integer> getColNeedHiddenByFilter(IReportDataManagerV2 reportDataManager) {
        CacheCellMeta meta = getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        List<TemplateDim> colDimList = reportTemplate.getColDimList()
                .stream().filter(item -> !item.isViDim())
                .filter(item -> item.getDimType() != DimensionType.METRIC)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // The metric condition is never null, so it starts the OR chain.
        Predicate<ReportCalcVal> metricFilter = getMetricFilterByShowOrNotApproval(reportDataManager, currColDimValList);
        List<ReportCalcVal> needHideList = new ArrayList<>(16);
        for (TemplateDim templateDim : colDimList) {
            if (!templateDim.isFilterDim()) {
                continue;
            }
            int level = templateDim.getLevel();
            String filterProp = String.format("filter_col_0%s", level);

            // Only header cells at or above the deepest row where this dimension appears can be
            // hidden for it. If the dimension has no header cell, the bound is 0.
            Integer maxRow = currColDimValList.stream()
                    .filter(item -> templateDim.getDimensionId().equals(item.getDimensionId()))
                    .map(ReportCalcVal::getRow)
                    .max(Integer::compareTo)
                    .orElse(0);
            DynamicObjectCollection filterColDy = dataEntity.getDynamicObjectCollection(filterProp);
            Set<Long> filterColMemberIdSet = filterColDy.stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            // For a period dimension, the parents of the selected members count as selected too.
            // This keeps the parent header above a chosen child visible. Members with no parent,
            // where parent.id is 0, are skipped.
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                Set<Long> filterColPeriodMemberParentIdSet = filterColDy.stream()
                        .map(item -> {
                            DynamicObject member = item.getDynamicObject("fbasedataid");
                            if (Objects.isNull(member)) {
                                return null;
                            }
                            return member.getLong("parent.id");
                        }).filter(Objects::nonNull).filter(item -> item > 0)
                        .collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(filterColPeriodMemberParentIdSet)) {
                    filterColMemberIdSet.addAll(filterColPeriodMemberParentIdSet);
                }

            }

            if (EmptyUtil.isEmpty(filterColMemberIdSet)) {
                continue;
            }
            // Each dimension's condition is OR-ed onto the metric condition, so a header cell is
            // hidden if any one of the conditions matches.
            metricFilter = metricFilter.or(getFilterMemberIdFilter(calcVal -> calcVal.getRow() <= maxRow, filterColMemberIdSet, templateDim));
        }
        List<ReportCalcVal> hideList = currColDimValList.stream()
                .filter(metricFilter::test)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(hideList)) {
            needHideList.addAll(hideList);
        }
        Set<Integer> needHideColSet = new HashSet<>(needHideList.size());
        for (ReportCalcVal reportCalcVal : needHideList) {
            needHideColSet.add(reportCalcVal.getCol());
            // Merged column headers hide every column they span. Example: column 4 with a span of
            // 2 hides columns 4 and 5.
            for (int i = 1; i < reportCalcVal.getColSpan(); i++) {
                needHideColSet.add(reportCalcVal.getCol() + i);
            }
        }

        return new ArrayList<>(needHideColSet);

    }

    /**
     * 根据是否显示额度，获取需隐藏的指标列过滤条件
     */
    private Predicate<ReportCalcVal> getMetricFilterByShowOrNotApproval(IReportDataManagerV2 reportDataManager, List<ReportCalcVal> currColDimValList) {
        FundPlanSystem system = reportDataManager.getSystem();
        Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
        Map<TemplateMetricType, MetricMember> metricMemberMap = metricDimension.getAllDimMemberList().stream()
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(MetricMember::getTemplateMetricType, Function.identity(), (a, b) -> a));
        Boolean showLimit = (Boolean) getModel().getValue("showlimit");

        // With showlimit off, the approval columns are hidden. With it on, the PLANAMT columns are
        // hidden. A null showlimit value throws when unboxed.
        Predicate<ReportCalcVal> metricColFilter = !showLimit ? getApprovalColFilter(metricMemberMap, metricDimension.getId()) : getFilterByTemplateMetricTypes(metricMemberMap, metricDimension.getId(), TemplateMetricType.PLANAMT);

        Set<Integer> metricColSet = currColDimValList.stream()
                .filter(metricColFilter::test)
                .map(ReportCalcVal::getCol)
                .collect(Collectors.toSet());

        // At least one metric header cell must exist, or get() throws. Only cells on the lowest
        // metric header row are matched, so the upper spanning headers are left alone.
        Integer metricMaxRow = currColDimValList.stream()
                .filter(ReportCalcVal::isMetric)
                .map(ReportCalcVal::getRow)
                .max(Integer::compareTo)
                .get();

        return reportCalcVal -> (metricColSet.contains(reportCalcVal.getCol())
                && reportCalcVal.getRow() == metricMaxRow
                && !reportCalcVal.isReferenceCell());
    }

    /**
     * 获取需要过滤的值
     */
    private Predicate<ReportCalcVal> getFilterMemberIdFilter(Predicate<ReportCalcVal> predicate, Set<Long> filterColMemberIdSet, TemplateDim templateDim) {
        // A cell is hidden when it passes the extra condition, belongs to this dimension, and its
        // value is not among the selected ids. contains uses equals, so getValue must return a
        // Long for a selected member to match.
        return reportCalcVal -> predicate.test(reportCalcVal)
                && Objects.equals(templateDim.getDimensionId(), reportCalcVal.getDimensionId())
                && !filterColMemberIdSet.contains(reportCalcVal.getValue());
    }
}
