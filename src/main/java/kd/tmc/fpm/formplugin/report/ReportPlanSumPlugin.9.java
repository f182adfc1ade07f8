package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Predicate;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.SpreadSelector;

public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView,
        IAnalysisReportManageView {

    /**
     * Breadth-first walk of the dimension tree, one level per outer loop, checking only nodes
     * whose row or column span overlaps the selection. Each filter describes a rejected node: a
     * node that any filter matches makes the result false. Children of nodes that do not overlap,
     * and of reference cells, are never visited. A root with no children returns true.
     */
    private boolean validateSelectRowOrColValid(DimLocation location, ReportCalcValTreeNode root, List<Predicate<ReportCalcValTreeNode>> filterList) {
        SpreadSelector spreadSelector = getSpreadSelector();
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        int b1 = location == DimLocation.ROW ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int b2 = location == DimLocation.ROW ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
        queue.addAll(root.getChildren());
        while (!queue.isEmpty()) {
            int size = queue.size();
            boolean result = true;
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int a1 = location == DimLocation.ROW ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = location == DimLocation.ROW ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                // Closed intervals overlap when b2 >= a1 and b1 <= a2. For example, a selection of
                // 3..5 overlaps a node at 5..8 but not one at 6..8.
                if (b2 >= a1 && b1 <= a2 && !curr.getCalcVal().isReferenceCell()) {
                    if (!CollectionUtils.isEmpty(curr.getChildren())) {
                        queue.addAll(curr.getChildren());
                    }
                    Optional<Predicate<ReportCalcValTreeNode>> nonPassFilter = filterList.stream().filter(filter -> filter.test(curr)).findAny();
                    if (nonPassFilter.isPresent()) {
                        result = false;
                    }
                }
            }
            // The result is checked only after the whole level is drained, so the rest of the
            // level is still polled before the method returns false.
            if (!result) {
                return false;
            }
        }
        return true;
    }

    private CellDataSource cellDS;

    private CellDataSource getCellDS() {
        // Created lazily, once per plugin instance, and bound to this page's cache through the
        // page id.
        cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : cellDS;
        return cellDS;
    }

    /**
     * 联查前选择数据的校验, 非合计行列的计划额度可以进行联查
     */
    private boolean checkSelectedDataBeforeLinkSearch() {
        CacheCellMeta meta = getCellDS().getMeta();
        SpreadSelector spreadSelector = getSpreadSelector();

        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        // 选区必须包含数据单元，且选择单元格必须与数据单元格内容关联（非单独的附注列），展现类型为“合计”的计划单元格不允许操作联查执行记录
        boolean inDataBlock = (selectedStartRow >= meta.getRowOffSet() && selectedEndRow <= meta.getMaxRow()) &&
                (selectedStartCol >= meta.getColOffSet() && selectedEndCol <= meta.getMaxCol());
        if (!inDataBlock) {
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
                    "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin", new Object[0])));
            return false;
        }
        // 存在单独附注项

        Optional<ReportCalcValTreeNode> remarkColNodeOpt = meta.getColDimTree().getLeafList().stream().filter(calcValTreeNode -> calcValTreeNode.isRemark()).findAny();
        // With no remark column, the span {-1, -1} can only match column -1. This column span is
        // tested against every selected column.
        int[] remarkColInterval = remarkColNodeOpt.isPresent() ? new int[]{remarkColNodeOpt.get().getCol(), remarkColNodeOpt.get().getColEnd()} : new int[]{-1, -1};
        for (int i = selectedStartRow; i <= selectedEndRow; i++) {
            for (int j = selectedStartCol; j <= selectedEndCol; j++) {
                CacheCell cacheCell = getCellDS().getCell(i, j);
                if (cacheCell.isSummary() ||
                        (j >= remarkColInterval[0] && j <= remarkColInterval[1])) {
                    this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
                            "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin", new Object[0])));
                    return false;
                }
            }
        }
        // The count is taken only after every cell passes. For example, rows 3..4 by columns 2..7
        // gives 2 * 6 = 12 cells, which is over the limit of 10.
        int selectedCellSize = (selectedEndRow - selectedStartRow + 1) * (selectedEndCol - selectedStartCol + 1);
        if (selectedCellSize > 10) {
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，一次最多可可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
                    "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin", new Object[0])));
            return false;
        }
        return true;

    }

    /**
     * 设置联查之前的参数
     */
    private void setReportCellLabel() {
        SpreadSelector spreadSelector = getSpreadSelector();
        StringBuilder builder = new StringBuilder();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                // The column index is passed first and the row second. Positions are joined in
                // row-major order, separated by commas.
                String pos = ExcelUtils.xy2Pos(j, i);
                builder.append(pos);
                builder.append(",");
            }
        }
        // An empty selection leaves the builder empty. This guard keeps deleteCharAt from being
        // called with -1.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        getModel().setValue("reportcell", builder.toString());
    }

    /**
     * 联查前选择数据的校验, 非小计的数据单元格可以进行联查
     */
    private boolean checkSelectedDataBeforeLinkSearchInOutCollect() {
        // The same tip is shown for an out-of-area selection and for a disallowed cell, so the
        // first failing check decides the result.
        Supplier<String> tipSupplier = () -> ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查",
                "ReportPlanList_17", "tmc-fpm-formplugin", new Object[0]);
        if (!validateSelectedDataInDataBlock(tipSupplier)) {
            return false;
        }
        // Requiring DATADIMS also rejects remark and other non-data cells, so no separate
        // remark-column scan is needed here.
        Predicate<CacheCell> nonSummaryAndNonRemark = cacheCell -> !cacheCell.isSummary() && cacheCell.getCellDimType() == CellDimTypeEnum.DATADIMS;
        if (!validateSelectedDataCell(tipSupplier, nonSummaryAndNonRemark)) {
            return false;
        }
        // The tip is reassigned so that the size check reports its own message.
        tipSupplier = () -> ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
                "ReportPlanList_18", "tmc-fpm-formplugin", new Object[0]);
        if (!validateSelectedDataCellSize(tipSupplier, 10)) {
            return false;
        }
        return true;
    }

    /**
     * 校验选区是否在数据区
     * @param tipSupplier 校验失败提示语
     */
    private boolean validateSelectedDataInDataBlock(Supplier<String> tipSupplier) {
        SpreadSelector spreadSelector = getSpreadSelector();
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet() && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
        boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet() && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
        if (!rowCover || !colCover) {
            this.showErrMessage(Collections.singletonList(tipSupplier.get()));
            return false;
        }
        return true;
    }

    /**
     * 校验选区内的单元格是否全部满足指定条件
     * @param tipSupplier 校验失败提示语
     * @param predicate 指定条件，该条件用于过滤选区内符合要求的单元格。
     */
    private boolean validateSelectedDataCell(Supplier<String> tipSupplier, Predicate<CacheCell> predicate) {
        SpreadSelector spreadSelector = getSpreadSelector();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                CacheCell cacheCell = getCellDS().getCell(i, j);
                if (!predicate.test(cacheCell)) {
                    this.showErrMessage(Collections.singletonList(tipSupplier.get()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验选区单元格数量
     * @param tipSupplier 提示语
     * @param maxSelectedSize 最大可选单元格数量
     */
    private boolean validateSelectedDataCellSize(Supplier<String> tipSupplier, int maxSelectedSize) {
        SpreadSelector spreadSelector = getSpreadSelector();
        // Both spans are inclusive, hence the + 1 on each side.
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            this.showErrMessage(Collections.singletonList(tipSupplier.get()));
            return false;
        }
        return true;
    }

    /**
     * 根据选区对应单元格的维度组合，查询维度组合下对应的计划额度id
     * @return 数据单元id
     */
    private List<Long> getSourceIdsBySelectedDimCombination() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        SourceIdQueryParam queryParam = new SourceIdQueryParam();
        // The entity is read through dotted paths, for example "bodysys.id".
        Long systemId = dataEntity.getLong(String.join(".", "bodysys", "id"));
        queryParam.setSystemId(systemId);
        queryParam.setReportOrgId(dataEntity.getLong(String.join(".", "reportorg", "id")));
        queryParam.setReportPeriodId(dataEntity.getLong(String.join(".", "reportperiod", "id")));
        queryParam.setReportTypeId(dataEntity.getLong(String.join(".", "reporttype", "id")));
        List<String> pageDimFields = Arrays.asList("custompagemember1", "custompagemember2", "custompagemember3");
        // Page-dimension members come from these three custom fields.
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(), dataEntity, getSpreadSelector(), pageDimFields);
        queryParam.setReportDataList(reportDataList);
        queryParam.setTemplateUseType(TemplateUseType.SUMMARY);
        queryParam.setTemplateType(TemplateType.FIXED);
        IReportDataBizService iReportDataBizService = (IReportDataBizService) FpmServiceFactory.getBizService(IReportDataBizService.class);
        FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
        if (operateResult.isSuccess()) {
            return operateResult.getData();
        }
        // On failure an empty list is returned, so callers cannot tell a failed query from one
        // that found no ids.
        return new ArrayList<>(0);
    }
}
