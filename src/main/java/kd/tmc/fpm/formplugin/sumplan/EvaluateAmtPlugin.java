/*
 * Runs a two-level evaluation form: each summary row in entryentity holds a summarized plan
 * amount, and its nested subentryentity holds a tree of per-organization evaluation amounts.
 * Loading, tree fetching and saving go through a controller that is built with this plugin as its
 * view. The public initialize(record) and initializeSubEntry methods are never called inside this
 * class; they fill the summary rows and the current row's tree from the loaded results. Editing an
 * evaluation amount rolls the change up through parent subjects and, after exchange-rate and
 * amount-unit conversion, into the summary row. Detail-input rows open a modal form, and closing
 * it reloads the tree.
 */
package kd.tmc.fpm.formplugin.sumplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtDetailParam;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IEvaluateAmtController;
import kd.tmc.fpm.business.mvc.controller.impl.EvaluateAmtControllerImpl;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.EvaluateAmtProp;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 审批数｜评估档
 */
public class EvaluateAmtPlugin extends AbstractFormPlugin implements IEvaluateView {

    /**
     * Created on first use by getOrCreate with this plugin as its view. Every load and save
     * request goes through this single instance.
     */
    private IEvaluateAmtController evaluateAmtController;

    /**
     * One indent unit per tree level. getTreeTabName repeats it level times before the
     * organization name, so the flat sub-entry grid reads as a tree.
     */
    private static final String TREE_TAB = "  ";
    private static final String MUTEX_LOCK_CACHE_KEY = "MUTEX_LOCK_CACHE_KEY";

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * Loading here means the summary rows and the first row's tree exist before binding.
     * afterBindData then runs the refresh operation, and its beforeDoOperation branch calls
     * loadData again.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 加载数据
        loadData();
    }

    @Override
    public void initialize() {
        super.initialize();
        // 点击底部评估汇总分录，树结构的子分录内容自动切换
        EntryGrid entryGrid = this.getControl("entryentity");
        // The tree is fetched only when entry_needload is true. initialize(record) and
        // reloadSubEntry set the flag, and initializeSubEntry clears it, so clicking back to a row
        // whose tree is already loaded keeps that tree and any edits made in it.
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                int row = evt.getRow();
                // -1 means no row was hit, so there is nothing to load.
                if (row == -1) {
                    return;
                }
                // 重新加载顶部树形分录所有明细
                // 判断是否需要加载
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                DynamicObject dynamicObject = entryEntity.get(row);
                boolean needLoad = dynamicObject.getBoolean("entry_needload");
                if (needLoad){
                    Long sumRecordId = (Long) getModel().getValue("sumrecordid");
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_summarycurrencymap");
                    // Currency ids come from the row's multi-select currency map. An empty map
                    // gives an empty list, and null base-data entries are skipped.
                    List<Long> currencyIds = EmptyUtil.isEmpty(dynamicObjectCollection) ? Collections.emptyList() :
                            dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                                    .filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
                    // The request carries the summary record id, every sub report organization,
                    // the row's report data id string, its approval data id, its currency and the
                    // currency map. initializeSubEntry writes the resulting tree into whichever
                    // summary row is current.
                    getOrCreate().loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO.builder()
                            .sumRecordId(sumRecordId)
                            .allSubOrgId(getAllSubReportOrgIds())
                            .reportDataIdStr(dynamicObject.getString("entry_sumreportdataids"))
                            .approvalId(dynamicObject.getLong("entry_sumapprovalid"))
                            .currencyIds(currencyIds)
                            .currencyId((Long) dynamicObject.getDynamicObject("entry_currency").getPkValue())
                            .build());
                }
            }
        });
        // 填报明细按钮
        SubEntryGrid subEntryGrid = this.getControl("subentryentity");
        // Only a detail-input row reacts to its hyperlink. It opens the detail form for that one
        // sub row; rows with other fill ways ignore the click.
        subEntryGrid.addHyperClickListener(hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // 获取父表分录当前选中索引
            int currentIndex = getModel().getEntryCurrentRowIndex("entryentity");

            // 获取父表数据及选中行数据
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObject sumEntry = dataEntity.getDynamicObjectCollection("entryentity")
                    .get(currentIndex);

            // 获取子表当前选中分录及子表数据
            DynamicObject dynamicObject = sumEntry.getDynamicObjectCollection("subentryentity")
                    .get(rowIndex);
            // 取点击行的填报方式
            String fillWay = dynamicObject.getString("eval_fillway");
            if (Objects.equals(fillWay, ReportInputType.DETAIL_INPUT.getNumber())) {
                openDetailForm(sumEntry,Collections.singletonList(dynamicObject));
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Both keys are handled entirely by the plugin before the operation runs. batchevaldetail
        // opens the detail form for the current row, and refresh reloads all data.
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "batchevaldetail":
                // 批量金额填报
                batchEvalDetail();
                break;
            case "refresh":
                // 刷新  = reload数据
                loadData();
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null operation result counts as success; only an explicit failure stops the save
        // branch.
        if (EmptyUtil.isNoEmpty(operationResult)){
            boolean success = operationResult.isSuccess();
            if (!success){
                return;
            }
        }
        switch (operateKey) {
            // Runs after the framework's save succeeded. The record is rebuilt from the current
            // form state, including only the sub-entry rows of summary rows whose tree was loaded.
            case "save":
                // 获取表单数据
                ApprovedAmountRecord amountRecord = getApprovedAmountRecord();
                // 保存数据
                getOrCreate().save(amountRecord);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one summary row per EvalReportData. Only non-detail template dimensions are written
     * as member fields. The evaluate amount is the saved approved amount when one exists for the
     * row's approval data id, otherwise the original plan amount. Member columns that no row
     * filled are hidden.
     */
    public void initialize(ApprovedAmountRecordMore record) {
        // 从评估单填写数据的情况下
        ApprovedAmountRecord amountRecord = record.getRecord();
        // 带出表头数据
        if (isFromSearch()){
            initHead(amountRecord);
        }
        amountRecord.getMember();

        List<Long> subReportOrgIdS = record.getAllSubOrgIds();
        getModel().setValue("subreportorg", subReportOrgIdS.toArray());
        // 获取汇总数据
        Report sumPlanReport = record.getSumPlanReport();
        ReportTemplate template = sumPlanReport.getTemplate();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Holds the dimension type numbers of non-detail dimensions. It is the predicate for
        // summary member fields, so detail dimensions never appear on summary rows.
        Set<String> dimNumberSet = allTemplateDim.stream().filter(templateDim -> !templateDim.isDetailDim())
                .map(TemplateDim::getDimType).map(DimensionType::getNumber).collect(Collectors.toSet());
        List<EvalReportData> reportDataList = record.getReportDataList();
        // 获取评估结果数据
        List<ApprovedAmountAmtInfo> amountAmtInfoList = amountRecord.getAmountAmtInfoList();
        // Keyed by the approval report data id. Collectors.toMap throws on a duplicate key, so
        // every amount info needs a distinct id.
        Map<Long, ApprovedAmountAmtInfo> amtInfoMap = EmptyUtil.isEmpty(amountAmtInfoList) ? Collections.emptyMap() :
                amountAmtInfoList.stream().collect(Collectors.toMap(ApprovedAmountAmtInfo::getReportDataId, Function.identity()));
        // 清空分录、添加新行
        getModel().deleteEntryData("entryentity");

        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // 币别映射 = 汇总数据币别-->汇总币别
        // 普通成员需要特殊处理原币、加入汇总币别集合中
        Map<Long, List<Long>> currencyListMap = record.getCurrencyListMap();

        // 批量添加分录头
        int[] rows = getModel().batchCreateNewEntryRow("entryentity", reportDataList.size());
        // index advances only in the last setValue of each pass, so every earlier write in that
        // pass targets the same row. rowIndex is a final copy that the lambda can capture.
        int index = 0;
        Map<String, Boolean> visibleMap = new HashMap<>(8);
        for (EvalReportData reportData : reportDataList) {
            // 分录填充成员字典
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            final int rowIndex = index;
            // The summary consumer writes each member field into this pass's new row. visibleMap
            // is shared across all rows, so a column stays visible if any row gave it a value.
            setEntryMemberField(visibleMap, num -> dimNumberSet.contains(num), dimList, dimValList, EvaluateAmtProp.SUM_ENTRY_DIM_TYPE_FIELD_MAP,
                    record.getCustomDimSeqMap(), pair -> getModel().setValue((String) pair.getLeft(), pair.getRight(), rows[rowIndex]));
            // 填充剩余框 累加量 评估量 原币量

            // 获取对应评估结果
            ApprovedAmountAmtInfo approvedAmountAmtInfo = amtInfoMap.get(reportData.getApprovalReportDataId());

            // 获取汇总数据币别
            Long currencyId = (Long) reportData.getDimValByDimType(DimensionType.CURRENCY, null);
            // Always includes the row's own currency. Example: currency 7 mapped to [3] gives [3,
            // 7], and an unmapped currency 9 gives [9]. When the key exists, the returned list is
            // the map's own, so the currency is added to it in place.
            List<Long> currencyList = currencyListMap.getOrDefault(currencyId, new ArrayList<>(2));
            if (!currencyList.contains(currencyId)) {
                currencyList.add(currencyId);
            }

            // 汇总数据币别，如果没有，此处用原币（只有本位币时用到）
            if (EmptyUtil.isNoEmpty(currencyList)) {
                getModel().setValue("entry_summarycurrencymap", currencyList.toArray(new Long[0]), rows[index]);
            }
            getModel().setValue("entry_sumapprovalid", reportData.getApprovalReportDataId(), rows[index]);
            getModel().setValue("entry_sumreportdataids", reportData.getReportDataIdStr(), rows[index]);
            // Marks the row so its first click fetches the tree.
            getModel().setValue("entry_needload", true, rows[index]);
            // 填充上报数（只读、累加数）
            getModel().setValue("entry_reportamt", reportData.getReportPlanAmt(), rows[index]);
            // 审批数（剩余框数，已保存则用保存过的值）
            getModel().setValue("entry_evaluateamt", EmptyUtil.isEmpty(approvedAmountAmtInfo) ? reportData.getOriginalPlanAmt()
                    : approvedAmountAmtInfo.getApprovedAmt(), rows[index++]);

        }
        // A field stays visible only if visibleMap recorded true for it, which happens only once a
        // value was written.
        for (String filed : EvaluateAmtProp.SUM_ENTRY_DIM_TYPE_FIELD_MAP.values()) {
            if (Objects.equals(true, visibleMap.get(filed))) {
                continue;
            }
            getView().setVisible(false, filed);
        }
        getView().updateView("entryentity");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The refresh operation is intercepted in beforeDoOperation and reloads the data. The
        // sub-entry view is then pushed to the client.
        getView().invokeOperation("refresh");
        getView().updateView("subentryentity");
    }

    /**
     * 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Single-row and batch detail forms both register the batchevaldetail action id in
        // openDetailForm, so closing either kind reloads the current row's tree.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "batchevaldetail":
                // 批量填报后，刷新树形分录
                reloadSubEntry();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化构建树形分录
     * @param resultList 树形结果列表
     */
    public void initializeSubEntry(List<WaitApprovedAmountAmtInfoResultDTO> resultList) {
        // Always fills the tree of the current summary row. Existing sub rows are deleted from the
        // last index down, so the remaining indexes do not shift while deleting.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                .get(currentRowIndex);
        DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("subentryentity");
        for (int i = dynamicObjectCollection.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("subentryentity", i);
        }
        BigDecimal totalEvalAmt = BigDecimal.ZERO;
        // key=reportOrgId
        // 重新设置所有表格
        Map<Long, DynamicObject> subMemberLevelMap = getSubMemberObjectMap();
        // Only the top level is ordered, by the position of each organization's long number among
        // the sub report organizations; children keep the order they arrive in. An organization
        // that is not found scores -1 and sorts first.
        List<WaitApprovedAmountAmtInfoResultDTO> sortedResult = resultList.stream().sorted(Comparator.comparing(this::getScore)).collect(Collectors.toList());
        Map<String, Boolean> visibleMap = new HashMap<>(8);
        // The returned total is the sum of the level-1 evaluation amounts, each converted to the
        // summary row's currency and the form's amount unit.
        totalEvalAmt = addSubEntry(currentRowIndex, totalEvalAmt, subMemberLevelMap, sortedResult, visibleMap);
        // 完成赋值后，设置顶部评估列，为不需要刷新状态
        getModel().setValue("entry_evaluateamt", totalEvalAmt, currentRowIndex);
        getModel().setValue("entry_needload", false, currentRowIndex);
        getView().updateView("entry_evaluateamt", currentRowIndex);
        setVisible(visibleMap);
    }

    /**
     * Reads the custom param "from"; a missing param yields false. The result decides where the
     * header comes from and whether the detail form opens read-only.
     */
    public boolean isFromSearch(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        return  Objects.equals(from,"linkSearch");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only user edits of the evaluation amount reach here. Writes made through
        // setValWithoutPropChgEvt raise no event, which keeps the roll-up from triggering itself.
        switch (name) {
            case "eval_evaluateamt":
                // 评估结果调整
                upperSum(e);
                break;
            default:
                break;
        }
    }

    /**
     * 错误提示
     */
    public void showErrMessage(List<String> errMessageList) {
        // Messages are joined with ";" into a single notification.
        this.getView().showErrorNotification(errMessageList.stream().collect(Collectors.joining(";")));
    }

    /**
     * 成功信息提示
     */
    public void showSuccessMessage(String successMessage) {
        this.getView().showSuccessNotification(successMessage);
    }

    /**
     * Fills the header from the show parameter unless opened from a search, then asks the
     * controller to load with the sum record, summary organization, system, report type and report
     * data ids. After that it selects the first summary row and simulates a click on it.
     */
    private void loadData() {
        if (!isFromSearch()) {
            setHead();
        }
        // 获取参数
        EvaluateAmtParam evaluateAmtParam = getEvaluateAmtParam();
        getOrCreate().load(EvalLoadParamDTO.builder()
                .sumRecordId(evaluateAmtParam.getSumRecordId())
                .sumOrgId(evaluateAmtParam.getSumReportOrgId())
                .systemId(evaluateAmtParam.getSystemId())
                .reportTypeId(evaluateAmtParam.getReportTypeId())
                .reportDataIdList(evaluateAmtParam.getReportDataIdList())
                .build());
        // 选择默认选中第一行
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // With no summary rows nothing is selected and no tree is requested.
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            EntryGrid entryGrid = getControl("entryentity");
            entryGrid.selectRows(0);
            // 相关联动数据获取,等确认完顶级数据后，在加载相应的树形分录
            entryGrid.entryRowClick(0);
        }
    }


    /**
     * Copies the saved record into the header fields. The amount unit is stored as its enum
     * number.
     */
    private void initHead(ApprovedAmountRecord recordRecord) {
        getModel().setValue("bodysys", recordRecord.getSystemId());
        getModel().setValue("sumtype", recordRecord.getSummaryt());
        getModel().setValue("sumreportorg", recordRecord.getMember());
        getModel().setValue("reporttype", recordRecord.getOrgReportType());
        getModel().setValue("reportperiod", recordRecord.getOrgReportPeriod());
        getModel().setValue("ratetable", recordRecord.getExRateTable());
        getModel().setValue("ratedate", recordRecord.getExRateDate());
        getModel().setValue("amtunit", recordRecord.getAmountUnit().getNumber());
        getModel().setValue("sumrecordid", recordRecord.getSumPlanRecordId());
        getModel().setValue("billno", recordRecord.getNumber());
    }

    /**
     * Only hides evaluation member columns that visibleMap does not mark true; it never shows a
     * column again.
     */
    private void setVisible(Map<String, Boolean> visibleMap) {
        for (String filed : EvaluateAmtProp.EVAL_ENTRY_DIM_TYPE_FIELD_MAP.values()) {
            if (Objects.equals(true, visibleMap.get(filed))) {
                continue;
            }
            getView().setVisible(false, filed);
        }
    }


    /**
     * Adds rows depth-first, each parent followed directly by its children.
     * updateParentSubjectEvalAmtIfNeed depends on this order when it scans upward for a parent
     * subject. Only level-1 amounts are summed. Child calls start from zero and their return value
     * is dropped. Example: level-1 amount 100 at rate 7 adds 700 to the total.
     */
    private BigDecimal addSubEntry(int currentIndex, BigDecimal totalEvalAmt, Map<Long, DynamicObject> subMemberLevelMap, List<WaitApprovedAmountAmtInfoResultDTO> sortedResult, Map<String, Boolean> visibleMap) {
        if (EmptyUtil.isEmpty(sortedResult)) {
            return totalEvalAmt;
        }
        for (WaitApprovedAmountAmtInfoResultDTO result : sortedResult) {
            // The new row belongs to the current summary row, so every write below passes both the
            // sub row index and currentIndex.
            int index = getModel().createNewEntryRow("subentryentity");
            ReportData reportData = result.getReportData();
            // 填充成员
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            setEntryMemberField(visibleMap, null, dimList, dimValList, EvaluateAmtProp.EVAL_ENTRY_DIM_TYPE_FIELD_MAP,
                    result.getCustomDimSeqMap(), pair -> getModel().setValue((String) pair.getLeft(), pair.getRight(), index, currentIndex));
            // 组织特殊处理
            Long orgMemberId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
            DynamicObject subOrg = subMemberLevelMap.get(orgMemberId);
            // The organization name comes from the sub report organization map and is indented by
            // level. Example: level 2 with name "Branch" becomes four spaces followed by "Branch".
            // The organization member must be in subreportorg for the lookup to give a row.
            getModel().setValue("eval_reportorgname", getTreeTabName(result.getLevel(), subOrg.getString("name")), index, currentIndex);
            getModel().setValue("eval_fillway", result.getFillWay(), index, currentIndex);
            getModel().setValue("eval_formulamem", result.isSubFormula(), index, currentIndex);
            getModel().setValue("eval_childtemplateid", result.getChildTemplateId(), index, currentIndex);
            getModel().setValue("eval_reportamt", reportData.getReportPlanAmt(), index, currentIndex);

            // Only level-1 rows feed the summary total, because deeper rows are already part of
            // their level-1 ancestors.
            if (result.getLevel() == 1) {
                totalEvalAmt = totalEvalAmt.add(getTargetCurrencyAmt(result.getEvaluateAmt(), reportData, currentIndex));
            }
            // 评估量，赋值时不触发属性变更事件
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "eval_evaluateamt", result.getEvaluateAmt(), index, currentIndex);
            // 原评估量
            getModel().setValue("eval_originalapprovalamt", result.getOriginalEvaluateAmt(), index, currentIndex);
            // 单位
            getModel().setValue("eval_amtunit", reportData.getAmountUnit().getNumber(), index, currentIndex);
            // 原因
            getModel().setValue("eval_evaladjustreason", result.getEvalAdjustReason(), index, currentIndex);
            // 记录汇总数据id、计划编报id及编号
            getModel().setValue("eval_reportdataid", reportData.getId(), index, currentIndex);
            getModel().setValue("eval_planreportid", reportData.getReportId(), index, currentIndex);
            getModel().setValue("eval_planreportnumber", result.getReport().getNumber(), index, currentIndex);
            // 填入填报人默认为当前用户
            getModel().setValue("eval_filluser", EmptyUtil.isEmpty(result.getFillUser()) ? Long.valueOf(RequestContext.get().getCurrUserId())
                    : result.getFillUser(), index, currentIndex);
            // 填入父级科目ID
            getModel().setValue("eval_parentsubjectid",result.getParentSubjectId(),index,currentIndex);
            // 调用子级填充
            addSubEntry(currentIndex, BigDecimal.ZERO, subMemberLevelMap, result.getChildren(), visibleMap);
        }
        return totalEvalAmt;
    }

    /**
     * Converts one evaluation amount into the summary row's currency and the form's amount unit.
     * It finds the currency dimension value, matches it in the row's currency map, and reads the
     * sourceid of both currencies. It then fetches the rate from the header's rate table and date,
     * using 1 when the currencies are equal, and throws when no rate exists. An empty amount
     * returns zero.
     */
    private BigDecimal getTargetCurrencyAmt(BigDecimal evalAmt, ReportData reportData, int entryIndex) {
        if (EmptyUtil.isEmpty(evalAmt)) {
            return BigDecimal.ZERO;
        }
        // 获取目标币别、汇率表、汇率日期
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject dynamicObject = entryEntity.get(entryIndex);
        DynamicObject targetCurrencyDy = dynamicObject.getDynamicObject("entry_currency");
        Long targetCurrencyId = targetCurrencyDy.getLong("sourceid");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_summarycurrencymap");
        // 获取源币别
        Object value = 0L;
        List<TemplateDim> dimList = reportData.getDimList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType() == DimensionType.CURRENCY) {
                value = reportData.getDimValList().get(i);
                break;
            }
        }
        // 获取源币别
        Object finalVal = value;
        // The currency must be present in entry_summarycurrencymap, which initialize(record) fills
        // with the row currency plus its mapped currencies. Otherwise Optional.get throws.
        DynamicObject sourceCurrencyDy = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(dy -> Objects.equals(finalVal, dy.getPkValue())).findFirst().get();
        Long sourceCurrencyId = sourceCurrencyDy.getLong("sourceid");
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rateTable = dataEntity.getDynamicObject("ratetable");
        Long rateTableId = (Long) rateTable.getPkValue();
        Date rateDate = dataEntity.getDate("ratedate");
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId, sourceCurrencyId, targetCurrencyId, rateDate);
        // 当源币别等于目标币别时，汇率为1
        if(Objects.equals(sourceCurrencyId,targetCurrencyId)){
            exchangeRate = BigDecimal.ONE;
        }
        // Throwing here aborts the rest of the tree fill for this row.
        if (exchangeRate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("汇率表【%1$s】没有维护源币别【%2$s】到目标币别【%3$s】的汇率信息，请确认后再操作",
                    "EvaluateAmtPlugin_1", "tmc-fpm-formplugin", new Object[0]),
                    rateTable.getString("name"), sourceCurrencyDy.getString("name"), targetCurrencyDy.getString("name")));
        }
        // 换算汇率
        String sourceAmtUnit = reportData.getAmountUnit().getNumber();
        return getRateChangedEvalAmount(evalAmt, exchangeRate, sourceAmtUnit);
    }

    /**
     * Scores a result by the index of its organization's long number in the sorted long numbers of
     * all sub report organizations. Example: "01.02", "01" and "01.01" sort to ["01", "01.01",
     * "01.02"], so "01.01" scores 1. An organization missing from the map gives a null lookup and
     * a score of -1. The map is rebuilt on every call.
     */
    private int getScore(WaitApprovedAmountAmtInfoResultDTO result) {
        DynamicObjectCollection subOrg = (DynamicObjectCollection) getModel().getValue("subreportorg");
        Map<Object, String> orgMemberLongNumberMap = subOrg.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(dy -> dy.getPkValue(), dy -> dy.getString("longnumber")));
        List<String> longNumberSortList = orgMemberLongNumberMap.values().stream().sorted().collect(Collectors.toList());
        ReportData reportData = result.getReportData();
        Object orgId = reportData.getDimValByDimType(DimensionType.ORG, null);
        return longNumberSortList.indexOf(orgMemberLongNumberMap.get(orgId));
    }

    /**
     * Maps each sub report organization id to its base-data object. Collectors.toMap throws if an
     * id appears twice.
     */
    private Map<Long, DynamicObject> getSubMemberObjectMap() {
        DynamicObjectCollection subReportOrg = (DynamicObjectCollection) getModel().getValue("subreportorg");
        return subReportOrg.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity()));
    }

    /**
     * Level 0 yields the bare name, and each further level adds one TREE_TAB.
     */
    private String getTreeTabName(int level, String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= level; i++) {
            sb.append(TREE_TAB);
        }
        sb.append(name);
        return sb.toString();
    }

    /**
     * 设置分录字段
     *
     * @param visibleMap      可见性字典
     * @param predicate       维度编码过滤条件
     * @param dimList         维度列表
     * @param dimValList      维度成员列表
     * @param fieldMap        字段映射
     * @param customDimSeqMap 自定义维度序号字典
     * @param pairConsumer    执行方法
     */
    private void setEntryMemberField(Map<String, Boolean> visibleMap, Predicate<String> predicate, List<TemplateDim> dimList,
                                     List<Object> dimValList, Map<String, String> fieldMap, Map<Long, Integer> customDimSeqMap,
                                     Consumer<Pair> pairConsumer) {
        // Each dimension is paired with its value by index, so both lists must be the same length.
        // A custom dimension's key is the custom number, "_" and its sequence from
        // customDimSeqMap. Dimensions whose key has no field in fieldMap are skipped.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Object val = dimValList.get(i);
            // 自定义维度、下标key="custom_"+sequence
            String number = templateDim.getDimType().isCustomDim() ? DimsionEnums.CUSTOM.getNumber()
                    + "_" + customDimSeqMap.get(templateDim.getDimensionId()) : templateDim.getDimType().getNumber();
            String field = fieldMap.get(number);
            if (!EmptyUtil.isEmpty(field)) {
                // 分录填充
                if (EmptyUtil.isEmpty(predicate)) {
                    // 默认必然可见
                    predicate = str -> true;
                }
                // 值为空或者不可见时，不更新值
                visibleMap.putIfAbsent(field, false);
                // Empty values and rejected dimension numbers leave the field untouched and still
                // hidden.
                if (EmptyUtil.isNoEmpty(val) && predicate.test(number)) {
                    // 分录树模式、直接赋值
                    pairConsumer.accept(Pair.of(field, val));
                    Boolean visible = visibleMap.get(field);
                    // This flips false to true only the first time, so a custom dimension's
                    // caption is set once per shared visibleMap, from the dimension name.
                    if (visible != null && visible == false) {
                        visibleMap.put(field, true);
                        // 自定义维度字段标题
                        if (templateDim.getDimType().isCustomDim()) {
                            BasedataEdit control = getControl(field);
                            control.setCaption(new LocaleString(templateDim.getDimensionName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 页头赋值
     */
    private void setHead() {
        // Fills the header from the JSON show parameter, including the evaluation cell and report
        // fields that initHead does not set.
        EvaluateAmtParam evaluateAmtParam = getEvaluateAmtParam();
        getModel().setValue("billno", evaluateAmtParam.getNumber());
        getModel().setValue("bodysys", evaluateAmtParam.getSystemId());
        getModel().setValue("sumtype", evaluateAmtParam.getSumType());
        getModel().setValue("sumreportorg", evaluateAmtParam.getSumReportOrgId());
        getModel().setValue("reporttype", evaluateAmtParam.getReportTypeId());
        getModel().setValue("reportperiod", evaluateAmtParam.getReportPeriodId());
        getModel().setValue("ratetable", evaluateAmtParam.getRateTableId());
        getModel().setValue("ratedate", evaluateAmtParam.getRateDate());
        getModel().setValue("amtunit", evaluateAmtParam.getAmtUnit());
        getModel().setValue("evaluatecell", evaluateAmtParam.getEvaluateCell());
        getModel().setValue("sumrecordid", evaluateAmtParam.getSumRecordId());
        getModel().setValue("evaluatereport", evaluateAmtParam.getEvaluateReport());
        getModel().setValue("evaluatereportid", evaluateAmtParam.getEvaluateReportId());
    }

    // 向上汇总（底层向顶层逐级逐行汇总）
    private void upperSum(PropertyChangedArgs e) {
        // Applies a sub row edit to its parent subjects and its summary row. Only the first change
        // in the set is used, and it must target the current sub row of the current summary row.
        // The summary amount becomes old total minus converted old value plus converted new value.
        // Example: total 700, edit 100 to 120, rate 7, same units: 700 - 700 + 840 = 840.
        ChangeData[] changeSet = e.getChangeSet();
        if (EmptyUtil.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = changeSet[0];
        if (EmptyUtil.isEmpty(changeData)) {
            return;
        }
        BigDecimal newValue =  (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        DynamicObject dynamicObject = dynamicObjectCollection.get(currentRowIndex);
        BigDecimal bigDecimal = dynamicObject.getBigDecimal("entry_evaluateamt");
        int subEntryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("subentryentity");
        DynamicObject evalEntry = objectCollection.get(subEntryCurrentRowIndex);

        // 获取源币别，目标币别
        DynamicObject sourceCurrency = evalEntry.getDynamicObject("eval_currency");
        Long sourceCurrencyId = sourceCurrency.getLong("sourceid");
        String evalAmtUnit = evalEntry.getString("eval_amtunit");
        DynamicObject targetCurrency = dynamicObject.getDynamicObject("entry_currency");
        Long targetCurrencyId = targetCurrency.getLong("sourceid");

        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rateTable = dataEntity.getDynamicObject("ratetable");
        Long rateTableId = (Long) rateTable.getPkValue();
        Date rateDate = dataEntity.getDate("ratedate");
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId, sourceCurrencyId, targetCurrencyId, rateDate);
        // 当源币别等于目标币别时，汇率为1
        if(Objects.equals(sourceCurrencyId,targetCurrencyId)){
            exchangeRate = BigDecimal.ONE;
        }
        // Without a rate the edit is reverted silently to the old value, leaving parents and
        // summary unchanged.
        if (exchangeRate == null) {
            getView().showTipNotification(ResManager.loadKDString("汇率表【%1$s】没有维护源币别【%2$s】到目标币别【%3$s】的汇率信息，请确认后再操作",
                    "EvaluateAmtPlugin_1", "tmc-fpm-formplugin",
                    new Object[]{rateTable.getString("name"), sourceCurrency.getString("name"), targetCurrency.getString("name")}));
            // 设置值时，通过控件赋值会再次触发属性更新事件
            // 设置为旧值，父级金额不变
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "eval_evaluateamt", oldValue, subEntryCurrentRowIndex, currentRowIndex);
            return;
        }
        // 调整父级科目评估
        updateParentSubjectEvalAmtIfNeed(evalEntry,objectCollection,currentRowIndex,subEntryCurrentRowIndex,newValue,oldValue);
        // 源金额减旧值，加新值
        BigDecimal evalAmt = bigDecimal.subtract(getRateChangedEvalAmount(oldValue, exchangeRate, evalAmtUnit))
                .add(getRateChangedEvalAmount(newValue,exchangeRate, evalAmtUnit));
        getModel().setValue("entry_evaluateamt", evalAmt,currentRowIndex);
    }

    /**
     * Scans upward from the edited row. Whenever a row's subject equals the sought parent subject,
     * it adds the delta there without an event and then seeks that row's own parent. Example: rows
     * A, B (parent A) and C (parent B); editing C from 10 to 15 adds 5 to B, then 5 to A. It stops
     * at a row with no parent or at the top.
     */
    private void updateParentSubjectEvalAmtIfNeed(DynamicObject evalEntry, DynamicObjectCollection objectCollection, int currentRowIndex, int subEntryCurrentRowIndex, BigDecimal newValue, BigDecimal oldValue) {
        // 获取父级科目，获取平级行中科目ID=父级科目ID的行，累加评估量
        Long parentSubjectId = evalEntry.getLong("eval_parentsubjectid");
        // 无父级科目、不需要更新数据
        if(EmptyUtil.isEmpty(parentSubjectId)){
            return;
        }

        for (int i = subEntryCurrentRowIndex - 1; i >=0; i--) {
            DynamicObject dynamicObject = objectCollection.get(i);
            Long subjectId = (Long) dynamicObject.getDynamicObject("eval_subject").getPkValue();
            // 科目ID相等、更新父级科目评估量
            if (Objects.equals(subjectId, parentSubjectId)){
                 // 找到父级科目，更新评估量，向上逐级更新
                BigDecimal evalAmt = dynamicObject.getBigDecimal("eval_evaluateamt");
                // 不触发界面计算，防止循环触发
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "eval_evaluateamt",
                        evalAmt.add(newValue).subtract(oldValue), i, currentRowIndex);
                // 更新上级科目
                parentSubjectId = dynamicObject.getLong("eval_parentsubjectid");
                // 无父级科目、不需要更新数据
                if(EmptyUtil.isEmpty(parentSubjectId)){
                    return;
                }
            }
        }
    }


    /**
     * Converts the source unit to ONE, multiplies by the rate, then converts to the header's
     * amount unit. Example: 100 at rate 7, with source and target units both ONE, becomes 700.
     */
    private BigDecimal getRateChangedEvalAmount(BigDecimal sourceAmt,
                                                BigDecimal exchangeRate, String sourceAmtUnit) {
        // 换算单位与目标单位不一致时，进行转换，先转换到元，在转成目标单位
        DynamicObject dataEntity = getModel().getDataEntity();
        String targetAmtUnit = dataEntity.getString("amtunit");
        // 源金额单位转元
        BigDecimal realSourceAmt = AmountUtil.convert(AmountUnitEnum.get(sourceAmtUnit), AmountUnitEnum.ONE, sourceAmt);
        // 元乘以汇率
        BigDecimal rateChangedAmt = realSourceAmt.multiply(exchangeRate);
        // 转换目标单位
        return AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.get(targetAmtUnit), rateChangedAmt);
    }

    // get or create
    private IEvaluateAmtController getOrCreate() {
        // Lazily creates the controller so it is built only after the view exists, passing this
        // plugin as the view.
        if (EmptyUtil.isEmpty(evaluateAmtController)) {
            evaluateAmtController = new EvaluateAmtControllerImpl(this);
        }
        return evaluateAmtController;
    }

    /**
     * Collects the ids of all sub report organizations from the multi-select field as a set, so
     * duplicates collapse.
     */
    private Set<Long> getAllSubReportOrgIds(){
        // 从界面获取所有填报组织
        DynamicObjectCollection subReportOrg = (DynamicObjectCollection) getModel().getValue("subreportorg");
        return  subReportOrg.stream().map(dy -> dy.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue)
                .map(Long.class::cast).collect(Collectors.toSet());
    }

    /**
     * 解析表单数据到实体中
     */
    private ApprovedAmountRecord getApprovedAmountRecord() {
        // Rebuilds the record from the form: header fields, one amount info per summary row and
        // one detail per sub row. Summary rows whose tree was never loaded have no sub rows, so
        // their detail list is empty. Every detail is marked as not an evaluation detail.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        record.setSystemId((Long) dataEntity.getDynamicObject("bodysys").getPkValue());
        record.setAmountUnit(AmountUnit.getByNumber(dataEntity.getString("amtunit")));
        record.setMember((Long) dataEntity.getDynamicObject("sumreportorg").getPkValue());
        record.setExRateTable((Long) dataEntity.getDynamicObject("ratetable").getPkValue());
        record.setExRateDate(dataEntity.getDate("ratedate"));
        record.setNumber(dataEntity.getString("billno"));
        record.setOrgReportPeriod((Long) dataEntity.getDynamicObject("reportperiod").getPkValue());
        record.setOrgReportType((Long) dataEntity.getDynamicObject("reporttype").getPkValue());
        record.setSummaryt(ITypeEnum.getByNumber(dataEntity.getString("sumtype"), SumPlanSumType.class));
        record.setSumPlanRecordId(dataEntity.getLong("sumrecordid"));
        DynamicObjectCollection sumEntryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        List<ApprovedAmountAmtInfo> amountAmtInfoList = new ArrayList<>(sumEntryEntity.size());
        for (DynamicObject dy : sumEntryEntity) {
            ApprovedAmountAmtInfo amountAmtInfo = new ApprovedAmountAmtInfo();
            amountAmtInfo.setReportDataIdStr(dy.getString("entry_sumreportdataids"));
            amountAmtInfo.setReportDataId(dy.getLong("entry_sumapprovalid"));
            amountAmtInfo.setApprovedAmt(dy.getBigDecimal("entry_evaluateamt"));

            DynamicObjectCollection evalEntryEntity = dy.getDynamicObjectCollection("subentryentity");
            List<ApprovedAmountAmtDetailInfo> detailInfoList = new ArrayList<>(evalEntryEntity.size());
            for (DynamicObject detail : evalEntryEntity) {
                // 封装所有填报的即可
                detail.getString("eval_fillway");

                ApprovedAmountAmtDetailInfo detailInfo = new ApprovedAmountAmtDetailInfo();
                detailInfo.setEvalAdjustReason(detail.getString("eval_evaladjustreason"));
                // Relies on a fill user being set, which addSubEntry ensures by defaulting to the
                // current user.
                detailInfo.setFillUser((Long) detail.getDynamicObject("eval_filluser").getPkValue());
                detailInfo.setApprovedAmt(detail.getBigDecimal("eval_evaluateamt"));
                detailInfo.setOriginalApprovedAmt(detail.getBigDecimal("eval_originalapprovalamt"));
                detailInfo.setReportDataId(detail.getLong("eval_reportdataid"));
                detailInfo.setPlanReportNumber(detail.getString("eval_planreportnumber"));
                detailInfo.setReportId(detail.getLong("eval_planreportid"));
                detailInfo.setEvalDetail(false);
                detailInfoList.add(detailInfo);
            }
            amountAmtInfo.setAmtDetailInfoList(detailInfoList);
            amountAmtInfoList.add(amountAmtInfo);
        }
        record.setAmountAmtInfoList(amountAmtInfoList);
        return record;
    }

    /**
     * Maps one sub row to a detail-form entry. Organization, subject and currency are read
     * directly. Company, settle type and the three optional dimensions become 0 when empty.
     */
    private EvaluateAmtDetailParam.DetailInfo getDetailInfo(DynamicObject dynamicObject) {
        EvaluateAmtDetailParam.DetailInfo detailInfo = new EvaluateAmtDetailParam.DetailInfo();
        detailInfo.setMainReportDataId(dynamicObject.getLong("eval_reportdataid"));
        // 维度
        detailInfo.setOrgMemberId((Long) dynamicObject.getDynamicObject("eval_reportorg").getPkValue());
        detailInfo.setSubjectId((Long) dynamicObject.getDynamicObject("eval_subject").getPkValue());
        detailInfo.setCurrencyId((Long) dynamicObject.getDynamicObject("eval_currency").getPkValue());
        DynamicObject company = dynamicObject.getDynamicObject("eval_company");
        detailInfo.setCompanyId(EmptyUtil.isEmpty(company) ? Long.valueOf(0L) : (Long) company.getPkValue());
        DynamicObject settleType = dynamicObject.getDynamicObject("eval_settletype");
        detailInfo.setSettleTypeId(EmptyUtil.isEmpty(settleType) ? Long.valueOf(0L) : (Long) settleType.getPkValue());
        DynamicObject otherDim1Member1 = dynamicObject.getDynamicObject("eval_otheroptionaldim");
        detailInfo.setExtMem1Id(EmptyUtil.isEmpty(otherDim1Member1) ? Long.valueOf(0L) : (Long) otherDim1Member1.getPkValue());
        DynamicObject otherDim1Member2 = dynamicObject.getDynamicObject("eval_otheroptionaldim2");
        detailInfo.setExtMem2Id(EmptyUtil.isEmpty(otherDim1Member2) ? Long.valueOf(0L) : (Long) otherDim1Member2.getPkValue());
        DynamicObject otherDim1Member3 = dynamicObject.getDynamicObject("eval_otheroptionaldim3");
        detailInfo.setExtMem3Id(EmptyUtil.isEmpty(otherDim1Member3) ? Long.valueOf(0L) : (Long) otherDim1Member3.getPkValue());

        detailInfo.setChildTemplateId(dynamicObject.getLong("eval_childtemplateid"));
        // 金额
        detailInfo.setReportAmt(dynamicObject.getBigDecimal("eval_reportamt"));
        detailInfo.setEvalAmt(dynamicObject.getBigDecimal("eval_evaluateamt"));
        detailInfo.setOriginalEvalAmt(dynamicObject.getBigDecimal("eval_originalapprovalamt"));
        detailInfo.setPlanReportId(dynamicObject.getLong("eval_planreportid"));
        detailInfo.setPlanReportNumber(dynamicObject.getString("eval_planreportnumber"));
        return detailInfo;
    }


    /**
     * Collects every detail-input sub row of the current summary row. It shows a tip and stops
     * when there are none; otherwise it opens one detail form for all of them.
     */
    private void batchEvalDetail() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("subentryentity");
        // 筛选出明细填报项
        List<DynamicObject> detailInput = dynamicObjectCollection.stream().filter(dy -> Objects.equals(dy.getString("eval_fillway"),
                        ReportInputType.DETAIL_INPUT.getNumber())).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(detailInput)) {
            getView().showTipNotification(ResManager.loadKDString("没有明细填报项", "EvaluateAmtPlugin_2", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // 选择明细填报项
        openDetailForm(dynamicObject, detailInput);
    }

    /**
     * Opens the detail form modally, read-only when the form came from a search. It passes summary
     * context, rate settings, the summary evaluation amount and the chosen rows as JSON keyed by
     * EvaluateAmtDetailParam's class name, the same scheme getEvaluateAmtParam reads.
     */
    private void openDetailForm(DynamicObject sumEntry, List<DynamicObject> evalDyList) {
        DynamicObject dataEntity = getModel().getDataEntity();
        // 打开明细填报界面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_detailamtevaluate");
        // 单据状态：如果是查阅状态、则明细窗口设置为只读

        formShowParameter.setStatus(isFromSearch() ? OperationStatus.VIEW : OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置有权限打开
        formShowParameter.setHasRight(true);
        EvaluateAmtDetailParam detailParam = new EvaluateAmtDetailParam();
        detailParam.setSumRecordId((Long) getModel().getValue("sumrecordid"));
        detailParam.setSumReportDataIdStr(sumEntry.getString("entry_sumreportdataids"));
        detailParam.setSumReportDataStoreId(sumEntry.getLong("entry_sumapprovalid"));
        detailParam.setSystemId((Long) ((DynamicObject) getModel().getValue("bodysys")).getPkValue());
        detailParam.setPeriodId((Long) sumEntry.getDynamicObject("entry_period").getPkValue());
        detailParam.setCurrencyId((Long) sumEntry.getDynamicObject("entry_currency").getPkValue());
        detailParam.setRateTableId((Long) ((DynamicObject) getModel().getValue("ratetable")).getPkValue());
        detailParam.setRateDate(dataEntity.getDate("ratedate"));
        detailParam.setSumAmtUnit(dataEntity.getString("amtunit"));
        // 汇总评估金额
        detailParam.setEvalAmt(sumEntry.getBigDecimal("entry_evaluateamt"));
        detailParam.setDetailInfoList(evalDyList.stream().map(this::getDetailInfo).collect(Collectors.toList()));
        formShowParameter.setCustomParam(EvaluateAmtDetailParam.class.getName(), SerializationUtils.toJsonString(detailParam));
        // The callback id routes the close event to reloadSubEntry in closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchevaldetail"));
        getView().showForm(formShowParameter);
    }

    /**
     * Reads the JSON stored under EvaluateAmtParam's class name in the show parameter and
     * deserializes it. setHead and loadData each parse it separately.
     */
    private EvaluateAmtParam getEvaluateAmtParam() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String jsonStr = (String) formShowParameter.getCustomParam(EvaluateAmtParam.class.getName());
        return SerializationUtils.fromJsonString(jsonStr, EvaluateAmtParam.class);
    }

    /**
     * Setting the flag before the simulated click forces the row listener to fetch the tree again.
     * The refetched tree replaces the current row's sub rows, including values edited before the
     * detail form opened.
     */
    private void reloadSubEntry(){
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        getModel().setValue("entry_needload",true,currentRowIndex);
        // 重新触发行点击，加载树形分录
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.entryRowClick(currentRowIndex);
    }
}
