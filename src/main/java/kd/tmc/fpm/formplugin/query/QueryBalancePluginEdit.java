/*
 * Shows plan balances for one bill in a form. On binding and after the refresh operation, it loads
 * the bill named by the form's custom parameters, turns it into write-type control parameters,
 * asks the control service for balances and fills the main grid. Clicking a main row, or the
 * automatic click on row 0 after each load, sends that row's report, data row, system and
 * dimension values to a detail query that fills the detail grid. Both grids are filled by one
 * routine keyed on a field prefix, and CONFIG_MAP decides which dimensions each query receives and
 * which detail columns may be hidden.
 */
package kd.tmc.fpm.formplugin.query;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.mvc.service.impl.ControlBizService;
import kd.tmc.fpm.business.mvc.service.impl.ControlContextFillBackPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteParamPostProcessorImpl;
import kd.tmc.fpm.business.mvc.service.impl.MatchFieldRelateMergeKeyPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.ReportOrgEnableDatePostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.SubjectCheckPostProcessorImpl;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;

public class QueryBalancePluginEdit extends AbstractBasePlugIn {

    /**
     * Custom-parameter keys the opener must set: the bill's primary key and its entity number,
     * which queryData passes together to loadSingle.
     */
    private static final String PARAM_PK_VALUE = "PARAM_PK_VALUE";
    private static final String PARAM_ENTITY_NUMBER = "PARAM_ENTITY_NUMBER";
    /**
     * Maps form field keys to the dimension or detail dimension they show. The four entry_ keys
     * are the main grid's dimensions and the detail_ keys are the detail grid's columns; both
     * subject fields map to SUBJECTS. The map is made unmodifiable once, in the static block.
     */
    private final static Map<String/*fieldKey*/, BalanceResultInfo.DimensionAndDetailType> CONFIG_MAP;
    private IControlRepository controlRepository = new ControlRepository();
    private IControlBizService bizService = new ControlBizService();

    private static final Log logger = LogFactory.getLog(QueryBalancePluginEdit.class);

    static {
        Map<String/*fieldKey*/, BalanceResultInfo.DimensionAndDetailType> dimensionAndDetailTypeMap = new HashMap<>(16);
        dimensionAndDetailTypeMap.put("entry_orgmem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.ORG));
        dimensionAndDetailTypeMap.put("entry_currencymem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.CURRENCY));
        dimensionAndDetailTypeMap.put("entry_subjectmem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.SUBJECTS));
        dimensionAndDetailTypeMap.put("entry_periodmem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.PERIOD));
        dimensionAndDetailTypeMap.put("detail_settletypemem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.SETTLEMENT_TYPE));
        dimensionAndDetailTypeMap.put("detail_subjectmem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.SUBJECTS));
        dimensionAndDetailTypeMap.put("detail_companymem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.COMPANY));
        dimensionAndDetailTypeMap.put("detail_opusertype", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.CONNTERPARTY_TYPE));
        dimensionAndDetailTypeMap.put("detail_opusername", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.COUNTERPARTY_NAME));
        dimensionAndDetailTypeMap.put("detail_bankcate", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.BANK_CATE));
        dimensionAndDetailTypeMap.put("detail_businesspartner", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.BUSINESS_PARTNER));
        dimensionAndDetailTypeMap.put("detail_contractno", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.CONTRACT_NO));
        dimensionAndDetailTypeMap.put("detail_contractname", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.CONTRACT_NAME));
        dimensionAndDetailTypeMap.put("detail_plandate", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.PLAN_DATE));
        dimensionAndDetailTypeMap.put("detail_bankaccount", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.BANK_ACCOUNT));
        dimensionAndDetailTypeMap.put("detail_detailext1", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.EXTRA_1));
        dimensionAndDetailTypeMap.put("detail_detailext2", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.EXTRA_2));
        dimensionAndDetailTypeMap.put("detail_detailext3", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.EXTRA_3));
        dimensionAndDetailTypeMap.put("detail_detailext4", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.EXTRA_4));
        dimensionAndDetailTypeMap.put("detail_detailext5", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.EXTRA_5));
        dimensionAndDetailTypeMap.put("detail_detailext6", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.EXTRA_6));
        dimensionAndDetailTypeMap.put("detail_detailext7", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.EXTRA_7));
        dimensionAndDetailTypeMap.put("detail_detailext8", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.EXTRA_8));
        CONFIG_MAP = Collections.unmodifiableMap(dimensionAndDetailTypeMap);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("entry_entryentity");
        // Each click on a main row reloads the detail grid for that row.
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                int row = evt.getRow();
                // A negative row carries no entry to read, so the click is ignored.
                if (row < 0) {
                    return;
                }
                DynamicObjectCollection entryEntity = QueryBalancePluginEdit.this.getModel().getEntryEntity("entry_entryentity");
                DynamicObject dynamicObject = entryEntity.get(row);
                queryDetail(dynamicObject);
            }
        });
        // Listens to the refresh toolbar item; the reload itself runs in afterDoOperation when the
        // operate key is refresh.
        addItemClickListeners("refresh");
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the grids before first display, so the form opens already showing the bill's
        // balances.
        queryData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only refresh triggers a reload; every other operate key falls through without effect.
        switch (operateKey) {
            case "refresh": {
                queryData();
                break;
            }
            default:
                break;
        }
    }

    private void queryData() {
        IDataModel model = this.getModel();
        // Both grids are cleared first so that a refresh replaces rows instead of appending to the
        // previous result. The detail grid is cleared too because its rows belong to the old main
        // rows.
        model.deleteEntryData("entry_entryentity");
        model.deleteEntryData("detail_entryentity");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pkValue = formShowParameter.getCustomParam(PARAM_PK_VALUE);
        String entityName = (String) formShowParameter.getCustomParam(PARAM_ENTITY_NUMBER);
        // Loads the bill by the two custom parameters, so both must be present on the show
        // parameter.
        DynamicObject billDynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, entityName);
        this.queryData(billDynamicObject);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entry_entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            // 主分录为空
            return;
        }
        // Row 0 is known to exist here because the grid was checked as non-empty; clicking it lets
        // the first main row's details load without user action.
        EntryGrid entryGrid = this.getControl("entry_entryentity");
        entryGrid.entryRowClick(0);
    }

    /**
     * Builds a write-type control context, converts the bill into control parameters and queries
     * balances for the main grid only.
     */
    private void queryData(DynamicObject billDynamicObject) {
        ControlContext controlContext = new ControlContext();
        // The five post processors are registered in a fixed order and travel with the context
        // into the parameter helper and the balance query. Keep that order when adding or removing
        // one.
        controlContext.addControlExecuteParamPostProcessor(new ControlContextFillBackPostProcessor());
        controlContext.addControlExecuteParamPostProcessor(new MatchFieldRelateMergeKeyPostProcessor());
        controlContext.addControlExecuteParamPostProcessor(new ControlExecuteParamPostProcessorImpl());
        controlContext.addControlExecuteParamPostProcessor(new SubjectCheckPostProcessorImpl());
        controlContext.addControlExecuteParamPostProcessor(new ReportOrgEnableDatePostProcessor());
        controlContext.setPlanExecuteOpType(PlanExecuteOpType.WRITE);

        // The single bill is wrapped in an array because the helper takes a batch of bills.
        List<ControlExcuteServiceLogParamDTO> paramDTOList = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(new DynamicObject[]{billDynamicObject}, controlContext);

        // An empty list means no plan system or reporting entity matched the bill. The user sees
        // an error and both grids stay empty.
        if (CollectionUtils.isEmpty(paramDTOList)) {
            logger.info("调用GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite进行参数转换后，过滤调例外条件，参数为空");
            this.getView().showErrorNotification(ResManager.loadKDString("本单据匹配不到可用的资金计划体系及编报主体，请检查单据录入信息或【资金计划】→【执行控制】→【执行取数规则】的相关设置。",
                    "QueryBalancePluginEdit_1", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // Only the four entry_ entries of CONFIG_MAP are passed, still keyed by field name, as the
        // dimensions of the main query.
        BalanceResult balanceResult = bizService.queryBalance(controlContext,
                paramDTOList,
                CONFIG_MAP.entrySet().stream().filter(entry -> entry.getKey().startsWith("entry_"))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        logger.info("查询结果:{}", balanceResult);
        // A failed query shows the service's message as a tip and leaves the grids empty.
        if (!balanceResult.isQuerySuccess()) {
            this.getView().showTipNotification(balanceResult.getErrorMessage());
            return;
        }

        // The predicate ignores its argument and always answers true, which marks these rows as
        // main rows.
        this.setValue(balanceResult.getBalanceResultInfoList(), "entry_", (prefix) -> true);
    }

    /**
     * 将计算后的结果集合设置到视图模型中
     */
    private void setValue(List<BalanceResultInfo> balanceResultInfoList, String prefix, Predicate<String> isMain) {
        // Writes one grid row per result. The prefix (entry_ or detail_) picks the grid and its
        // columns, and isMain decides whether main-only columns are set and whether empty detail
        // columns are hidden. isMain is tested on the prefix, but both callers pass lambdas that
        // ignore it.
        logger.info("结果集:{},分录前缀：{}，是否主表:{}", balanceResultInfoList, prefix, isMain.test(prefix));
        // For an empty list nothing is created or hidden, so columns stay as the caller left them.
        if (CollectionUtils.isEmpty(balanceResultInfoList)) {
            return;
        }
        // step0: 过滤静态配置
        Set<String> fieldSet = this.getNotVisibleFieldSet(isMain.test(prefix));

        // step1: 按前缀设置分录
        IDataModel model = this.getModel();
        // Creates all rows in one call; addRowArr[i] is the model row index for the i-th result,
        // and index walks that array alongside the loop.
        int[] addRowArr = model.batchCreateNewEntryRow(this.getFieldByPrefix("entry_entryentity", prefix), balanceResultInfoList.size());
        int index = 0;
        for (BalanceResultInfo balanceResultInfo : balanceResultInfoList) {
            model.setValue(this.getFieldByPrefix("entry_dataid", prefix), balanceResultInfo.getReportDataId(), addRowArr[index]);
            model.setValue(this.getFieldByPrefix("entry_reportid", prefix), balanceResultInfo.getReportId(), addRowArr[index]);
            // System, strategy, intensity, coefficient, basis and unit are set only on main rows
            // and only from BalanceResultMainInfo results. queryDetail later reads entry_bodysys
            // back from these rows.
            if (isMain.test(prefix) && balanceResultInfo instanceof BalanceResultMainInfo) {
                BalanceResultMainInfo balanceResultMainInfo = (BalanceResultMainInfo) balanceResultInfo;
                model.setValue("entry_bodysys", balanceResultMainInfo.getSystemId(), addRowArr[index]);
                model.setValue("entry_periodstrategy", balanceResultMainInfo.getPeriodControlStrategy(), addRowArr[index]);
                model.setValue("entry_controlintensity", balanceResultMainInfo.getControlIntensity(), addRowArr[index]);
                model.setValue("entry_controlcoefficient", balanceResultMainInfo.getControlCoefficient(), addRowArr[index]);
                model.setValue("entry_detailcontrolbasis", balanceResultMainInfo.getDetailControlBasis(), addRowArr[index]);
                model.setValue("entry_amtunit", balanceResultMainInfo.getAmtUnit(), addRowArr[index]);
            }
            model.setValue(this.getFieldByPrefix("entry_planamt", prefix), balanceResultInfo.getPlanAmt(), addRowArr[index]);
            model.setValue(this.getFieldByPrefix("entry_lockamt", prefix), balanceResultInfo.getLockAmt(), addRowArr[index]);
            model.setValue(this.getFieldByPrefix("entry_realamt", prefix), balanceResultInfo.getFactAmt(), addRowArr[index]);
            // The available amount is plan minus locked minus actual; for example, plan 1000, lock
            // 200 and actual 300 give 500.
            model.setValue(this.getFieldByPrefix("entry_availableamt", prefix), balanceResultInfo.getPlanAmt()
                            .subtract(balanceResultInfo.getLockAmt())
                            .subtract(balanceResultInfo.getFactAmt())
                    , addRowArr[index]);
            // Dimension values are keyed by form field name and written straight to that field, so
            // every key must be a field of the grid being filled.
            Map<String, Object> dimensionValueMap = balanceResultInfo.getDimensionValueMap();
            for (Map.Entry<String, Object> entry : dimensionValueMap.entrySet()) {
                String fieldName = entry.getKey();
                Object value = entry.getValue();
                // Empty values are skipped, which also leaves their detail columns in the set of
                // columns to hide.
                if (EmptyUtil.isEmpty(value)) {
                    continue;
                }
                // Before a counterparty name is written, the counterparty type is filled from the
                // same map if the row has none yet. This puts the type in place whatever order the
                // map iterates in.
                if (fieldName.equals("detail_opusername")) {
                    Object opType = model.getValue("detail_opusertype", addRowArr[index]);
                    if (Objects.isNull(opType)) {
                        model.setValue("detail_opusertype", dimensionValueMap.get("detail_opusertype"), addRowArr[index]);
                    }
                }
                // 如果有动态值，则隐藏字段显现
                fieldSet.remove(fieldName);
                model.setValue(fieldName, value, addRowArr[index]);
                // Extension columns have no fixed caption. A non-null dimension name from the
                // result renames the column, and because the caption belongs to the whole column,
                // the last row that supplies a name wins.
                if (fieldName.startsWith("detail_detailext")) {
                    Object dimensionName = balanceResultInfo.getDimensionNameMap().get(fieldName);
                    if (Objects.nonNull(dimensionName)) {
                        TextEdit control = this.getControl(fieldName);
                        control.setCaption(new LocaleString(dimensionName.toString()));
                    }
                }
            }
            index++;
        }
        // The fields left in the set were empty in every row and are hidden. For main rows the set
        // is empty, so nothing is hidden.
        if (!CollectionUtils.isEmpty(fieldSet)) {
            logger.info("隐藏为空的字段列:{}", fieldSet);
            this.getView().setVisible(Boolean.FALSE, fieldSet.toArray(new String[0]));
        }
    }

    /**
     * Maps a main-grid key to the prefix's grid. The key is returned unchanged when it already
     * starts with the prefix; otherwise every entry_ is replaced. For example, with detail_,
     * entry_entryentity becomes detail_entryentity and entry_planamt becomes detail_planamt.
     */
    private String getFieldByPrefix(String defaultField, String prefix) {
        if (defaultField.startsWith(prefix)) {
            return defaultField;
        }
        return defaultField.replace("entry_", prefix);
    }

    /**
     * Lists the detail columns that start hidden and are shown only when some row supplies a
     * value: the 19 detail_ keys of CONFIG_MAP plus detail_extmem1 to 3. A new set is built on
     * every call because setValue removes entries from it.
     */
    private Set<String> getNotVisibleFieldSet(boolean isMain) {
        /* 如果是主表，则不进行隐藏处理*/
        if (isMain) {
            return Collections.emptySet();
        }
        Set<String> fieldSet = CONFIG_MAP.keySet().stream().filter(fieldName -> fieldName.startsWith("detail_")).collect(Collectors.toSet());
        fieldSet.add("detail_extmem1");
        fieldSet.add("detail_extmem2");
        fieldSet.add("detail_extmem3");
        return fieldSet;
    }

    /**
     * Loads the detail grid for one main row; it is called from the row click listener.
     */
    private void queryDetail(DynamicObject dynamicObject) {
        // The detail panel is hidden up front and shown again only when the detail query returns
        // rows.
        this.getView().setVisible(Boolean.FALSE, "advconap1");
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        // Report, data row and system come from columns that setValue filled for main rows.
        // dimensionValMap keys each of the four main dimensions by its type and takes the primary
        // key of the object the row references; configMap passes the detail_ field-to-dimension
        // mapping.
        QueryDetailParam queryDetailParam = QueryDetailParam.builder()
                .reportId(dynamicObject.getLong("entry_reportid"))
                .reportDataId(dynamicObject.getLong("entry_dataid"))
                .systemId(dynamicObject.getDynamicObject("entry_bodysys").getPkValue())
                .dimensionValMap(CONFIG_MAP.entrySet().stream().filter(entry -> entry.getKey().startsWith("entry_"))
                        .collect(Collectors.toMap(entry -> entry.getValue(), entry -> dynamicObject.getDynamicObject(entry.getKey()).getPkValue())))
                .configMap(CONFIG_MAP.entrySet().stream().filter(entry -> entry.getKey().startsWith("detail_"))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                .build();
        logger.info("明细查询参数：{}", queryDetailParam);
        BalanceResult balanceResult = bizService.queryBalanceDetail(queryDetailParam);
        logger.info("明细查询结果：{}", balanceResult);
        // Old detail rows are removed even when the query fails, so the grid never keeps rows that
        // belong to a different main row.
        this.getModel().deleteEntryData("detail_entryentity");
        if (!balanceResult.isQuerySuccess()) {
            this.getView().showTipNotification(balanceResult.getErrorMessage());
            return;
        }

        List<BalanceResultInfo> balanceResultInfoList = balanceResult.getBalanceResultInfoList();
        // With no detail rows the panel stays hidden and the grid stays empty.
        if (CollectionUtils.isEmpty(balanceResultInfoList)) {
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "advconap1");
        // All hideable detail columns are made visible first, because loading an earlier row may
        // have hidden some of them; setValue then hides the ones that are still empty.
        Set<String> notVisibleFieldSet = this.getNotVisibleFieldSet(false);
        this.getView().setVisible(Boolean.TRUE, notVisibleFieldSet.toArray(new String[0]));
        // The predicate always answers false, so only detail columns are written and any that stay
        // empty are hidden.
        this.setValue(balanceResultInfoList, "detail_", (prefix) -> false);
    }
}
