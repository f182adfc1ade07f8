/*
 * Runs an entry form where evaluated amounts are entered for summary-plan report data and rolled
 * up into a main grid and a header total. On load, a JSON show parameter fills the header fields
 * and builds one main-grid row per dimension combination. All main rows are then selected and a
 * row click is simulated, so the controller loads the matching detail rows. Editing a detail
 * amount adds the change to its matching main row and to the header total, converting currency and
 * unit for the total, and records a pending-save flag in the page cache. A main-row click saves
 * first while that flag is set, and the save operation builds an ApprovedAmountRecord from both
 * grids for the controller. The IEvaluateView methods, such as initializeSubEntry and the message
 * methods, let the controller (constructed with this plugin) update the form.
 */
package kd.tmc.fpm.formplugin.sumplan;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtDetailParam;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IEvaluateAmtController;
import kd.tmc.fpm.business.mvc.controller.impl.EvaluateAmtControllerImpl;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.property.EvaluateAmtDetailProp;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 评估金额录入界面
 */
public class EvaluateAmtDetailPlugin extends AbstractFormPlugin implements IEvaluateView {
    /**
     * Created on first use by getOrCreate and reused for the rest of the plugin instance's life.
     */
    private IEvaluateAmtController evaluateAmtController;
    /**
     * Page cache marker. While it is present, showSuccessMessage removes it and shows no
     * notification, so the save that a row click triggers automatically stays silent.
     */
    private static final String ALERT_SUCCESS_MSG = "ALERT_SUCCESS_MSG";
    /**
     * Page cache marker set by upperSum after a detail amount changes. While it is present, the
     * next main-row click saves before it reloads details. showSuccessMessage clears it.
     */
    private static final String NEED_SAVE = "NEED_SAVE";

    @Override
    public void initialize() {
        super.initialize();
        // 注册主页面分录监听
        EntryGrid entryGrid = this.getControl("main_entryentity");
        // Every main-row click (including the one selectData simulates) collects the selected rows
        // and asks the controller to load their detail rows.
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                EntryGrid source = (EntryGrid) evt.getSource();
                // 1.获取选中行，封装信息
                int[] selectRows = source.getSelectRows();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("main_entryentity");
                List<EvalDetailParamDTO> paramDTOList = new ArrayList<>(selectRows.length);
                // 遍历选中行，封装参数
                for (int i = 0; i < selectRows.length; i++) {
                    // getSelectRows returns indices into the main entry collection. Each selected
                    // row contributes its report data id and child template id.
                    DynamicObject dynamicObject = entryEntity.get(selectRows[i]);
                    EvalDetailParamDTO paramDTO = new EvalDetailParamDTO();
                    paramDTO.setReportDataId(dynamicObject.getLong("main_reportdataid"));
                    paramDTO.setChildTemplateId(dynamicObject.getLong("childtemplateid"));
                    paramDTOList.add(paramDTO);
                }
                Long sumRecordId = (Long) getModel().getValue("sumreportid");
                Long sumReportDataId = (Long) getModel().getValue("sumapprovalid");
                String needSave = getPageCache().get(NEED_SAVE);
                // Pending detail edits are saved before the detail grid is reloaded for the new
                // selection.
                if (EmptyUtil.isNoEmpty(needSave)) {
                    // The marker is set before the save so its success notification is suppressed.
                    // It is removed again if the save fails, so a later manual save still shows
                    // its message.
                    getPageCache().put(ALERT_SUCCESS_MSG, ALERT_SUCCESS_MSG);
                    OperationResult saveResult = getView().invokeOperation("save");
                    // A failed save stops the reload, so the unsaved detail rows stay on screen. A
                    // null result is treated as success.
                    if (saveResult != null && !saveResult.isSuccess()) {
                        getPageCache().remove(ALERT_SUCCESS_MSG);
                        return;
                    }
                }
                // Header ids are read from the model fields that initData filled from the show
                // parameter.
                getOrCreate().loadWaitApprovedAmountDetailInfo(sumRecordId, sumReportDataId, paramDTOList);
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Fills the header and the main grid from the show parameter before the form is bound.
        // false means a first load, so the header fields are set too.
        super.beforeBindData(e);
        // 初始化主页面数据
        initData(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so the main grid already has rows to select and click.
        super.afterBindData(e);
        // 初始化明细单据的选中
        selectData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Post-processing is skipped only for a non-null, unsuccessful result.
        if (EmptyUtil.isNoEmpty(operationResult) && !operationResult.isSuccess()) {
            return;
        }
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "save":
                // 保存操作
                getOrCreate().save(getApprovedAmountRecord());
                break;
            case "refresh":
                // 重新初始化主页面的数据
                initData(true);
                // 主页面分录全选并加载明细
                selectData();
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "detail_evalamt":
                // 上卷核定对应金额
                upperSum(e);
                break;
        }
    }

    @Override
    public void initialize(ApprovedAmountRecordMore record) {
        // 核定历史记录，暂无
    }

    @Override
    public void initializeSubEntry(List<WaitApprovedAmountAmtInfoResultDTO> waitApprovedAmountAmtInfoResultDTOList) {
        // Detail rows are always cleared first, so a null or empty result list leaves the detail
        // grid empty and the field visibility unchanged.
        getModel().deleteEntryData("detail_entryentity");
        if (EmptyUtil.isEmpty(waitApprovedAmountAmtInfoResultDTOList)) {
            return;
        }
        // Shared by all rows: a dimension field ends up visible if at least one row sets a value
        // in it.
        Map<String, Boolean> visibleMap = new HashMap<>(8);
        int[] rows = getModel().batchCreateNewEntryRow("detail_entryentity", waitApprovedAmountAmtInfoResultDTOList.size());
        int index = 0;
        for (WaitApprovedAmountAmtInfoResultDTO resultDTO : waitApprovedAmountAmtInfoResultDTOList) {
            // 数据设置到分录中
            ReportData reportData = resultDTO.getReportData();
            getModel().setValue("detail_dataid", reportData.getId(), rows[index]);
            getModel().setValue("detail_reportamt", reportData.getReportPlanAmt(), rows[index]);
            // Set without a property-change event so that loading rows does not run upperSum and
            // double-count amounts into the main row and the header total.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "detail_evalamt", resultDTO.getEvaluateAmt(), rows[index]);
            getModel().setValue("detail_evaladjustreason", resultDTO.getEvalAdjustReason(), rows[index]);
            getModel().setValue("detail_planreportnumber", resultDTO.getReport().getNumber(), rows[index]);
            getModel().setValue("detail_planreportid", resultDTO.getReport().getId(), rows[index]);
            getModel().setValue("detail_amtunit", reportData.getAmountUnit().getNumber(), rows[index]);
            // 原始审批金额
            getModel().setValue("detail_originalevalamt", resultDTO.getOriginalEvaluateAmt(), rows[index]);
            // 经办人
            getModel().setValue("detail_filluser", EmptyUtil.isEmpty(resultDTO.getFillUser()) ?
                    RequestContext.get().getCurrUserId() : resultDTO.getFillUser(), rows[index]);
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            setEntryMemberField(rows[index], visibleMap
                    , dimList, dimValList, EvaluateAmtDetailProp.DETAIL_ENTRY_DIM_TYPE_FIELD_MAP
                    , resultDTO.getCustomDimSeqMap());
            index++;
        }
        // After all rows are processed, every field in DETAIL_ENTRY_DIM_TYPE_FIELD_MAP is shown or
        // hidden. Fields that no row registered are hidden.
        setVisible(visibleMap, EvaluateAmtDetailProp.DETAIL_ENTRY_DIM_TYPE_FIELD_MAP.values());
        getView().updateView("detail_entryentity");
    }

    @Override
    public boolean isFromSearch() {
        // 核定历史记录，暂无
        return false;
    }

    @Override
    public void showErrMessage(List<String> errMessageList) {
        // Joins all messages into one dialog text. For example, ["a","b"] becomes "a;b".
        getView().showMessage(errMessageList.stream().collect(Collectors.joining(";")));
    }

    @Override
    public void showSuccessMessage(String successMessage) {
        // 行点击触发的自动保存不提示成功信息
        getPageCache().remove(NEED_SAVE);
        if (EmptyUtil.isNoEmpty(getPageCache().get(ALERT_SUCCESS_MSG))) {
            getPageCache().remove(ALERT_SUCCESS_MSG);
            return;
        }
        getView().showSuccessNotification(successMessage);
    }

    private IEvaluateAmtController getOrCreate() {
        if (EmptyUtil.isEmpty(evaluateAmtController)) {
            evaluateAmtController = new EvaluateAmtControllerImpl(this);
        }
        return evaluateAmtController;
    }

    /**
     * Maps each template dimension to a detail field through fieldMap. The key is the dimension
     * type number, or the detail-dimension type number for DETAILDIM. For CUSTOM it also gets "_"
     * plus its sequence from customDimSeqMap, so sequence 2 gives "<number>_2". A missing sequence
     * yields "_null", which matches no field, so that dimension is skipped.
     */
    private void setEntryMemberField(int index
            , Map<String, Boolean> visibleMap, List<TemplateDim> dimList
            , List<Object> dimValList, Map<String, String> fieldMap
            , Map<Long, Integer> customDimSeqMap) {
        // 这边是获取维度编码，根据维度编码获取字段名称,调用前需要将分录中的维度字段全部隐藏，否则会有相同编码的维度字段显示
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // dimValList is read by position, so it must line up index for index with dimList.
            // Dates become yyyy-MM-dd text.
            Object val = format(dimValList.get(i));
            String number = templateDim.getDimType().getNumber();
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                number = templateDim.getDetailDimType().getNumber();
            }
            // 自定义维度，需要拼接自定义维度均顺序，找到字段名 dimnumber_seq
            if (templateDim.getDimType() == DimensionType.CUSTOM) {
                // 这里没有做顺序校验，若找不到则赋空
                number += ("_" + customDimSeqMap.get(templateDim.getDimensionId()));
            }
            String field = fieldMap.get(number);
            // 如果字段名称为空，说明维度字段编码值为大写，字段名称是小写的大写
            if (EmptyUtil.isEmpty(field)) {
                // This second lookup uses the upper-cased key. The English locale keeps the case
                // mapping independent of the server locale.
                field = fieldMap.get(number.toUpperCase(Locale.ENGLISH));
            }
            // 字段名称不为空，隐藏字段(如果本身已经隐藏则不隐藏),值不为空,并且维度是可见维度时展示，并注册字段名称
            if (EmptyUtil.isEmpty(field)) {
                continue;
            }
            // Each mapped field is first registered as hidden. It becomes visible only if this or
            // a later row actually sets a value in it.
            visibleMap.putIfAbsent(field, Boolean.FALSE);
            // 值为空或维度为不可见维度，则不显示
            if (EmptyUtil.isEmpty(val) || !templateDim.isVisible() || templateDim.isViDim()) {
                continue;
            }
            // 核算对象名称和核算对象类型的逻辑写死处理
            if (templateDim.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
                TemplateDim tDim = dimList.stream()
                        .filter(td -> td.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE)
                        .findFirst()
                        .get();
                int idx = dimList.indexOf(tDim);
                Object obj = dimValList.get(idx);
                getModel().setValue("detail_opusertype", obj, index);
            }
            // The detail extension fields are text edits, so the value is turned into display text
            // and the caption is set from the dimension name.
            if (field.startsWith("detail_detailext")) {
                if (templateDim.getDetailDataType() == DetailDataType.BASEDATA) {
                    // 基础资料需要特殊处理
                    String baseDataType = templateDim.getBaseDataType();
                    BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataType);
                    String nameProperty = basedataEntityType.getNameProperty();
                    // val is used as the base data primary key, and only the name property is
                    // loaded.
                    DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(val, baseDataType, nameProperty);
                    val = dynamicObject.getString(nameProperty);
                } else if (templateDim.getDetailDataType() == DetailDataType.AMOUNT) {
                    // For example, 1234.5 is shown as "1,234.50".
                    DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
                    val = decimalFormat.format(new BigDecimal(val == null ? "0" : val.toString()));
                }
                // 设置自定义维度名称
                ((TextEdit) getControl(field)).setCaption(new LocaleString(templateDim.getDimensionName()));
            }
            // 设置自定义维度名称
            if (templateDim.getDimType() == DimensionType.CUSTOM) {
                ((BasedataEdit) getControl(field)).setCaption(new LocaleString(templateDim.getDimensionName()));
            }
            // 自定义维度字段需要根据顺序找到字段名进行设置
            getModel().setValue(field, val, index);
            // 展示字段
            Boolean visible = visibleMap.get(field);
            // A field only ever changes from FALSE to TRUE here, so one row with a value is enough
            // to show the column.
            if (visible != null && !visible) {
                visibleMap.put(field, Boolean.TRUE);
            }
        }
    }

    /**
     * Dates become "yyyy-MM-dd" strings, null stays null, and any other value is returned
     * unchanged.
     */
    private Object format(Object obj) {
        if (Objects.isNull(obj)) {
            return null;
        }
        if (Date.class.isInstance(obj)) {
            Date date = (Date) obj;
            return DateUtils.formatString(date, "yyyy-MM-dd");
        }
        return obj;
    }

    /**
     * Builds one record holding a single amount info for the summary report data. Its detail list
     * has all main rows first (evalDetail false, fill user set to the current user), followed by
     * all detail rows (evalDetail true).
     */
    private ApprovedAmountRecord getApprovedAmountRecord() {
        // 这边保存的逻辑，获取当前的合计、分录和分录的明细，封装后直接调用保存操作
        DynamicObject dataEntity = getModel().getDataEntity(true);
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        record.setSumPlanRecordId(dataEntity.getLong("sumreportid"));
        DynamicObjectCollection detailEntryEntity = dataEntity.getDynamicObjectCollection("detail_entryentity");
        DynamicObjectCollection mainEntryEntity = dataEntity.getDynamicObjectCollection("main_entryentity");
        List<ApprovedAmountAmtInfo> amountAmtInfoList = new ArrayList<>(1);
        ApprovedAmountAmtInfo amountAmtInfo = new ApprovedAmountAmtInfo();
        amountAmtInfo.setReportDataId(dataEntity.getLong("sumapprovalid"));
        amountAmtInfo.setReportDataIdStr(dataEntity.getString("sumreportdataids"));
        // The header total as it stands in the model, after any roll-ups done by upperSum.
        amountAmtInfo.setApprovedAmt(dataEntity.getBigDecimal("evalamt"));
        // 封装核定金额
        List<ApprovedAmountAmtDetailInfo> detailInfoList = new ArrayList<>(detailEntryEntity.size());
        // 填写金额封装数据
        for (DynamicObject mainEntry : mainEntryEntity) {
            ApprovedAmountAmtDetailInfo mainInfo = new ApprovedAmountAmtDetailInfo();
            mainInfo.setApprovedAmt(mainEntry.getBigDecimal("main_evalamt"));
            mainInfo.setOriginalApprovedAmt(mainEntry.getBigDecimal("main_originalapprovalamt"));
            mainInfo.setReportDataId(mainEntry.getLong("main_reportdataid"));
            mainInfo.setReportId(mainEntry.getLong("main_planreportid"));
            mainInfo.setPlanReportNumber(mainEntry.getString("main_planreportnumber"));
            // 经办人默认填充
            mainInfo.setFillUser(RequestContext.get().getCurrUserId());
            // 直接填充的金额
            mainInfo.setEvalDetail(false);
            detailInfoList.add(mainInfo);
        }
        // 明细填写金额封装
        for (DynamicObject detail : detailEntryEntity) {
            ApprovedAmountAmtDetailInfo detailInfo = new ApprovedAmountAmtDetailInfo();
            detailInfo.setEvalAdjustReason(detail.getString("detail_evaladjustreason"));
            // 经办人
            detailInfo.setFillUser((Long) detail.getDynamicObject("detail_filluser").getPkValue());
            detailInfo.setApprovedAmt(detail.getBigDecimal("detail_evalamt"));
            detailInfo.setOriginalApprovedAmt(detail.getBigDecimal("detail_originalevalamt"));
            detailInfo.setReportDataId(detail.getLong("detail_dataid"));
            detailInfo.setPlanReportNumber(detail.getString("detail_planreportnumber"));
            detailInfo.setReportId(detail.getLong("detail_planreportid"));
            detailInfo.setEvalDetail(true);
            detailInfoList.add(detailInfo);
        }
        amountAmtInfo.setAmtDetailInfoList(detailInfoList);
        amountAmtInfoList.add(amountAmtInfo);
        record.setAmountAmtInfoList(amountAmtInfoList);
        return record;
    }

    // 明细列表某行核定金额发生变化后，同步处理主页面当前行的核定金额
    private void upperSum(PropertyChangedArgs e) {
        // Only the first entry of the change set is handled.
        ChangeData[] changeSet = e.getChangeSet();
        if (EmptyUtil.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = changeSet[0];
        if (EmptyUtil.isEmpty(changeData)) {
            return;
        }
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        // The grid's current row is taken as the edited detail row.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("detail_entryentity");
        // 获取当前维度组合对应的主页面分录行数据
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("detail_entryentity");
        DynamicObject evalEntry = dynamicObjectCollection.get(currentRowIndex);
        // An empty evalEntry would be reloaded by index inside the method. This call always passes
        // the row.
        int findIndex = findMainEntryRowForDetail(currentRowIndex, evalEntry);
        if (findIndex == -1) {
            getView().showErrorNotification(ResManager.loadKDString("当前编辑的明细填报项找不到维度组合对应的主表数据"
                    , "EvaluateAmtDetailPlugin_1", "tmc-fpm-formplugin"));
            // When no main row matches, neither the main row nor the header total changes, and the
            // edited detail value stays as entered.
            return;
        }
        DynamicObjectCollection mainEntryEntity = getModel().getEntryEntity("main_entryentity");
        DynamicObject findOutDy = mainEntryEntity.get(findIndex);
        BigDecimal currentMainEvalAmt = findOutDy.getBigDecimal("main_evalamt");
        DynamicObject sourceCurrency = evalEntry.getDynamicObject("detail_currency");
        // Source and target currencies are compared by their sourceid, both for the rate lookup
        // and for the same-currency check.
        Long sourceCurrencyId = sourceCurrency.getLong("sourceid");
        String evalAmtUnit = evalEntry.getString("detail_amtunit");
        DynamicObject targetCurrency = (DynamicObject) getModel().getValue("currency");
        Long targetCurrencyId = targetCurrency.getLong("sourceid");
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rateTable = dataEntity.getDynamicObject("ratetable");
        Long rateTableId = (Long) rateTable.getPkValue();
        Date rateDate = dataEntity.getDate("ratedate");
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId,
                sourceCurrencyId, targetCurrencyId, rateDate);
        // For the same currency the rate is forced to 1, even if the rate table has no entry for
        // that pair.
        if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
            // 币种相同，表示1
            exchangeRate = BigDecimal.ONE;
        }
        // With no rate, the detail value is put back without an event, and the main row and the
        // header total are left untouched.
        if (Objects.isNull(exchangeRate)) {
            // 找不到对应的汇率
            getView().showTipNotification(String.format(ResManager.loadKDString("汇率表【%1$s】没有维护源币别【%2$s】到目标币别【%3$s】的汇率信息，请确认后再操作"
                    , "EvaluateAmtDetailPlugin_2", "tmc-fpm-formplugin"),
                    rateTable.getString("name"), sourceCurrency.getString("name"),
                    targetCurrency.getString("name")));
            // 恢复原值
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "detail_evalamt", oldValue, currentRowIndex);
            return;
        }
        // 主表分录增加上去
        getModel().setValue("main_evalamt", currentMainEvalAmt.subtract(oldValue).add(newValue), findIndex);
        // 主表合计变化
        BigDecimal evalAmt = (BigDecimal) getModel().getValue("evalamt");
        evalAmt = Objects.isNull(evalAmt) ? BigDecimal.ZERO : evalAmt;
        // The header total moves by the converted difference. For example, with the same unit on
        // both sides and a rate of 0.5, old 30 and new 50 add 25 - 15 = 10.
        getModel().setValue("evalamt", evalAmt
                .subtract(getRateChangedEvalAmount(oldValue, exchangeRate, evalAmtUnit))
                .add(getRateChangedEvalAmount(newValue, exchangeRate, evalAmtUnit)));
        // Marks the page so the next main-row click saves before it reloads.
        getPageCache().put(NEED_SAVE, NEED_SAVE);
    }

    /**
     * Returns the index of the first main row whose non-empty optional dimension fields all equal
     * the mapped detail fields by primary key, or -1 if no row matches. An empty main field acts
     * as a wildcard, so a main row with all of them empty matches any detail row.
     */
    private int findMainEntryRowForDetail(int detailIndex, DynamicObject evalEntry) {
        DynamicObjectCollection mainEntryEntity = getModel().getEntryEntity("main_entryentity");
        // 从明细列表中获取当前所选行的维度字段
        if (EmptyUtil.isEmpty(evalEntry)) {
            DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("detail_entryentity");
            evalEntry = dynamicObjectCollection.get(detailIndex);
        }
        int findIndex = -1;
        for (int i = 0; i < mainEntryEntity.size(); i++) {
            DynamicObject dy = mainEntryEntity.get(i);
            boolean findOut = true;
            // 遍历两边
            for (Map.Entry<String, String> mainDimField : EvaluateAmtDetailProp.MAIN_DETAIL_ENTRY_OPTIONAL_DIM_FIELD_MAP.entrySet()
            ) {
                String mainField = mainDimField.getKey();
                String detailField = mainDimField.getValue();
                DynamicObject mainDy = dy.getDynamicObject(mainField);
                DynamicObject detailDy = evalEntry.getDynamicObject(detailField);
                // 判断不相等的情况，主表为空的情况下不判断
                if (EmptyUtil.isEmpty(mainDy)) {
                    // 忽略
                    continue;
                }
                // A main value with an empty detail counterpart counts as a mismatch.
                if (EmptyUtil.isNoEmpty(mainDy) && EmptyUtil.isEmpty(detailDy)) {
                    findOut = false;
                    break;
                }
                if (!Objects.equals(mainDy.getPkValue(), detailDy.getPkValue())) {
                    findOut = false;
                    break;
                }
            }
            if (findOut) {
                findIndex = i;
                break;
            }
        }
        return findIndex;
    }

    /**
     * 隐藏未标记为可见的字段
     */
    private void setVisible(Map<String, Boolean> visibleMap, Collection<String> fields) {
        for (String filed : fields) {
            // A field is shown only when it is marked TRUE. FALSE and unregistered fields are
            // hidden.
            if (Objects.equals(Boolean.TRUE, visibleMap.get(filed))) {
                getView().setVisible(Boolean.TRUE, filed);
                continue;
            }
            getView().setVisible(Boolean.FALSE, filed);

        }
    }

    /**
     * Sets the value and registers the field as hidden unless the value is non-empty. Because of
     * putIfAbsent, an empty value in a later row never hides a field an earlier row made visible.
     */
    private void setEntryValue(String prop, Object value, int index, Map<String, Boolean> visibleMap) {
        getModel().setValue(prop, value, index);
        visibleMap.putIfAbsent(prop, Boolean.FALSE);
        if (EmptyUtil.isNoEmpty(value)) {
            visibleMap.put(prop, Boolean.TRUE);
        }
    }

    /**
     * Converts the source amount to the base unit, applies the rate, then converts into the
     * header's amount unit. For example, 50 at a rate of 0.5 with identical units gives 25.
     */
    private BigDecimal getRateChangedEvalAmount(BigDecimal sourceAmt, BigDecimal exchangeRate, String sourceAmtUnit) {
        // 汇总币别转换后的金额
        DynamicObject dataEntity = getModel().getDataEntity();
        String targetAmtUnit = dataEntity.getString("amtunit");
        // 计算时，统一成基本金额单位，然后根据汇总方案单位转换
        BigDecimal realSourceAmt = AmountUtil.convert(AmountUnitEnum.get(sourceAmtUnit), AmountUnitEnum.ONE, sourceAmt);
        // 乘以汇率计算出数据
        BigDecimal rateChangedAmt = realSourceAmt.multiply(exchangeRate);
        // 转换成汇总方案对应的金额单位
        return AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.get(targetAmtUnit), rateChangedAmt);
    }

    private void initData(boolean isFresh) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter is stored under the parameter class's full name. Without it, nothing is
        // set and the grids keep their contents.
        String jsonStr = (String) formShowParameter.getCustomParam(EvaluateAmtDetailParam.class.getName());
        if (Objects.isNull(jsonStr)) {
            return;
        }
        EvaluateAmtDetailParam evaluateAmtDetailParam = SerializationUtils.fromJsonString(
                jsonStr, EvaluateAmtDetailParam.class);
        List<EvaluateAmtDetailParam.DetailInfo> detailInfoList = evaluateAmtDetailParam.getDetailInfoList();
        // A first load sets the header. A refresh leaves the header as it is and copies the
        // current row amounts into the parsed infos, so the rebuilt rows keep them.
        if (!isFresh) {
            // 初始化主页面头数据
            getModel().setValue("sumreportid", evaluateAmtDetailParam.getSumRecordId());
            getModel().setValue("sumapprovalid", evaluateAmtDetailParam.getSumReportDataStoreId());
            getModel().setValue("sumreportdataids", evaluateAmtDetailParam.getSumReportDataIdStr());
            // 预算系统
            getModel().setValue("systemid", evaluateAmtDetailParam.getSystemId());
            // 汇总币别
            getModel().setValue("currency", evaluateAmtDetailParam.getCurrencyId());
            // 汇率表
            getModel().setValue("ratetable", evaluateAmtDetailParam.getRateTableId());
            // 汇率日期
            getModel().setValue("ratedate", evaluateAmtDetailParam.getRateDate());
            // 汇总方案金额单位
            getModel().setValue("amtunit", evaluateAmtDetailParam.getSumAmtUnit());
            // 刷新后不重新赋值合计评估金额
            getModel().setValue("evalamt", evaluateAmtDetailParam.getEvalAmt());
        } else {
            // 刷新时用当前分录的金额更新info对象
            updateInfo(detailInfoList);
        }

        // Main rows are cleared every time, so an empty info list leaves the main grid empty and
        // its field visibility unchanged.
        getModel().deleteEntryData("main_entryentity");
        if (EmptyUtil.isEmpty(detailInfoList)) {
            return;
        }
        // 有值的字段展示，其余字段隐藏
        int[] rows = getModel().batchCreateNewEntryRow("main_entryentity", detailInfoList.size());
        int index = 0;
        Map<String, Boolean> visibleMap = new HashMap<>(16);
        for (EvaluateAmtDetailParam.DetailInfo detailInfo : detailInfoList) {
            getModel().setValue("main_reportdataid", detailInfo.getMainReportDataId(), rows[index]);
            setEntryValue("main_reportorg", detailInfo.getOrgMemberId(), rows[index], visibleMap);
            setEntryValue("main_subject", detailInfo.getSubjectId(), rows[index], visibleMap);
            setEntryValue("main_currency", detailInfo.getCurrencyId(), rows[index], visibleMap);
            // 期间为公共字段，取上级的期间字段
            setEntryValue("main_period", evaluateAmtDetailParam.getPeriodId(), rows[index], visibleMap);
            setEntryValue("main_company", detailInfo.getCompanyId(), rows[index], visibleMap);
            setEntryValue("main_settletype", detailInfo.getSettleTypeId(), rows[index], visibleMap);
            setEntryValue("main_extmem1id", detailInfo.getExtMem1Id(), rows[index], visibleMap);
            setEntryValue("main_extmem2id", detailInfo.getExtMem2Id(), rows[index], visibleMap);
            setEntryValue("main_extmem3id", detailInfo.getExtMem3Id(), rows[index], visibleMap);
            // Amounts and ids are set directly, so they take no part in the column visibility
            // decision.
            getModel().setValue("main_reportamt", detailInfo.getReportAmt(), rows[index]);
            // 评估金额
            getModel().setValue("main_evalamt", detailInfo.getEvalAmt(), rows[index]);
            // 原始审批金额
            getModel().setValue("main_originalapprovalamt", detailInfo.getOriginalEvalAmt(), rows[index]);
            // 子模版id
            getModel().setValue("childtemplateid", detailInfo.getChildTemplateId(), rows[index]);
            // 同时设置一些参数值，后续会用
            getModel().setValue("main_planreportid", detailInfo.getPlanReportId(), rows[index]);
            getModel().setValue("main_planreportnumber", detailInfo.getPlanReportNumber(), rows[index]);
            index++;
        }
        // Shows or hides each field in MAIN_ENTRY_DIM_TYPE_FIELD_MAP according to whether any row
        // set a value in it.
        setVisible(visibleMap, EvaluateAmtDetailProp.MAIN_ENTRY_DIM_TYPE_FIELD_MAP.values());
        // 设置主页面自定义维度字段名称
        setCustomDimFieldName4MainEntryEntity(visibleMap, rows);
    }

    /**
     * Main report data ids must be unique in the list, because Collectors.toMap throws
     * IllegalStateException on duplicates. Grid rows whose id is not in the parameter are ignored.
     */
    private void updateInfo(List<EvaluateAmtDetailParam.DetailInfo> detailInfoList) {
        Map<Long, EvaluateAmtDetailParam.DetailInfo> detailInfoMap = detailInfoList.stream()
                .collect(Collectors.toMap(EvaluateAmtDetailParam.DetailInfo::getMainReportDataId, Function.identity()));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("main_entryentity");
        for (DynamicObject entry : entryEntity) {
            // 获取reportdataid
            Long mainReportDataId = entry.getLong("main_reportdataid");
            // 通过map获取到info，再赋值当前行内容
            EvaluateAmtDetailParam.DetailInfo detailInfo = detailInfoMap.get(mainReportDataId);
            if (EmptyUtil.isNoEmpty(detailInfo)) {
                // The parsed info objects are changed in place, and initData reads them right
                // afterwards to rebuild the rows.
                detailInfo.setOriginalEvalAmt(entry.getBigDecimal("main_originalapprovalamt"));
                detailInfo.setEvalAmt(entry.getBigDecimal("main_evalamt"));
            }
        }
    }

    /**
     * Selects every main row and simulates a click on row 0, so the row-click listener loads
     * details for all rows at once. It does nothing when the main grid is empty.
     */
    private void selectData() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("main_entryentity");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        int[] rows = new int[entryEntity.size()];
        for (int i = 0; i < entryEntity.size(); i++) {
            rows[i] = i;
        }
        EntryGrid entryGrid = getControl("main_entryentity");
        entryGrid.selectRows(rows, 0);
        entryGrid.entryRowClick(0);
    }

    /**
     * For each visible custom-member field, the caption is the dimension name of the first row
     * that holds a member. Hidden fields keep their caption.
     */
    private void setCustomDimFieldName4MainEntryEntity(Map<String, Boolean> visibleMap, int[] rows) {
        // 设置自定字段名称
        List<String> customDimPropList = Arrays.asList("main_extmem1id", "main_extmem2id", "main_extmem3id");
        for (String field : customDimPropList) {
            if (Objects.equals(Boolean.TRUE, visibleMap.get(field))) {
                // 字段展示，取第一个有值行的维度名称作为字段标题
                for (int idx : rows) {
                    DynamicObject customMemberDy = (DynamicObject) getModel().getValue(field, idx);
                    if (EmptyUtil.isNoEmpty(customMemberDy)) {
                        String dimensionName = customMemberDy.getString("dimension.name");
                        ((BasedataEdit) getControl(field)).setCaption(new LocaleString(dimensionName));
                        break;
                    }
                }
            }
        }
    }
}
