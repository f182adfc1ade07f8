package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.SpreadSelector;

/**
 * 计划表
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {

    private List<Integer> getEmptyValRows() {
        final String reportId = this.getReportId();
        List<Integer> rows = new ArrayList<>();
        // An empty id or "0" means the report has no stored id. In that case the empty rows come
        // from the page cache rather than the cell data source.
        if (!EmptyUtil.isEmpty(reportId) && !"0".equals(reportId)) {
            rows.addAll(this.getCellDataSource().getAllEmptyValRows());
        } else {
            List<Integer> emptyRows = FpmPageCacheHelper.getCacheDatas(this.getView(), "emptyRows", Integer.class);
            if (EmptyUtil.isNoEmpty(emptyRows)) {
                rows.addAll(emptyRows);
            }
        }
        return rows;
    }

    public void querySubReportRecord(SpreadEvent spreadEvent) {
        final SpreadSelector spreadSelector = this.getSpreadSelector();

        Map<Integer, Set<Integer>> currentColRows = getCurrentColRows(spreadSelector);
        //没有选择数据
        if (currentColRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有选中数据，请至少选择一个单元格","ReportPlanSumPlugin_7","tmc-fpm-formplugin",new Object[0]));
            return;
        }

        final CellDataSource cellDataSource = this.getCellDataSource();
        final CacheCellMeta meta = cellDataSource.getMeta();

        // The dimension collection below assumes the selection passed these checks, so it must
        // stay after them.
        if (!checkSelectedDataBeforeQuery(meta))
        {
            return;
        }

        final FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_plansumsubreport");

        DynamicObject reportOrgDy = (DynamicObject) this.getModel().getValue("reportorg");
        DynamicObject reportPeriodDy = (DynamicObject) this.getModel().getValue("reportperiod");
        // Organization and period must be filled in before this point, since their names are read
        // without a null check.
        String caption = String.format(ResManager.loadKDString("联查下级记录-%1$s（%2$s）", "ReportPlanSumPlugin_13", "tmc-fpm-formplugin", new Object[0]), reportOrgDy.getString("name")
                , reportPeriodDy.getString("name"));
        formShowParameter.setCaption(caption);

        /**
         * 完整计划表的唯一键
         */
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        formShowParameter.setCustomParam("pageDimMemberIds", this.getPageDimMemberIds());
        formShowParameter.setCustomParam("bodysys", dataEntity.getDynamicObject("bodysys").getPkValue());
        formShowParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        formShowParameter.setCustomParam("reportorg", dataEntity.getDynamicObject("reportorg").getPkValue());
        formShowParameter.setCustomParam("reportperiod", dataEntity.getDynamicObject("reportperiod").getPkValue());
        formShowParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));
        formShowParameter.setCustomParam("innerstatus", this.getModel().getDataEntity().getString("innerstatus"));
        formShowParameter.setCustomParam("showlimit", this.getModel().getValue("showlimit"));
        formShowParameter.setCustomParam("originalreportids",this.getModel().getDataEntity().getLong("originalreportids"));
        formShowParameter.setCustomParam("reportSumRecordId",this.getModel().getDataEntity().getLong("id"));

        /* 添加汇率相关属性 */
        DynamicObject exRateTableDy = (DynamicObject) getView().getModel().getValue("exratetable");
        // The exchange-rate table and date are passed only when set, so the opened form sees no
        // key at all when they are absent.
        Optional.ofNullable(exRateTableDy).ifPresent(dy->formShowParameter.setCustomParam("exratetable", exRateTableDy.getPkValue()));
        Date exchangeRateDate = (Date) getView().getModel().getValue("exchangeratedate");
        Optional.ofNullable(exchangeRateDate).ifPresent(date->formShowParameter.setCustomParam("exchangeratedate",exchangeRateDate));
        /* 添加维度成员树，作为参数传给调查界面 */
        List<Map<Long, ReportCalcVal>> selectedRowDimList = getSelectedDim4SubReport(meta, true,formShowParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = getSelectedDim4SubReport(meta, false,formShowParameter);
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);
        //处理币别维度
        DynamicObjectCollection currencyRangeList = dataEntity.getDynamicObjectCollection("currencyrange");
        // Currency range items must carry a Long primary key because of the cast.
        List<Long> currencyRangePkList = currencyRangeList.stream().map(currency -> (Long) currency.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        formShowParameter.setCustomParam("currencyrange",currencyRangePkList);
        //处理其他维度
        List<String> otherDimFieldList = Arrays.asList("filter_01","filter_02");
        // A filter field with no values adds no entry. Positions in the list therefore do not map
        // to fixed fields: if filter_01 is empty, the ids from filter_02 sit at index 0.
        List<List<Long>> otherDimPKList = new ArrayList<>(2);
        for(String otherDimField :otherDimFieldList){
            DynamicObjectCollection otherDimValList = dataEntity.getDynamicObjectCollection(otherDimField);
            if(!CollectionUtils.isEmpty(otherDimValList)){
                otherDimPKList.add(otherDimValList.stream().map(dimVal->(Long)dimVal.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
            }
        }
        formShowParameter.setCustomParam("otherDimMemberIds",otherDimPKList);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 联查填报执行记录
     */
    public void linkSearchExecRecord(SpreadEvent spreadEvent) {

        if (!checkSelectedDataBeforeLinkSearch()) {
            return;
        }
        final FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord");

        final DynamicObject dataEntity = this.getModel().getDataEntity(true);

        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysys").getPkValue());
        formShowParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        // This form takes organization and period as lists, unlike the sub-report form, which
        // takes single ids.
        formShowParameter.setCustomParam("org", Collections.singletonList(dataEntity.getDynamicObject("reportorg").getPkValue()));
        formShowParameter.setCustomParam("period", Collections.singletonList(dataEntity.getDynamicObject("reportperiod").getPkValue()));
        formShowParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));

        /* 添加维度成员树，作为参数传给调查界面 */
        List<Map<Long, ReportCalcVal>> selectedRowDimList = getSelectedDim4SubReport(getCellDS().getMeta(), true,formShowParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = getSelectedDim4SubReport(getCellDS().getMeta(), false,formShowParameter);

        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);

        formShowParameter.setCustomParam("pageDimMemberIds", this.getPageDimMemberIds());
        getView().showForm(formShowParameter);

    }

    /**
     * 联查收支计划池采集单
     * */
    public void linkSearchInOutCollect(SpreadEvent spreadEvent) {

        if (!checkSelectedDataBeforeLinkSearchInOutCollect()) {
            return;
        }

        // Nothing further is opened when the selected combination has no source bills or none of
        // them exist any more.
        final List<Long> inOutCollectBillPks = getSourceIdsBySelectedDimCombination();

        if(CollectionUtils.isEmpty(inOutCollectBillPks)){
            getView().showTipNotification(ResManager.loadKDString("无关联数据。","ReportPlanList_19","tmc-fpm-formplugin", new Object[0]));
            return;
        }

        final boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect",new QFilter("id","in",inOutCollectBillPks).toArray());

        if (!billExistFlag) {
            getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。"
                    , "ReportPlanList_20", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        //设置单元格标签
        this.setReportCellLabel();

        this.getView().setVisible(Boolean.TRUE, "flexpanelap10");

        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                .searchIds(new ArrayList<>(inOutCollectBillPks))
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                .linkSearch(true)
                .extendFunction(formShowParameter -> {
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap19");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    // Any existing inline style is reused, so settings already placed on it are
                    // kept and only the height is changed.
                    StyleCss styleCss = Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(() -> new StyleCss());
                    styleCss.setHeight("100%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                    return null;
                }).build()));

    }

    /**
     * 查询下级记录前的数据校验
     * 1.所选单元格须在数值区域内
     * 2.不能选择参考期间下的列
     * 3.不能选择合计列及小计行
     * 4.一次最多可支持选择10行进行查询
     */
    private boolean checkSelectedDataBeforeQuery(CacheCellMeta meta) {

        final SpreadSelector spreadSelector = this.getSpreadSelector();
        final int selectedStartCol = spreadSelector.getStartCol();
        final int selectedEndCol = spreadSelector.getEndCol();
        final int selectedStartRow = spreadSelector.getStartRow();
        final int selectedEndRow = spreadSelector.getEndRow();
        final int dataBlockStartCol = meta.getColOffSet();
        final int dataBlockEndCol = meta.getMaxCol();
        final int dataBlockStartRow = meta.getRowOffSet();
        final int dataBlockEndRow = meta.getMaxRow();

        // Both flags reject only selections lying wholly outside the data block: wholly left of or
        // above it, or wholly right of or below it. A selection that partly overlaps the block
        // gets past this check.
        final boolean inDimBlock = selectedEndCol < dataBlockStartCol || selectedEndRow < dataBlockStartRow;
        final boolean outBlock = selectedStartCol > dataBlockEndCol || selectedStartRow > dataBlockEndRow;

        if (inDimBlock || outBlock) {
            getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询！", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        /* 当前列不能为参考单元格：合并维度区及参考列的列区间 */

        LinkedList<int[]> nonSelectedColIntervalList = new LinkedList<>();
        nonSelectedColIntervalList.add(new int[]{0, meta.getColOffSet()});

        // Reference columns are turned into half-open intervals [startCol, col + colSpan) and
        // sorted by start, with the wider one first on a tie. Each interval is then merged into
        // the last one when it overlaps or touches it. The list is seeded with [0, colOffSet), so
        // the dimension columns and any reference columns next to them form one blocked range. For
        // example, with colOffSet 2 and reference intervals [2,4) and [3,6), everything merges
        // into [0,6).
        List<int[]> referenceColDimIdxList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .filter(ReportCalcVal::isReferenceCell)
                .map(colDim -> new int[]{colDim.getStartCol(), colDim.getCol() + colDim.getColSpan()})
                .sorted((colDim1, colDim2) -> {
                    if (colDim1[0] == colDim2[0]) {
                        return colDim2[1] - colDim1[1];
                    }
                    return colDim1[0] - colDim2[0];
                }).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(referenceColDimIdxList)) {
            for (int[] curr : referenceColDimIdxList) {
                int[] last = nonSelectedColIntervalList.get(nonSelectedColIntervalList.size() - 1);
                if (curr[0] <= last[1]) {
                    last[1] = Math.max(curr[1], last[1]);
                } else {
                    nonSelectedColIntervalList.add(curr);
                }
            }
        }
        for (int[] interval : nonSelectedColIntervalList) {
            // A selection is rejected only when it lies entirely inside one blocked interval. The
            // +1 converts the inclusive end column to the exclusive bound. With [0,6), columns
            // 4..5 are rejected, but columns 4..6 pass.
            if (selectedStartCol >= interval[0] && selectedEndCol + 1 <= interval[1]) {
                getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询！", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
        }

        // A total column has no member value, is a summary, and has dimension id 0.
        final Predicate<ReportCalcValTreeNode> totalColPredicate = treeNode -> Objects.isNull(treeNode.getCalcVal().getValue())
                && treeNode.getCalcVal().isSummary()
                && Objects.equals(treeNode.getCalcVal().getDimensionId(), Long.valueOf(0L));

        /*不能选择合计列对应的值*/
        boolean nonInTotalCol = validateSelectRowOrColValid(DimLocation.COL, meta.getColDimTree().getRoot(), Collections.singletonList(totalColPredicate));

        if (!nonInTotalCol) {
            getView().showErrorNotification(ResManager.loadKDString("【合计】列不支持“查询下级填报记录”，请确认。", "ReportPlanSumPlugin_14", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        // A subtotal row is any summary node without a member value, whatever its dimension.
        final Predicate<ReportCalcValTreeNode> subTotalRowPredicate = treeNode -> Objects.isNull(treeNode.getCalcVal().getValue())
                && treeNode.getCalcVal().isSummary();

        /*不能包含小计行*/
        boolean excludeSubTotalRow = validateSelectRowOrColValid(DimLocation.ROW, meta.getRowDimTree().getRoot(), Collections.singletonList(subTotalRowPredicate));

        if (!excludeSubTotalRow) {
            getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询！", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        //限制只能十行
        if ((selectedStartRow >= dataBlockStartRow && selectedEndRow - selectedStartRow + 1 > 10)
                || (selectedStartRow < dataBlockStartRow && selectedEndRow - dataBlockStartRow + 1 > 10)) {
            getView().showErrorNotification(ResManager.loadKDString("一次最多可支持选择10行的计划额度进行查询，请再次确认查询范围", "ReportPlanSumPlugin_12", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    // 按层级收集所选区域内的维度成员，并记录各维度是否包含合计
    // isRowDim=true  按行维度的起止行索引
    // isRowDim=false  按列维度的起止列索引
    private List<Map<Long, ReportCalcVal>> getSelectedDim4SubReport(CacheCellMeta meta, boolean isRowDim,FormShowParameter formShowParameter) {
        final SpreadSelector spreadSelector = this.getSpreadSelector();
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
        Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
        boolean containDetailReportType = false;
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        int b1 = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int b2 = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
        if (isRowDim) {
            queue.addAll(meta.getRowDimTree().getRoot().getChildren());
        } else {
            queue.addAll(meta.getColDimTree().getRoot().getChildren());
        }
        // Breadth-first walk that builds one member map per tree level. A node outside the
        // selected range, or a reference cell, is skipped together with its whole subtree, because
        // its children are never queued.
        while (!queue.isEmpty()) {
            int size = queue.size();
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            Boolean includeSum = Boolean.FALSE;
            // The parent is taken from the first node of the level. It is only used when the level
            // yields no member but a summary node was hit.
            ReportCalcValTreeNode parentNode = queue.peek().getParent();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                // This is the no-overlap test for the inclusive ranges [a1,a2] and [b1,b2].
                if (b2 < a1 || b1 > a2 || curr.getCalcVal().isReferenceCell()) {
                    continue;
                }
                //该节点在所选单元格区域
                if (!CollectionUtils.isEmpty(curr.getChildren())) {
                    queue.addAll(curr.getChildren());
                }
                if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
                    includeSum = Boolean.TRUE;
                } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
                    dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
                }
            }
            //只选中合计节点时，取父节点下的全部成员
            if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
                // Collectors.toMap throws on duplicate keys, so sibling members here must have
                // distinct values.
                dimMemberMap = parentNode.getChildren().stream()
                        .filter(node -> !node.getCalcVal().isReferenceCell())
                        .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
                        .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), val -> val.getCalcVal()));
            }
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                continue;
            }

            // The level's dimension is read from any one entry, so all members collected on a
            // level are expected to share one dimension. When that dimension was already recorded,
            // the level is not added again but marks the selection as a detail report type.
            Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
            if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
                containDetailReportType = true;
            } else {
                selectedDimNodeList.add(dimMemberMap);
                // Every recorded dimension's index is bumped and the new one gets 0. Each value
                // therefore counts how many later levels were added after that dimension.
                selectedDimIdxMap.forEach((k, v) -> {
                    Integer integer = selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1);
                });
                selectedDimIdxMap.put(dimensionId, 0);
            }
            // This runs even for a repeated dimension, so the deepest level's summary flag wins.
            dimIncludeSumMap.put(dimensionId, includeSum);
        }
        //保存所选是否包含合计
        Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
        if(Objects.isNull(existDimIncludeSumMap)){
            formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
        }else {
            existDimIncludeSumMap.putAll(dimIncludeSumMap);
            formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
        }
        // The detail-report-type flag is written only on the column pass, so it reflects column
        // levels only.
        if (!isRowDim) {
            formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        }
        return selectedDimNodeList;
    }

}
