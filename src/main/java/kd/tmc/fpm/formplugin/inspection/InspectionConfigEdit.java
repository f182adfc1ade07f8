/*
 * Backs the edit form of a data inspection configuration. On creation it fills the header, and it
 * keeps the entry_preoccupation and entry_actualoccupation rows in line with the body system's
 * execute-time record and its match rules. Most paths start from getExecTime, which loads the
 * fpm_executetime record for the selected bodysys. afterBindData and a change of inspectionscope
 * pass that record to initInspectRuleConfig, which rebuilds both entries on a new record through
 * getMatchRuleByBizObj and getLinkActBillsByBizObj. Clicking one of six condition fields opens the
 * fpm_abnormal_condition modal with data held in the page cache, and closedCallBack writes the
 * returned JSON back into the row. Before save, checkBeforeSave turns enable off when a
 * conflicting enabled configuration exists.
 */
package kd.tmc.fpm.formplugin.inspection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fpm.common.enums.InspectionRuleConditionEnum;
import kd.tmc.fpm.common.enums.InspectionScopeEnum;
import kd.tmc.fpm.common.enums.InspectionTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.property.ExecuteTimeProp;
import kd.tmc.fpm.common.property.InspectionConfigProp;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 数据检查配置编辑界面 <br>
 */
public class InspectionConfigEdit extends TmcBaseDataEdit {

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters here: bodysys is copied from the parent view first and the type combo is
        // cut to one item. Only then is the scope combo rebuilt from the type value, and the info
        // text derived from type plus scope.
        getSystemIdFromParent();
        resetInspectionType();
        changeInspectionScopeDownBox();
        changeInspectionInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // setButtonVisible runs before lockFieldIfPreset because setFieldEnable(true) re-enables
        // name, inspectiontype, inspectionscope and handletype; the later call disables them again
        // on system-preset records.
        setButtonVisible();
        lockFieldIfPreset();
        // The execute-time record is loaded once here and shared by both fills, so both work from
        // the same configuration.
        DynamicObject execTime = getExecTime();
        fillEntryIfNeed(execTime);
        initInspectRuleConfig(execTime);

        // The fills above change row objects directly rather than through setValue, so both grids
        // are redrawn here.
        getView().updateView("entry_preoccupation");
        getView().updateView("entry_actualoccupation");

    }

    /**
     * Recomputes entry_preocp_linkactbill on each pre-occupation row that has a bill, using the
     * given execute-time record. Rows without a bill are left as they are, and nothing changes
     * when there is no execute-time record.
     */
    private void fillEntryIfNeed(DynamicObject execTime) {

        if (execTime == null) {
            return;
        }

        DynamicObjectCollection preOccupyEntryEntity =
                getModel().getEntryEntity("entry_preoccupation");

        if (CollectionUtils.isNotEmpty(preOccupyEntryEntity)) {
            for (DynamicObject dynamicObject : preOccupyEntryEntity) {
                DynamicObject billObj = dynamicObject
                        .getDynamicObject("entry_preocp_obj");

                if (billObj != null) {
                    dynamicObject.set("entry_preocp_linkactbill",
                            getLinkActBillsByBizObj(billObj, execTime));
                }
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the six condition fields are routed through beforeClick to
        // showAbnormalConditionConfigForm; btn_queryexectime is registered in the same call.
        addClickListeners("entry_preocp_ispcnclpre",
                "entry_preocp_inspectpre",
                "entry_preocp_isprlspre", "entry_actocp_inspectact",
                "entry_actocp_ispcnclact", "entry_actocp_isprlsact",
                "btn_queryexectime");
        addItemClickListeners("tbmain");
        // Called during registration so that both F7 listeners exist before any selection can
        // happen.
        initF7();
    }

    private void initF7() {
        initPreoccupationBillF7Model();
        initActualOccupationBillF7Model();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the queryexectime operation has follow-up work, and it runs after the operation has
        // completed.
        switch (operateKey) {
            case "queryexectime":
                queryAndShowExecTime();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Each of the six condition keys opens the modal condition editor for the current row of
        // its own entry.
        switch (key) {
            case "entry_preocp_inspectpre":
            case "entry_preocp_ispcnclpre":
            case "entry_preocp_isprlspre":
            case "entry_actocp_inspectact":
            case "entry_actocp_ispcnclact":
            case "entry_actocp_isprlsact":
                showAbnormalConditionConfigForm(key);
                break;
            default:
                break;
        }
    }

    private void queryAndShowExecTime() {

        // Opens the body system's execute-time record read-only in a new main tab. It shows a tip
        // instead when no record exists, which includes the case of no bodysys, because
        // getExecTime then returns null.
        DynamicObject execTime = getExecTime();
        if (execTime == null) {
            getView().showTipNotification(ResManager.loadKDString("当前体系不存在控制执行时机配置记录。",
                    "InspectionConfigEdit_3", "tmc-fpm-formplugin"));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setFormId("fpm_executetime");
        showParameter.setPkId(execTime.get("id"));
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("pageType", "view");
        getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        // Loaded before the switch on every property change, although only the inspectionscope and
        // entry_preocp_obj branches use it.
        DynamicObject execTime = getExecTime();
        switch (name) {
            case "inspectiontype":
                changeInspectionScopeDownBox();
                break;
            case "inspectionscope":
                // A scope change re-derives the info text. On a new record it also rebuilds both
                // entries from the execute-time configuration, which removes rows the user had
                // already added.
                changeInspectionInfo();
                initInspectRuleConfig(execTime);
                getView().updateView("entry_preoccupation");
                getView().updateView("entry_actualoccupation");
                break;
            case "entry_preocp_inspectpre":
            case "entry_preocp_ispcnclpre":
            case "entry_preocp_isprlspre":
            case "entry_actocp_inspectact":
            case "entry_actocp_ispcnclact":
            case "entry_actocp_isprlsact":
                // Clearing a condition field also clears its paired tag, so an old expression is
                // not kept behind an empty field.
                cleanTagIfEmpty(e);
                break;
            case "entry_actocp_obj":
                findMatchRule(e);
                break;
            case "entry_preocp_obj":
                // A pre-occupation bill needs both its match rule and its linked actual-occupation
                // bills, while an actual-occupation bill only needs the match rule.
                findMatchRule(e);
                findLinkActBill(e,execTime);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the linked actual-occupation bills of the newly chosen pre-occupation bill into the
     * current row. Clearing the bill, or having no execute-time record, clears the link field.
     */
    private void findLinkActBill(PropertyChangedArgs e, DynamicObject execTime) {

        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            // Only the first change is used, and the target row is the entry's current row rather
            // than a row taken from the change data.
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entry_preoccupation");
            if (newValue == null || execTime == null) {
                getModel().setValue("entry_preocp_linkactbill", null,
                        entryCurrentRowIndex);
            } else {
                DynamicObject billObj = (DynamicObject) newValue;
                getModel().setValue("entry_preocp_linkactbill",
                        getLinkActBillsByBizObj(billObj, execTime), entryCurrentRowIndex);
            }
        }
    }

    /**
     * Scans the execute-time entryentity rows for one whose entry_businessbill has the same number
     * as bizObj, and returns that row's entry_actualbusinessbill collection. The first match wins;
     * null comes back when nothing matches. For example, with rows for bills A and B and bizObj B,
     * the actual bills of row B are returned.
     */
    private DynamicObjectCollection getLinkActBillsByBizObj(DynamicObject bizObj, DynamicObject execTime) {

        DynamicObjectCollection execTimePreEntry = execTime
                .getDynamicObjectCollection("entryentity");

        for (DynamicObject entry : execTimePreEntry) {
            if (!EmptyUtil.isEmpty(entry) && !EmptyUtil.isEmpty(
                    entry.get("entry_businessbill"))) {
                if (Objects.equals(entry
                        .getDynamicObject("entry_businessbill").getString("number")
                        , bizObj.getString("number"))) {
                    return entry.getDynamicObjectCollection(
                            "entry_actualbusinessbill");
                }
            }
        }
        return null;
    }

    /**
     * 查找匹配规则
     */
    private void findMatchRule(PropertyChangedArgs e) {

        // The changed field name maps to its entry, and the entry maps to its match-rule and
        // link-entity fields, so one method serves both entry_preocp_obj and entry_actocp_obj.
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            String name = e.getProperty().getName();
            String entryName = InspectionConfigProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(name);
            String matchRuleProp = InspectionConfigProp.ENTRY_MATCH_RULE_MAP.get(entryName);
            String linkEntityProp = InspectionConfigProp.ENTRY_LINK_ENTITY_MAP.get(entryName);
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(entryName);
            // An emptied bill clears the row's match rule and sets the link-entity text to an
            // empty string.
            if (EmptyUtil.isEmpty(newValue)) {
                getModel().setValue(matchRuleProp, null, entryCurrentRowIndex);
                getModel().setValue(linkEntityProp, "", entryCurrentRowIndex);
            } else {
                DynamicObject billObj = (DynamicObject) newValue;
                String billNumber = billObj.getString("number");

                // When no rule exists for the bill, the row keeps whatever match rule and link
                // entity it had before.
                DynamicObject matchRuleByBizObj = getMatchRuleByBizObj(billObj);
                if (matchRuleByBizObj != null) {
                    //匹配业务实体
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
                    // The rule's linkentity value is used as a key into all entities of the bill's
                    // metadata, and that entity's display name is what the row shows.
                    Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
                    //设置匹配规则
                    getModel().setValue(matchRuleProp, matchRuleByBizObj, entryCurrentRowIndex);
                    //设置对应业务实体
                    getModel().setValue(linkEntityProp,
                            allEntities.get(matchRuleByBizObj.getString("linkentity")).getDisplayName(),
                            entryCurrentRowIndex);
                }
            }
        }
    }

    /**
     * Loads the fpm_matchrule records of the current bodysys for this bill number and returns the
     * first, or null when there are none. Because of the ordering below, an enabled rule modified
     * long ago beats a disabled one modified today, and between two enabled rules the newer wins.
     * bodysys must be set, because its primary key is read without a null check.
     */
    private DynamicObject getMatchRuleByBizObj(DynamicObject bizObj) {
        //根据体系查询匹配规则
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
        String billNumber = bizObj.getString("number");
        // 查询条件
        QFilter qFilter = new QFilter("bodysys", "=",
                bodySys.getPkValue()).and("businessbill", "=", billNumber);
        // 查询字段
        String selectFields = String.join(",", "id",
                "modifytime", "enable", "name", "number",
                "abnormalcondition", "linkentity");

        // 可用优先，再按更新时间最新排序
        String orderBy = "enable desc,modifytime desc";

        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(
                "fpm_matchrule", selectFields, new QFilter[]{qFilter}, orderBy);

        if (dynamicObjects.length == 0) {
            return null;
        } else {
            return dynamicObjects[0];
        }
    }

    /**
     * Clears the tag field paired with a condition field, found through OPERATOR_NAME_TAG_MAP, in
     * the current row of that field's entry. This happens only when the new value is empty; a
     * non-empty edit leaves the tag untouched.
     */
    private void cleanTagIfEmpty(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            String newValue = (String) changeData.getNewValue();
            if (EmptyUtil.isEmpty(newValue)) {
                String name = e.getProperty().getName();
                String tagProp = InspectionConfigProp.OPERATOR_NAME_TAG_MAP.get(name);
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(
                        InspectionConfigProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(name));
                getModel().setValue(tagProp, "", entryCurrentRowIndex);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // Action IDs come from the CloseCallBack built in showAbnormalConditionConfigForm, and
        // only the six condition keys are handled.
        switch (actionId) {
            case "entry_preocp_inspectpre":
            case "entry_preocp_ispcnclpre":
            case "entry_preocp_isprlspre":
            case "entry_actocp_inspectact":
            case "entry_actocp_ispcnclact":
            case "entry_actocp_isprlsact":
                receiveExpressionSet(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // Only save is checked. The check does not cancel the operation; it can only switch enable
        // off before the record is stored.
        switch (source.getOperateKey()) {
            case "save":
                checkBeforeSave();
                break;
            default:
                break;
        }
    }

    /**
     * Looks for other enabled configurations with the same bodysys, inspectiontype and
     * inspectionscope but a different number. If one exists and this record is enabled, it names
     * the conflict and sets enable to 0. Without a bodysys nothing is checked.
     */
    private void checkBeforeSave() {
        //根据体系查询同类型、同范围的可用配置
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
        if (bodySys == null) {
            return;
        }
        Object inspectType = getModel().getValue("inspectiontype");
        Object inspectScope = getModel().getValue("inspectionscope");
        Object number = getModel().getValue("number");

        // 查询条件
        QFilter qFilter = new QFilter("bodysys", "=",
                bodySys.getPkValue());
        qFilter.and(new QFilter("inspectiontype", "=", inspectType));
        qFilter.and(new QFilter("inspectionscope", "=", inspectScope));
        qFilter.and(new QFilter("enable", "=", "1"));
        // Excluding the record's own number keeps an existing record from matching itself when it
        // is saved again.
        qFilter.and(new QFilter("number", "!=", number));

        // 查询字段
        String selectFields = String.join(",", "id",
                "name", "number");

        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(
                "fpm_inspection_config", selectFields, new QFilter[]{qFilter});

        String enable = (String) getModel().getValue("enable");
        // When several conflicts exist, only the first loaded record is named in the message.
        if (Objects.nonNull(dynamicObjects) && dynamicObjects.length > 0 && "1".equals(enable)) {
            DynamicObject dynamicObject = dynamicObjects[0];
            InspectionTypeEnum inspectionTypeEnum = InspectionTypeEnum.getByValue((String) inspectType);
            InspectionScopeEnum inspectionScopeEnum = InspectionScopeEnum.getByValue((String) inspectScope);
            String detailMessage = String
                    .format(ResManager.loadKDString("新增保存记录状态将更新为“禁用”，原因本体系已存在可用状态的巡检类型为【%1$s】且检查范围为【%2$s】的数据巡检配置项【%3$s %4$s】。",
                            "InspectionConfigEdit_4", "tmc-fpm-formplugin"), inspectionTypeEnum.getName(),
                            inspectionScopeEnum.getName(), dynamicObject.getString("name"), dynamicObject.getString("number"));
            getView().showTipNotification(detailMessage);
            getModel().setValue("enable", "0");
        }
    }

    /**
     * Applies the JSON returned by the condition form to the current row of the entry mapped from
     * the action ID. An action ID without an entry, or a null return, changes nothing.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        String entryName = InspectionConfigProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(actionId);
        if (EmptyUtil.isEmpty(entryName)) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(entryName);
        String expression = (String) returnData;
        InspectionRuleConditionEnum conditionEnum = InspectionRuleConditionEnum.getByFieldName(actionId);
        // A blank return clears the real field, which shares its key with the cached field tree,
        // as well as the tag and description fields.
        if (StringUtils.isBlank(expression)) {
            getModel().setValue(conditionEnum.getRealField(), "", entryCurrentRowIndex);
            getModel().setValue(conditionEnum.getTagField(), "", entryCurrentRowIndex);
            getModel().setValue(conditionEnum.getField(), "", entryCurrentRowIndex);
        } else {
            // The tag keeps the raw JSON, while the condition field receives the CRCondition's
            // exprTran text, and only when that text is non-blank after trimming.
            getModel().setValue(conditionEnum.getTagField(), expression, entryCurrentRowIndex);
            CRCondition filterObj = SerializationUtils.fromJsonString(expression, CRCondition.class);
            String description = "";
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                description = filterObj.getExprTran();
            }
            boolean filterConditionEmpty = Objects.isNull(filterObj.getFilterCondition()) || CollectionUtils.isEmpty(filterObj.getFilterCondition().getFilterRow());
            boolean expressionEmpty = StringUtils.isEmpty(filterObj.getExpression());
            // If the parsed condition has neither filter rows nor an expression, the tag is
            // cleared again, so an empty condition is not stored even though non-blank JSON came
            // back; the description is still written.
            if (filterConditionEmpty && expressionEmpty) {
                getModel().setValue(conditionEnum.getTagField(), "", entryCurrentRowIndex);
            }
            // Descriptions over 1000 characters are cut to their first 999. For example, 1200
            // characters become 999, while exactly 1000 stay whole.
            if (description.length() > 1000) {
                description = description.substring(0, 999);
            }
            getModel().setValue(conditionEnum.getField(), description, entryCurrentRowIndex);
        }
    }

    /**
     * Copies the body system id from the parent view's page cache into bodysys. A plain id is used
     * as it is. A list-like value such as [101, 102] has its brackets removed and is split on
     * commas, and the first id, 101, is taken. Nothing happens without a parent view or a cached
     * value.
     */
    private void getSystemIdFromParent() {
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            String modelId = parentView.getPageCache().get("INSPECTION_CONFIG_MODEL_CACHE_KEY");
            if (modelId == null) {
                return;
            }
            if (modelId.contains("[")) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("bodysys", modelId);
        }
    }

    // 锁定字段
    private void lockFieldIfPreset() {
        // Preset records keep type, scope, handling type and name locked whatever the status.
        // systempreset must not be null here, because it is unboxed.
        Boolean isPreset = (Boolean) getModel().getValue("systempreset");
        if (isPreset) {
            getView().setEnable(false, "inspectionscope");
            getView().setEnable(false, "inspectiontype");
            getView().setEnable(false, "handletype");
            getView().setEnable(false, "name");
        }
    }

    /**
     * An enabled configuration is read-only unless the form is in ADDNEW status: save is hidden
     * and the fields, entries and entry buttons are disabled. A disabled one is always editable.
     * For example, opening an enabled record in EDIT status hides bar_save.
     */
    private void setButtonVisible() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 已启用的配置项，仅新增时可修改
        String enable = (String) getModel().getValue("enable");
        if ("1".equals(enable)) {
            getView().setVisible(status == OperationStatus.ADDNEW, "bar_save");
            setFieldEnable(status == OperationStatus.ADDNEW);
        } else {
            getView().setVisible(true, "bar_save");
            setFieldEnable(true);
        }
    }

    /**
     * Entry add and delete buttons, header fields and both entry grids are switched together, so
     * they always share one state.
     */
    private void setFieldEnable(boolean fieldEnable) {
        //按钮
        getView().setEnable(fieldEnable, "actual_add");
        getView().setEnable(fieldEnable, "pre_add");
        getView().setEnable(fieldEnable, "actual_del");
        getView().setEnable(fieldEnable, "pre_del");
        //基础信息
        getView().setEnable(fieldEnable, "inspectionscope");
        getView().setEnable(fieldEnable, "inspectiontype");
        getView().setEnable(fieldEnable, "handletype");
        getView().setEnable(fieldEnable, "name");
        getView().setEnable(fieldEnable, "comment");
        getView().setEnable(fieldEnable, "notifiedstaffs");
        //预占、实占分录
        getView().setEnable(fieldEnable, "entry_preoccupation");
        getView().setEnable(fieldEnable, "entry_actualoccupation");
    }

    /**
     * Limits the inspection type combo to the single EXEC_RECORD_INSPECTION option on new records.
     */
    private void resetInspectionType() {
        ComboEdit inspectType = (ComboEdit) getControl("inspectiontype");
        List<ComboItem> comboItemList = new ArrayList<>();
        comboItemList.add(new ComboItem(new LocaleString(InspectionTypeEnum.EXEC_RECORD_INSPECTION.getName()),
                InspectionTypeEnum.EXEC_RECORD_INSPECTION.getValue()));
        inspectType.setComboItems(comboItemList);
    }

    /**
     * Rebuilds the scope combo from the current type. EXEC_CONSISTENCY_INSPECTION offers only
     * REPORT_INSPECTION, EXEC_RECORD_INSPECTION offers only BILL_INSPECTION, and any other or null
     * type leaves the combo empty.
     */
    private void changeInspectionScopeDownBox() {
        Object inspectType = getModel().getValue("inspectiontype");
        List<ComboItem> comboItemList = new ArrayList<>();
        if (Objects.equals(inspectType, InspectionTypeEnum.EXEC_CONSISTENCY_INSPECTION.getValue())) {
            comboItemList.add(new ComboItem(new LocaleString(InspectionScopeEnum.REPORT_INSPECTION.getName()),
                    InspectionScopeEnum.REPORT_INSPECTION.getValue()));
        } else if (Objects.equals(inspectType, InspectionTypeEnum.EXEC_RECORD_INSPECTION.getValue())) {
            comboItemList.add(new ComboItem(new LocaleString(InspectionScopeEnum.BILL_INSPECTION.getName()),
                    InspectionScopeEnum.BILL_INSPECTION.getValue()));
        }
        ComboEdit inspectionScope = (ComboEdit) this.getControl("inspectionscope");
        inspectionScope.setComboItems(comboItemList);
    }

    /**
     * Sets inspectioninfo to the help text for the type and scope pair without firing change
     * events. A pair that matches no case writes null and clears the text, while a missing type or
     * scope leaves the old text in place.
     */
    private void changeInspectionInfo(){
        Object inspectType = getModel().getValue("inspectiontype");
        Object inspectScope = getModel().getValue("inspectionscope");
        if(Objects.isNull(inspectScope) || Objects.isNull(inspectType)){
            return ;
        }
        String info = null;
        if (Objects.equals(inspectType, InspectionTypeEnum.EXEC_RECORD_INSPECTION.getValue())) {
            if (Objects.equals(inspectScope, InspectionScopeEnum.BILL_INSPECTION.getValue())) {
                //业务单据巡检
                info = ResManager.loadKDString("检查符合条件的业务单据在资金计划中是否存在相关的预占、实占执行记录。"
                        , "InspectionConfigEdit_0", "tmc-fpm-formplugin");
            } else if (Objects.equals(inspectScope, InspectionScopeEnum.BILL_NOT_EXIST.getValue())) {
                //业务单据已删除，而关联预占、实占执行记录未释放。
                info = ResManager.loadKDString("业务单据已被删除，而关联执行记录仍存在未释放的预占或实占额度。"
                        , "InspectionConfigEdit_1", "tmc-fpm-formplugin");
            }
        } else if (Objects.equals(inspectType, InspectionTypeEnum.EXEC_CONSISTENCY_INSPECTION.getValue())
                && Objects.equals(inspectScope, InspectionScopeEnum.REPORT_INSPECTION.getValue())) {
            //1、按照维度组合检查执行记录累计执行额度与计划表内的预占、实际执行数是否有差异；
            //2、检查上级计划科目、上级汇总层级中的实占和预占数据是否与下级累加相等。
            info = ResManager.loadKDString("1、按照维度组合检查执行记录累计执行额度与计划表内的预占、实际执行数是否有差异；" +
                    "2、检查上级计划科目、上级汇总层级中的实占和预占数据是否与下级累加相等。"
                    , "InspectionConfigEdit_2", "tmc-fpm-formplugin");
        }
        TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                "inspectioninfo", info);
    }


    /**
     * 初始化匹配规则
     */
    private void initInspectRuleConfig(DynamicObject execTime) {

        // Runs only when there is an execute-time record, the form is in ADDNEW status, and the
        // type is EXEC_RECORD_INSPECTION with BILL_INSPECTION scope. In every other case the
        // existing entry rows are kept.
        if (execTime == null) {
            return;
        }
        OperationStatus status = getView().getFormShowParameter().getStatus();
        //仅新增时自动填充
        if (status != OperationStatus.ADDNEW) {
            return;
        }

        Object inspectType = getModel().getValue("inspectiontype");
        Object inspectScope = getModel().getValue("inspectionscope");
        if (Objects.equals(inspectType, InspectionTypeEnum.EXEC_RECORD_INSPECTION.getValue())
                && Objects.equals(inspectScope, InspectionScopeEnum.BILL_INSPECTION.getValue())) {

            //按执行时机配置填充预占分录
            fillEntryByExecTimeConfig("entry_preoccupation", "entryentity",execTime);
            //按执行时机配置填充实占分录
            fillEntryByExecTimeConfig("entry_actualoccupation", "entryentity_actual",execTime);


        }
    }

    /**
     * Replaces all rows of inspectionEntry with one row per execute-time row in execTimeEntry that
     * has a bill. Each new row gets the bill. If a match rule exists, the row also gets the rule
     * and the link entity's display name, and pre-occupation rows get their linked actual bills.
     * Rows without a rule keep only the bill.
     */
    private void fillEntryByExecTimeConfig(String inspectionEntry, String execTimeEntry,DynamicObject execTime ) {


        DynamicObjectCollection execTimePreEntry = execTime.getDynamicObjectCollection(execTimeEntry);

        // Deleting first keeps repeated calls, such as several scope changes, from appending
        // duplicate rows.
        getModel().deleteEntryData(inspectionEntry);

        // Property names differ per entry, so they are looked up from the maps using the given
        // entry keys.
        String execTimeBillObjProp = ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(execTimeEntry);
        String inspectionBillObjProp = InspectionConfigProp.ENTRY_BUSINESS_OBJ_MAP.get(inspectionEntry);

        String matchRuleProp = InspectionConfigProp.ENTRY_MATCH_RULE_MAP.get(inspectionEntry);
        String linkEntityProp = InspectionConfigProp.ENTRY_LINK_ENTITY_MAP.get(inspectionEntry);

        DynamicObjectCollection inspectionEntryColl = getModel().getEntryEntity(inspectionEntry);

        for (DynamicObject entry : execTimePreEntry) {
            if (!EmptyUtil.isEmpty(entry) && !EmptyUtil.isEmpty(entry.get(execTimeBillObjProp))) {
                DynamicObject dynamicObject = inspectionEntryColl.addNew();
                DynamicObject bizObj = entry.getDynamicObject(execTimeBillObjProp);
                //给业务单据赋值
                dynamicObject.set(inspectionBillObjProp, bizObj);
                //查找业务单据对应的匹配规则
                DynamicObject matchRuleByBizObj = getMatchRuleByBizObj(bizObj);
                if (matchRuleByBizObj == null) {
                    continue;
                }
                // 设置匹配规则
                dynamicObject.set(matchRuleProp, matchRuleByBizObj);
                //查询对应的业务实体
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObj.getString("number"));
                Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
                //设置对应业务实体
                dynamicObject.set(linkEntityProp,
                        allEntities.get(matchRuleByBizObj.getString("linkentity")).getDisplayName());

                // Only the pre-occupation entry has the linked actual-bill field.
                if ("entry_preoccupation".equals(inspectionEntry)) {
                    // 设置对应回写实占单据，回写实占单据也是通过执行时机来确定
                    dynamicObject.set("entry_preocp_linkactbill",
                            getLinkActBillsByBizObj(bizObj, execTime));
                }

            }
        }
    }

    /**
     * 给实占单据F7赋值
     */
    private void initActualOccupationBillF7Model() {
        BasedataEdit modelBE = (BasedataEdit) getControl("entry_actocp_obj");
        // bodySys is read once, here, and the listener below uses this captured value whenever the
        // F7 opens.
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");

        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Without a body system the selection is cancelled and a tip is shown.
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 查出已匹配成功的单据id
            List<Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> true);
            // The list is limited to bills that have an enabled EXECUTE_CONTROL match rule in this
            // body system; the always-true predicate keeps every id.
            QFilter businessBillFilter = new QFilter("id", "in",
                    objectList);
            showParameter.getListFilterParameter().setFilter(businessBillFilter);
        });
    }

    /**
     * 给预占单据F7赋值
     */
    private void initPreoccupationBillF7Model() {
        BasedataEdit modelBE = (BasedataEdit) getControl("entry_preocp_obj");
        // Same setup as the actual-occupation F7: bodySys is captured at registration, and the
        // list is limited to bills that have a matching rule.
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");

        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 查出已匹配成功的单据id
            List<Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> true);

            QFilter businessBillFilter = new QFilter("id", "in",
                    objectList);
            showParameter.getListFilterParameter().setFilter(businessBillFilter);
        });
    }

    /**
     * 获取已匹配规则成功的业务单据id
     * 执行控制 且 单据不为空
     *
     * @return ids
     */
    private List<Object> getMatchRuledBusinessBillIdList(DynamicObject bodySys, Predicate<Object> filter) {
        // Returns the businessbill primary keys of the body system's enabled match rules whose
        // fetchpurpose is EXECUTE_CONTROL, keeping those the predicate accepts. A null body system
        // gives an empty list. Duplicates stay when several rules share one bill.
        if (Objects.isNull(bodySys)) {
            return new ArrayList<>(2);
        }
        String selectFields = String.join(",", "id",
                "businessbill");
        // 查询条件
        QFilter qFilter = new QFilter("bodysys", "=",
                bodySys.getPkValue()).and(new QFilter("enable", "=", "1"))
                .and("fetchpurpose", "=", MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                "fpm_matchrule", selectFields, new QFilter[]{qFilter});
        return Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject
                .getDynamicObject("businessbill").getPkValue())
                .filter(filter).collect(Collectors.toList());
    }


    /**
     * 预占分录关联的回写实占单据
     *
     * @param bodySys 业务体系
     * @return 预占分录关联的回写实占单据id
     */
    private Set<Object> getPreoccupationBills(DynamicObject bodySys) {
        // A null body system gives an empty set. Otherwise the fbasedataid primary keys from every
        // row's entry_preocp_linkactbill are merged into one set, so a bill linked from two rows
        // appears once.
        if (Objects.isNull(bodySys)) {
            return new HashSet<>(2);
        }
        //预占
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry_preoccupation");
        return entryEntity.stream()
                .filter(o -> !EmptyUtil.isEmpty(o.getDynamicObjectCollection("entry_preocp_linkactbill")))
                .flatMap(o -> o.getDynamicObjectCollection("entry_preocp_linkactbill").stream())
                .map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());

    }

    /**
     * 展示异常条件配置界面
     *
     * @param name 字段名称
     */
    private void showAbnormalConditionConfigForm(String name) {
        // Finds the clicked row and its bill. A row without a bill returns silently, and a bill
        // without a number shows an error.
        String entryName = InspectionConfigProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(name);
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryName);
        DynamicObject currentObj = entryEntity.get(entryCurrentRowIndex);
        DynamicObject billObj = currentObj.getDynamicObject(InspectionConfigProp.ENTRY_BUSINESS_OBJ_MAP.get(entryName));
        if (billObj == null) {
            return;
        }
        String businessBill = billObj.getString("number");
        if (StringUtils.isBlank(businessBill)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择业务单据", "MatchRuleEdit_9", "tmc-fpm-formplugin"));
            return;
        }
        // The enum ties the clicked field to its tag field, its tree cache key, its not-found and
        // function-type cache keys, its caption and its callback ID.
        InspectionRuleConditionEnum conditionEnum = InspectionRuleConditionEnum.getByFieldName(name);
        //缓存业务单据字段
        cacheBillFields(businessBill,conditionEnum);
        // 展现条件表达式
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_abnormal_condition");
        //回显当前条件表达式
        String conditionJson = (String) getModel().getValue(conditionEnum.getTagField());
        // The existing tag JSON is passed as formula so the form opens with the current condition;
        // the tree and the non-field list come from what cacheBillFields has just stored.
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", businessBill);
        showParameter.getCustomParams().put("treenodes", getPageCache().get(conditionEnum.getRealField()));
        showParameter.setCustomParam("non_fields", getPageCache().get(conditionEnum.getNotFoundStrKey()));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // Entities whose type is EntryType are left out of the selectable set.
        Set<String> entities = allEntities.entrySet().stream()
                //排除单据体
                .filter(entry -> !(entry.getValue() instanceof EntryType))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        showParameter.getCustomParams().put("SELECTABLE_ENTRY_ENTITY", entities);
        // The function list is serialized once per page and reused from the cache on later clicks.
        String funcsXML = getPageCache().get(conditionEnum.getFunctionTypes());
        if(StringUtils.isBlank(funcsXML)){
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getPageCache().put(conditionEnum.getFunctionTypes(),funcsXML);
        }
        showParameter.getCustomParams().put(conditionEnum.getFunctionTypes(), funcsXML);
        // The callback action ID is conditionEnum.getField(); closedCallBack passes it to
        // receiveExpressionSet only when it equals one of the six condition keys.
        showParameter.setCloseCallBack(new CloseCallBack(this, conditionEnum.getField()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(conditionEnum.getFormCaption());
        if(conditionEnum.isHideAdvancePanel()) {
            showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", Boolean.FALSE);
        }
        getView().showForm(showParameter);

    }

    /**
     * Stores the bill's condition field tree as JSON under the real-field cache key, built without
     * reading entry entities. It also merges the fields reported as unavailable into the set under
     * the not-found key. Unknown metadata stores an empty tree. The not-found set grows across
     * calls, so {a} followed by {b} becomes {a, b}.
     */
    private void cacheBillFields(String billResource,InspectionRuleConditionEnum conditionEnum) {
        // 缓存字段树
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(billResource);
        if (srcMainET == null) {
            getPageCache().put(conditionEnum.getRealField(), "");
            return;
        }
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Condition);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes((option));
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        String toJson = SerializationUtils.toJsonString(tree);
        getPageCache().put(conditionEnum.getRealField(), toJson);
        String nonFdStr = getPageCache().get(conditionEnum.getNotFoundStrKey());
        if (StringUtils.isBlank(nonFdStr)) {
            getPageCache().put(conditionEnum.getNotFoundStrKey(), SerializationUtils.toJsonString(result.getNonFields()));
        } else {
            Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
            nonSet.addAll(result.getNonFields());
            getPageCache().put(conditionEnum.getNotFoundStrKey(), SerializationUtils.toJsonString(nonSet));
        }
    }

    /**
     * Loads the fpm_executetime records of the selected body system, with the bill fields of
     * entryentity and entryentity_actual, and returns the first in modifytime order. Returns null
     * when bodysys is empty or no record exists.
     */
    private DynamicObject getExecTime() {
        //根据体系查询执行时机
        DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
        if (bodySys == null) {
            return null;
        }
        QFilter qFilter = new QFilter("bodysys", "=",
                bodySys.getPkValue());

        String selectProps = String.join(",", "id", String.join(".", "entryentity", "entry_businessbill"),
                String.join(".", "entryentity", "entry_actualbusinessbill"),
                String.join(".", "entryentity_actual", "entry_aclbusinessbill"));

        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_executetime", selectProps, new QFilter[]{qFilter}, "modifytime");
        if (load.length == 0) {
            return null;
        }
        return load[0];
    }

    private void showBodySysNotification() {
        // Shared tip for both F7 listeners when no body system has been chosen.
        getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-体系。", "ExecuteTimeEdit_6", "tmc-fpm-formplugin"));
    }


}
