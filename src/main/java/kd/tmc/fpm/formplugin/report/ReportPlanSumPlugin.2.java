package kd.tmc.fpm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.cache.impl.PageBookCacheImpl;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 汇总编报受托编制
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView{

    /**
     * Set only by loadCallback, which also returns it.
     */
    private boolean loadSumReportSuccess = false;

    /**
     * 查询数据后的回调。如: 刷新表格data值
     *
     * @param book the book
     */
    @SuppressWarnings("unchecked")
    public void refreshBook(Book book) {
        //如果book为null则加载空的book
        if (null == book) {
            // A null book shows this message and returns before any cache or sheet update, so the
            // cached max row and column stay as they were.
            String msg = ResManager.loadKDString("当前计划调节表没有数据，无法进行加载预览。", "ReportPlanSumPlugin_0",
                    "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        //标注col对应的cellType
        markFlagOfCol(book);

        //初始化之前获取当前表格的最大行最大列，并对多余行列处理
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache", Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        // Styles are applied to the cells before the initialization chain is built from the same
        // book.
        this.dealCellStyle(book.getSheet().getCellList());
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();
        SpreadCommandInvoker invoker = getSpreadCommandInvoker();

        //加载完成后将当前最大 行、列更新到缓存中
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", book.getSheet().getCols().stream().max(Integer::compareTo).get());

        // A row goes into "emptyRows" only if it has data-dimension cells and every one of them
        // has an empty value; rows with no data-dimension cells are not listed.
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream()
                .filter(o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(cell -> cell.getRow()));
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> !o.getValue().stream()
                .filter(cell -> EmptyUtil.isNoEmpty((Object) cell.getValue())).findAny().isPresent()).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(getView(), "emptyRows", rows);
        //加载样表后锁定页面
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        // Sheet1 is locked only when a card report template id is set; the lock is appended to the
        // chain that has already run and the chain is executed again.
        if (StringUtils.isNotEmpty(templateId)) {
            spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
            spreadCommand.execCommand();
        }
    }

    /**
     * 更新表格数据
     *
     * @param cells 单元格
     */
    public void updateCell(List<Cell> cells) {
        PageBookCacheImpl bookCache = createBookCache("updateCell");

        // Every incoming cell must already exist in the book cache, because it takes its cell type
        // from the cached cell at the same row and column.
        for (Cell cell : cells) {
            Cell originCell = bookCache.getCellByRowAndCol(cell.getRow(), cell.getCol());
            cell.setCellType(originCell.getCellType());
        }

        //将表格数据更新到缓存
        bookCache.updateBook(cells);
        this.dealCellStyle(cells);
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0,
                true).generatorChain(getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    /**
     * 单元格变化事件
     *
     * @param events 单元格修改事件
     */
    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        PageBookCacheImpl bookCache = createBookCache("cellValueUpdate");
        // The casts unbox the cached sizes, so refreshBook must have stored them first; a missing
        // entry throws NullPointerException.
        int maxRow = (int) FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache", Integer.class);
        int maxCol = (int) FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache", Integer.class);

        // 对cellValueUpdate事件进行分发处理
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            Cell originCell = bookCache.getCellByRowAndCol(event.getCell().getRow(), event.getCell().getCol());
            // A cell that is not in the cached book is not updated; it only widens the max row and
            // column. For example, a cached maxRow of 20 and an edit at row 25 give 25.
            if (EmptyUtil.isEmpty(originCell)) {
                maxRow = event.getCell().getRow() < maxRow ? maxRow : event.getCell().getRow();
                maxCol = event.getCell().getCol() < maxCol ? maxCol : event.getCell().getCol();
                continue;
            }
            CellTypeEnum cellType = originCell.getCellType();
            //过滤掉非数值类型 F7 类型、汇总单元格
            if (cellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType ||
                    CellTypeEnum.MUTITYPEWIDGET == cellType || originCell.isSummary()) {
                continue;
            }

            try {
                CellUpdateResult updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                cellUpdateResults.add(updateCellInfo);
            } catch (Exception e) {
                // The first failing update aborts the whole batch, so no messages are shown and
                // the max row and column are not saved.
                throw new KDBizException(e.getMessage());
            }
        }

        // Null results and results without an error message are dropped; only error texts are
        // shown.
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg())).map(CellUpdateResult::getErrMsg)
                .collect(Collectors.toList());

        this.showErrMessage(failureMsgs);
        //将当前最大 行、列更新到缓存中
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", maxRow);
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", maxCol);
    }

    /**
     * 页面关闭释放
     *
     * @param e 事件
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        getOrCreateReportController().release();
    }

    /**
     * 界面关闭后返回
     *
     * @param event 回调事件
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if("dataverify".equals(key)) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if(CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // "dataVerifyResult" must be present and hold a JSON array of
            // ReportVerifyRuleNotifyDTO.
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
            if(CollectionUtils.isEmpty(notifyDTOList)) {
                return;
            }
            // Only results that came from a commit lead on to submitting; other verification
            // results stop here.
            boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
            if(!commit) {
                return;
            }
            // A single DISABLE check effect blocks the submit. Results that are only warnings
            // still go on to submit.
            boolean anyMatch = notifyDTOList
                    .stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode()
                    .equals(item.getCheckEffect().getCode()));
            // 规则校验全部通过或仅仅预警
            if(!anyMatch) {
                // 汇总处理单未上报的处理中与未处理的单据总数
                Integer plannum = (Integer) this.getModel().getValue("plannum");
                Integer nextnum = (Integer) this.getModel().getValue("nextnum");
                String billno = (String) this.getModel().getValue("billno");
                // Both counts must be non-null for the unboxed sum. For example, 2 plus 3 gives 5
                // in the confirmation text; Yes is handled in confirmCallBack under "submit".
                if (plannum + nextnum > 0) {
                    String notifyMessage = String.format(ResManager.loadKDString("汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？", "ReportPlanSumPlugin_2", "tmc-fpm-formplugin", new Object[0]), billno, plannum + nextnum);
                    this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                } else {
                    // Submit runs before refresh, in the same order as the confirmed path in
                    // confirmCallBack.
                    this.getView().invokeOperation("submit");
                    this.getView().invokeOperation("refresh");
                }
            }
        } else if("closeInOutCollectPanel".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
        }
    }

    /**
     * Delete rows
     *
     * @param event 删除操作
     */
    @Override
    @SuppressWarnings("all")
    public void deleteRows(AskExecuteEvent event) {
        super.deleteRows(event);

        List<Integer> rows = (List<Integer>) event.getParams();
        // Row indexes are zero-based and shown one-based, so [0, 4] is displayed as "1,5".
        String rowsStr = rows.stream().map(o -> String.format("%s", (o + 1))).collect(Collectors.joining(","));
        //展示给用户的行号
        StringBuilder showRowCountStr = new StringBuilder(rowsStr);
        // The whole event is serialized under "deleteRows", the same id as the confirmation
        // callback.
        this.getView().getPageCache().put("deleteRows", FpmSerializeUtil.serialize(event));
        this.getView().showConfirm("", String.format(ResManager.loadKDString("确定删除%s行(表头行不删除)吗?", "ReportPlanPlugin_7",
                "tmc-fpm-formplugin", new Object[0]), showRowCountStr.toString()), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteRows", this));
    }

    /**
     * 确认后回调
     *
     * @param event 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Only a Yes on "submit" is handled here; every other callback is left to the superclass.
        if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("submit");
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 单元格F7查询
     * @param args 单元格查询事件 参数
     */
    @SuppressWarnings("unchecked")
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell cell = this.createBookCache("spreadF7LookUpData").getCellByRowAndCol(args.getR(), args.getC());
        if (cell == null) {
            return;
        }

        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;

        if (cellType == CellTypeEnum.F7WIDGET) {
            // For an F7 cell the widget value names the entity to query; if it is empty, no lookup
            // data is sent back.
            Object billSign = cell.getWidgetValue();
            if (billSign == null || billSign.toString().isEmpty()) {
                return;
            }
            // 这样子反馈数据
            List<QFilter> f7Filters = ((ReportManageController) this.getOrCreateReportController()).getF7Filter(args.getR(), args.getC(), args.getValue().trim());
            DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(), "id,number,name",
                    f7Filters.toArray(new QFilter[0]));

            params = new ArrayList<>(elements.size());

            // Each F7 row is sent as [id, number, name].
            for (DynamicObject element : elements) {
                List<Object> param = new ArrayList<>();
                param.add(element.getString("id"));
                param.add(element.getString("number"));
                param.add(element.getString("name"));
                params.add(param);
            }
        } else if (cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET) {
            Map<String, Object> comboxValues = (Map<String, Object>) cell.getWidgetValue();
            Set<Map.Entry<String, Object>> entries = comboxValues.entrySet();

            params = new ArrayList<>(comboxValues.size());
            // Combo entries are sent as [value, value, key], so the value fills both the id and
            // number slots.
            for (Map.Entry<String, Object> entry : entries) {
                List<Object> param = new ArrayList<>();
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }

        // 反馈数据设置为默认F7类型所需的格式
        Map<String, Object> f7Params =  new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());

        IClientViewProxy iClientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        iClientViewProxy.invokeControlMethod(this.getSpreadKey(), "setLookupData", new Object[]{f7Params});
    }

    /**
     * 选择F7数据后，处理填充和sheet的数据处理
     * @param arg F7回填参数
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // F7不选择任何判断
        if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())) {
            // If both name and number are empty, nothing was picked and the cell is left
            // unchanged.
            return;
        }
        Cell cell = new Cell();
        // sheet中的位置参数不是包含0？？？
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        Object value = arg.getId();
        // The id must parse as a long. An id of 0 falls back to the number, so id "0" with number
        // "A01" stores "A01".
        value = !Long.valueOf(value.toString()).equals(0L) ? value : arg.getNumber();
        cell.setNewValue(value);
        cell.setValue(value);
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(getSpreadCommandInvoker(),Collections.singletonList(cell));
        spreadCommand.execCommand();
    }

    /*==========提示相关==========*/
    public void showErrMessage(List<String> errMessageList){
        if (!CollectionUtils.isEmpty(errMessageList)){
            // Several messages are joined with newlines into one message box; one message becomes
            // an error notification; null or empty shows nothing.
            if (errMessageList.size() > 1){
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
            }else if (errMessageList.size() == 1){
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }
    public void showSuccessMessage(String successMessage){
        if (null != successMessage){
            this.getView().showSuccessNotification(successMessage);
        }
    }
    public void showWarnMessage(String warnMessage){
        if (null != warnMessage){
            this.getView().showTipNotification(warnMessage);
        }
    }

    public void switchParamLoadChangeReport(SumPlanLoadType sumPlanLoadType, boolean sameReportIdNeedRefresh) {
        // A missing id loads with 0.
        Long sumPlanId = Optional.ofNullable(this.getModel().getValue("id"))
                .map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        // report id 改变才会转换
        String oldReportId = getPageCache().get("OLD_REPORT_ID");
        // Each load path clears the other path's "old id" key, so switching between report and
        // template loading always reloads.
        getPageCache().put("OLD_REPORT_TEMPLATE_ID",null);
        Object reportIdStr = this.getReportId();
        //如果两次报表相同，且不需要刷新说明不需要重新加载
        if (!sameReportIdNeedRefresh && Objects.equals(reportIdStr,oldReportId)) {
            return;
        }
        if (EmptyUtil.isEmpty(reportIdStr)) {
            return;
        }

        //报表方案改变，需要重新加载
        if (sumPlanLoadType == SumPlanLoadType.SWITCH) {
            getOrCreateReportController().release();
        }
        getOrCreateReportController().load(sumPlanId, this.getSystemId(), sumPlanLoadType);
        this.rowAndColVisible(false);


    }

    public void switchParamLoadChange(String option,boolean sameReportIdNeedRefresh) {
        // report id 改变才会转换
        String oldTemplateId = getPageCache().get("OLD_REPORT_TEMPLATE_ID");
        getPageCache().put("OLD_REPORT_ID", null);
        String reportTemplateIdStr = this.getReportTemplateId();
        //如果两次报表相同，且不需要刷新说明不需要重新加载
        if (!sameReportIdNeedRefresh && StringUtils.equals(reportTemplateIdStr, oldTemplateId)) {
            return;
        }
        if (EmptyUtil.isEmpty(reportTemplateIdStr)) {
            return;
        }
        // The template id must be a numeric string, or Long.valueOf throws NumberFormatException.
        Long templateId = Optional.ofNullable(reportTemplateIdStr)
                .map(o -> Long.valueOf(o)).orElseGet(() -> 0L);
        // 加载分析模版
        getOrCreateReportManageController().loadAnalysisTemplate(templateId);
        // 重置查询过滤条件
        if (!sameReportIdNeedRefresh) {
            this.setDefFilter();
        }
        //搜索数据塞入报表
        this.search();
    }

    public PageBookCacheImpl createBookCache(String methodName) {
        // Each call builds a new cache object keyed "ReportPlanPlugin-" plus the method name, for
        // example "ReportPlanPlugin-updateCell".
        return new PageBookCacheImpl(this.getView().getPageId(), String.format("%s-%s", "ReportPlanPlugin", methodName), methodName, this.getPageDimMemberIds());
    }

    public void approvedAmount(SpreadEvent spreadEvent) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        Map<Integer, Set<Integer>> currentColRows = getCurrentColRows(spreadSelector);

        // 数据为空提示数据
        if (currentColRows.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("请至少选择一行数据", "ReportPlanSumPlugin_41", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        CellDataSource cellDataSource = getCellDataSource();
        CacheCellMeta meta = cellDataSource.getMeta();
        List<CacheCell> realCurrentData = getRealCurrentData(currentColRows, cellDataSource);
        // 数据为空提示数据
        if (EmptyUtil.isEmpty(realCurrentData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("没有选中数据，请至少选择一个单元格", "ReportPlanSumPlugin_42", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // 获取列头
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // 不在可批量审批科目范围的不能进行批量审批
        if (!checkCanApproval(realCurrentData)) {
            return;
        }
        // 实际选中数据的ReportDataId
        Set<String> reportDataIdSet = getReportIdStrSet(realCurrentData);
        // 数据区的最小行
        int minRow = currColDimValList.stream().map(ReportCalcVal::getRow).max(Comparator.comparing(Integer::intValue)).get() + 1;
        // 开始行
        int startRow = spreadSelector.getStartRow();
        // The start row is clamped so that header rows are never sent for approval.
        startRow = startRow > minRow ? startRow : minRow;
        StringBuilder sb;
        sb = new StringBuilder();
        // 开始列 + 结束列
        int startCol = spreadSelector.getStartCol(),
                endCol = spreadSelector.getEndCol();
        // 遍历每一个位置 将位置拼接好
        for (int i = startRow; i <= spreadSelector.getEndRow(); i++) {
            for (int j = startCol; j <= endCol; j++) {
                sb.append(ExcelUtils.xy2Pos(j, i)).append('、');
            }
        }
        //去掉最后一个拼接的，之前拼接的顿号
        if (sb.length() > 0) {
            // This drops the trailing separator; an empty builder is left as it is.
            sb.deleteCharAt(sb.length() - 1);
        }
        // 执行数据批量审批
        this.approvedAmount(reportDataIdSet, sb.toString());
    }

    @Override
    public SpreadSelector getSpreadSelector() {
        return super.getSpreadSelector();
    }

    public void refreshFields(Map<String, Object> map){
        // Each entry is written to the model in map iteration order; keys must be model field
        // names.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            this.getModel().setValue(key, value);
        }
    }

    public boolean loadCallback(boolean loadSuccess) {
        this.loadSumReportSuccess = loadSuccess;
        return this.loadSumReportSuccess;
    }


}
