/*
 * Lets a user configure, for one selected system (the "bodysys" field), when business-bill
 * operations preempt and actually occupy amounts, using a preempt grid ("entryentity") and an
 * actual grid ("entryentity_actual"). Clicking an operation text field opens a modal picker filled
 * from the bill's metadata operations, and the closed callback writes the chosen names and keys
 * back into the current row. When the actual-bill multi-select on a preempt row changes, the
 * actual grid is kept in step: rows of removed bills get their preempt links recomputed, new bills
 * are linked or given new rows, and new rows get default operations. Delete buttons query
 * "fpm_executeplan" for existing execution records and ask for confirmation before rows are
 * removed. Lookups for systems, bills and report types are filtered through the system's enabled
 * match rules.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.common.enums.MatchRuleBusinessBillEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.property.ExecuteTimeProp;

/**
 * 预占/实占执行时机设置编辑页面插件
 */
public class ExecuteTimeEdit extends AbstractBasePlugIn {

    /**
     * Joins operation keys in the hidden code fields; getCurrentSelectKey splits on the same
     * separator. Display names are joined with ";" instead, so the two strings of a field have the
     * same number of parts but different separators.
     */
    private static final String FIELD_SEPARATOR = ",";
    private static final String ID = "id";

    /**
     * The three attributes copied out of each operation's metadata map by
     * getAllOperationForBusinessBill. The "key" attribute is also the one checked against the
     * exclusion set. Because this is a HashSet, the attributes are not read in any fixed order.
     */
    private static final Set< String> OPERATOR_PROP = Collections.unmodifiableSet(new HashSet< String>(8) {
        {
            add("key");
            add("name");
            add("type");
        }
    });

    /**
     * 付款单的操作标识
     */
    private static final String PAYMENT_ORDER_OPERATOR_CONFIRM_PAY = "pay";
    /**
     * These keys are compared with the "key" of operations read from the bill's metadata in
     * setDefaultOperatorIfNeed. A key that does not match one of the bill's operations is skipped
     * there and adds nothing to the defaults.
     */
    private static final String PAYMENT_ORDER_OPERATOR_BACK_PAY = "refundsave";
    private static final String PAYMENT_ORDER_OPERATOR_CANCEL_BACK_PAY = "";
    private static final String PAYMENT_ORDER_OPERATOR_CANCEL_PAY = "cancelpay";

    /**
     * GENERATION_ORDER 对应单据的操作标识
     */
    private static final String GENERATION_ORDER_OPERATOR_CONFIRM_PAY = "pay";

    private static final String GENERATION_ORDER_OPERATOR_BACK_PAY = "";
    private static final String GENERATION_ORDER_OPERATOR_CANCEL_BACK_PAY = "";
    private static final String GENERATION_ORDER_OPERATOR_CANCEL_PAY = "cancelpay";

    /**
     * 收款单的操作标识
     */
    private static final String COLLECTION_ORDER_OPERATOR_COLLECTION_CONFIRM = "receivingrec";
    private static final String COLLECTION_ORDER_OPERATOR_CANCEL_BACK_PAY = "cancelrefund";
    private static final String COLLECTION_ORDER_OPERATOR_CHANGE_CONFIRM = "recinfochg";
    private static final String COLLECTION_ORDER_OPERATOR_CANCEL_COLLECTION = "cancelrec";
    private static final String COLLECTION_ORDER_OPERATOR_CONFIRM_BACK_TICKET = "refund";
    private static final String COLLECTION_ORDER_OPERATOR_BACK_PAY = "returnmoney";
    private static final String COLLECTION_ORDER_OPERATOR_ORGS_DIVIDE = "orgsdivide";
    private static final String COLLECTION_ORDER_OPERATOR_SUPPLE_CONTRACT = "supplecontract";

    /**
     * 业务单据实占时机的默认操作，按操作代码字段分组，用于新增实占行时默认选择
     */
    private static final Map< MatchRuleBusinessBillEnum, Map< String, Set< String>>> BILL_ACTUAL_DEFAULT_OPERATOR = Collections.unmodifiableMap(new HashMap< MatchRuleBusinessBillEnum, Map< String, Set< String>>>(8) {
        {
            // Each inner map goes from a hidden code field of the actual row to the operation keys
            // to preselect. setDefaultOperatorIfNeed looks up the matching display field through
            // the reversed OPERATOR_NAME_KEY_MAP. For example, a new payment-order row gets "pay"
            // in entry_acldeductioncode, and the name of that operation goes in its display field.
            put(MatchRuleBusinessBillEnum.PAYMENT_ORDER, new HashMap< String, Set< String>>(4) {
                {
                    put("entry_acldeductioncode", new HashSet< String>(8) {
                        {
                            add(PAYMENT_ORDER_OPERATOR_CONFIRM_PAY);
                            add(PAYMENT_ORDER_OPERATOR_CANCEL_BACK_PAY);
                        }
                    });
                    put("entry_unacldeductioncode", new HashSet< String>(2) {
                        {
                            add(PAYMENT_ORDER_OPERATOR_CANCEL_PAY);
                        }
                    });
                    // An empty set leaves the release field untouched on new rows, because no name
                    // is collected and the write is skipped.
                    put("entry_releaseacltimecode", new HashSet< String>(2) {

                    });
                }
            });
            put(MatchRuleBusinessBillEnum.GENERATION_ORDER, new HashMap< String, Set< String>>(4) {
                {
                    put("entry_acldeductioncode", new HashSet< String>(8) {
                        {
                            add(GENERATION_ORDER_OPERATOR_CONFIRM_PAY);
                        }
                    });
                    put("entry_unacldeductioncode", new HashSet< String>(2) {
                        {
                            add(GENERATION_ORDER_OPERATOR_CANCEL_PAY);
                        }
                    });
                    put("entry_releaseacltimecode", new HashSet< String>(2) {

                    });
                }
            });
            put(MatchRuleBusinessBillEnum.COLLECTION_ORDER, new HashMap< String, Set< String>>(4) {
                {
                    put("entry_acldeductioncode", new HashSet< String>(8) {
                        {
                            add(COLLECTION_ORDER_OPERATOR_COLLECTION_CONFIRM);
                        }
                    });
                    put("entry_unacldeductioncode", new HashSet< String>(8) {
                        {
                            add(COLLECTION_ORDER_OPERATOR_CANCEL_COLLECTION);
                        }
                    });
                    put("entry_releaseacltimecode", new HashSet< String>(2) {

                    });
                }
            });
        }
    });

    /**
     * Wires the operation text fields to beforeClick so that they open pickers instead of being
     * typed into. It also wires both grid toolbars to beforeItemClick for the delete checks and
     * attaches every F7 filter before the form is shown.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加操作字段的相关监听事件
        addClickListeners("entry_preemptedtime", "entry_unpreempted", "entry_release",
                "entry_acldeduction", "entry_unacldeduction", "entry_releaseacltime",
                "entry_factbackamountname");
        addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
        initF7Model();
    }

    /**
     * Every clicked field first needs a business bill on its current row. Some fields also need an
     * earlier timing to be set. For example, clicking entry_unacldeduction on a row whose
     * entry_acldeductioncode is empty shows a tip and cancels the click, so no picker opens. The
     * picker is opened only after all checks pass.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        boolean flag = checkBusinessField(key);
        switch (key) {
            case "entry_unpreempted":
            case "entry_release":
                if (!flag) {
                    break;
                }
                // Un-preempt and release timings only make sense once the preempt timing code is
                // set on the same row.
                flag = checkPreemptedTime();
                break;
            case "entry_unacldeduction":
                if (!flag) {
                    break;
                }
                flag = checkAclDeductionTime();
                break;
            case "entry_factbackamountname":
                if (!flag) {
                    break;
                }
                // The amount-field selector needs the release timing code to be filled first.
                flag = checkActualReleaseTime();
                break;
            // These fields need nothing beyond the business-bill check already done above.
            case "entry_preemptedtime":
            case "entry_acldeduction":
            case "entry_releaseacltime":
                break;
        }
        if (!flag) {
            evt.setCancel(true);
            return;
        }
        showOperatorForm(key);
    }

    /**
     * Both delete buttons are intercepted. btn_del always goes through a confirmation when a bill
     * is set, while btn_delacl may let the platform delete directly when no execution records
     * exist.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_del":
                showConfirmForDelete(evt);
                break;
            case "btn_delacl":
                checkIfCanDelete(evt);
                break;
            default:

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback ids are the ones given to ConfirmCallBackListener in showConfirmForDelete
        // and checkIfCanDelete. The original toolbar click was cancelled there, so the row is
        // deleted from here.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "btn_del":
                confirmOrCancle(result);
                break;
            case "btn_delacl":
                if (MessageBoxResult.No.equals(result)) {
                    return;
                }
                // The grid operation is invoked by hand because the btn_delacl click itself was
                // cancelled when the confirmation was shown.
                getView().invokeOperation("deleteentryrow");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the clicked field key passed to CloseCallBack in showOperatorForm or
        // doShowActualReleaseAmountFieldSelector. It decides which grid's current row receives the
        // returned values.
        String actionId = closedCallBackEvent.getActionId();
        String entryEntity = "";
        switch (actionId) {
            case "entry_preemptedtime":
            case "entry_unpreempted":
            case "entry_release":
                entryEntity = "entryentity";
                break;
            case "entry_acldeduction":
            case "entry_unacldeduction":
            case "entry_releaseacltime":
            case "entry_factbackamountname":
                entryEntity = "entryentity_actual";
                break;

            default:
                break;
        }

        // Callbacks from any other dialog carry an unknown action id and are ignored.
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        setValueAndCode(actionId, entryEntity, returnData);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            // Changing the system empties both grids, so no row picked under another system's
            // lookup filters is kept.
            case "bodysys":
                resetData();
                break;
            case "entry_businessbill":
                // A new preempt bill makes the row's chosen operations and actual bills
                // meaningless, so they are cleared.
                cleanOperator(name);
                break;
            case "entry_actualbusinessbill":
                // Keeps the actual grid in step with the multi-select of actual bills on the
                // current preempt row.
                addOrUpdateAclEntryEntityIfNeed(e);
                break;
            case "entry_aclbusinessbill":
                setDefaultOperatorIfNeed(e);
                break;
            case "entry_preemptedtime":
            case "entry_unpreempted":
            case "entry_release":
            case "entry_acldeduction":
            case "entry_unacldeduction":
            case "entry_releaseacltime":
                // Clearing an operation's display text must also clear its hidden key code.
                cleanCodeIfEmpty(e);
                break;
            case "autorelease":
                setTimeLimitRequiredIfNeed(e);
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess()) {
                    // After a successful save the form is refreshed from stored data. A failed
                    // save leaves the view and the user's edits as they are.
                    getView().invokeOperation("refresh");
                }
                break;
        }
    }

    /**
     * 清除操作的code
     *
     * @param name 业务单据字段
     */
    private void cleanOperator(String name) {
        // Finds the grid owning the bill field, then the hidden code fields of that grid. The
        // name-to-code map is reversed so that each code field leads to its display field.
        // Collectors.toMap throws if two display fields share one code field, so the map's values
        // must be unique.
        String entityName = ExecuteTimeProp.BUSINESS_BILL_ENTRY_ENTITY_MAP.get(name);
        if (EmptyUtil.isEmpty(entityName)) {
            return;
        }
        Set< String> propCodeSet = ExecuteTimeProp.ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.get(entityName);
        if (EmptyUtil.isEmpty(propCodeSet)) {
            return;
        }
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entityName);
        Map< String, String> valueFieldMapToName = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        for (String codeProp : propCodeSet) {
            // Only display fields are blanked here. The matching code fields are cleared by
            // cleanCodeIfEmpty when the change events for these display fields are handled.
            model.setValue(valueFieldMapToName.get(codeProp), "", entryCurrentRowIndex);
        }
        // 实际执行业务单据字段清空
        model.setValue("entry_actualbusinessbill", null, entryCurrentRowIndex);
    }

    /**
     * 操作字段内容清空之后一并清空掉隐藏字段的值
     */
    private void cleanCodeIfEmpty(PropertyChangedArgs e) {
        // Only the first change is read, and the row used is the current row of the grid that owns
        // the field, not a row index taken from the change data.
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            String newValue = (String) changeData.getNewValue();
            if (EmptyUtil.isEmpty(newValue)) {
                String name = e.getProperty().getName();
                String codeProp = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(name);
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(name));
                getModel().setValue(codeProp, "", entryCurrentRowIndex);
            }
        }
    }

    /**
     * When opened from a parent page, loads the stored setting for the parent's system so that the
     * form edits it rather than a new record. The cached id may be a bracketed list; for example
     * "[101, 202]" becomes "101". A non-numeric id makes Long.parseLong throw.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String modelId = parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            if (modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            QFilter qFilter = new QFilter("bodysys", "=", Long.parseLong(modelId));
            DynamicObject[] load = BusinessDataServiceHelper.load("fpm_executetime", "id", new QFilter[]{qFilter});
            // A stored record is used only when exactly one exists for the system. With none, or
            // several, the blank new entity is kept.
            if (load.length == 1) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(load[0].getPkValue(), "fpm_executetime");
                // Time limits below 30 are raised to 30 on the loaded record before it becomes the
                // form's data.
                if (dynamicObject.getInt("timelimit") < 30) {
                    dynamicObject.set("timelimit", 30);
                }
                e.setDataEntity(dynamicObject);
            }
        }
    }

    /**
     * 从父页面缓存中带入体系
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Applies the same bracket-stripping as createNewData so that the "bodysys" field receives
        // a single id from the parent's cache.
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String modelId = parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            if (modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("bodysys", modelId);
        }
    }

    /**
     * 补全实占行的取数字段名称，并进行权限管控
     */
    @Override
    public void afterBindData(EventObject e) {
        // With no system, or no stored setting for it, both grids are emptied. Otherwise each
        // actual row that stores an amount field but no display name gets a name rebuilt from bill
        // metadata, and the grid is redrawn only if at least one row changed. The permission check
        // runs on both paths.
        super.afterBindData(e);
        DynamicObject value = (DynamicObject) getModel().getValue("bodysys");
        if (Objects.isNull(value)) {
            resetData();
            return;
        } else {
            QFilter qFilter = new QFilter("bodysys", "=", value.getPkValue());
            DynamicObject[] load = BusinessDataServiceHelper.load("fpm_executetime", "id", new QFilter[]{qFilter}, "modifytime");
            if (EmptyUtil.isEmpty(load)) {
                resetData();
            } else {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_actual");
                // 是否有行被补全
                boolean flag = false;
                for (DynamicObject dynamicObject : entryEntity) {
                    // 数据库字段为空直接跳过
                    String factBackAmountField = dynamicObject.getString("entry_factbackamountfield");
                    if (StringUtils.isEmpty(factBackAmountField)) {
                        continue;
                    }
                    // 选择项非空也直接跳过
                    String factBackAmountName = dynamicObject.getString("entry_factbackamountname");
                    if (EmptyUtil.isNoEmpty(factBackAmountName)) {
                        continue;
                    }
                    // 业务单据编号，通过它获得实体定义
                    DynamicObject businessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");
                    // The bill's primary key is its entity number, which is then used to look up
                    // the entity metadata.
                    String billPkValue = (String) businessBill.getPkValue();
                    String factBackAmountNameIfEmpty = getFactBackAmountNameIfEmpty(billPkValue, factBackAmountField);
                    dynamicObject.set("entry_factbackamountname", factBackAmountNameIfEmpty);
                    flag = true;

                }
                if (flag) {
                    getView().updateView("entryentity_actual");
                }
            }
        }
        // 权限管控
        permissionContr();
    }

    /**
     * Splits an optional entry prefix off the stored field path and looks up the field's label
     * among the bill's columns. For example, "entryentity.amount" gives entry "entryentity" and
     * field "amount". The result is the plain label when there is no prefix, the entry-prefixed
     * label otherwise, and "" when the field is not found. The entry name must exist in the bill's
     * entities.
     */
    private String getFactBackAmountNameIfEmpty(String businessBillNumber, String factBackAmountField) {
        // 根据实体编码获取实体类型
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBillNumber);
        // 保存明细实体的编码
        int index = factBackAmountField.indexOf(".");
        String entryNumber = (index == -1) ? "" : (factBackAmountField.substring(0, index));
        // 跳过实体标识和点号，得到字段编码
        if (index != -1) {
            // 不等于-1，说明含有实体编码
            factBackAmountField = factBackAmountField.substring(index + 1);
        }
        // 首先找到所有的实体类型
        Map< String, EntityType> allEntities = dataEntityType.getAllEntities();
        // 得到所有的字段
        Map< String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(dataEntityType.getName(), false, true);
        LocaleString localeString = fieldColumn.get(factBackAmountField);
        return Objects.isNull(localeString) ? "" : (EmptyUtil.isEmpty(entryNumber) ? localeString.getLocaleValue() : getFullDisplayName(localeString, allEntities.get(entryNumber).getDisplayName(), new StringBuilder()).getLocaleValue());
    }

    /**
     * Builds one label per language of the entry's display name in the form entry + "." + field.
     * For example, "Details" and "Amount" give "Details.Amount". A language missing from the field
     * label gives "Details.". Languages present only in the field label keep the plain field text.
     * The builder is cleared before and after each use so that text from one language never leaks
     * into the next.
     */
    private LocaleString getFullDisplayName(LocaleString simpleDisplayName, LocaleString entryDisplayName, StringBuilder sb) {
        sb.delete(0, sb.length());
        LocaleString displayName = LocaleString.fromMap(simpleDisplayName);
        for (Map.Entry< String, String> localStringEntry : entryDisplayName.entrySet()) {
            String languageType = localStringEntry.getKey();
            String displayNameSimple = displayName.get(languageType);
            displayNameSimple = Objects.isNull(displayNameSimple) ? "" : displayNameSimple;
            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(".").append(displayNameSimple).toString());
            sb.delete(0, sb.length());
        }
        return displayName;
    }

    /**
     * Prefers the match rule's stored link entity. The rule was loaded with only id and
     * linkentity, so it is reloaded in full to read its entry rows. The entry is then the prefix
     * before "." in the first row's bill field; for example, "entry.amount" gives "entry". With no
     * rows, or no dot, the blank link entity value is returned.
     */
    private String getOrDetermineEntry(DynamicObject dynamicObject) {
        String entryName = dynamicObject.getString("linkentity");
        if (StringUtils.isNotBlank(entryName)) {
            return entryName;
        }
        dynamicObject = BusinessDataServiceHelper.load(new Object[]{dynamicObject.getPkValue()}, dynamicObject.getDynamicObjectType())[0];
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return entryName;
        }
        String businessBillField = dynamicObjectCollection.get(0).getString("entry_businessbillfield");
        int index = businessBillField.indexOf(".");
        if (index != -1) {
            return businessBillField.substring(0, index);
        }
        return entryName;
    }

    /**
     * 实际执行单据为配置的类型直接会去设置对应的预设操作
     *
     * @param e 单据属性变动参数
     */
    private void setDefaultOperatorIfNeed(PropertyChangedArgs e) {
        // Applies defaults only when the changed value is the bill now on the current actual row,
        // which ties the event to that row. Clearing the bill does not remove operations already
        // filled.
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (Objects.isNull(newValue)) {
                return;
            }
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity_actual");
            DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");
            DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
            if (Objects.isNull(dynamicObject)) {
                return;
            }
            if (dynamicObject.getPkValue().equals(newValue.getPkValue())) {
                setDefaultOperatorIfNeed(newValue, entryCurrentRowIndex);
            }
        }
    }

    /**
     * 检查实占行能否删除：关联了预占单据时禁止删除，存在实占执行记录时需二次确认。
     *
     * @param args 参数
     */
    private void checkIfCanDelete(BeforeItemClickEvent args) {
        // Looks only at the current row, not at every selected row. A row still referenced by
        // preempt bills is refused with an error. A row without a bill, or a bill with no live
        // actual-occupy execution records in this system, is deleted directly. Otherwise the click
        // is cancelled and the deletion waits for a Yes in confirmCallBack.
        EntryGrid entryGrid = this.getControl("entryentity_actual");
        int[] selectRows = entryGrid.getSelectRows();
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");
        DynamicObjectCollection dynamicObjectCollection = currentDynamicObject.getDynamicObjectCollection("entry_preemptedbill");
        if (!EmptyUtil.isEmpty(dynamicObjectCollection)) {
            // 提示当前行不能删除
            DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
            String detailMessage = ResManager.loadKDString("暂无法删除业务单据【%s】实占时机设置记录，请先在预占时机配置中移除实占信息的关联。", "ExecuteTimeEdit_7", "tmc-fpm-formplugin", Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name"));
            getView().showErrorNotification(detailMessage);
            args.setCancel(true);
            return;
        }
        DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        DynamicObject bodySysDy = (DynamicObject) getModel().getValue("bodysys");
        Object bodySys = bodySysDy.getPkValue();
        // "deleteflag" 0 restricts the check to records not marked deleted.
        QFilter qFilter = new QFilter("bodysys", "=", bodySys)
                .and("billbizetype", "=", dynamicObject.getString("number"))
                .and("planexecuteop", "=", PlanExecuteOpType.WRITE.getValue())
                .and("deleteflag", "=", "0");
        boolean exists = TmcDataServiceHelper.exists("fpm_executeplan", new QFilter[]{qFilter});
        if (!exists) {
            return;
        }
        String detailMessage = ResManager.loadKDString("业务单据【%1$s】在体系下存在实占执行记录，若删除配置信息，可能会导致存续业务单据逆向或返还操作所关联的实际数额度返还不准确，请再次确认是否删除。", "ExecuteTimeEdit_8", "tmc-fpm-formplugin", dynamicObject.getString("name"));
        getView().showConfirm("", detailMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("btn_delacl", this));
        args.setCancel(true);
    }

    /**
     * 二次确认后，如果用户点击是，更新关联的实占行后删除当前行，否则放弃
     */
    private void confirmOrCancle(MessageBoxResult result) {
        // Before the preempt row goes, its actual bills are run through the old-value update.
        // Because that update skips the current row, this row's bill drops out of every linked
        // actual row. Only then is the row deleted.
        if (MessageBoxResult.No.equals(result)) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) currentDynamicObject.getDynamicObjectCollection("entry_actualbusinessbill");
        updateAclEntryEntityIfNeedForOldValue(dynamicObjectCollection);
        // 删除当前行
        getView().invokeOperation("deleteentry");
    }

    /**
     * With no selection, or no bill on the current row, the click goes ahead untouched. Otherwise
     * a confirmation is always shown. Its text warns more strongly when live preempt execution
     * records exist for the bill in this system, and the actual deletion happens in
     * confirmCallBack after Yes.
     */
    private void showConfirmForDelete(BeforeItemClickEvent args) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_businessbill");
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        DynamicObject bodySysDy = (DynamicObject) getModel().getValue("bodysys");
        Object bodySys = bodySysDy.getPkValue();
        QFilter qFilter = new QFilter("bodysys", "=", bodySys)
                .and("billbizetype", "=", dynamicObject.getString("number"))
                .and("planexecuteop", "=", PlanExecuteOpType.PRE_OCCUPY_WRITE.getValue())
                .and("deleteflag", "=", "0");
        boolean exists = TmcDataServiceHelper.exists("fpm_executeplan", new QFilter[]{qFilter});
        String billName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");
        String detailMessage = ResManager.loadKDString("请确认是否需要删除业务单据【%s】对应的预占时机设置记录信息。", "ExecuteTimeEdit_2", "tmc-fpm-formplugin", billName);
        if (exists) {
            detailMessage = ResManager.loadKDString("业务单据【%1$s】在体系下存在预占执行记录，请确认该单据关联的所有预占记录已被释放后再执行删行操作，避免出现预占数据不准确。", "ExecuteTimeEdit_9", "tmc-fpm-formplugin", billName);
        }
        getView().showConfirm("", detailMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("btn_del", this));
        args.setCancel(true);
    }

    /**
     * 校验更新/释放实占时机非空
     */
    private boolean checkActualReleaseTime() {
        // Reads the current actual row. A missing release code blocks the amount-field selector
        // with a tip naming the bill, or an empty name when no bill is set.
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity_actual");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", entryCurrentRowIndex);
        String aclReleaseCode = entryRowEntity.getString("entry_releaseacltimecode");
        if (EmptyUtil.isEmpty(aclReleaseCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_aclbusinessbill");
            String businessBillName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");
            getView().showTipNotification(ResManager.loadKDString("请先设置业务单据【%s】的更新/释放实占（实际扣减）时机", "ExecuteTimeEdit_10", "tmc-fpm-formplugin", businessBillName));
            return false;
        }
        return true;
    }

    /**
     * 校验实占操作时机非空
     */
    private boolean checkAclDeductionTime() {
        // The un-deduction picker needs the deduction code on the current actual row. Otherwise a
        // tip is shown and false is returned.
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity_actual");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", entryCurrentRowIndex);
        String aclDeductionCode = entryRowEntity.getString("entry_acldeductioncode");
        if (EmptyUtil.isEmpty(aclDeductionCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_aclbusinessbill");
            String businessBillName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");
            getView().showTipNotification(ResManager.loadKDString("请先设置业务单据【%s】的实占（实际扣减）操作时机", "ExecuteTimeEdit_3", "tmc-fpm-formplugin", businessBillName));
            return false;
        }
        return true;
    }

    /**
     * 校验预占记录操作时机非空
     */
    private boolean checkPreemptedTime() {
        // Relies on checkBusinessField having already found a bill on the current preempt row,
        // because the bill's name is read without a null check.
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", entryCurrentRowIndex);
        String preemptedTimeCode = entryRowEntity.getString("entry_preemptedtimecode");
        if (EmptyUtil.isEmpty(preemptedTimeCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_businessbill");
            getView().showTipNotification(ResManager.loadKDString("请先设置业务单据【%s】的预占记录操作时机", "ExecuteTimeEdit_4", "tmc-fpm-formplugin", dynamicObject.getString("name")));
            return false;
        }
        return true;
    }


    /**
     * 重置数据
     */
    private void resetData() {
        // Removes every row of both grids, with actual rows first, leaving the header fields as
        // they are.
        getModel().deleteEntryData("entryentity_actual");
        getModel().deleteEntryData("entryentity");
    }

    /**
     * 实际业务单据变动后同步实占行：按旧值更新关联，按新值更新或新增实占行
     *
     * @param propertyChangedArgs 数据属性变动参数
     */
    private void addOrUpdateAclEntryEntityIfNeed(PropertyChangedArgs propertyChangedArgs) {
        // Falls back to empty collections when there is no change data. The old value is processed
        // before the new one. For example, if row P changes from {A, B} to {B, C}, the old pass
        // recomputes the links of rows A and B without P. The new pass then adds P back to row B
        // and links or creates a row for C.
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        MulBasedataDynamicObjectCollection newValue = new MulBasedataDynamicObjectCollection();
        MulBasedataDynamicObjectCollection oldValue = new MulBasedataDynamicObjectCollection();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
            oldValue = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
        }
        updateAclEntryEntityIfNeedForOldValue(oldValue);
        addOrUpdateAclEntryEntityIfNeedForNewValue(newValue);
    }

    /**
     * 根据旧值重新设置已存在实占行关联的预占单据
     *
     * @param oldValue 旧值
     */
    private void updateAclEntryEntityIfNeedForOldValue(MulBasedataDynamicObjectCollection oldValue) {
        // For each actual row whose bill was among the old values, the preempt-bill links are
        // replaced by the recomputed set. This can be empty, which unlinks the row. A row with no
        // bill ends the inner loop, so it is left as is.
        if (EmptyUtil.isEmpty(oldValue)) {
            return;
        }
        Map< Object, Set< Object>> entryBusinessBillSetByOldValue = getEntryBusinessBillSetByOldValue(oldValue);
        IDataModel model = getModel();
        DynamicObjectCollection entryEntityActual = model.getEntryEntity("entryentity_actual");
        for (int i = 0; i < entryEntityActual.size(); i++) {
            DynamicObject dynamicObject = entryEntityActual.get(i);
            for (Map.Entry< Object, Set< Object>> entry : entryBusinessBillSetByOldValue.entrySet()) {
                Object aclBusinessBillId = entry.getKey();
                Set< Object> preemptedBusinessBillSet = entry.getValue();
                DynamicObject aclBusinessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");
                if (Objects.isNull(aclBusinessBill)) {
                    break;
                }
                Object pkValue = aclBusinessBill.getPkValue();
                if (Objects.isNull(pkValue) || !aclBusinessBillId.equals(pkValue)) {
                    continue;
                }
                getModel().setValue("entry_preemptedbill", preemptedBusinessBillSet.toArray(), i);
            }
        }
    }

    /**
     * 获取实际业务单据与其在其他预占行中关联的预占业务单据的集合关系
     *
     * @param oldValue 实际业务单据集合
     * @return 实际业务单据主键与其对应的预占业务单据主键集合
     */
    private Map< Object, Set< Object>> getEntryBusinessBillSetByOldValue(MulBasedataDynamicObjectCollection oldValue) {
        // Every old actual bill becomes a key. Its value collects the bills of the other preempt
        // rows that still list it. The current row is excluded by reference, so its own bill never
        // appears. For example, if old {A} is also listed on row Q with bill X, the result is
        // A→{X}. Keys with no other referencing rows end with an empty set, which putIfAbsent
        // guarantees even when every preempt row is skipped.
        Set< Object> currentOldActualBillSet = oldValue.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        IDataModel model = getModel();
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        Map< Object, Set< Object>> resultMap = new HashMap< Object, Set< Object>>(currentOldActualBillSet.size());
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject entryBusinessBill = dynamicObject.getDynamicObject("entry_businessbill");
            if (Objects.isNull(entryBusinessBill)) {
                continue;
            }
            Object entryBusinessBillPkValue = entryBusinessBill.getPkValue();
            if (Objects.isNull(entryBusinessBillPkValue)) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill");
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            Set< Object> actualBusinessBillIdSet = dynamicObjectCollection.stream()
                    .map(dObject -> dObject.getDynamicObject("fbasedataid"))
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(actualBusinessBillIdSet)) {
                continue;
            }
            for (Object currentOldActualBillId : currentOldActualBillSet) {
                Set< Object> preemptedBusinessBillSet = resultMap.get(currentOldActualBillId);
                if (Objects.isNull(preemptedBusinessBillSet)) {
                    preemptedBusinessBillSet = new HashSet< Object>(8);
                    resultMap.put(currentOldActualBillId, preemptedBusinessBillSet);
                }
                if (dynamicObject == currentDynamicObject || !actualBusinessBillIdSet.contains(currentOldActualBillId)) {
                    continue;
                }
                preemptedBusinessBillSet.add(entryBusinessBillPkValue);
            }
        }
        for (Object currentOldActualBillId : currentOldActualBillSet) {
            resultMap.putIfAbsent(currentOldActualBillId, Collections.emptySet());
        }
        return resultMap;
    }

    /**
     * 根据新值更新已存在的实占行或新增实占行
     *
     * @param newValue 变动单据行
     */
    private void addOrUpdateAclEntryEntityIfNeedForNewValue(MulBasedataDynamicObjectCollection newValue) {
        if (EmptyUtil.isEmpty(newValue)) {
            return;
        }
        // Keys the chosen bills by primary key. Collectors.toMap throws on a repeated key, so the
        // multi-select must not hold the same bill twice. With an empty actual grid, every chosen
        // bill gets a new row.
        Map< Object, DynamicObject> objectMap = newValue.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")).collect(Collectors
                .toMap(DataEntityBase::getPkValue, Function.identity()));
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_actual");
        if (EmptyUtil.isEmpty(entryEntity)) {
            addRows(objectMap.values());
            return;
        }
        Set< DynamicObject> addSet = updateRowsAndGetAddSet(objectMap, entryEntity);
        addRows(addSet);
    }

    /**
     * 更新已存在的实占行，返回需要新增的业务单据
     */
    private Set< DynamicObject> updateRowsAndGetAddSet(Map< Object, DynamicObject> objectMap, DynamicObjectCollection entryEntity) {
        // Actual rows whose bill is among the chosen bills get the current preempt bill added to
        // their links. Such a bill counts as already present even when the preempt row has no
        // bill, so it gets no new row. The returned set holds only chosen bills that had no row.
        Set< Object> updateObjectSet = new HashSet< Object>(4);
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObject currentBusinessBIll = currentDynamicObject.getDynamicObject("entry_businessbill");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObject businessBillObj = dynamicObject.getDynamicObject("entry_aclbusinessbill");
            if (Objects.isNull(businessBillObj)) {

                // 继续下一次
                continue;

            }
            Object pkValue = businessBillObj.getPkValue();
            if (objectMap.containsKey(pkValue)) {
                if (Objects.nonNull(currentBusinessBIll)) {
                    updateRow(i, currentBusinessBIll);
                }
                updateObjectSet.add(pkValue);
            }
        }
        return objectMap.entrySet().stream().filter(entry -> !updateObjectSet.contains(entry.getKey())).map(entry -> entry.getValue()).collect(Collectors
                .toSet());
    }

    /**
     * 更新当前已存在的数据行
     *
     * @param index             更新数据行的位置
     * @param businessBillBasic 业务的基础数据
     */
    private void updateRow(int index, DynamicObject businessBillBasic) {
        // Merges the preempt bill into the row's existing link ids. The set collapses a bill that
        // is already linked, so repeated calls never duplicate it.
        IDataModel model = getModel();
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", index);
        DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("entry_preemptedbill");
        Set< Object> preemptedBillIdSet = dynamicObjectCollection.stream().map(dObject -> dObject.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        preemptedBillIdSet.add(businessBillBasic.getPkValue());
        model.setValue("entry_preemptedbill", preemptedBillIdSet.toArray(), index);
    }

    /**
     * 添加新的实占行
     *
     * @param collection 需要新增的业务单据
     */
    private void addRows(Collection< DynamicObject> collection) {
        // Creates all rows in one batch and fills them in order. The index advances on both paths
        // so that each bill stays matched to its created row. Without a bill on the current
        // preempt row, new rows get only their actual bill and no link or default operations.
        if (EmptyUtil.isEmpty(collection)) {
            return;
        }
        IDataModel model = getModel();
        int[] addRowArr = model.batchCreateNewEntryRow("entryentity_actual", collection.size());
        int index = 0;
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObject businessBillObject = currentDynamicObject.getDynamicObject("entry_businessbill");
        for (DynamicObject dynamicObject : collection) {
            model.setValue("entry_aclbusinessbill", dynamicObject.getPkValue(), addRowArr[index]);
            if (Objects.isNull(businessBillObject)) {
                index++;
                continue;
            }
            model.setValue("entry_preemptedbill", new Object[]{businessBillObject.getPkValue()}, addRowArr[index]);
            // 设置默认的操作内容
            setDefaultOperatorIfNeed(dynamicObject, addRowArr[index]);
            index++;
        }
    }

    /**
     * 为新的实占行添加默认的操作选项内容
     *
     * @param dynamicObject 实际业务单据
     * @param index         实占行的位置
     */
    private void setDefaultOperatorIfNeed(DynamicObject dynamicObject, int index) {
        // Works only for bills that have an enum entry and a defaults map. Operations read from
        // metadata are keyed by their key. For each code field, matching names are joined with ";"
        // and keys with ",", and both fields are written only when at least one default key
        // matched. For example, a payment order with "pay" available gets code "pay" and that
        // operation's name in entry_acldeduction.
        String number = dynamicObject.getString("number");
        MatchRuleBusinessBillEnum enumByCode = MatchRuleBusinessBillEnum.getEnumByCode(number);
        if (Objects.isNull(enumByCode)) {
            return;
        }
        List< Map< String, String>> mapList = getAllOperationForBusinessBill(number, Collections::emptySet);
        Map< String, Map< String, String>> operatorValueMapOperator = mapList.stream().collect(Collectors.toMap(map -> map.get("key"), Function.identity()));
        Map< String, Set< String>> map = BILL_ACTUAL_DEFAULT_OPERATOR.get(enumByCode);
        if (Objects.isNull(map)) {
            return;
        }
        IDataModel model = getModel();
        Map< String, String> valueFieldMapToName = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getValue, Map.Entry::getKey
        ));
        for (Map.Entry< String, Set< String>> entry : map.entrySet()) {
            String valueFieldName = entry.getKey();
            String nameField = valueFieldMapToName.get(valueFieldName);
            if (EmptyUtil.isEmpty(valueFieldName) || EmptyUtil.isEmpty(nameField)) {
                continue;
            }
            StringBuilder name = new StringBuilder();
            StringBuilder value = new StringBuilder();
            for (String operatorKey : entry.getValue()) {
                Map< String, String> operatorMap = operatorValueMapOperator.get(operatorKey);
                if (Objects.isNull(operatorMap)) {
                    continue;
                }
                name.append(operatorMap.get("name")).append(";");
                value.append(operatorMap.get("key")).append(FIELD_SEPARATOR);
            }
            // The trailing separator is removed from both builders. They always grow together, so
            // both are non-empty here.
            if (name.length() > 0) {
                name.deleteCharAt(name.length() - 1);
                value.deleteCharAt(value.length() - 1);
                model.setValue(nameField, name, index);
                model.setValue(valueFieldName, value, index);
            }
        }
    }

    /**
     * 设置操作字段及其代码的值
     *
     * @param fieldName 字段名称
     */
    private void setValueAndCode(String fieldName, String entryEntity, Object returnData) {
        // The picker returns a map with "name" and "key". A cancelled dialog returns nothing, so
        // the row is left as is. Both values go to the current row of the given grid, with the
        // display field first and then its code field.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        String codeField = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(fieldName);
        Map< String, String> map = (Map< String, String>) returnData;
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entryEntity);
        model.setValue(fieldName, map.get("name"), entryCurrentRowIndex);
        model.setValue(codeField, map.get("key"), entryCurrentRowIndex);
    }

    /**
     * 展示操作form
     *
     * @param key 点击字段
     */
    private void showOperatorForm(String key) {
        // Opens the operation picker for the clicked field, passing every operation of the row's
        // bill and the keys already chosen so that the dialog can preselect them. The field key is
        // the callback's action id, which closedCallBack uses to route the result. The amount
        // field uses its own selector instead.
        if (Objects.equals(key, "entry_factbackamountname")) {
            doShowActualReleaseAmountFieldSelector();
            return;
        }
        String entryEntityName = ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(key);
        String billField = ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName);
        DynamicObject dynamicObject = getCurrentDynamicObject(entryEntityName);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_billoperation");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        DynamicObject businessBillObj = dynamicObject.getDynamicObject(billField);
        if (Objects.isNull(businessBillObj)) {
            showTipNotificationForBusinessBill();
            return;
        }
        String number = businessBillObj.getString("number");
        List< Map< String, String>> mapList = getAllOperationForBusinessBill(number, Collections::emptySet);
        showParameter.getCustomParams().put("operator", mapList);
        Set< String> currentSelectKey = getCurrentSelectKey(dynamicObject, key);
        showParameter.getCustomParams().put("operator_selected", currentSelectKey);
        getView().showForm(showParameter);
    }

    /**
     * 打开实际返还金额字段的选择界面
     */
    private void doShowActualReleaseAmountFieldSelector() {
        // Looks up the enabled match rule for this system and bill. If none exists, a tip names
        // the system and the bill's display name. Otherwise the field selector opens with the bill
        // entity and its entry, resolved by getOrDetermineEntry, and its result comes back under
        // the "entry_factbackamountname" action id.
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");
        DynamicObject businessBillDy = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
        String businessBillNumber = (String) businessBillDy.getPkValue();
        DynamicObject bodySysDy = (DynamicObject) getModel().getValue("bodysys");
        Object bodySys = bodySysDy.getPkValue();

        QFilter qFilter = new QFilter("bodysys", "=", bodySys)
                .and("businessbill", "=", businessBillNumber)
                .and("enable", "=", "1");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fpm_matchrule", String.join(FIELD_SEPARATOR, ID, "linkentity"),
                new QFilter[]{qFilter});
        if (Objects.isNull(dynamicObject)) {
            // 根据实体编码获取实体类型
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBillNumber);
            String billName = dataEntityType.getDisplayName().getLocaleValue();
            String detailMessage = String.format(ResManager.loadKDString("体系:【%1$s】业务单据：【%2$s】，不存在有效的执行取数规则", "ExecuteTimeEdit_1", "tmc-fpm-formplugin"), bodySysDy.getString("name"), billName);
            getView().showTipNotification(detailMessage);
            return;
        } else {
            String entryName = getOrDetermineEntry(dynamicObject);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fpm_actualamountfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "entry_factbackamountname"));
            showParameter.setCustomParam("businessEntityType", businessBillNumber);
            showParameter.setCustomParam("entryName", entryName);
            getView().showForm(showParameter);
        }
    }

    /**
     * 校验业务单据字段是否设置
     *
     * @param key 操作字段的key值
     * @return 若校验结果为false，则会提示校验不通过
     */
    private boolean checkBusinessField(String key) {
        // Resolves the clicked field to its grid and that grid's bill field, then checks the
        // current row. A missing bill shows a tip and returns false, which makes beforeClick
        // cancel the click.
        String entryEntityName = ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(key);
        String billField = ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName);
        DynamicObject currentDynamicObject = getCurrentDynamicObject(entryEntityName);
        DynamicObject businessBill = currentDynamicObject.getDynamicObject(billField);
        if (Objects.isNull(businessBill)) {
            showTipNotificationForBusinessBill();
            return false;
        } else {
            return true;
        }
    }

    /**
     * 提示选择业务单据
     */
    private void showTipNotificationForBusinessBill() {
        getView().showTipNotification(ResManager.loadKDString("请先选择业务单据字段。", "ExecuteTimeEdit_5", "tmc-fpm-formplugin"));
    }


    /**
     * 获取当前已经选择的内容的key
     *
     * @param dynamicObject 当前实体行
     * @param key           操作字段的key值
     * @return 当前已选择的key的集合
     */
    private Set< String> getCurrentSelectKey(DynamicObject dynamicObject, String key) {
        // Turns the stored code string back into a key set. For example, "pay,cancelpay" gives
        // {"pay", "cancelpay"}, and an empty code gives an empty set.
        String string = dynamicObject.getString(ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(key));
        if (EmptyUtil.isEmpty(string)) {
            return new HashSet< String>(2);
        }
        String[] split = string.split(FIELD_SEPARATOR);
        return new HashSet< String>(Arrays.asList(split));
    }

    /**
     * 通过业务单据编码获取业务单据操作
     *
     * @param number   业务单据编码
     * @param supplier 排除的操作编码
     * @return 该业务单据的所有操作的名称和内容
     */
    private List< Map< String, String>> getAllOperationForBusinessBill(String number, Supplier< Set< String>> supplier) {
        // Builds one map per metadata operation from its non-empty key, name and type values. An
        // attribute with no value is left out of that map. An operation whose key is in the
        // supplier's set is dropped completely. Both callers pass an empty set, so nothing is
        // excluded.
        List< Map< String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(number);
        Set< String> codeSet = supplier.get();
        List< Map< String, String>> operatorMapList = new ArrayList< Map< String, String>>(64);
        for (Map< String, Object> map : dataEntityOperate) {
            Map< String, String> operatorProp = new HashMap< String, String>(8);
            boolean flag = false;
            for (String prop : OPERATOR_PROP) {
                String value = getValue(map, prop);
                if (EmptyUtil.isEmpty(value)) {
                    continue;
                } else if (StringUtils.equals(prop, "key") && codeSet.contains(value)) {
                    flag = true;
                    break;
                }
                operatorProp.put(prop, value);
            }
            if (!flag) {
                operatorMapList.add(operatorProp);
            }
        }
        return operatorMapList;
    }

    /**
     * 获取某元素内的代码的值
     *
     * @param map         代码所属的map
     * @param operatorKey 操作的代码
     * @return 代码的具体内容
     */
    private String getValue(Map< String, Object> map, String operatorKey) {
        // An absent attribute reads as "", the same as an empty one.
        if (!map.containsKey(operatorKey)) {
            return "";
        }
        Object obj = map.get(operatorKey);
        return getValue(obj);
    }

    /**
     * 获取某元素的值
     *
     * @param obj 值所在的原始元素
     * @return 元素的值
     */
    private String getValue(Object obj) {
        // Unwraps nested values to one string. A Map gives its first entry's value in iteration
        // order, a Collection or an array gives its first element, and the step repeats until a
        // String is reached. Any other type, and empty maps or arrays, give "".
        if (EmptyUtil.isEmpty(obj)) {
            return "";
        }
        if (Map.class.isAssignableFrom(obj.getClass())) {
            Map map = (Map) obj;
            if (map.isEmpty()) {
                return "";
            }
            Map.Entry next = (Map.Entry) map.entrySet().iterator().next();
            return getValue(next.getValue());
        } else if (Collection.class.isAssignableFrom(obj.getClass())) {
            Collection collection = (Collection) obj;
            return getValue(collection.iterator().next());
        } else if (String.class.isAssignableFrom(obj.getClass())) {
            return (String) obj;
        } else if ((Object[].class).isAssignableFrom(obj.getClass())) {
            Object[] arr = (Object[]) obj;
            if (EmptyUtil.isEmpty(arr)) {
                return "";
            }
            return getValue(arr[0]);
        }
        return "";
    }

    /**
     * Returns the row at the grid's current index. Callers rely on a current row existing.
     */
    private DynamicObject getCurrentDynamicObject(String entryEntityName) {
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entryEntityName);
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryEntityName);
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        return dynamicObject;
    }

    /**
     * 基础资料过滤事件
     */
    private void initF7Model() {
        // Attaches the lookup filters for the system, the preempt bill, the actual bills, the
        // actual-row bill and the controlled report type.
        bodySysF7Model();
        businessBillPreemptedF7Model();
        businessBillAclF7Model();
        aclBusinessBillPreemptedF7Model();
        controledReportTypeF7Model();
    }

    /**
     * 受控报表类型过滤，只展示体系下已启用的报表类型
     */
    private void controledReportTypeF7Model() {
        // Requires a system first. The system is then reloaded in full so that its report-type
        // entries can be read.
        BasedataEdit modelBE = (BasedataEdit) this.getControl("controlledreporttype");
        modelBE.addBeforeF7SelectListener((BeforeF7SelectEvent event) -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                event.setCancel(true);
                return;
            }
            bodySys = BusinessDataServiceHelper.loadSingle(bodySys.getPkValue(), "fpm_bodysysmanage");
            DynamicObjectCollection applyrereportentry = bodySys.getDynamicObjectCollection("applyrereportentry");
            // Only report types whose entry status is "enable" are offered.
            List< Object> ids = applyrereportentry.stream().filter(o -> o.getString("rereporttypestatus").equals("enable")).map(o -> o.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 实占单据
     */
    private void businessBillAclF7Model() {
        // Offers bills that have an enabled execute-control match rule in the chosen system.
        // Multi-select lets one preempt row name several actual bills at once.
        BasedataEdit modelBE = (BasedataEdit) this.getControl("entry_actualbusinessbill");
        modelBE.addBeforeF7SelectListener((BeforeF7SelectEvent event) -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                event.setCancel(true);
                return;
            }
            List< Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> true);
            QFilter businessBillFilter = new QFilter("id", "in", objectList);
            showParameter.getListFilterParameter().setFilter(businessBillFilter);
        });
        // 启用实际扣减单据多选
        modelBE.setF7MultipleSelect(true);
    }

    private void aclBusinessBillPreemptedF7Model() {
        // Same source list as the other bill lookups, minus bills already named as actual bills on
        // any preempt row. Those bills get their actual rows through addRows, so they cannot be
        // picked again here.
        BasedataEdit modelBE = (BasedataEdit) this.getControl("entry_aclbusinessbill");
        modelBE.addBeforeF7SelectListener((BeforeF7SelectEvent event) -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                event.setCancel(true);
                return;
            }
            Set< Object> configedPreemptedBill = getConfigedPreemptedBill(bodySys);
            List< Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> !configedPreemptedBill.contains(obj));
            QFilter businessBillFilter = new QFilter("id", "in", objectList);
            showParameter.getListFilterParameter().setFilter(businessBillFilter);
        });
    }

    /**
     * Collects the primary keys of all actual bills listed across the preempt grid. Rows with no
     * actual bills are skipped.
     */
    private Set< Object> getConfigedPreemptedBill(DynamicObject bodySys) {
        if (Objects.isNull(bodySys)) {
            return new HashSet< Object>(2);
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        Set< Object> objectSet = entryEntity.stream()
                .filter(dynamicObject -> {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill");
                    if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                        return false;
                    }
                    return true;
                })
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill").stream())
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        return objectSet;
    }

    /**
     * 预占业务单据过滤规则
     */
    private void businessBillPreemptedF7Model() {
        // Preempt bills come from the same enabled match rules of the chosen system, with no
        // further exclusion.
        BasedataEdit modelBE = (BasedataEdit) this.getControl("entry_businessbill");
        modelBE.addBeforeF7SelectListener((BeforeF7SelectEvent event) -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject bodySys = (DynamicObject) getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                event.setCancel(true);
                return;
            }
            List< Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> true);
            QFilter businessBillFilter = new QFilter("id", "in", objectList);
            showParameter.getListFilterParameter().setFilter(businessBillFilter);
        });
    }

    /**
     * Returns the bill keys of the system's enabled match rules whose fetch purpose is execution
     * control, kept when the predicate accepts them. A bill used by several rules appears once per
     * rule in the list.
     */
    private List< Object> getMatchRuledBusinessBillIdList(DynamicObject bodySys, Predicate< Object> filter) {
        if (Objects.isNull(bodySys)) {
            return new ArrayList< Object>(2);
        }
        // 通过取数规则进行过滤：当前体系、已启用、取数用途为执行控制
        String selectFields = String.join(",", ID, "businessbill");
        QFilter qFilter = new QFilter("bodysys", "=", bodySys.getPkValue()).and(new QFilter("enable", "=", "1"))
                .and("fetchpurpose", "=", MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_matchrule", selectFields, new QFilter[]{qFilter});
        List< Object> objectList = Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getDynamicObject("businessbill").getPkValue())
                .filter(pkValue -> filter.test(pkValue))
                .collect(Collectors.toList());
        return objectList;
    }

    private void showBodySysNotification() {
        getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-体系。", "ExecuteTimeEdit_6", "tmc-fpm-formplugin"));
    }

    /**
     * 体系过滤规则
     */
    private void bodySysF7Model() {
        // Restricts the system lookup with the filter from ModelHelper.getAuthQFilter.
        BasedataEdit modelBE = (BasedataEdit) this.getControl("bodysys");
        modelBE.addBeforeF7SelectListener((BeforeF7SelectEvent event) -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * 自动释放勾选之后超时时间必填
     */
    private void setTimeLimitRequiredIfNeed(PropertyChangedArgs e) {
        // Makes the time limit mandatory exactly when auto release is switched on, and optional
        // again when it is switched off.
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            Boolean autoRelease = (Boolean) changeData.getNewValue();
            DecimalEdit timeLimit = (DecimalEdit) this.getControl("timelimit");
            timeLimit.setMustInput(autoRelease);
        }
    }

    /**
     * 权限管控
     */
    private void permissionContr() {
        // When opened with pageType "view", hides the save, modify and disable buttons and both
        // grid toolbars. Any other page type leaves them visible.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if ("view".equals(pageType)) {
            this.getView().setVisible(false, "bar_save", "bar_modify", "bar_disable", "advcontoolbarap", "advcontoolbarap1");
        }
    }
}
