/*
 * Drives the edit form of a control-way configuration. A chosen body system loads its enabled
 * subjects, links them by level into SubjectTree nodes and writes them as nested rows of the tree
 * entry. The same body system's dimensions fill the detail-control-basis combo. The ids of formula
 * subjects and their ancestors are cached in the page cache, so their control-intensity cells are
 * disabled again after each expand, collapse or refresh; a cached flag relocks a saved, enabled
 * configuration the same way. Batch setting and clearing act on selected tree rows through a modal
 * form and a confirmation, and F7 listeners narrow the pickers.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.PeriodControlStrategyEnum;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.property.ControlWayConfigProp;

import org.apache.commons.collections.CollectionUtils;

/**
 * 管控方式配置编辑页
 */
public class ControlWayConfigEdit extends AbstractBasePlugIn {

    /**
     * Page-cache key, stored as its own value, that marks a saved, enabled configuration as
     * read-only; disableIfNeed checks it after the tree is expanded or collapsed so the locked
     * state is applied again.
     */
    private static final String DISABLE_VALUE_FOR_REFRESH = "DISABLE_VALUE_FOR_REFRESH";

    /**
     * Maps each tree-entry field filled by batch setting to the key under which the batch-set form
     * returns its value; the keys alone also serve as the per-row field list that disnableAll
     * disables.
     */
    private static Map<String, String> BATCH_SET_FIELD_MAP = Collections.unmodifiableMap(new HashMap<String, String>(8) {
        {
            put("entry_controlintensity", "controlintensity");
            put("entry_controlcoefficient", "controlcoefficient");
            put("entry_detailcontrol", "detailcontrol");
            put("entry_detailcontrolbasis", "detailcontrolbasis");
        }
    });

    /**
     * Dimension types never offered as a detail-control basis; initDetailControlBasis skips these
     * and METRIC as well.
     */
    public static Set<DimensionType> RULE_OUT_DIMENSION_TYPE = Collections.unmodifiableSet(new HashSet<DimensionType>(8) {
        {
            add(DimensionType.ORG);
            add(DimensionType.PERIOD);
            add(DimensionType.CURRENCY);
            add(DimensionType.SUBJECTS);
        }
    });

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The batchset and clean toolbar items are handled by operation key in beforeDoOperation,
        // while the expand and collapse buttons go through click.
        this.addClickListeners("expandall", "expandalldes", "closeall", "closealldes");
        this.addItemClickListeners("batchset", "clean");
        // The F7 filters are registered once per form, and each listener reads the current body
        // system from the model only when a picker opens.
        this.initF7();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tree starts collapsed, so only the expand buttons are shown.
        getView().setVisible(false, "closeall", "closealldes");
        IDataModel model = this.getModel();
        Object value = model.getValue("bodysys");
        // Without a body system there is no subject tree or combo to build, and the read-only lock
        // below is skipped too.
        if (Objects.isNull(value)) {
            return;
        }
        DynamicObject bodySys = (DynamicObject) value;
        // The detail-control-basis combo depends on the body system's dimensions, so it is rebuilt
        // on every bind, for new and saved records alike.
        initDetailControlBasis((Long) bodySys.getPkValue());
        String enable = (String) model.getValue("enable");
        String number = (String) model.getValue("number");
        // A record counts as saved only when one with this number already exists in
        // fpm_controlwayconfig; otherwise the form is treated as new.
        QFilter qFilter = new QFilter("number", "=", number);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id", new QFilter[]{qFilter});
        boolean isNew = EmptyUtil.isEmpty(dynamicObjects);
        // New record: subject rows are generated from the body system, then values from a copy
        // source, if any, are laid over those rows, and the period strategy defaults to current
        // control. The copy must follow row generation because it writes by row index.
        if (isNew) {
            this.doGrabSubjectsByBodySys(bodySys);
            this.setCopyValueIfNeed();
            this.getModel().setValue("periodstrategy", PeriodControlStrategyEnum.CURRENT_CONTROL.getValue());
        } else {
            // Saved record: its rows already exist, so the subject tree is rebuilt only to
            // recompute the formula subjects and their ancestors, and the period-strategy options
            // are rebuilt from the stored report types.
            DynamicObject[] subjectsByBodySys = this.getSubjectsByBodySys((Long) bodySys.getPkValue());
            List<ControlWayConfigEdit.SubjectTree> subjectTreeList = this.convertToSubjectTree(Arrays.asList(subjectsByBodySys));
            this.cacheFormulaSubject(subjectTreeList);
            this.disableControlIntensityForFormula();
            MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) model.getValue("reporttype");
            this.initPeriodStrategyCombo(dynamicObjectCollection);
        }
        // Saved configurations whose enable value is "1" are locked: the flag is cached so later
        // expand and collapse relock the rows, and the save button is hidden.
        if ((!isNew) && StringUtils.equals(enable, "1")) {
            getPageCache().put(DISABLE_VALUE_FOR_REFRESH, DISABLE_VALUE_FOR_REFRESH);
            this.disnableAll();
            this.getView().setVisible(Boolean.FALSE, "bar_save");
        }

    }

    /**
     * A new body system reloads the subject tree; new report types rebuild the period-strategy
     * options and reset the strategy.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "bodysys":
                this.grabSubjectsByBodySys(e);
                break;
            case "reporttype":
                this.setPeriodStrategyComboIfNeed(e);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // After refresh the tree is collapsed, and the formula and lock disabling is applied
            // again to the reloaded rows.
            case "refresh":
                this.closeAll(true);
                break;
        }
    }

    /**
     * Both buttons of each pair, the plain one and the "des" variant, act the same; the handlers
     * swap which pair is visible.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "expandall":
            case "expandalldes":
                this.expandAll();
                break;
            case "closeall":
            case "closealldes":
                this.closeAll(true);
                break;

        }
    }

    /**
     * Each operation is cancelled through args when no tree row is selected; otherwise a form or
     * confirmation opens, and its answer arrives later through a callback.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "batchset":
                this.showBatchSetForm(args);
                break;
            case "clean":
                this.clean(args);
        }
    }

    /**
     * The answer to the "clean" confirmation is applied here; any result other than No clears the
     * selected rows.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "clean":
                this.cleanOrCancel(result);
                break;
        }
    }

    /**
     * The batch-set modal returns here under action id "batchset", with its values as a JSON
     * string.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "batchset":
                this.batchSetEntry(closedCallBackEvent);
                break;
        }
    }

    /**
     * A new record opened from a parent view that cached a body-system id takes that body system;
     * with no parent or no cached id, the field stays empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String modelId = parentView.getPageCache().get("CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            // The cached id may be a bracketed list, and only its first element is used; for
            // example, "[123, 456]" becomes "123".
            if( modelId.indexOf("[") != -1 ) {
                String[] modelIdArr = modelId.replace("[","").replace("]","").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("bodysys", modelId);
        }
    }

    /**
     * 复制赋值
     */
    private void setCopyValueIfNeed() {
        // Copy values are applied only when the parent cached a COPY_ID; otherwise the new record
        // keeps its defaults.
        DynamicObject dynamicObject = this.getFromCopy();
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        // COPY_PROP_MAP pairs an entry name with its properties; a blank entry name means the
        // properties are header fields and are copied directly.
        for (Map.Entry<String, List<String>> entry : ControlWayConfigProp.COPY_PROP_MAP.entrySet()) {
            String entityName = entry.getKey();
            List<String> propList = entry.getValue();
            if (StringUtils.isBlank(entityName)) {
                for (String prop : propList) {
                    this.getModel().setValue(prop, dynamicObject.get(prop));
                }
                continue;
            }
            // Row-level properties are written by index into the model's rows of the same entry.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
            // Values are copied by row position; model rows beyond the copy source's rows in this
            // entry keep their defaults.
            for (int i = 0; i < entryEntity.size() && i < dynamicObjectCollection.size(); i++) {
                for (String prop : propList) {
                    this.getModel().setValue(prop, dynamicObjectCollection.get(i).get(prop), i);
                }
            }

        }
    }

    /**
     * 获取复制源数据
     */
    private DynamicObject getFromCopy() {
        // Returns null when there is no parent view or no cached id.
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return null;
        }
        String id = parentView.getPageCache().get("COPY_ID");
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // The id is removed from the parent cache as soon as it is read, so the copy is applied
        // once and not to later new records opened from the same parent.
        parentView.getPageCache().put("COPY_ID", null);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "fpm_controlwayconfig");
        return dynamicObject;
    }

    /**
     * 编报类型变更后刷新期间控制策略
     */
    private void setPeriodStrategyComboIfNeed(PropertyChangedArgs e) {
        // Only the first change record is read; with none, the empty collection leads to options
        // without the detail-period strategy.
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObjectCollection newValue = new DynamicObjectCollection();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = (DynamicObjectCollection) changeData.getNewValue();
        }
        initPeriodStrategyCombo(newValue);
        // The strategy is reset to current control after any report-type change, because the
        // previous choice may no longer be among the options.
        this.getModel().setValue("periodstrategy", PeriodControlStrategyEnum.CURRENT_CONTROL.getValue());
    }

    /**
     * 初始化期间控制策略下拉项
     */
    private void initPeriodStrategyCombo(DynamicObjectCollection newValue) {
        // flag becomes true when at least one selected report type, loaded as fpm_orgreporttype
        // through each element's fbasedataid, has a non-empty orgreporttype value.
        boolean flag = false;
        if (!EmptyUtil.isEmpty(newValue)) {
            Object[] objectIds = newValue.stream().map(dynamicObject ->
                    dynamicObject.getDynamicObject("fbasedataid").getPkValue()).toArray();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objectIds,
                    EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));
            flag = Arrays.stream(dynamicObjects).filter(dynamicObject -> {
                return !EmptyUtil.isEmpty(dynamicObject.getString("orgreporttype"));
            }).findFirst().isPresent();
        }
        ComboEdit comboEdit = this.getControl("periodstrategy");
        PeriodControlStrategyEnum[] strategyEnums = PeriodControlStrategyEnum.values();
        List<ComboItem> comboItemList = new ArrayList<>(strategyEnums.length);
        for (PeriodControlStrategyEnum periodControlStrategyEnum : strategyEnums) {
            // Every strategy is listed except DETAIL_PERIOD_CONTROL, which is listed only when
            // flag is true; for example, with no report types selected the combo lacks the detail
            // option.
            if (flag || periodControlStrategyEnum != PeriodControlStrategyEnum.DETAIL_PERIOD_CONTROL) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(periodControlStrategyEnum.getValue());
                comboItem.setCaption(new LocaleString(periodControlStrategyEnum.getName().getDescription()));
                comboItemList.add(comboItem);
            }
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 禁用所有编辑项
     */
    private void disnableAll() {
        // Disables the header fields, the batch-set fields of every tree row, the reporting org of
        // every entryentity row and the editing buttons. Cell enabling is set row by row, so both
        // entries are walked.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        view.setEnable(Boolean.FALSE, "bodysys");
        view.setEnable(Boolean.FALSE, "name");
        view.setEnable(Boolean.FALSE, "reporttype");
        view.setEnable(Boolean.FALSE, "periodstrategy");
        view.setEnable(Boolean.FALSE, "unavailablewarn");
        view.setEnable(Boolean.FALSE, "comment");
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        // The batch-set field keys double as the editable columns of each tree row.
        String[] toArray = BATCH_SET_FIELD_MAP.keySet().toArray(new String[0]);
        for (int i = 0; i < entryEntity.size(); i++) {
            view.setEnable(Boolean.FALSE, i, toArray);
        }
        DynamicObjectCollection modelEntryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < modelEntryEntity.size(); i++) {
            view.setEnable(Boolean.FALSE, i, "entry_reportorg");
        }
        view.setEnable(Boolean.FALSE, "batchset", "clean");
        view.setEnable(Boolean.FALSE, "btn_add", "btn_del");
    }

    /**
     * Requires at least one selected tree row; otherwise a tip is shown and the operation is
     * cancelled. With a selection, only the confirmation is shown here, and cleanOrCancel does the
     * clearing.
     */
    private void clean(BeforeDoOperationEventArgs args) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (Objects.isNull((selectRows)) || selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条或多条记录进行清除", "ControlWayConfigEdit_1", "tmc-fpm-formplugin"));
            args.setCancel(true);
            return;
        }
        String detailMessage = ResManager.loadKDString("系统将所选记录的控制策略相关设置项进行清除，恢复到初始默认状态，请再次确认是否需要进行清除操作", "ControlWayConfigEdit_2", "tmc-fpm-formplugin");
        // The callback id "clean" matches the case handled in confirmCallBack.
        this.getView().showConfirm("", detailMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clean",this));
    }

    /**
     * Clears control intensity, detail control and detail-control basis on each selected row. The
     * selection is read when the answer arrives, not when the dialog opened.
     */
    private void cleanOrCancel(MessageBoxResult result) {
        if (MessageBoxResult.No.equals(result)) {
            return;
        }
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        IDataModel model = this.getModel();
        for (int i : selectRows) {
            model.setValue("entry_controlintensity", "", i);
            model.setValue("entry_detailcontrol", Boolean.FALSE, i);
            model.setValue("entry_detailcontrolbasis", "", i);
        }
    }

    /**
     * An empty return, such as the modal closing without a result, changes nothing; otherwise each
     * selected row receives the returned values through setStrategyConfigValue.
     */
    private void batchSetEntry(ClosedCallBackEvent closedCallBackEvent) {
        String jsonString = (String) closedCallBackEvent.getReturnData();
        if (EmptyUtil.isEmpty(jsonString)) {
            return;
        }
        // The JSON map is keyed by the values of BATCH_SET_FIELD_MAP; a key missing from it sets
        // null on that field.
        Map<Object,Object> resultMap = SerializationUtils.fromJsonString(jsonString, Map.class);
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        for (int selectIndex : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectIndex);
            this.setStrategyConfigValue(model,dynamicObject,selectIndex,resultMap);
        }
    }

    /**
     * Rows whose subject's flow equals BALANCE are left untouched: the check returns before the
     * first field is set, so none of the four fields change for them.
     */
    private void setStrategyConfigValue(IDataModel model, DynamicObject dynamicObject, int index,Map<Object,Object> resultMap) {
        DynamicObject subjectObj = dynamicObject.getDynamicObject("entry_subjectnumber");
        String subjectFlow = subjectObj.getString("flow");
        for (Map.Entry<String, String> entry : BATCH_SET_FIELD_MAP.entrySet()) {
            if (StringUtils.equals(subjectFlow, FlowEnum.BALANCE.getValue())) {
                return;
            }
            model.setValue(entry.getKey(), resultMap.get(entry.getValue()),index);
        }
    }

    /**
     * Refuses with a tip and cancels when no row is selected; the close callback id "batchset"
     * routes the modal's result to batchSetEntry.
     */
    private void showBatchSetForm(BeforeDoOperationEventArgs args) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (Objects.isNull((selectRows)) || selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条或多条记录进行批量设置", "ControlWayConfigEdit_6", "tmc-fpm-formplugin"));
            args.setCancel(true);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_batchset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "batchset"));
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
        // Without a body system a tip is shown and the form is not opened.
        if (Objects.isNull(bodySys)) {
            this.showBodySysNotification();
            return;
        }
        showParameter.getCustomParams().put("bodysys",bodySys.getPkValue());
        this.getView().showForm(showParameter);
    }

    /**
     * Expanding shows all nested rows and swaps the button pairs; formula-row and lock disabling
     * are applied again after updateView.
     */
    private void expandAll() {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("treeentryentity");
        this.getView().setVisible(false, "expandall", "expandalldes");
        this.getView().setVisible(true, "closeall", "closealldes");
        this.disableControlIntensityForFormula();
        this.disableIfNeed();
    }

    /**
     * Relocks the form only when afterBindData cached the read-only flag.
     */
    private void disableIfNeed(){
        String disable = getPageCache().get(DISABLE_VALUE_FOR_REFRESH);
        if (EmptyUtil.isEmpty(disable)) {
            return;
        }
        this.disnableAll();
    }

    /**
     * When needUpdateView is false, the tree is not collapsed or redrawn, which suits the moment
     * right after rows are regenerated; the buttons and disabling are still reset.
     */
    private void closeAll(boolean needUpdateView) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        if (needUpdateView) {
            treeEntryGrid.setCollapse(true);
            this.getView().updateView("treeentryentity");
        }
        this.disableControlIntensityForFormula();
        this.getView().setVisible(true, "expandall", "expandalldes");
        this.getView().setVisible(false, "closeall", "closealldes");
        this.disableIfNeed();
    }

    /**
     * Reads the comma-joined ids cached by cacheFormulaSubject: for example, "101,205" yields
     * {101, 205}, and each tree row whose subject id is in that set gets its control intensity
     * disabled. An empty cache means no formula subjects and does nothing.
     */
    private void disableControlIntensityForFormula() {
        String formulaSubject = getPageCache().get("FORMULA_SUBJECT");
        if (StringUtils.isEmpty(formulaSubject)) {
            return;
        }
        String[] split = formulaSubject.split(",");
        Set<Long> formulaIds = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            Long subjectId = (Long) dynamicObject.getDynamicObject("entry_subjectnumber").getPkValue();
            if (formulaIds.contains(subjectId)) {
                this.getView().setEnable(Boolean.FALSE, i, "entry_controlintensity");
            }
        }
    }

    /**
     * 选择体系
     */
    private void grabSubjectsByBodySys(PropertyChangedArgs propertyChangedArgs) {
        // Only the first change record is used; clearing the body system shows a tip and leaves
        // the existing rows as they are.
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        Object newValue = null;
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = changeData.getNewValue();
        }
        if (Objects.isNull(newValue)) {
            this.showBodySysNotification();
            return;
        }
        this.doGrabSubjectsByBodySys((DynamicObject) newValue);
    }

    /**
     * 显示体系为空Notification
     */
    private void showBodySysNotification() {
        this.getView().showTipNotification(
                ResManager.loadKDString("请先选择基本信息-体系。", "ControlWayConfigEdit_7",
                        "tmc-fpm-formplugin"));
    }

    /**
     * 根据体系抓取科目
     *
     * @param newValue 体系
     */
    private void doGrabSubjectsByBodySys(DynamicObject newValue) {
        // Order matters here. The basis combo is rebuilt, both entries are emptied, and the
        // subject rows are regenerated. Formula ids are cached before closeAll reads them. Report
        // type, strategy and reporting orgs are cleared because they belonged to the previous body
        // system.
        DynamicObject bodySysNewObject = newValue;
        Long bodySysPkValue = (Long) bodySysNewObject.getPkValue();
        initDetailControlBasis(bodySysPkValue);
        DynamicObject[] subjectsByBodySys = this.getSubjectsByBodySys(bodySysPkValue);
        IDataModel model = this.getModel();
        model.deleteEntryData("treeentryentity");
        model.deleteEntryData("entryentity");
        List<ControlWayConfigEdit.SubjectTree> subjectTreeList = this.convertToSubjectTree(Arrays.asList(subjectsByBodySys));
        this.setEntrySubjectsField(subjectTreeList);
        this.cacheFormulaSubject(subjectTreeList);
        this.cleanData();
        this.closeAll(false);
    }

    /**
     * Stores the ids of formula subjects plus all their ancestors as one comma-joined string under
     * FORMULA_SUBJECT; with none, the stored string is empty.
     */
    private void cacheFormulaSubject(List<SubjectTree> subjectTreeList) {
        Set<Long> formulaWaySubjectId = new HashSet<>(16);
        for (SubjectTree subjectTree : subjectTreeList) {
            this.hasFormulaWay(subjectTree, formulaWaySubjectId);
        }
        this.getPageCache().put("FORMULA_SUBJECT", formulaWaySubjectId.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }

    /**
     * 父节点的标志若存在公式计算,回传值为true.
     */
    private boolean hasFormulaWay(SubjectTree subjectTree, Set<Long> formulaWaySubjectId) {
        // Works depth-first. A node is recorded when its ways equal FORMULA_TERM or any descendant
        // is recorded, and that result is returned. For example, with root A, child B (formula)
        // and grandchild C, B is added, then A because B returned true.
        boolean flag = false;
        if (Objects.equals(subjectTree.getWays(), WaysEnum.FORMULA_TERM.getValue())) {
            formulaWaySubjectId.add(subjectTree.getId());
            flag = true;
        }
        List<ControlWayConfigEdit.SubjectTree> children = subjectTree.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return flag;
        }
        for (ControlWayConfigEdit.SubjectTree child : children) {
            boolean hasFormulaWay = hasFormulaWay(child, formulaWaySubjectId);
            // A set add that returns false only means the parent id was already recorded, and in
            // that case flag is already true.
            if (hasFormulaWay && formulaWaySubjectId.add(subjectTree.getId())) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 重新选择体系后清空一些数据值
     */
    private void cleanData() {
        // Resets values tied to the previous body system: report types, period strategy and each
        // row's reporting org.
        IDataModel model = this.getModel();
        model.setValue("reporttype", "");
        model.setValue("periodstrategy", null);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            model.setValue("entry_reportorg", "", i);
        }
    }

    /**
     * Builds the detail-control-basis combo from the body system's dimensions, skipping excluded
     * and METRIC types. Detail dimensions appear only when visible and not of AMOUNT or DATE
     * member type. A system that cannot be loaded yields an empty combo.
     */
    private void initDetailControlBasis(Long bodySysPkValue) {
        List<Dimension> listByBodySysId = this.getDimensionListByBodySysId(bodySysPkValue);
        ComboEdit detailControlBasis = this.getControl("entry_detailcontrolbasis");
        List<ComboItem> detailControlBasisComboItemList = new ArrayList<>(listByBodySysId.size());
        for (Dimension dimension : listByBodySysId) {
            DimensionType dimType = dimension.getDimType();
            if (RULE_OUT_DIMENSION_TYPE.contains(dimType) || dimType == DimensionType.METRIC) {
                continue;
            }
            if (dimType == DimensionType.DETAILDIM) {
                if (!dimension.isVisible()) {
                    continue;
                }
                MemberType memberType = dimension.getMemberType();
                if (memberType == MemberType.AMOUNT || memberType == MemberType.DATE) {
                    continue;
                }
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(dimension.getName()));
            // Items are valued "typeNumber#dimensionId" by getValue.
            comboItem.setValue(this.getValue(dimension));
            detailControlBasisComboItemList.add(comboItem);
        }
        detailControlBasis.setComboItems(detailControlBasisComboItemList);
    }

    /**
     * 下拉项取值：维度类型编码#维度ID，明细维度取明细维度类型编码
     */
    private String getValue(Dimension dimension) {
        // A detail dimension uses its detail-dimension type number, and any other dimension uses
        // its dimension type number; for example, a dimension with id 42 gives "<type number>#42".
        DimensionType dimType = dimension.getDimType();
        StringBuilder sb = new StringBuilder();
        if (DimensionType.DETAILDIM != dimType) {
            sb.append(dimType.getNumber()).append("#").append(dimension.getId());
        } else {
            sb.append(dimension.getDetailDimType().getNumber()).append("#").append(dimension.getId());
        }
        return sb.toString();
    }

    /**
     * Returns an empty list when the system cannot be loaded or has no dimensions, so callers can
     * iterate without null checks.
     */
    private List<Dimension> getDimensionListByBodySysId(Long bodySysPkValue) {
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(bodySysPkValue);
        List<Dimension> dimensionList;
        if (fundPlanSystem == null || CollectionUtils.isEmpty(dimensionList = fundPlanSystem.getDimList())) {
            dimensionList = new ArrayList<>(2);
        }
        return dimensionList;
    }

    /**
     * 将数据库数据转化为科目树
     */
    private List<ControlWayConfigEdit.SubjectTree> convertToSubjectTree(Collection<DynamicObject> subjectsByBodySys) {
        // Sorting by level means each parent's node is in the map before its children are read,
        // provided parents have lower levels. Roots with an empty parent id go to the result list,
        // and other nodes are appended to their parent's children. A subject whose parent id is
        // neither empty nor already mapped ends up in no list and gets no row.
        List<ControlWayConfigEdit.SubjectTree> subjectTreeList = new ArrayList<>(subjectsByBodySys.size());
        List<DynamicObject> dynamicObjectList = subjectsByBodySys.stream()
                .sorted(Comparator.comparing(ControlWayConfigEdit::getLevel)).collect(Collectors.toList());
        Map<Long, ControlWayConfigEdit.SubjectTree> subjectTreeMap = new HashMap<>(subjectsByBodySys.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            ControlWayConfigEdit.SubjectTree subjectTree = ControlWayConfigEdit.SubjectTree.getInstanceFormDynamicObject(dynamicObject);
            Long parentId = subjectTree.getParentId();
            if (EmptyUtil.isEmpty(parentId)) {
                subjectTreeList.add(subjectTree);
            }
            if (subjectTreeMap.containsKey(parentId)) {
                ControlWayConfigEdit.SubjectTree parentSubjectTree = subjectTreeMap.get(parentId);
                List<ControlWayConfigEdit.SubjectTree> children = parentSubjectTree.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    children = new ArrayList<>(4);
                    parentSubjectTree.setChildren(children);
                }
                children.add(subjectTree);
            }
            // Each node is registered after linking, so later, deeper subjects can find it.
            subjectTreeMap.put(subjectTree.getId(), subjectTree);
        }
        return subjectTreeList;
    }

    /**
     * 设置科目至实体行
     */
    private void setEntrySubjectsField(List<ControlWayConfigEdit.SubjectTree> subjectTreeList) {
        // Rows are created root by root, each followed by its subtree. If the data-changed state
        // was clean before, it is restored afterward, so generating rows alone does not mark the
        // form as modified.
        IDataModel model = this.getModel();
        boolean dataChanged = model.getDataChanged();
        for (ControlWayConfigEdit.SubjectTree subjectTree : subjectTreeList) {
            int newEntryRow = model.createNewEntryRow("treeentryentity");
            this.setValue(model, subjectTree, newEntryRow);
            List<ControlWayConfigEdit.SubjectTree> children = subjectTree.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                this.createChildrenEntryAndSet(children, newEntryRow);
            }
        }
        if (!dataChanged) {
            model.setDataChanged(false);
        }
    }

    /**
     * 递归生成一棵树形的行
     */
    private void createChildrenEntryAndSet(List<ControlWayConfigEdit.SubjectTree> children, int parentIndex) {
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        IDataModel model = this.getModel();
        for (ControlWayConfigEdit.SubjectTree subjectTree : children) {
            // insertEntryRow under parentIndex creates a child row of that row, and the returned
            // index becomes the parent for the next level.
            int insertEntryRow = model.insertEntryRow("treeentryentity", parentIndex);
            this.setValue(model, subjectTree, insertEntryRow);
            List<ControlWayConfigEdit.SubjectTree> childList = subjectTree.getChildren();
            if (CollectionUtils.isNotEmpty(childList)) {
                this.createChildrenEntryAndSet(childList, insertEntryRow);
            }
        }
    }

    /**
     * Only subject and flow are set; the strategy fields keep their defaults until copy or batch
     * setting fills them.
     */
    private void setValue(IDataModel model, ControlWayConfigEdit.SubjectTree subjectTree, int newEntryRow) {
        TmcViewInputHelper.setValWithoutDataChanged
                (model, "entry_subjectnumber", subjectTree.getId(), newEntryRow);
        TmcViewInputHelper.setValWithoutDataChanged
                (model, "entry_subjectflow", subjectTree.getFlow(), newEntryRow);
    }

    private DynamicObject[] getSubjectsByBodySys(Long bodySysPkValue) {
        // Loads enabled members of the subject dimension type in the given body system, with the
        // fields SubjectTree needs, including parent and ways.
        String selectFields = String.join(",", "id", "number", "name", "level", "flow", "parent", "ways");
        QFilter qFilter = new QFilter("bodysysmanage", "=", bodySysPkValue)
                .and("dimtype", "=", DimensionType.SUBJECTS.getNumber())
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_membersubject",
                selectFields, new QFilter[]{qFilter});
        return dynamicObjects;
    }

    /**
     * Sort key used by convertToSubjectTree.
     */
    private static int getLevel(DynamicObject dynamicObject) {
        return dynamicObject.getInt("level");
    }

    private void initF7() {
        this.bodySysF7Model();
        this.reportTypeF7Model();
        this.reportOrgModel();
    }

    /**
     * Reporting-org picker: it is blocked with a tip until a body system is chosen, and otherwise
     * filtered by getqFilter.
     */
    private void reportOrgModel() {
        BasedataEdit modelBE = this.getControl("entry_reportorg");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                this.showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter[] qFilterArr = this.getqFilter(bodySys);
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilterArr));
            showParameter.setCaption(ResManager.loadKDString("编报主体",
                    "ControlWayConfigEdit_8", "tmc-fpm-formplugin"));
        });
    }

    /**
     * If the current user passes the auth filter for this body system, the picker shows only
     * enabled ORG members of it. The and call extends the auth filter itself.
     */
    private QFilter[] getqFilter(DynamicObject bodySys) {
        QFilter authQFilter = ModelHelper.getAuthQFilter();
        authQFilter.and(new QFilter("id", "=", bodySys.getPkValue()));
        if (QueryServiceHelper.exists("fpm_bodysysmanage",
                new QFilter[]{authQFilter})) {
            QFilter qFilter = new QFilter("bodysystem",
                    "=", bodySys.getPkValue())
                    .and(new QFilter("enable","=","1"))
                    .and(new QFilter("dimtype", "=",
                            DimensionType.ORG.getNumber()));
            return new QFilter[]{qFilter};
        }
        // Otherwise, authorized org ids from TmcOrgDataHelper, gathered for each usermanage entry,
        // are flattened into one list. Members are shown when their caporg or relcaporg is in that
        // list or they belong to this body system, limited to enabled ORG members.
        DynamicObject bodySysObj = BusinessDataServiceHelper.loadSingle(bodySys.getPkValue(),
                "fpm_bodysysmanage");
        DynamicObjectCollection dynamicObjectCollection = bodySysObj.getDynamicObjectCollection("usermanage");
        List<Object> userIdList = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getPkValue())
                .collect(Collectors.toList());
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgList = userIdList.stream()
                .map(userObjId -> {
                    List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId
                            (RequestContext.get().getCurrUserId(), appId, "fpm_controlwayconfig",
                                    "47150e89000000ac");
                    return authorizedBankOrgId;
                })
                .flatMap(Collection::stream).collect(Collectors.toList());
        QFilter qFilter = new QFilter("caporg", "in", authOrgList)
                .or("relcaporg", "in", authOrgList)
                .or("bodysystem", "=", bodySys.getPkValue());
        QFilter orgFilter = new QFilter("dimtype", "=", DimensionType.ORG.getNumber())
                .and("enable", "=", "1");
        return new QFilter[]{qFilter,orgFilter};
    }

    /**
     * Report-type picker: it is blocked until a body system is chosen. It then shows enabled
     * report types listed in the body system's applyrereportentry rows whose rereporttypestatus is
     * "enable".
     */
    private void reportTypeF7Model() {
        BasedataEdit modelBE = this.getControl("reporttype");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                this.showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            bodySys = BusinessDataServiceHelper.loadSingle(bodySys.getPkValue(),
                    EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
            DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
            List<Object> objectList = dynamicObjectCollection.stream()
                    .filter(dynamicObject -> StringUtils.equals("enable",
                            dynamicObject.getString("rereporttypestatus")))
                    .map(dynamicObject -> dynamicObject.get("rerporttype.id"))
                    .collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", objectList).and(new QFilter("enable", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Body-system picker: it shows body systems that pass the auth filter or, alternatively,
     * enabled body systems owning an ORG member whose caporg or relcaporg is among the current
     * user's authorized orgs.
     */
    private void bodySysF7Model() {
        BasedataEdit modelBE = this.getControl("bodysys");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId
                    (RequestContext.get().getCurrUserId(), appId, "fpm_controlwayconfig",
                            "47150e89000000ac");
            QFilter qFilter = new QFilter("caporg", "in", authOrgList)
                    .or("relcaporg", "in", authOrgList);
            QFilter orgFilter = new QFilter("dimtype",
                    "=", DimensionType.ORG.getNumber());
            DynamicObject[] load = BusinessDataServiceHelper.load("fpm_member",
                    "bodysystem", new QFilter[]{orgFilter, qFilter});
            List<Object> bodySysIdList = Arrays.stream(load).map(dynamicObject ->
                            dynamicObject.getDynamicObject("bodysystem"))
                    .filter(dynamicObject -> Objects.nonNull(dynamicObject))
                    .map(dynamicObject -> dynamicObject.getPkValue())
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", bodySysIdList)
                    .and(new QFilter("enable", "=", "1"));
            authQFilter.or(filter);
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * Tree node for one subject; children stays null until a first child is attached.
     */
    static class SubjectTree {
        // 主键
        private Long id;
        // 父级ID
        private Long parentId;
        // 编号
        private String number;
        // 名称
        private String name;
        // 层级
        private int level;
        // 方向
        private String flow;
        // 子级
        private List<ControlWayConfigEdit.SubjectTree> children;
        // 标记
        private String ways;

        public SubjectTree() {

        }

        public SubjectTree(Long id, Long parentId, String number, String name, Integer level, String flow, String ways) {
            this.id = id;
            this.parentId = parentId;
            this.number = number;
            this.name = name;
            this.level = level;
            this.flow = flow;
            this.ways = ways;
        }

        /**
         * Builds a node from a loaded subject; a subject without a parent gets parentId 0.
         */
        public static ControlWayConfigEdit.SubjectTree getInstanceFormDynamicObject(DynamicObject dynamicObject) {
            DynamicObject parentObject = dynamicObject.getDynamicObject("parent");
            Long id = (Long) dynamicObject.getPkValue();
            Long parentId = 0L;
            if (Objects.nonNull(parentObject)) {
                parentId = (Long) parentObject.getPkValue();
            }
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            int level = dynamicObject.getInt("level");
            String flow = dynamicObject.getString("flow");
            String ways = dynamicObject.getString("ways");
            return new ControlWayConfigEdit.SubjectTree(id, parentId, number, name, level, flow, ways);
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public List<ControlWayConfigEdit.SubjectTree> getChildren() {
            return children;
        }

        public void setChildren(List<ControlWayConfigEdit.SubjectTree> children) {
            this.children = children;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getFlow() {
            return flow;
        }

        public void setFlow(String flow) {
            this.flow = flow;
        }

        public String getWays() {
            return ways;
        }

        public void setWays(String ways) {
            this.ways = ways;
        }
    }
}
