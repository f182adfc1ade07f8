/*
 * Backs the edit form of a collection plan that maps fields of a chosen source business bill onto
 * the fixed target bill fpm_inoutcollect, with a field-mapping entry and a sync-strategy entry.
 * Binding the page runs initPage, which pins the target bill, fills the mapping rows from target
 * metadata when there are none, and rebuilds the link-entity and source-field dropdowns from the
 * source bill. Changing the source bill or the link entity rebuilds the mapping rows and clears
 * the applicability condition. Clicks open modal editors for conditions, formulas and operations,
 * and their results return through closedCallBack, matched by action id. updateSyncPropStatus
 * holds the per-row rule for the sync controls and is shared by the load, rebuild and change
 * paths. beforeDoOperation blocks save until the uniqueness and mandatory-field rules on the
 * mapping rows hold.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DataSyncStrategyEnum;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleLinkEntityEnum;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;
import kd.tmc.fpm.formplugin.helper.ExpressionFormHelper;

/**
 * 表单页面插件
 */
public class SmartCollectPlanPlugin extends AbstractFormPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so each tip text is
     * looked up in this module's language resources.
     */
    private static final String TMC_FPM_FORMPLUGIN = "tmc-fpm-formplugin";

    @Override
    public void initialize() {
        super.initialize();
        // Only these three control keys are routed into click(); a key missing here never reaches
        // the switch there.
        this.addClickListeners("applycondition", "getvaluedesc", "entry_syncopname");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The org list depends on the source bill, because the org function and the org filter
        // both come from the source bill's main-org property.
        BasedataEdit orgRangeF7 = getView().getControl("org");
        orgRangeF7.addBeforeF7SelectListener(beforeF7SelectEvent ->  {

            DynamicObject sourceBill = getModel().getDataEntity().getDynamicObject("sourcebill");
            Optional<DynamicObject> sourceBillOp = Optional.ofNullable(sourceBill);
            // Cancelling the event stops the org list from opening, so the user sees only the tip
            // asking for a source bill first.
            if (!sourceBillOp.isPresent()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择来源业务单据", "SmartCollectPlanPlugin_06", TMC_FPM_FORMPLUGIN));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // The source bill record's number is the entity number of the bill type, and its
            // metadata names the main-org field whose org function is handed to the list.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillOp.get().getString("number"));
            String mainOrg = dataEntityType.getMainOrg();
            MainOrgProp mainOrgProp = (MainOrgProp) dataEntityType.findProperty(mainOrg);
            // When the source bill has no main-org property, the list opens with neither the
            // org-function parameter nor the permission filter.
            if (EmptyUtil.isEmpty(mainOrgProp)) {
                return;
            }

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("orgFuncId", mainOrgProp.getOrgFunc());
            List<Long> orgs = PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId());
            // Limits the selectable rows to the orgs that PermissionServiceHelper returns for the
            // current user id.
            QFilter filter = new QFilter("id", "in", orgs);
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        switch (key) {
            case "applycondition": { // 适用条件
                String applyCondition = ResManager.loadKDString("适用条件", "SmartCollectPlanPlugin_02", TMC_FPM_FORMPLUGIN);
                // The condition lives on the header, so the row is null. The same key serves as
                // the stored field and as the callback id, so the "saveapplycondition_tag" branch
                // of closedCallBack receives the result. The advanced panel is off, so the dialog
                // opens at the compact fixed size.
                openExpressionForm("saveapplycondition_tag", null, applyCondition, "saveapplycondition_tag", false, true, false);
                break;
            }
            case "getvaluedesc": { // 取值表达式
                int index = getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                DynamicObject fieldMappingEntry = getModel().getEntryRowEntity("entry_fieldmapping", index);
                String valType = fieldMappingEntry.getString("valtype");
                // Only rows whose value type is calculation formula open an editor; for any other
                // value type the click does nothing.
                if (GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType)) {
                    openFormulaForm();
                }
                break;
            }
            case "entry_syncopname": { // 选择操作
                DynamicObject sourceEntityType = (DynamicObject) getModel().getValue("sourcebill");
                // Operations are read from the source bill's metadata, so the picker cannot open
                // without one.
                if (EmptyUtil.isEmpty(sourceEntityType)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择来源业务单据", "SmartCollectPlanPlugin_06", TMC_FPM_FORMPLUGIN));
                    return;
                }

                int currSelectRow = getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                // Previously chosen operation keys are stored as one comma-joined string on the
                // current strategy row.
                String opKeyStr = (String) getModel().getValue("entry_syncopkey", currSelectRow);

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("fpm_billoperation");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The CALLBACK_OP id routes the picker's result to the closedCallBack branch that
                // writes key and name back to the strategy row.
                showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_OP"));
                // Each operation's name arrives as a map keyed by language. It is replaced in the
                // same map with the text for the current language, so the dialog receives plain
                // strings.
                List<Map<String, Object>> opList = EntityMetadataCache.getDataEntityOperate(sourceEntityType.getString("number"));
                for (Map<String, Object> opMap : opList) {
                    Map<String, String> name = (Map<String, String>) opMap.get("name");
                    opMap.put("name", name.get(Lang.get().toString()));
                }

                showParameter.getCustomParams().put("operator", opList);
                if (EmptyUtil.isNotEmpty(opKeyStr)) {
                    // For example, "save,submit" becomes the list [save, submit], which the dialog
                    // uses as the preselected operations.
                    String[] selectedKeyArr = opKeyStr.split(",");
                    showParameter.getCustomParams().put("operator_selected", Arrays.asList(selectedKeyArr));
                }
                getView().showForm(showParameter);
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        AbstractOperate op = (AbstractOperate) evt.getSource();

        String operateKey = op.getOperateKey();
        // Only the save operation is checked. Every check below runs, each failure shows its own
        // tip, and the single flag decides cancellation at the end.
        if ("save".equals(operateKey)) {
            boolean isCancle = false;
            DynamicObjectCollection fieldMappingItems = getModel().getEntryEntity("entry_fieldmapping");
            // A constant is typed directly into getvaluedesc. Copying it into getvaluesave_tag
            // first lets the later emptiness checks, which read getvaluesave_tag for constant
            // rows, see it, so this step must stay ahead of them.
            fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> {
                    String valType = o.getString("valtype");
                    return GetValueTypeEnum.compare(GetValueTypeEnum.CONSTANT, valType);
                })
                .forEach(o -> {
                    String constantVal = o.getString("getvaluedesc");
                    o.set("getvaluesave_tag", constantVal);
                });


            // At least one mapping row must be ticked as a uniqueness key for the plan to be
            // saved.
            Optional<DynamicObject> anyOp = fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBoolean("judgeunique"))
                .findAny();

            boolean isSelUniqueField = anyOp.isPresent();

            if (!isSelUniqueField) {
                getView().showTipNotification(ResManager.loadKDString("请选择字段映射分录中的字段作为数据判断规则唯一值", "SmartCollectPlanPlugin_05", TMC_FPM_FORMPLUGIN));
                isCancle = true;
            }

            // 唯一值判断字段（默认判断字段除外）的源单字段或取值表达式不能为空
            anyOp = fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBoolean("judgeunique"))
                .filter(o -> {
                    // Target fields listed in DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS are
                    // exempt from the expression check even when ticked.
                    String targetFieldProp = o.getString("targetfieldprop");
                    return !InOutPlanCollectProp.DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS.contains(targetFieldProp);
                })
                .filter(o -> {
                    // Constant and formula rows keep their value in getvaluesave_tag, and other
                    // value types keep it in sourcefieldsave. For example, a ticked constant row
                    // with an empty getvaluedesc fails this check.
                    GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(o.getString("valtype"));
                    String express;
                    if (valueTypeEnum == GetValueTypeEnum.CONSTANT || valueTypeEnum == GetValueTypeEnum.CALC_FORMULA) {
                        express = o.getString("getvaluesave_tag");
                    } else {
                        express = o.getString("sourcefieldsave");
                    }
                    return EmptyUtil.isEmpty(express);
                })
                .findAny();

            if (anyOp.isPresent()) {
                // Only the first offending row found is named, by its target field description.
                getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，目标字段【%s】作为数据唯一性判断字段时，源单字段或取值表达式不能全为空，请检查配置", "SmartCollectPlanPlugin_13", TMC_FPM_FORMPLUGIN), anyOp.get().getString("targetfielddesc")));
                isCancle = true;
            }

            // 校验必录字段是否可填不为空
            Set<Boolean> isWriteSet = fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBoolean("mustinput"))
                .map(item -> {
                    // Uses the same storage choice as the uniqueness check, so a mandatory row is
                    // satisfied by whichever field its value type uses.
                    GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(item.getString("valtype"));
                    String express = null;
                    if (valueTypeEnum == GetValueTypeEnum.CONSTANT || valueTypeEnum == GetValueTypeEnum.CALC_FORMULA) {
                        express = item.getString("getvaluesave_tag");
                    } else {
                        express = item.getString("sourcefieldsave");
                    }
                    return EmptyUtil.isNoEmpty(express);
                })
                .collect(Collectors.toSet());
            // Each mandatory row maps to whether it has an expression; results true, false, true
            // collapse to {true, false}, and any false fails the save.
            if (isWriteSet.contains(Boolean.FALSE)) {
                getView().showTipNotification(ResManager.loadKDString("存在必录字段没有设置表达式", "SmartCollectPlanPlugin_09", TMC_FPM_FORMPLUGIN));
                isCancle = true;
            }

            // A true flag aborts the save; a false flag lets it proceed.
            evt.setCancel(isCancle);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // initPage runs on every binding, before the default strategy rows are added.
        initPage();

        int strategyCnt = getModel().getEntryRowCount("entry_syncstrategy");
        // A plan with no strategy rows gets exactly two, row 0 set to UPDATE and row 1 set to
        // DISCARD.
        if (strategyCnt == 0) {
            // 初始化默认同步策略行：更新、丢弃
            getModel().batchCreateNewEntryRow("entry_syncstrategy", 2);
            TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                    "entry_strategy", DataSyncStrategyEnum.UPDATE.getValue(), 0);
            TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                    "entry_strategy", DataSyncStrategyEnum.DISCARD.getValue(), 1);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Only the first change in the set is read. The handlers below take their row from the
        // entry's current row index, not from this change.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();

        int row = 0;
        switch (propName) {
            case "sourcebill": // 来源单据类型
                // Clearing the source bill leaves the link entity, mapping rows and condition as
                // they were.
                if (newValue == null) {
                    break;
                }
                DynamicObject sourceBillDy = (DynamicObject) newValue;

                // The link entity is cleared before the mapping rows are rebuilt, so
                // getExcludeProp sees no entry link and drops sourcebillentryid. The condition is
                // cleared because it referred to the old bill's fields.
                getModel().setValue("linkentity", null);
                initLinkEntity(sourceBillDy.getString("number"));
                initTargetBillFieldIntoEntry();
                getModel().setValue("applycondition", null);
                getModel().setValue("saveapplycondition", null);
                getModel().setValue("saveapplycondition_tag", null);

                break;
            case "valtype": // 取值类型
                // 清空取值表达式, 清空取值关联字段
                row = getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                getModel().setValue("sourcefieldsave", null, row);
                getModel().setValue("getvaluedesc", null, row);
                getModel().setValue("getvaluesave", null, row);
                getModel().setValue("getvaluesave_tag", null, row);

                // The current sync flag is passed on so that updateSyncPropStatus can keep or
                // reset syncprop for this row.
                boolean enableSync = (boolean) getModel().getValue("sync", row);

                // 根据取值类型和是否同步设置控件可见性
                updateSyncPropStatus((String) newValue, null, enableSync, row);

                break;
            case "sync": // 同步表达式
                // Toggling sync recomputes the row's control states with the row's current source
                // field, so a source-field row without a value has sync forced back to false.
                row = getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                String valueType = (String) getModel().getValue("valtype", row);
                Object val = getModel().getValue("sourcefieldsave", row);

                // 根据取值类型和是否同步设置控件可见性
                updateSyncPropStatus(valueType, val, (Boolean) newValue, row);
                break;
            case "entry_syncopname":
                // Clearing the displayed operation names also clears the stored keys, so the two
                // fields never disagree.
                if (EmptyUtil.isEmpty((String) newValue)) {
                    row = getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                    getModel().setValue("entry_syncopkey", null, row);
                }
                break;
            case "judgeunique":
                // The count includes the row just ticked. With five rows already ticked, ticking a
                // sixth gives a size of 6, and the current row is unticked again.
                List<DynamicObject> enableUniqueJudgeFields = getModel().getEntryEntity("entry_fieldmapping").stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getBoolean("judgeunique"))
                    .collect(Collectors.toList());

                row = getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                if (enableUniqueJudgeFields.size() > 5) {
                    // 取消选中, 并提示
                    getModel().setValue("judgeunique", false, row);
                    getView().showTipNotification(ResManager.loadKDString("最多只能选择 5 个字段作为 “数据判断规则唯一值”", "SmartCollectPlanPlugin_07", TMC_FPM_FORMPLUGIN));
                }
                DynamicObject rowEntity = getModel().getEntryRowEntity("entry_fieldmapping", row);

                // The target bill's metadata is needed to learn the ticked field's type. A
                // multi-select basedata field cannot serve as a uniqueness key, so that tick is
                // undone.
                String targetBill = Optional.ofNullable(getModel().getDataEntity().getDynamicObject("targetbill"))
                    .map(o -> o.getString("number"))
                    .orElseGet(() -> null);

                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(targetBill);
                IDataEntityProperty property = mainEntityType.findProperty(rowEntity.getString("targetfieldprop"));

                if (property instanceof MulBasedataProp) {
                    getModel().setValue("judgeunique", false, row);
                    getView().showTipNotification(ResManager.loadKDString("数据判断规则唯一值不支持多选基础资料类型", "SmartCollectPlanPlugin_08", TMC_FPM_FORMPLUGIN));
                }
                break;
            case "linkentity":
                // 重新初始化字段映射分录
                initTargetBillFieldIntoEntry();
                // The mapping rows are rebuilt because whether sourcebillentryid is offered
                // depends on the link entity being an entry. The condition is cleared because its
                // selectable fields depend on the link entity.
                getModel().setValue("applycondition", null);
                getModel().setValue("saveapplycondition", null);
                getModel().setValue("saveapplycondition_tag", null);

                // Rebuilds the source-field and sync-field dropdowns for the new link entity; a
                // null value empties both.
                initSourceBillDownBox(newValue == null ? null : newValue.toString());
                break;

            case "sourcefieldsave":
                row = getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                String valueType2 = (String) getModel().getValue("valtype", row);
                // Picking a source field can make sync editable for this row, so the control
                // states are recomputed with the new value.
                boolean isSync = (Boolean) getModel().getValue("sync", row);

                // 根据取值类型和是否同步设置控件可见性
                updateSyncPropStatus(valueType2, newValue, isSync, row);
                break;
            default:
                break;
        }

    }

    /**
     * Sets which sync controls of one mapping row are editable and fixes their values. sync is
     * editable when the row is a formula or has a value, and the plan is new or not enabled.
     * syncprop additionally needs sync on and a formula type. For example, a formula row on a new
     * plan with sync ticked gets both enabled; a source-field row with no value gets sync disabled
     * and set to false. The later steps use the sync argument as passed, not the value forced
     * here.
     */
    private void updateSyncPropStatus(String valType, Object val, boolean sync, int row) {
        boolean isFormula = GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType);
        boolean isSourceField = GetValueTypeEnum.SOURCE_FIELD.getValue().equals(valType);
        boolean isConst = GetValueTypeEnum.CONSTANT.getValue().equals(valType);

        boolean valIsEmpty = EmptyUtil.isEmpty(val);
        boolean billDisable = !getModel().getDataEntity().getBoolean("enable");
        boolean isAddNew = getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
        // 仅新增或方案未启用时, 同步相关控件才可编辑

        boolean enableSync = (isFormula || !valIsEmpty) && (isAddNew || billDisable);
        // syncprop takes a separate expression only for formulas; a synced source field instead
        // mirrors its own value into syncprop further down.
        boolean enableSyncProp = enableSync && sync && isFormula;
        getView().setEnable(enableSyncProp, row, "syncprop");
        getView().setEnable(enableSync, row, "sync");

        String currTargetProp = (String) getModel().getValue("targetfieldprop", row);
        // Rows targeting the source bill id or source entry id are always uniqueness keys, so the
        // tick is forced on and locked.
        boolean sourceIdProp = "sourcebillid".equals(currTargetProp) || "sourcebillentryid".equals(currTargetProp);
        if (sourceIdProp) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "judgeunique", true, row);
            getView().setEnable(Boolean.FALSE, row, "judgeunique");
        }
        // A constant cannot be synced, and neither can a source-field row that has no field
        // chosen, so sync is reset to false.
        if (isConst || (isSourceField && valIsEmpty)) { // 取值类型下拉选择常量, 同步表达式下拉只能是否 || 源单字段时, 并且取值表达式为空时
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "sync", false, row);
        }
        // A synced source-field row syncs the same field it reads, so that field is copied into
        // syncprop.
        if (isSourceField && sync) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "syncprop", val, row);
        }
        // An unsynced row keeps no sync field.
        if (!sync) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "syncprop", null, row);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "CALLBACK_BYCONDITION": {    //条件取值
                // Blank return data means the dialog closed without a result, so the row stays
                // unchanged.
                String condition = Optional.ofNullable(evt.getReturnData())
                    .map(Objects::toString)
                    .orElseGet(() -> null);
                if (StringUtils.isBlank(condition)) {
                    return;
                }

                // The JSON is parsed only for its readable description. The raw JSON is what gets
                // stored, and the description is cut to 1024 characters for display.
                CRValByConditions byCondi = SerializationUtils.fromJsonString(condition, CRValByConditions.class);
                getModel().setValue("getvaluesave_tag", condition);
                getModel().setValue("getvaluedesc", cutStr(byCondi.getDescription(), 1024));
                break;
            }
            case "CALLBACK_FORMULA": { //公式取值
                String formula = Optional.ofNullable(evt.getReturnData())
                    .map(Objects::toString)
                    .orElseGet(() -> null);
                if (EmptyUtil.isBlank(formula)) {
                    return;
                }

                // The raw formula JSON is stored before it is parsed for its description, which is
                // cut to 1024 characters in getvaluedesc.
                getModel().setValue("getvaluesave_tag", formula);

                CRFormula crFormula = SerializationUtils.fromJsonString(formula, CRFormula.class);
                getModel().setValue("getvaluedesc", cutStr(crFormula.getExprDesc(), 1024));
                break;
            }
            case "saveapplycondition_tag": { // 适用条件
                // Delegates to the shared helper, naming applycondition as the display field and
                // saveapplycondition_tag as the storage field.
                ExpressionFromHelper.dealCallbackOfCloseForm(evt, "applycondition", "saveapplycondition_tag", this);
                break;
            }
            case "CALLBACK_OP": {
                // The picker returns a map with the comma-joined keys under "key" and the
                // comma-joined names under "name".
                Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
                if (EmptyUtil.isEmpty(returnData)) {
                    return;
                }

                String opKeyStr = returnData.get("key");
                String opNameStr = returnData.get("name");

                // If either string is longer than 2000 characters, nothing is written and the
                // previous selection stays.
                if (opKeyStr.length() > 2000 || opNameStr.length() > 2000) {
                    getView().showErrorNotification(ResManager.loadKDString("操作数量过多, 超过文本最大长度限制(2000), 请重新选择", "SmartCollectPlanPlugin_12", TMC_FPM_FORMPLUGIN));
                    return;
                }

                // The result goes to whichever strategy row is current when the dialog closes.
                int rowIndex = getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                getModel().setValue("entry_syncopkey", opKeyStr, rowIndex);
                getModel().setValue("entry_syncopname", opNameStr, rowIndex);
                break;
            }
            default:
        }
    }


    /**
     * 初始化取数关联实体下拉列表
     * 下拉内容为来源单据的单据头及各分录（关联分录、子分录除外）
     *
     * @param billNumber 来源单据编码
     */
    private void initLinkEntity(String billNumber) {
        // 关联实体下拉框
        ComboEdit linkEntityControl = getControl("linkentity");

        // An empty bill number empties the dropdown.
        if (EmptyUtil.isEmpty(billNumber)) {
            linkEntityControl.setComboItems(Collections.emptyList());
            return;
        }

        // Each entity of the source bill becomes one option, keyed by its entity key.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        List<ComboItem> comboItemList = new ArrayList<>(allEntities.size());

        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entryValue = entry.getValue();
            // Link entries and sub-entries are skipped. The bill header is labelled with the
            // BILL_HEAD name from MatchRuleLinkEntityEnum, and each other entry with its own
            // display name.
            if (LinkEntryType.class.isInstance(entry.getValue()) || SubEntryType.class.isInstance(entry.getValue())) {
                continue;
            }

            String key = entry.getKey();
            comboItemList.add(new ComboItem(
                BillEntityType.class.isInstance(entryValue) ?
                    new LocaleString(MatchRuleLinkEntityEnum.BILL_HEAD.getName()) :
                    entryValue.getDisplayName(), key
            ));
        }

        linkEntityControl.setComboItems(comboItemList);

    }

    /**
     * Restores view state that is not stored with the plan. It pins the target bill first, because
     * the mapping helpers read it. Then it builds or re-locks mapping rows, rebuilds the
     * dropdowns, and sets editability for edit mode.
     */
    private void initPage() {
        DynamicObject dataEntity = getModel().getDataEntity();

        // The target bill is always fpm_inoutcollect; initTargetBillFieldIntoEntry and
        // fixedEntryFieldFeatures both read its number.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "targetbill", "fpm_inoutcollect");
        int entryRowCount = getModel().getEntryRowCount("entry_fieldmapping");

        boolean enable = dataEntity.getBoolean("enable");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // An empty mapping entry is filled from target metadata. Existing rows only need their
        // per-row locks reapplied when the plan is still editable.
        if (entryRowCount == 0) {// 字段映射分录初始化目标单据所有字段
            initTargetBillFieldIntoEntry();
        } else if (!enable || OperationStatus.ADDNEW == status) { // 未启用或新增时, 按字段元数据设置分录字段的可编辑状态
            fixedEntryFieldFeatures();
        }

        // Dropdown items are view state, so they are rebuilt from the saved source bill and link
        // entity each time the page binds.
        DynamicObject sourceBillDy = dataEntity.getDynamicObject("sourcebill");
        if (sourceBillDy != null) {
            initLinkEntity(sourceBillDy.getString("number"));
            initSourceBillDownBox(dataEntity.getString("linkentity"));
        }

        // 更新页面
        if (OperationStatus.EDIT == status) {
            // In edit mode, an enabled plan has its configuration and entry toolbar locked, and a
            // disabled plan has them unlocked.
            if (enable) {
                getView().setEnable(Boolean.FALSE, "name", "targetbill", "applycondition", "remark", "entry_fieldmapping", "entry_applyorg",
                    "sync",
                    "entry_syncimm", "entry_syncopkey", "entry_syncopname", "entry_syncstrategy", // 同步策略分录
                    "entryup", "entrydown", "addrow", "delrow"); // 分录工具条上的按钮禁用
            } else {
                getView().setEnable(Boolean.TRUE, "name", "targetbill", "applycondition", "remark", "entry_fieldmapping", "entry_applyorg", "sync",
                    "entry_syncimm", "entry_syncopkey", "entry_syncopname", "entry_syncstrategy", // 同步策略分录
                    "entryup", "entrydown", "addrow", "delrow");
            }
            // In edit mode, number, source bill and link entity are always locked, because the
            // mapping rows were built from them.
            getView().setEnable(Boolean.FALSE, "number", "sourcebill", "linkentity");
        }
    }

    /**
     * Reapplies the per-row control states for saved mapping rows, using their stored value type,
     * sync flag and source field.
     */
    private void fixedEntryFieldFeatures() {
        DynamicObjectCollection fieldMappingEntrys =
            getModel().getDataEntity().getDynamicObjectCollection("entry_fieldmapping");

        // Requires targetbill to be set, which initPage ensures before calling here.
        String billNumber = getModel().getDataEntity().getDynamicObject("targetbill").getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        for (int index = 0; index < fieldMappingEntrys.size(); index++) {
            DynamicObject entry = fieldMappingEntrys.get(index);

            String targetField = entry.getString("targetfieldprop");
            Object fieldProp = dataEntityType.findProperty(targetField);

            boolean isIntercept = false;
            // Only text fields can be truncated, so isintercept is editable just for TextProp
            // targets.
            if (fieldProp instanceof TextProp) {
                isIntercept = true;
            }
            getView().setEnable(isIntercept, index, "isintercept");

            String valueType = entry.getString("valtype");
            boolean isSync = entry.getBoolean("sync");
            Object val = entry.get("sourcefieldsave");

            updateSyncPropStatus(valueType, val, isSync, index);

            // This lock comes after updateSyncPropStatus because that call may enable sync, and
            // fixed-value fields must stay locked.
            if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(targetField)) {// 固定取值字段不允许配置
                getView().setEnable(false, index, "valtype", "sourcefieldsave", "judgeunique", "sync");
            }
        }
    }

    /**
     * Replaces all mapping rows with one row per header field of the target bill, minus the
     * exclusions from getExcludeProp.
     */
    private void initTargetBillFieldIntoEntry() {
        String billNumber = getModel().getDataEntity().getDynamicObject("targetbill").getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, LocaleString> billAllPropMaps = getBillAllProps(allEntities, getExcludeProp());

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
        // If the target yields no fields, the existing rows are kept untouched.
        if (EmptyUtil.isNoEmpty(billAllPropMaps)) {
            getModel().deleteEntryData("entry_fieldmapping");
            getModel().batchCreateNewEntryRow("entry_fieldmapping", billAllPropMaps.size());

            // Sorting with b compared against a puts mandatory fields first: for a not mandatory
            // and b mandatory, true.compareTo(false) is 1, so a goes after b.
            List<String> props = billAllPropMaps.entrySet().stream()
                .filter(Objects::nonNull)
                .sorted((a, b) -> {
                    Boolean aMustInput = isMustInput(mainEntityType, a.getKey());
                    Boolean bMustInput = isMustInput(mainEntityType, b.getKey());
                    return bMustInput.compareTo(aMustInput);
                })
                .map(o -> o.getKey())
                .filter(o -> !o.equals("opusertype") && !o.equals("opusername"))
                .collect(Collectors.toList());

            // opusertype and opusername are filtered out above and appended here, so they always
            // occupy the last two rows.
            props.add("opusertype");
            props.add("opusername");

            int index = 0;
            for (String prop : props) {
                LocaleString displayName = billAllPropMaps.get(prop);

                Object fieldProp = mainEntityType.findProperty(prop);

                // The mandatory default comes from field metadata, but fixed-value and link-value
                // fields are never mandatory by default.
                boolean mustInput = false;
                if (fieldProp instanceof BasedataProp) {
                    mustInput = ((BasedataProp) fieldProp).isMustInput();
                } else if (fieldProp instanceof FieldProp) {
                    mustInput = ((FieldProp) fieldProp).isMustInput();
                }
                // 固定取值字段和关联取值字段默认不必录
                if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(prop)
                        || InOutPlanCollectProp.LINK_VAL_PROP.contains(prop)) {
                    mustInput = false;
                }
                //设置字段映射分录的必录字段默认值为字段元数据里的是否必录
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "mustinput", mustInput, index);

                boolean isIntercept = false;
                // 设置文本截取
                if (fieldProp instanceof TextProp) {
                    isIntercept = true;
                }
                // isintercept is editable only for text fields, and every new row starts unticked.
                getView().setEnable(isIntercept, index, "isintercept");
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "isintercept", false, index);

                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "targetfielddesc", displayName, index);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "targetfieldprop", prop, index);

                // Fixed-value fields are forced to the source-field type and locked.
                if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(prop)) { // 固定取值字段
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(), "valtype", GetValueTypeEnum.SOURCE_FIELD.getValue(), index);
                    getView().setEnable(false, index, "valtype", "sourcefieldsave", "judgeunique", "sync");
                }

                // Each new row starts as a source field with no value and sync off, so both sync
                // controls start disabled and syncprop empty.
                updateSyncPropStatus(GetValueTypeEnum.SOURCE_FIELD.getValue(), null, false, index);
                index++;
            }

        }
    }

    /**
     * 获取目标单据中不参与字段映射的属性
     *
     * @return 需要排除的字段集合
     */
    private Set<String> getExcludeProp() {
        // Audit fields and source-tracking fields of the target are never offered for mapping.
        Set<String> excludeProps = new HashSet<>(10);

        excludeProps.add("creator");
        excludeProps.add("modifier");
        excludeProps.add("auditdate");
        excludeProps.add("createtime");
        excludeProps.add("modifytime");
        excludeProps.add("datasource");
        excludeProps.add("sourceapp");
        excludeProps.add("sourcebill");
        excludeProps.add("sourcebillnumber");
        excludeProps.add("sourcebillentryid");
        excludeProps.add("abandonstatus");
        excludeProps.add("abandonreason");
        excludeProps.add("batchno");
        excludeProps.add("approvalbillno");
        excludeProps.add("approvalbillid");
        excludeProps.add("crontemplateid");
        excludeProps.add("auditor");

        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject sourcebill = dataEntity.getDynamicObject("sourcebill");
        // sourcebillentryid is kept only when the link entity is an entry property of the source
        // bill. An entry key keeps it; the header key or a null link entity drops it.
        if (EmptyUtil.isNoEmpty(sourcebill)) { // 关联实体为分录时保留源单分录ID
            String billNumber = sourcebill.getString("number");
            String linkEntity = dataEntity.getString("linkentity");
            IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(billNumber).findProperty(linkEntity);
            if (linkEntity != null && property instanceof EntryProp) {
                excludeProps.remove("sourcebillentryid");
            }
        }

        return excludeProps;
    }

    /**
     * Collects the fields of non-entry entities, which in practice means the header, keyed by
     * field key with its display name, and skips excluded keys. If two such entities share a key,
     * the later one overwrites the earlier.
     */
    private Map<String, LocaleString> getBillAllProps(Map<String, EntityType> allEntities, Set<String> excludeBillFields) {
        Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();

        Map<String, LocaleString> billAllFields = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : entries) {
            EntityType entityType = entry.getValue();

            // 略过所有分录信息
            if (LinkEntryType.class.isInstance(entityType) || EntryType.class.isInstance(entityType)) {
                continue;
            }

            Map<String, IDataEntityProperty> fields = entityType.getFields();

            for (Map.Entry<String, IDataEntityProperty> fieldPropEntry : fields.entrySet()) {
                String fieldName = fieldPropEntry.getValue().getDisplayName().toString();
                String fieldProp = fieldPropEntry.getKey();

                if (excludeBillFields.contains(fieldProp)) {
                    continue;
                }

                billAllFields.put(fieldProp, new LocaleString(fieldName));
            }
        }

        return billAllFields;
    }

    /**
     * Opens the condition editor over the source bill's fields. It needs both source bill and link
     * entity, and it returns with an error tip when either is missing.
     */
    public void openExpressionForm(String fieldSign, Integer row, String fromTitle, String callbackId, boolean showAdvancePanel, boolean showBasePanel, boolean showOpBtn) {
        DynamicObject dataEntity = getModel().getDataEntity();

        String sourceBillId = Optional.ofNullable(dataEntity.getDynamicObject("sourcebill"))
            .map(sourceBillEntity -> sourceBillEntity.getString("number"))
            .orElseGet(() -> null);

        if (EmptyUtil.isEmpty(sourceBillId)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择来源单据类型字段。", "SmartCollectPlanPlugin_01", TMC_FPM_FORMPLUGIN));
            return;
        }

        String linkEntity = dataEntity.getString("linkentity");
        if (EmptyUtil.isEmpty(linkEntity)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择取数关联实体。", "SmartCollectPlanPlugin_14", TMC_FPM_FORMPLUGIN));
            return;
        }

        String conditionJson = null;
        // A null row reads the condition from the header; otherwise the condition is read from
        // that mapping row.
        if (row != null) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entry_fieldmapping", row);
            conditionJson = rowEntity.getString(fieldSign);
        } else {
            conditionJson = dataEntity.getString(fieldSign);
        }

        // The key combines page, bill and link entity, so the field tree cached for one
        // combination is not reused for another.
        String cacheKey = String.format("%s:%s:%s", getView().getPageId(), sourceBillId, linkEntity);
        String fieldNodesJson = ExpressionFormHelper.getSourceBillFieldNode(sourceBillId, cacheKey, this, linkEntity);
        // With no saved condition, the field tree JSON itself is passed as the initial formula.
        conditionJson = EmptyUtil.isNoEmpty(conditionJson) ? conditionJson : fieldNodesJson;

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_abnormal_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);

        showParameter.getCustomParams().put("treenodes", fieldNodesJson);
        showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", showAdvancePanel);
        showParameter.getCustomParams().put("SHOW_BASE_PANEL", showBasePanel);
        showParameter.getCustomParams().put("SHOW_OP_BTN", showOpBtn);
        showParameter.getCustomParams().put("FORM_TITLE", fromTitle);

        // Limits selectable entities to the source bill itself and the link entity.
        Set<String> selectedEntryEntities = new HashSet<>(2, 1.0f);
        selectedEntryEntities.add(sourceBillId);
        selectedEntryEntities.add(linkEntity);
        showParameter.getCustomParams().put("SELECTABLE_ENTRY_ENTITY", selectedEntryEntities);

        // Without the advanced panel the dialog uses a fixed 780 by 300 pixel size.
        if (!showAdvancePanel) {
            StyleCss css = new StyleCss();
            css.setWidth("780px");
            css.setHeight("300px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
        }

        // The serialized function list is cached in the page cache under "functiontypes" and
        // shared with openFormulaForm, so it is built at most once per page.
        String funcsXML = getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getView().getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);

        showParameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(showParameter);
    }

    /**
     * Opens the formula editor for the current mapping row, with the same preconditions and the
     * same field tree and function caching as openExpressionForm.
     */
    private void openFormulaForm() {
        int row = getModel().getEntryCurrentRowIndex("entry_fieldmapping");
        DynamicObject dataEntity = getModel().getDataEntity();

        String sourceBillId = Optional.ofNullable(dataEntity.getDynamicObject("sourcebill"))
            .map(sourceBillEntity -> sourceBillEntity.getString("number"))
            .orElseGet(() -> null);

        if (EmptyUtil.isEmpty(sourceBillId)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择来源单据类型字段。", "SmartCollectPlanPlugin_01", TMC_FPM_FORMPLUGIN));
            return;
        }
        String linkEntity = dataEntity.getString("linkentity");
        if (EmptyUtil.isEmpty(linkEntity)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择取数关联实体。", "SmartCollectPlanPlugin_14", TMC_FPM_FORMPLUGIN));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");

        DynamicObject rowEntity = getModel().getEntryRowEntity("entry_fieldmapping", row);
        String formula = rowEntity.getString("getvaluesave_tag");

        // A row without a formula starts the editor from an empty CRFormula, serialized to JSON.
        if (EmptyUtil.isEmpty(formula)) {
            formula = SerializationUtils.toJsonString(new CRFormula());
        }
        showParameter.getCustomParams().put("formula", formula);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);

        String cacheKey = String.format("%s:%s:%s", getView().getPageId(), sourceBillId, linkEntity);
        String fieldNodes = ExpressionFormHelper.getSourceBillFieldNode(sourceBillId, cacheKey, this, linkEntity);
        showParameter.getCustomParams().put("treenodes", fieldNodes);

        String funcsXML = getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getView().getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);

        // The CALLBACK_FORMULA id routes the edited formula to the branch that stores it with its
        // description.
        showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_FORMULA"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 判断是否必录
     *
     * @param mainEntityType 目标单据实体类型
     * @param prop           字段标识
     * @return 是否必录
     */
    private boolean isMustInput(MainEntityType mainEntityType, String prop) {
        // A property that is not found, or is neither basedata nor a field, counts as not
        // mandatory.
        Object fieldProp = mainEntityType.findProperty(prop);
        boolean mustInput = false;
        if (fieldProp instanceof BasedataProp) {
            mustInput = ((BasedataProp) fieldProp).isMustInput();
        } else if (fieldProp instanceof FieldProp) {
            mustInput = ((FieldProp) fieldProp).isMustInput();
        }
        return mustInput;
    }

    /**
     * 刷新源单字段、同步字段下拉列表
     *
     * @param linkEntity 关联实体
     */
    private void initSourceBillDownBox(String linkEntity) {
        // 取值单据字段
        List<ComboItem> comboItems = getComboItemList(linkEntity);

        // Source-field and sync-field dropdowns always share the same option list.
        ComboEdit sourcebillCombo = getControl("sourcefieldsave");
        ComboEdit syncOpNameCombo = getControl("syncprop");
        sourcebillCombo.setComboItems(comboItems);
        syncOpNameCombo.setComboItems(comboItems);
    }

    private List<ComboItem> getComboItemList(String linkEntity) {
        // An empty link entity yields an empty list, which empties the dropdowns.
        if (EmptyUtil.isEmpty(linkEntity)) {
            // 返回空列表以清空下拉
            return new ArrayList<>(0);
        }

        DynamicObject dataEntity = getModel().getDataEntity();
        // A non-empty link entity requires sourcebill to be set, since its number is read without
        // a null check.
        String sourcebillNumber = dataEntity.getDynamicObject("sourcebill").getString("number");
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(sourcebillNumber);

        // Entry fields are listed only when the link entity is an entry property of the source
        // bill; otherwise only header fields appear.
        boolean isEntrys = sourceMainType.findProperty(linkEntity) instanceof EntryProp;

        List<ComboItem> comboItems = new ArrayList<>(10);

        for (Map.Entry<String, EntityType> entityTypeEntry : sourceMainType.getAllEntities().entrySet()) {

            // 跳过关联分录
            if (LinkEntryType.class.isInstance(entityTypeEntry.getValue())) {
                continue;
            }

            // 头级分录字段名称为XXX， 其他分录字段表名称为：分录名.字段名称
            if (BillEntityType.class.isInstance(entityTypeEntry.getValue())) {
                EntityType entityType = entityTypeEntry.getValue();
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                    String fieldName = propertyEntry.getValue().getDisplayName().toString();
                    String fieldProp = propertyEntry.getKey();

                    ComboItem combo = new ComboItem(new LocaleString(fieldName), fieldProp);
                    comboItems.add(combo);
                }

            }

            // 取数关联实体为分录时, 追加该分录的字段
            String entryNumber = entityTypeEntry.getKey();
            // Entry fields are labelled with their entry name as a prefix, such as
            // "Details.Amount". Their value is the bare field key, the same form used for header
            // fields.
            if (isEntrys && linkEntity.equals(entryNumber)) {
                EntityType entityType = entityTypeEntry.getValue();
                String entryName = entityType.getDisplayName().getLocaleValue();
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                    String fieldName = propertyEntry.getValue().getDisplayName().toString();
                    fieldName = String.format("%s.%s", entryName, fieldName);
                    String fieldProp = propertyEntry.getKey();

                    ComboItem combo = new ComboItem(new LocaleString(fieldName), fieldProp);
                    comboItems.add(combo);
                }
            }
        }

        return comboItems;
    }

    /**
     * Returns "" for null or empty input; otherwise it keeps at most range characters, so 1500
     * characters become the first 1024.
     */
    private String cutStr(String descript, int range) {
        if (EmptyUtil.isEmpty(descript)) {
            return "";
        }
        if (descript.length() > range) {
            descript = descript.substring(0, range);
        }
        return descript;
    }

}
