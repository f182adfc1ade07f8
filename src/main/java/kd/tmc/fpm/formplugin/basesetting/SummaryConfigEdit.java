/*
 * Drives the edit form of a summary configuration. On binding, it loads the enabled organization
 * members of the chosen body system and lays them out as a tree of entry rows. It lets the user
 * pick a currency mapping case for one row, or for several selected rows at once, through modal
 * child forms. Those forms report back through closedCallBack, keyed by the action ids given to
 * their CloseCallBack. Two page cache flags carry state between events: one marks a saved, enabled
 * record so the lock stays on, and the other tells propertyChanged that a case change came from a
 * callback rather than from the user clearing the field.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fpm.common.bean.CurrencyMapConfig;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.SummaryConfigProp;
import kd.tmc.fpm.formplugin.domain.BaseMemberTree;
import kd.tmc.fpm.formplugin.helper.F7ListenerHelper;

import org.apache.commons.collections.CollectionUtils;

public class SummaryConfigEdit extends TmcBaseDataEdit {

    /**
     * Page cache key whose presence means the loaded record is saved and enabled; while it is
     * present, disableIfNeed leaves needlock as afterBindData set it.
     */
    private static final String DISABLE_VALUE_FOR_REFRESH = "DISABLE_VALUE_FOR_REFRESH";

    /**
     * Page cache key that setCurrencyMapCase sets just before writing sum_currencymapcase, so the
     * property change this causes is not treated as the user clearing the case.
     */
    private static final String PROPERTY_CHANGE_IS_FROM_CALL_BACK = "PROPERTY_CHANGE_IS_FROM_CALL_BACK";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The case field is a click target because choosing it opens the mapping form rather than
        // a normal value picker.
        this.addClickListeners(new String[]{"expandall", "expandalldes", "closeall", "closealldes", "sum_currencymapcase"});
        this.addItemClickListeners(new String[]{"batchset"});
        initF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // The list plugin fills this key from its body system filter; it is read from the
            // parent's page cache, so it only has a value when the opener stored it.
            String modelId = parentView.getPageCache().get("SUMMARY_CONFIG_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            // 值为[...]格式时，取第一个
            if (modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            this.getModel().setValue("bodysys", modelId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tree starts collapsed, so only the expand buttons are shown at first.
        this.getView().setVisible(false, new String[]{"closeall", "closealldes"});
        // 新增的时候要拉取机构展示
        IDataModel model = this.getModel();
        Object value = model.getValue("bodysys");
        if (Objects.isNull(value)) {
            return;
        }
        DynamicObject bodySys = (DynamicObject) value;
        String enable = (String) model.getValue("enable");
        String number = (String) model.getValue("number");
        QFilter qFilter = new QFilter("number", "=", number);
        // Whether the record is new is decided by looking up a saved fpm_summaryconfig with the
        // same number, not by the form status.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_summaryconfig", "id", new QFilter[]{qFilter});
        boolean isNew = EmptyUtil.isEmpty(dynamicObjects);
        // 查不到已保存的记录，则处于新增状态
        if (isNew) {
            // 构建新的报表组织节点分录
            doGrabReportOrgByBodySys(bodySys);
        }
        // 新增状态是没有启用状态的，所以这个先放在isNew判断后面
        if (!isNew && StringUtils.equals(enable, "1")){
            // 已启用
            this.getPageCache().put(DISABLE_VALUE_FOR_REFRESH, DISABLE_VALUE_FOR_REFRESH);
            // needlock is set without marking the model dirty, so opening a saved record does not
            // prompt for saving; showCurrencyMapConfigForm reads it to open the mapping form
            // read-only.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "needlock", true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        // Only the case field gets extra handling here; every other property change goes to the
        // base class alone.
        switch (property.getName()) {
            case "sum_currencymapcase":
                cleanCaseIfNeed(args);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "expandall":
            case "expandalldes":
                expandAll();
                break;
            case "closeall":
            case "closealldes":
                // Passing true collapses and redraws the grid; the build in
                // doGrabReportOrgByBodySys passes false and only resets the buttons.
                closeAll(true);
                break;
            case "sum_currencymapcase":
                showCurrencyMapConfigForm();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey){
            case "batchset":
                // showBatchSetForm cancels the operation when no rows are selected.
                showBatchSetForm(args);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (Objects.isNull(operationResult) || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                // Refreshing after a successful save rebinds the form, so afterBindData runs the
                // saved and enabled check again and sets the lock from the stored state.
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // These action ids match the ones given to CloseCallBack in showBatchSetForm and
        // showCurrencyMapConfigForm.
        switch (actionId){
            case "batchset":
                batchSetEntry(closedCallBackEvent);
                break;
            case "sum_currencymapcase":
                setCurrencyMapCase(closedCallBackEvent.getReturnData());
                break;
        }
    }

    private void cleanCaseIfNeed(PropertyChangedArgs args) {
        if (Objects.equals(getView().getPageCache().get(PROPERTY_CHANGE_IS_FROM_CALL_BACK), PROPERTY_CHANGE_IS_FROM_CALL_BACK)) {
            // 此属性，是从选择回调中来，所以不需要处理。
            getView().getPageCache().remove(PROPERTY_CHANGE_IS_FROM_CALL_BACK);
            return;
        }
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change is read; the row it applies to is taken as the current row of the
        // tree entry.
        ChangeData changeData = changeSet[0];
        String newValue = (String) changeData.getNewValue();
        // A chosen case always comes through the callback path, so only a cleared field needs work
        // here.
        if (EmptyUtil.isNoEmpty(newValue)) {
            return;
        }
        // 否则是清空
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("treeentryentity");
        // Clearing the display text also clears the row's stored JSON, so the next opening of the
        // mapping form starts from a fresh config.
        getModel().setValue("sum_currencymapcasereal_tag", "", entryCurrentRowIndex);
    }

    private void showCurrencyMapConfigForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_currencymapconfig");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject dynamicObject = dataEntity.getDynamicObject("bodysys");
        // A mapping config is built from the body system's primary key, so without a body system
        // the user is told and no form opens.
        if (Objects.isNull(dynamicObject)) {
            this.showBodySysNotification();
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        DynamicObject entry = dynamicObjectCollection.get(entryCurrentRowIndex);
        String currencyMapConfigJson = entry.getString("sum_currencymapcasereal_tag");
        // When the display field is empty, any stored JSON is ignored and a new CurrencyMapConfig
        // is built for the body system; otherwise the row's saved JSON is passed so the form shows
        // the current setting.
        if (StringUtils.isEmpty(entry.getString("sum_currencymapcase"))) {
            CurrencyMapConfig currencyMapConfig = new CurrencyMapConfig((Long) dynamicObject.getPkValue());
            currencyMapConfigJson = SerializationUtils.toJsonString(currencyMapConfig);
        }
        formShowParameter.setCustomParam("CURRENCY_MAP_CONFIG", currencyMapConfigJson);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "sum_currencymapcase"));
        // 已锁定时仍然打开界面，便于查看如何设置，但以查看状态打开
        Boolean needLock = (Boolean) this.getModel().getValue("needlock");
        // needlock may be unset, so a null value counts as unlocked.
        if (needLock != null && needLock ) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(formShowParameter);
    }

    private void setCurrencyMapCase(Object returnData) {
        // Closing the form without data gives a non-string return value, and the row is then left
        // unchanged.
        if (!String.class.isInstance(returnData)) {
            return;
        }
        String currencyMapConfigJson = (String) returnData;
        CurrencyMapConfig currencyMapConfig = SerializationUtils.fromJsonString(currencyMapConfigJson, CurrencyMapConfig.class);
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // The flag must be set before the setValue call below, because that call fires
        // propertyChanged, and cleanCaseIfNeed checks the flag there.
        this.getView().getPageCache().put(PROPERTY_CHANGE_IS_FROM_CALL_BACK, PROPERTY_CHANGE_IS_FROM_CALL_BACK);
        // The display text joins number and name with a colon, for example number "C01" and name
        // "RMB" give "C01:RMB"; the full JSON goes into the hidden tag field.
        this.getModel().setValue("sum_currencymapcase", String.join(":", currencyMapConfig.getNumber(), currencyMapConfig.getName()), entryCurrentRowIndex);
        this.getModel().setValue("sum_currencymapcasereal_tag", currencyMapConfigJson, entryCurrentRowIndex);
    }

    private void batchSetEntry(ClosedCallBackEvent closedCallBackEvent) {
        String jsonString = (String) closedCallBackEvent.getReturnData();
        // An empty return means the batch form closed without confirming.
        if (EmptyUtil.isEmpty(jsonString)) {
            return;
        }
        Map<Object, Object> resultMap = SerializationUtils.fromJsonString(jsonString, Map.class);
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // Selected row indexes are used directly as positions in the entry collection.
        int[] selectRows = treeEntryGrid.getSelectRows();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        for (int selectIndex : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectIndex);
            setSummaryConfigValue(model, dynamicObject, selectIndex, resultMap);
        }
    }

    private void setSummaryConfigValue(IDataModel model, DynamicObject dynamicObject, int index, Map<Object, Object> resultMap) {
        DynamicObject orgObj = dynamicObject.getDynamicObject("sum_reportorg");
        boolean isLeaf = orgObj.getBoolean("isleaf");
        // For a key k, the row field written is sum_k, and it gets the map value stored under k; a
        // key missing from the map writes null.
        for (Map.Entry<String, Boolean> entry : SummaryConfigProp.BATCH_SET_FIELDS_FOR_LEAF.entrySet()) {
            String prop = String.join("_", "sum", entry.getKey());
            // 如果是非末级，对于不可设置的字段直接跳过不进行设值
            if (!isLeaf && entry.getValue()) {
                model.setValue(prop, resultMap.get(entry.getKey()), index);
            }
        }
    }

    private void showBatchSetForm(BeforeDoOperationEventArgs args) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条或多条记录进行批量设置", "SummaryConfigEdit_1", "tmc-fpm-formplugin"));
            // Cancelling stops the batchset operation, so the batch form does not open.
            args.setCancel(true);
            return;
        }
        DynamicObject bodySys = this.getModel().getDataEntity().getDynamicObject("bodysys");
        if (Objects.isNull(bodySys)) {
            showBodySysNotification();
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_summaryconfigbatchset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The body system's primary key is passed on, so the batch form can build mapping configs
        // for the same system.
        showParameter.setCustomParam("bodysysid", bodySys.getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "batchset"));
        this.getView().showForm(showParameter);
    }

    private void doGrabReportOrgByBodySys(DynamicObject newValue) {
        DynamicObject bodySysNewObject = newValue;
        Long bodySysPkValue = (Long) bodySysNewObject.getPkValue();
        // 先查询出所有上报业务组织，并生成树结构数据
        DynamicObject[] reportOrgByBodySys = getReportOrgByBodySys(bodySysPkValue);
        IDataModel model = getModel();
        // 非体系类型的清空即可，上报业务组织是固定的
        model.deleteEntryData("treeentryentity");
        List<BaseMemberTree> baseMemberTreeList = BaseMemberTree.convertToBaseMemberTree(Arrays.asList(reportOrgByBodySys));
        setEntryReportOrgField(baseMemberTreeList);
        // Called with false so the grid is not redrawn; it still resets the button visibility and
        // clears needlock unless the enabled flag is set.
        closeAll(false);
    }

    private void expandAll() {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("treeentryentity");
        this.getView().setVisible(false, "expandall", "expandalldes");
        this.getView().setVisible(true, "closeall", "closealldes");
        disableIfNeed();
    }

    private void closeAll(boolean needUpdateView) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        if (needUpdateView) {
            treeEntryGrid.setCollapse(true);
            this.getView().updateView("treeentryentity");
        }
        this.getView().setVisible(true, "expandall", "expandalldes");
        this.getView().setVisible(false, "closeall", "closealldes");
        disableIfNeed();
    }

    private void disableIfNeed() {
        // 未启用时，取消锁定
        String disable = this.getPageCache().get(DISABLE_VALUE_FOR_REFRESH);
        // Without the enabled flag, the lock is always cleared; with the flag, needlock keeps the
        // value afterBindData gave it.
        if (EmptyUtil.isEmpty(disable)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "needlock", false);
            return;
        }
    }

    private DynamicObject[] getReportOrgByBodySys(Long bodySysPkValue) {
        // 体系为常用上报业务组织，而不是成员，所以要查找成员
        String selectFields = String.join(",", "id", "number", "name", "level", "parent", "isleaf");
        // Loads only enabled members of the organization dimension in this body system, with the
        // fields needed to build the tree.
        QFilter qFilter = new QFilter("bodysystem", "=", bodySysPkValue)
                .and("dimtype", "=", DimsionEnums.ORG.getNumber())
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{qFilter});
        return dynamicObjects;
    }

    private void setEntryReportOrgField(List<BaseMemberTree> baseMemberTreeList) {
        // 数据变更的时候，也会触发更多的处理，所以下面的代码的目的不是为了触发提醒是否保存，只是进行复制而已
        IDataModel model = getModel();
        // The earlier dirty state is saved so that filling the rows does not leave the model
        // dirty; a model that was already dirty stays dirty.
        boolean dataChanged = model.getDataChanged();
        for (BaseMemberTree baseMemberTree : baseMemberTreeList) {
            // Root nodes are appended as new rows; their children are inserted under them by
            // createChildrenEntryAndSet.
            int newEntryRow = model.createNewEntryRow("treeentryentity");
            setValue(model, baseMemberTree, newEntryRow);
            // 孩子树结构，还是要进行递归的
            List<BaseMemberTree> children = baseMemberTree.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                createChildrenEntryAndSet(children, newEntryRow);
            }
        }
        if(!dataChanged){
            model.setDataChanged(false);
        }
    }

    private void createChildrenEntryAndSet(List<BaseMemberTree> children, int parentIndex) {
        // 至少有一个
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        // 在父节点分录下插入子节点分录
        IDataModel model = getModel();
        for (BaseMemberTree baseMemberTree : children) {
            // Inserting with the parent's index places the row as a child of that row, and the
            // recursion nests grandchildren under the new row in the same way.
            int insertEntryRow = model.insertEntryRow("treeentryentity", parentIndex);
            setValue(model, baseMemberTree, insertEntryRow);
            List<BaseMemberTree> childList = baseMemberTree.getChildren();
            // 孩子树结构，还是要进行递归的
            if (CollectionUtils.isNotEmpty(childList)) {
                createChildrenEntryAndSet(childList, insertEntryRow);
            }
        }
    }

    private void setValue(IDataModel model, BaseMemberTree baseMemberTree, int newEntryRow) {
        // Only the organization reference is written for each row, and without firing a data
        // change.
        TmcViewInputHelper.setValWithoutDataChanged(model, "sum_reportorg", baseMemberTree.getId(), newEntryRow);
    }

    private void initF7() {
        for (String field : SummaryConfigProp.F7_FIELDS) {
            BasedataEdit basedataEdit = this.getControl(field);
            // Every field listed in F7_FIELDS gets the same kind of before-select listener, built
            // from this form's model and view.
            basedataEdit.addBeforeF7SelectListener(F7ListenerHelper.sumPlanBeforeF7SelectListener(this.getModel(), this.getView()));
        }
    }

    private void showBodySysNotification() {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-体系。", "SummaryConfigEdit_2", "tmc-fpm-formplugin"));
    }
}
