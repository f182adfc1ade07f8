/*
 * Drives the edit form for a fund plan match rule, which ties each dimension or detail field of a
 * plan system ("bodysys") to a field of a chosen business bill and its link entity. Choosing a
 * system rebuilds one entry row per dimension. Choosing a bill fills the link entity combo, and
 * choosing a link entity fills the per-row bill field combos from entity metadata. The page cache
 * carries state between steps: the pending old and new bill field values while a confirm dialog is
 * open, the condition field trees, and the function XML for the condition editor. On save, an
 * enabled rule that clashes with another enabled rule is held back by a confirm dialog, and saving
 * again through that dialog switches the rule to disabled.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MatchRuleConditionEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.MatchRuleLinkEntityEnum;
import kd.tmc.fpm.common.enums.MatchRuleMapRelationEnum;
import kd.tmc.fpm.common.enums.MatchRuleMatchPropEnum;
import kd.tmc.fpm.common.helper.ModelHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 执行取数规则
 */
public class MatchRuleEdit extends AbstractBasePlugIn {
    /**
     * Page cache keys for a pending "entry_businessbillfield" change. resetDimensionMemberMap
     * stores the old and new values and sets the flag to Y. confirmOrCancle turns the flag to N
     * before writing a value back, so that when the write raises a property change,
     * resetDimensionMemberMap consumes the flag and returns without asking again.
     */
    private static final String BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE = "BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE";
    private static final String BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE = "BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE";
    private static final String BUSINESS_BILL_FIELD_CHANGE_FLAG = "BUSINESS_BILL_FIELD_CHANGE_FLAG";
    private static final String BUSINESS_BILL_FIELD_CHANGE_FLAG_NO = "N";
    private static final String BUSINESS_BILL_FIELD_CHANGE_FLAG_YES = "Y";
    /**
     * Orders dimensions by the score DimensionInfoHelper gives their type, so
     * doGrabDimensionOrDetailField creates the entry rows in that order.
     */
    private static final Comparator<Dimension> DIMENSION_COMPARATOR =
            Comparator.comparing(DimensionInfoHelper::getScoreByDimensionType);
    /**
     * Resolves a field key such as "entryentity.amount" to its property on the business bill, so
     * the member-map F7 can tell whether the field is basedata.
     */
    private MatchRuleHelper matchRuleHelper = new MatchRuleHelper();

    /**
     * 实体对象 模型类型字段
     */
    private static final String ENTITY_OBJECT_MODEL_TYPE = "modeltype";

    /**
     * 实体对象 单据模型类型
     */
    private static final String ENTITY_OBJECT_BILL_MODEL_TYPE = "BillFormModel";

    /**
     * 实体对象number字段
     */
    private static final String ENTITY_OBJECT_BILL_NUMBER = "number";

    /**
     * 计划编报时联动实体下拉中需跳过的分录
     */
    private static final Map<String, Set<String>> SKIP_ENTRY;

    static {
        // Only bill "fpm_inoutcollect" has an entry ("entryentity") to hide, and only when the
        // fetch purpose is plan report; the wrapped map cannot be changed later.
        Map<String, Set<String>> skipEntry = new HashMap<>(8);
        Set<String> inoutSet = new HashSet<>(4);
        inoutSet.add("entryentity");
        skipEntry.put("fpm_inoutcollect", inoutSet);
        SKIP_ENTRY = Collections.unmodifiableMap(skipEntry);
    }


    /**
     * Install the F7 filters first, then the click handlers for the two condition fields and the
     * item handlers for the two toolbars that click and itemClick dispatch on.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        /* 为F7基础资料注册过滤事件 */
        initAndAddBeforeF7SelectListenerForF7Model();

        addClickListeners(new String[]{"abnormalcondition", "applycondition"});
        addItemClickListeners(new String[] {"advcontoolbarap", "tbmain" });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action ID tells which child dialog closed: the member-map list opened from the
        // member-map F7, or one of the condition editors opened by showAbnormalConditionConfigForm
        // with the condition's real field as its action ID.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "entry_dimensionmembermap":
                /* 维度成员映射Bill返回事件 */
                setDimensionMemberCallBack(closedCallBackEvent);
                break;
            case "abnormalcondition_real":
                /* 接收异常条件条件设置并展示 */
                receiveExpressionSet(closedCallBackEvent, MatchRuleConditionEnum.ABNORMAL_CONDITION);
                break;
            case "applycondition_real":
                /* 接收应用条件 */
                receiveExpressionSet(closedCallBackEvent, MatchRuleConditionEnum.APPLY_CONDITION);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Each header or entry field change is routed by property name; unknown names fall through
        // to default and do nothing.
        switch (name) {
            case "bodysys":
                /* 抓取出维度和明细字段 */
                grabDimensionOrDetailField(e);
                break;
            case "businessbill":
                /* 选择单据、联动实体 */
                changeAndResetBusinessBillFieldSelect(e);
                break;
            case "linkentity":
                resetAndChangeBusinessBillFieldSelect(e);
                break;
            case "entry_businessbillfield":
                /* 点中动态字段(业务单据对应字段), 重置维度成员映射 */
                resetDimensionMemberMap(e);
                /* 判断两个业务字段是否相同 */
                checkMainAndSecondBusinessBillFileSame();
                checkMulitRowsMainOrSecondBusinessBillFieldSame(e);//不允许多个维度对应同一业务单据字段
                // The dimension of the row being edited decides how the match property is
                // defaulted below.
                Dimension currentDimension = getCurrentDimension();
                // For a period dimension the match property depends on the chosen bill field: a
                // basedata field gets the NUMBER code and any other field gets blank; for example,
                // a date field gives "".
                if (currentDimension.getDimType() == DimensionType.PERIOD) {
                    /* 维度类型是期间的时候 */
                    IDataModel model = getModel();
                    // Without a business bill the field has just been cleared, so matchprop becomes
                    // empty.
                    DynamicObject businessBillObj = model.getDataEntity().getDynamicObject("businessbill");
                    int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
                    if (businessBillObj == null) {
                        model.setValue("entry_matchprop", "", entryCurrentRowIndex);
                        break;
                    }
                    // The primary key of the selected bill record is used as the entity number to
                    // look up its field metadata.
                    String billNumber = businessBillObj
                            .getPkValue()
                            .toString();
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
                    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                    String newValue = e.getChangeSet()[0].getNewValue().toString();
                    String matchProp = allFields.get(newValue) instanceof BasedataProp
                            ? MatchRuleMatchPropEnum.NUMBER.getCode()
                            : "";
                    model.setValue("entry_matchprop", matchProp, entryCurrentRowIndex);
                    break;
                }
                // Dimensions other than period take the type-based default from getMatchPropValue.
                setMatchProp(e);
                break;
            case "entry_secondbusinessbill":
                /* 点中动态字段(辅助业务), 判断主辅业务字段是否相同 */
                checkMainAndSecondBusinessBillFileSame();
                // The member map was filtered on the secondary field's basedata type, so a new
                // secondary field clears the row's member map.
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                /* 辅助字段变化后, 重置维度值 */
                getModel().setValue("entry_dimensionmembermap", null, entryCurrentRowIndex);
                break;
            case "fetchpurpose":
                /* 触发业务单据 */
                triggerBusinessBill(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Confirm dialogs come back with the callback ID given when they were shown: the
        // member-map reset question or the save-as-disabled question.
        switch (callBackId) {
            case "entry_businessbillfield":
                confirmOrCancle(result);
                break;
            case "bar_save":
                saveDataIfConfirm(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Each condition field opens the same expression editor, told apart by its
        // MatchRuleConditionEnum.
        switch (key) {
            case "abnormalcondition":
                /* 异常条件 */
                showAbnormalConditionConfigForm(MatchRuleConditionEnum.ABNORMAL_CONDITION);
                break;
            case "applycondition":
                /* 应用条件 */
                showAbnormalConditionConfigForm(MatchRuleConditionEnum.APPLY_CONDITION);
                break;
            default:
                break;
            }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                // A false result means a confirm dialog is now open; saving is cancelled here and
                // runs again from saveDataIfConfirm once the user answers.
                if (!checkEnablExistsAndNotifyCheckSave()) {
                    /* 已存在可用的同类规则时, 先取消保存并弹出确认 */
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Deletes all entry rows and rebuilds them from the current system, dropping every
            // mapping made so far.
            case "reset_bar":
                /* 重新拉取动态字段 */
                resetDimensionOrDetailField();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new rule opened from the rule list takes its system from the list page's cache.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            /* 取数规则列表界面 */
            String modelId = parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            // The cached ID may be a bracketed list; for example "[101, 102]" becomes "101", so
            // only the first system is used.
            if (modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("bodysys", modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        Object value = model.getValue("bodysys");
        // Without a system there is nothing to load or lay out, so every later default is skipped.
        if(Objects.isNull(value)) {
            return;
        }
        DynamicObject bodySys = (DynamicObject) value;
        String businessBill = getBusinessBill();
        String enable = (String) model.getValue("enable");

        // Only the ID is loaded, because the query only checks whether a saved rule with this
        // system, bill and number exists.
        String selectFields = String.join(",",  "id");
        QFilter qFilter = new QFilter("bodysys", "=", bodySys.getPkValue())
                .and("businessbill", "=", businessBill)
                .and("number", "=", model.getValue("number"));
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_matchrule", selectFields, new QFilter[]{qFilter});

        // A rule that is already stored and enabled gets its exception condition locked; a stored
        // rule of either status gets its fetch purpose locked.
        if (Objects.nonNull(dynamicObjects) && dynamicObjects.length > 0 && StringUtils.equals(enable, "1")) {
            getView().setEnable(false, new String[]{"abnormalcondition"});
        }

        if (Objects.nonNull(dynamicObjects) && dynamicObjects.length > 0) {
            getView().setEnable(false, new String[]{"fetchpurpose"});
        }

        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // An empty entry list for a known system means rows were never created, so they are built
        // from the system's dimensions.
        if (CollectionUtils.isEmpty(entryEntity)) {
            /* 如果分录为空, 抓取体系下的维度和明细字段 */
            doGrabDimensionOrDetailField(bodySys);
            return;
        }
        // 设置默认联动实体
        setDefaultLinkEntityIfNeed(entryEntity);
        // 初始化分录下 业务单据字段、辅助业务字段下拉选项
        initBillBodySelectControl();

        /* 设置匹配属性默认值 */
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            Dimension dimension = getDimension(dynamicObject);
            setDefaultMatchPropIfNeed(dynamicObject, dimension, i);

            if(StringUtils.equals("1", enable)) {
                disnableAll(i);
            }else {
                disnableEntryField(dimension, i);
            }
        }
    }


    /**
     * 如果匹配属性没有值, 按维度设置默认值
     * @param dynamicObject
     * @param dimension
     * @param index
     */
    private void setDefaultMatchPropIfNeed(DynamicObject dynamicObject, Dimension dimension, int index) {
        // Only a blank match property is filled. It is written without marking data changed, so
        // opening a rule does not leave the form dirty.
        if(!EmptyUtil.isEmpty(dynamicObject.getString("entry_matchprop"))) {
            return;
        }
        String matchPropValue = getMatchPropValue(dimension);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "entry_matchprop", matchPropValue, index);
    }

    /**
     * Runs when a non-period row's bill field changes: the current row's match property is reset
     * to the default for its dimension, whatever field was picked.
     */
    private void setMatchProp(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if(Objects.isNull(changeSet)|| changeSet.length == 0) {
            return;
        }
        IDataModel model = getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        Dimension currentDimension = getCurrentDimension();
        String matchProp = getMatchPropValue(currentDimension);
        model.setValue("entry_matchprop", matchProp, entryCurrentRowIndex);
    }

    /**
     * 根据维度类型和成员类型获取匹配属性默认值
     * @param currentDimension
     * @return
     */
    private String getMatchPropValue(Dimension currentDimension) {
        // NAME is the default. Amount or date member types, period dimensions and plan-amount
        // detail fields get blank; for example, a detail field with member type DATE gives "".
        String matchProp = MatchRuleMatchPropEnum.NAME.getCode();
        MemberType memberType = currentDimension.getMemberType();
        if (memberType == MemberType.AMOUNT || memberType == MemberType.DATE) {
            matchProp = "";
        }
        if (currentDimension.getDimType() == DimensionType.PERIOD) {
            matchProp = "";
        }
        if(currentDimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            matchProp = "";
        }
        return matchProp;
    }


    /**
     * 切换联动实体
     * @param e
     */
    private void resetAndChangeBusinessBillFieldSelect(PropertyChangedArgs e) {
        // Nothing is rebuilt without a bill, because the field combos come from that bill's
        // metadata.
        DynamicObject businessBillObject = (DynamicObject) getModel().getValue("businessbill");
        if(Objects.isNull(businessBillObject)) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        String newValue = "";
        if(Objects.nonNull(changeSet)&& changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            // The new link entity key, or "" when no change data is present. A key that is not one
            // of the bill's entities makes initBillBusinessFieldComboEditControl empty both
            // combos.
            newValue = (String) changeData.getNewValue();
        }
        // 切换实体后, 刷新业务单据字段下拉框
        initBillBusinessFieldComboEditControl(businessBillObject.getString(ENTITY_OBJECT_BILL_NUMBER), newValue);
        // 重置所有业务字段选项值
        resetBusinessBillFieldSelect();
    }


    /**
     * 如果联动实体字段值为空, 设置默认值 联动实体
     * @param entryEntity
     */
    private void setDefaultLinkEntityIfNeed(DynamicObjectCollection entryEntity) {
        // 获取业务单据字段
        String businessBill = getBusinessBill();

        // 初始化联动实体下拉并取当前联动实体
        initLinkEntityComboEditControl(businessBill);
        // The combo is always refilled; the stored value is kept only when it is still one of the
        // bill's entity keys.
        String linkEntity = (String) getModel().getValue("linkentity");

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if (Objects.nonNull(allEntities.get(linkEntity))) {
            return;
        }

        // 取计划金额行的业务单据字段, 推断其所属实体
        DynamicObject dynamicObject = entryEntity.stream().filter(entry -> getDimension(entry).getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst().get();
        String entryBusinessBillField = dynamicObject.getString("entry_businessbillfield");

        // Stays null when the plan-amount row has no field or no entity matches, which leaves the
        // link entity empty.
        linkEntity = null;
        if (StringUtils.isNotEmpty(entryBusinessBillField)) {
            // A dotted key such as "entryentity.amount" names an entry, so the first entity whose
            // name the key starts with is taken; a plain key means a header field, so the header
            // entity is taken.
            boolean isEntry = entryBusinessBillField.contains(".");
            Optional<EntityType> first = allEntities.values().stream()
                    .filter(entity -> isEntry ? entryBusinessBillField.startsWith(entity.getName()) : BillEntityType.class.isInstance(entity))
                    .findFirst();
            if (first.isPresent()) {
                linkEntity = first.get().getName();
            }
        }
        //默认联动实体填充时不触发数据变更
        boolean dataChanged = getModel().getDataChanged();
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "linkentity", linkEntity);
        if (!dataChanged) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * Returns "" rather than null when no bill is chosen; callers test for blank or empty.
     */
    private String getBusinessBill() {
        DynamicObject value = (DynamicObject) getModel().getValue("businessbill");
        if (Objects.isNull(value)) {
            return "";
        }
        return value.getString(ENTITY_OBJECT_BILL_NUMBER);
    }


    /**
     * Checks the current row's new bill field value against all other rows; only the first change
     * entry is looked at.
     */
    private void checkMulitRowsMainOrSecondBusinessBillFieldSame(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if(Objects.isNull(changeSet)|| changeSet.length == 0) {
            return;
        }
        Object newValue = changeSet[0].getNewValue();

        String fieldName = e.getProperty().getName();
        docheckMulitRowsSame(fieldName, newValue, getCurrentRowDynamicObject());
    }

    /**
     * Returns true for a null or blank value or when no other row holds the same value. Otherwise
     * it shows one tip naming the current dimension followed by every clashing dimension and
     * returns false; for example, rows A, B and C with the same field give a message listing A,
     * then B and C.
     */
    private boolean docheckMulitRowsSame(String fieldName, Object value, DynamicObject dynamicObject) {
        if(Objects.isNull(value)) {
            return true;
        }
        if(StringUtils.isBlank((value.toString()))) {
            return true;
        }
        DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity("entryentity");
        Dimension currentDimension = getDimension(dynamicObject);
        StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("维度与业务单据映射关系不允许出现多对一, 请检查", "MatchRuleEdit_0", "tmc-fpm-formplugin"));
        stringBuilder.append("【").append(currentDimension.getName()).append("】");
        boolean showMessage = false;
        for (int i = 0; i < entryEntityCollection.size(); i++) {
            DynamicObject entryDynamicObject = entryEntityCollection.get(i);
            // The current row is skipped by object identity, so it is never reported as clashing
            // with itself.
            if (dynamicObject == entryDynamicObject) {
                continue;
            }
            if (value.equals(entryDynamicObject.get(fieldName))) {
                Dimension dimension = getDimension(entryDynamicObject);
                stringBuilder.append("、").append("【").append(dimension.getName()).append("】");
                showMessage = true;
            }
        }
        if (!showMessage) {
            return true;
        }
        stringBuilder.append(ResManager.loadKDString("对应的业务单据字段配置", "MatchRuleEdit_1", "tmc-fpm-formplugin"));
        getView().showTipNotification(stringBuilder.toString());
        return false;
    }

    /**
     * An enabled rule becomes read-only: all five entry fields of row i, the bill, link entity,
     * name and comment are disabled, the reset button is disabled and save is hidden. The header
     * part runs again for every row.
     */
    private void disnableAll(int i) {
        getView().setEnable(false, i, new String[]{"entry_businessbillfield"});
        getView().setEnable(false, i, new String[]{"entry_secondbusinessbill"});
        getView().setEnable(false, i, new String[]{"entry_dimensionmembermap"});
        getView().setEnable(false, i, new String[]{"entry_allowempty"});
        getView().setEnable(false, i, new String[]{"entry_matchprop"});

        getView().setEnable(false, new String[]{"businessbill"});
        getView().setEnable(false, new String[]{"linkentity"});

        getView().setEnable(false, new String[]{"name"});
        getView().setEnable(false, new String[]{"comment"});

        getView().setEnable(false, new String[]{"reset_bar"});
        getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
    }


    /**
     * 保存新增状态如果确定
     * @param result
     */
    private void saveDataIfConfirm(MessageBoxResult result) {
        // No leaves the rule as it was; any other answer saves it with enable set to "0".
        if(MessageBoxResult.No.equals(result)) {
            return;
        }
        Object value = getModel().getValue("enable");
        // With enable at "0", checkEnablExistsAndNotifyCheckSave returns true during the
        // re-invoked save, so the confirm dialog does not come back.
        getModel().setValue("enable", "0");
        OperationResult operationResult = getView().invokeOperation("save");

        // A failed save puts back the previous status, so the form does not show a disabled state
        // that was never stored.
        if(!operationResult.isSuccess()) {
            getModel().setValue("enable", value);
        }
    }

    /**
     * 判断可用的是否存在
     * @return
     */
    private boolean checkEnablExistsAndNotifyCheckSave() {
        IDataModel model = getModel();
        DynamicObject dynamicObjectBodySys = (DynamicObject) model.getValue("bodysys");

        DynamicObject businessBillObj = (DynamicObject) getModel().getValue("businessbill");
        String businessBIll = "";
        String businessBillName = "";
        if(Objects.nonNull(businessBillObj)) {
            businessBIll = businessBillObj.getString(ENTITY_OBJECT_BILL_NUMBER);
            businessBillName = businessBillObj.getString("name");
        }
        String selectFields = String.join(",",
                "id", "name", ENTITY_OBJECT_BILL_NUMBER);
        // Looks for other enabled rules with the same system and bill; the number filter excludes
        // the record being edited.
        QFilter qFilter = new QFilter("bodysys", "=", dynamicObjectBodySys.getPkValue())
                .and("businessbill", "=", businessBIll)
                .and("enable", "=", "1")
                .and(ENTITY_OBJECT_BILL_NUMBER, "!=", model.getValue("number"));
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_matchrule", selectFields, new QFilter[]{qFilter});
        String enable = (String) model.getValue("enable");
        // The dialog appears only when the current rule is itself enabled, and it names the first
        // match; for example, one enabled rule in the system plus saving an enabled new rule for
        // the same bill raises it.
        if(Objects.nonNull(dynamicObjects) && dynamicObjects.length >= 1 && StringUtils.equals("1", enable)) {
            DynamicObject dynamicObject = dynamicObjects[0];
            String detailMessage = String.format(ResManager.loadKDString("新增保存记录状态将更新为“禁用”，原因本体系已存在可用状态下的【%1$s】所对应的执行取数规则记录【%2$s %3$s】请确认是否继续保存?",
                    "MatchRuleEdit_2", "tmc-fpm-formplugin"),
                    businessBillName,
                    dynamicObject.getString(ENTITY_OBJECT_BILL_NUMBER),
                    dynamicObject.getString("name"));
            getView().showConfirm("", detailMessage, MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("bar_save", this));
            return false;
        }
        return true;
    }


    /**
     * 首先从缓存中获取, 获取不到走数据库加载
     */
    private DynamicObject getDynamicObject(Long id, String entityName) {
        // The cached copy is tried first; a database load happens only on a cache miss.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(id, entityName);
        if(Objects.isNull(dynamicObject)) {
            dynamicObject = TmcDataServiceHelper.loadSingle(id, entityName);
        }
        return dynamicObject;
    }


    /**
     * The reset button reuses the same row rebuild as a system change, with the current system.
     */
    private void resetDimensionOrDetailField(){
        Object value = getModel().getValue("bodysys");
        doGrabDimensionOrDetailField((DynamicObject) value);
    }


    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, MatchRuleConditionEnum conditionEnum) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return is treated as a closed dialog and changes nothing. A blank expression
        // clears the real field and returns.
        if(Objects.isNull(returnData)) {
            return;
        }
        String expression = (String) returnData;
        if (StringUtils.isBlank(expression)) {
            getModel().setValue(conditionEnum.getRealField(), "");
            return;
        }
        // The raw JSON is stored first; it is cleared again below if the parsed condition has no
        // filter rows and no expression.
        getModel().setValue(conditionEnum.getTagField(), expression);
        CRCondition filterObj = SerializationUtils.fromJsonString(expression, CRCondition.class);
        String description = "";
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(filterObj.getExprTran().trim())){
            description = filterObj.getExprTran();
        }
        boolean filterConditionEmpty = Objects.isNull(filterObj.getFilterCondition()) ||
                CollectionUtils.isEmpty(filterObj.getFilterCondition().getFilterRow());
        boolean expressionEmpty = StringUtils.isEmpty(filterObj.getExpression());
        if (filterConditionEmpty && expressionEmpty) {
            getModel().setValue(conditionEnum.getTagField(), "");
        }
        // A description longer than 1000 characters is cut to its first 999; for example, 1500
        // characters become 999.
        if (description.length() > 1000) {
            description = description.substring(0, 999);
        }
        getModel().setValue(conditionEnum.getField(), description);

    }


    /**
     * 重新选择主实体 - 分录-业务数据字段
     * @param e
     */
    private void changeAndResetBusinessBillFieldSelect(PropertyChangedArgs e) {
        // The link entity combo is rebuilt before the field columns are blanked, because the
        // fields depend on the bill.
        changeBusinessBillFieldSelect(e);
        resetBusinessBillFieldSelect();
    }

    /**
     * 重置主、辅字段
     */
    private void resetBusinessBillFieldSelect(){
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for(int i = 0; i < entryEntity.size(); i++) {
            // Both columns are blanked on every row, whatever dimension the row holds.
            getModel().setValue("entry_businessbillfield", "", i);
            getModel().setValue("entry_secondbusinessbill", "", i);
        }
    }

    /**
     * 展示异常条件配置form
     */
    private void showAbnormalConditionConfigForm(MatchRuleConditionEnum conditionEnum) {
        // The editor needs the bill's fields, so it is not opened until a bill is chosen.
        String businessBill = getBusinessBill();
        if(StringUtils.isBlank(businessBill)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择业务单据", "MatchRuleEdit_9", "tmc-fpm-formplugin"));
            return;
        }
        // 填充字段到缓存
        fillFields(businessBill, conditionEnum);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_abnormal_condition");

        String conditionJson = (String) getModel().getValue(conditionEnum.getTagField());
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", businessBill);
        // 把字段传递到表达式编辑界面
        showParameter.getCustomParams().put("treenodes", getPageCache().get(conditionEnum.getRealField()));
        showParameter.setCustomParam("non_fields", getPageCache().get(conditionEnum.getNotFundStrKey()));

        // The function type XML is built once per page and kept in the page cache under the
        // condition's function types key for later openings.
        String funcsXML = getPageCache().get(conditionEnum.getFunctionTypes());
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getPageCache().put(conditionEnum.getFunctionTypes(), funcsXML);
        }
        showParameter.getCustomParams().put(conditionEnum.getFunctionTypes(), funcsXML);

        // The real field key is also the close action ID, which closedCallBack matches to route
        // the result to receiveExpressionSet.
        showParameter.setCloseCallBack(new CloseCallBack(this, conditionEnum.getRealField()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(conditionEnum.getFormCaption());
        // Conditions marked to hide it pass SHOW_ADVANCE_PANEL false.
        if (conditionEnum.isHideAdvancePanel()) {
            showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", Boolean.FALSE);
        }
        getView().showForm(showParameter);
    }

    private void fillFields(String billResource, MatchRuleConditionEnum conditionEnum) {
        // A bill without metadata leaves an empty tree in the cache, and the non-field set is left
        // as it was.
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(billResource);
        if (srcMainET == null) {
            getPageCache().put(conditionEnum.getRealField(), "");
            return;
        }
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        // Only header fields are offered, because entries are not read, and the tree is built for
        // condition expressions.
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Condition);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());

        String toJson = SerializationUtils.toJsonString(tree);
        getPageCache().put(conditionEnum.getRealField(), toJson);

        String nonFdStr = getPageCache().get(conditionEnum.getNotFundStrKey());
        // Non-fields collect across openings: the first call stores them, and later calls merge
        // new names into the stored set, so the cached set only grows for this page.
        if (StringUtils.isBlank(nonFdStr)) {
            getPageCache().put(conditionEnum.getNotFundStrKey(), SerializationUtils.toJsonString(result.getNonFields()));
        }
        else {
            Set<String> nonSet = (Set<String>) SerializationUtils.fromJsonString(nonFdStr, Set.class);
            nonSet.addAll(result.getNonFields());
            getPageCache().put(conditionEnum.getNotFundStrKey(), SerializationUtils.toJsonString(nonSet));
        }
    }


    /**
     * 处理子界面返回事件
     * @param closedCallBackEvent
     */
    private void setDimensionMemberCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the first selected row is used; an empty or null selection leaves the current row
        // untouched.
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            return;
        }
        IDataModel model = this.getModel();
        ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        model.setValue("entry_dimensionmembermap", listSelectedRow.getPrimaryKeyValue(), entryCurrentRowIndex);
    }


    /**
     * 为不同控件注册过滤事件
     */
    private void initAndAddBeforeF7SelectListenerForF7Model() {
        // Three F7 filters: system by authority, member map by row context, and bill by model
        // type.
        bodySysF7Model();

        /* 业务数据维度映射过滤事件 */
        dimensionMemberF7Model();

        businessBillF7Model();
    }

    /**
     * 基本信息 - 业务单据 基础资料控件,
     */
    @SuppressWarnings(value = {"rawtypes", "unchecked"})
    private void businessBillF7Model() {
        BasedataEdit modelBE = (BasedataEdit) this.getControl("businessbill");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent-> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only entities whose model type is BillFormModel can be picked as the business bill.
            QFilter authQFilter = new QFilter(ENTITY_OBJECT_MODEL_TYPE, "=", ENTITY_OBJECT_BILL_MODEL_TYPE);
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * 维度数据映射-基础资料F7
     */
    @SuppressWarnings(value = {"rawtypes", "unchecked"})
    private void dimensionMemberF7Model() {
        // 按体系、维度及业务字段的基础资料类型过滤维度成员映射
        BasedataEdit modelBE = (BasedataEdit) this.getControl("entry_dimensionmembermap");
        // The model is captured at registration; the lambda reads its current values each time the
        // F7 opens.
        IDataModel model = this.getModel();
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent-> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object bodySys = model.getValue("bodysys");
            // The member list depends on the system and on the row's bill field, so the F7 is
            // cancelled with a tip when either is missing.
            if (bodySys == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-体系。", "MatchRuleEdit_4", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject currentRowDynamicObject = getCurrentRowDynamicObject();
            String entryBusinessBillField = currentRowDynamicObject.getString("entry_businessbillfield");
            if(StringUtils.isEmpty(entryBusinessBillField)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择业务单据字段。", "MatchRuleEdit_5", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Dimension currentDimension = getCurrentDimension();

            // The base filter is the current system. When the row's bill field is basedata, the
            // members must point at the same basedata entity; for example, a field typed as a
            // currency basedata adds bizbasedata equal to that entity ID.
            QFilter qFilter = new QFilter("bodysysmanage", "=", ((DynamicObject) bodySys).getPkValue());
            String businessBill = getBusinessBill();
            IDataEntityProperty entryBusinessBillFieldType = matchRuleHelper.getFieldType(entryBusinessBillField, businessBill);
            if (BasedataProp.class.isAssignableFrom(entryBusinessBillFieldType.getClass())) {
                String baseEntityId = ((BasedataProp) entryBusinessBillFieldType).getBaseEntityId();
                qFilter.and("bizbasedata", "=", baseEntityId);
            }

            // Members must also belong to the row's dimension and be enabled.
            qFilter.and(new QFilter("dimension", "=", currentDimension.getId()));
            qFilter.and(new QFilter("enable", "=", "1"));
            String entrySecondBusinessBill = currentRowDynamicObject.getString("entry_secondbusinessbill");
            // With a secondary field, only members that use assist basedata qualify, matched on
            // the secondary field's basedata entity when it is basedata.
            if (StringUtils.isNotBlank(entrySecondBusinessBill)) {
                // 使用辅助属性为'是'
                qFilter.and(new QFilter("useassistbasedata", "=", "1"));
                IDataEntityProperty entrySecondBusinessBillFieldType = matchRuleHelper.getFieldType(entrySecondBusinessBill, businessBill);
                if (BasedataProp.class.isAssignableFrom(entrySecondBusinessBillFieldType.getClass())) {
                    String baseEntityId = ((BasedataProp) entrySecondBusinessBillFieldType).getBaseEntityId();
                    qFilter.and("assistbizbasedata", "=", baseEntityId);
                }
            }
            // 关闭F7批量填充
            BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("entry_dimensionmembermap");
            // Batch fill is turned off so one member is chosen and written through the close
            // callback.
            basedataEdit.setF7BatchFill(false);

            showParameter.setCloseCallBack(new CloseCallBack(this, "entry_dimensionmembermap"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 此时的当前维度对象
     * @return
     */
    private Dimension getCurrentDimension() {
        // The row's dimension is resolved fresh from storage on each call, through the cache-first
        // lookup.
        DynamicObject dynamicObject = getCurrentRowDynamicObject();
        return getDimension(dynamicObject);
    }

    /**
     * 获取当前行对象
     * @return
     */
    private DynamicObject getCurrentRowDynamicObject() {
        IDataModel model = this.getModel();
        // Reads the row at the model's current entry index, which is the row the user is editing.
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        return dynamicObject;
    }

    /**
     * 体系F7按权限过滤
     */
    @SuppressWarnings(value = {"rawtypes", "unchecked"})
    private void bodySysF7Model() {
        BasedataEdit modelBE;
        modelBE = (BasedataEdit) this.getControl("bodysys");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent-> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The F7 list is limited by the authority filter from ModelHelper.
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * 二次确定
     *
     * @param result
     */
    private void confirmOrCancle(MessageBoxResult result) {
        IDataModel model = this.getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        // The flag is set to N before any write, so the changes written below are not asked about
        // again.
        resetFlag();
        // Yes applies the new field and clears the member map. Any other answer restores the old
        // field and keeps the map.
        if (MessageBoxResult.Yes.equals(result)) {
            model.setValue("entry_businessbillfield", getPageCache().get(BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE), entryCurrentRowIndex);
            model.setValue("entry_dimensionmembermap", "", entryCurrentRowIndex);
            clearPageCacheAndResetFlag();
            return;
        }
        model.setValue("entry_businessbillfield", getPageCache().get(BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE), entryCurrentRowIndex);
        clearPageCacheAndResetFlag();
    }

    /**
     * Only the two value keys are removed; the flag stays at N until resetDimensionMemberMap
     * consumes it.
     */
    private void clearPageCacheAndResetFlag() {
        getPageCache().remove(BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE);
        getPageCache().remove(BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE);
    }

    private void resetFlag() {
        // Only a Y flag becomes N; a missing or N flag is left as it is.
        String businessBillFieldChangeFlag = getPageCache().get(BUSINESS_BILL_FIELD_CHANGE_FLAG);
        if (StringUtils.isNotBlank(businessBillFieldChangeFlag)
                && StringUtils.equals(BUSINESS_BILL_FIELD_CHANGE_FLAG_YES, businessBillFieldChangeFlag)) {
            getPageCache().put(BUSINESS_BILL_FIELD_CHANGE_FLAG, BUSINESS_BILL_FIELD_CHANGE_FLAG_NO);
        }
    }

    /**
     * 判断两个业务字段是否相同
     */
    private void checkMainAndSecondBusinessBillFileSame() {
        // Shows a tip when a row's main and secondary bill fields are the same non-blank value;
        // the values themselves are not changed.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject dynamicObject =  entryEntity.get(entryCurrentRowIndex);
        String businessBillField = dynamicObject.getString("entry_businessbillfield");
        String secondBusinessBillField = dynamicObject.getString("entry_secondbusinessbill");

        Dimension dimension = getDimension(dynamicObject);
        if (StringUtils.isNotBlank(businessBillField)
                && StringUtils.isNotBlank(secondBusinessBillField)
                && StringUtils.equals(businessBillField, secondBusinessBillField)) {
            getView().showTipNotification(ResManager.loadKDString("%s对应的业务单据字段与辅助业务字段选项不可相同", "MatchRuleEdit_6", "tmc-fpm-formplugin",dimension.getName()));
        }
    }


    /**
     * 如果动态业务字段发生变化,重置维度值
     *
     * @param propertyChangedArgs
     */
    private void resetDimensionMemberMap(PropertyChangedArgs propertyChangedArgs) {
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        Object newValue = null;
        Object oldValue = null;
        // Old and new values stay null when the change set is empty, which skips the prompt below.
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = changeData.getNewValue();
            oldValue = changeData.getOldValue();
        }
        IPageCache pageCache = getPageCache();
        String businessBillFieldChangeFlag = pageCache.get(BUSINESS_BILL_FIELD_CHANGE_FLAG);
        // N means the change was written by confirmOrCancle; the flag is removed and the change is
        // accepted without a prompt.
        if (StringUtils.isNoneBlank(businessBillFieldChangeFlag)
                && StringUtils.equals(businessBillFieldChangeFlag, BUSINESS_BILL_FIELD_CHANGE_FLAG_NO)) {
            pageCache.remove(BUSINESS_BILL_FIELD_CHANGE_FLAG);
            return;
        }
        DynamicObject currentRowDynamicObject = getCurrentRowDynamicObject();
        String entryDimensionMemberMap = currentRowDynamicObject.getString("entry_dimensionmembermap");
        // The prompt only appears when the row had a previous field and already holds a member
        // map. The new field is already in the model, and the dialog decides which value stays.
        if ((Objects.nonNull(oldValue)) && StringUtils.isNotBlank(entryDimensionMemberMap)) {
            getView().showConfirm("",
                    ResManager.loadKDString("重新选择业务基础资料会清除当前的所选维度成员映射关系，是否继续?", "MatchRuleEdit_7",
                            "tmc-fpm-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("entry_businessbillfield", this));
            pageCache.get(BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE);
            pageCache.put(BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE, oldValue.toString());
            // A cleared field is stored as "", so confirming writes a blank field back.
            pageCache.put(BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE, Objects.isNull(newValue) ? "" : newValue.toString());
            pageCache.put(BUSINESS_BILL_FIELD_CHANGE_FLAG, BUSINESS_BILL_FIELD_CHANGE_FLAG_YES);
        }
    }

    /**
     * 通过当前行对象, 获取维度或者明细
     * @param dynamicObject
     * @return
     */
    private Dimension getDimension(DynamicObject dynamicObject) {
        // The row holds an ID and a source entity; the same ID is read from detail fields or main
        // dimensions depending on "entry_dimensiontype".
        long dimesionOrDetailId = (Long)dynamicObject.getDynamicObject("entry_dimensiondetail").getPkValue();
        DimensionType dimensionType = getDimensionType(dynamicObject);
        Dimension dimension = loadDimension(dimesionOrDetailId, dimensionType);
        return dimension;
    }

    /**
     * 从动态对象中获取维度类型
     *
     * @param dynamicObject
     * @return
     */
    private DimensionType getDimensionType(DynamicObject dynamicObject) {
        String dimesionTypeStrValue = dynamicObject.getString("entry_dimensiontype");
        // "fpm_detailplanfields" means a detail field; any other value gives null, which
        // loadDimension reads as a main dimension.
        return StringUtils.equals(dimesionTypeStrValue, "fpm_detailplanfields") ? DimensionType.DETAILDIM : null;
    }

    /**
     * 加载维度
     *
     * @param dimesionOrDetailId
     * @param dimensionType
     * @return
     */
    private Dimension loadDimension(long dimesionOrDetailId, DimensionType dimensionType) {
        // Detail fields are mapped here by convertToDetailDimension; main dimensions go through
        // DimensionPOConverter with an empty member list.
        if (dimensionType == DimensionType.DETAILDIM) {
            DynamicObject dynamicObject = getDynamicObject(dimesionOrDetailId, "fpm_detailplanfields");
            return convertToDetailDimension(dynamicObject);
        }
        DynamicObject mainDimension = getDynamicObject(dimesionOrDetailId, "fpm_dimension");
        return DimensionPOConverter.convertToMainDimension(mainDimension, Collections.EMPTY_LIST);
    }

    private Dimension convertToDetailDimension(DynamicObject detailDimEntry) {
        Dimension dimension = new Dimension();
        dimension.setId(detailDimEntry.getLong("id"));
        dimension.setSystemId(detailDimEntry.getLong("bodysys.id"));
        dimension.setName(detailDimEntry.getString("name"));
        // The number holds the detail type code rather than a record number.
        dimension.setNumber(detailDimEntry.getString("detaildimtype"));
        //设置维度类型
        dimension.setDimType(DimensionType.DETAILDIM);
        //设置明细维度类型
        dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimEntry.getString("detaildimtype")));
        //设置成员类型
        MemberType memberType = MemberType.getDimsionByNumber(detailDimEntry.getString("datatype"));
        dimension.setMemberType(memberType);
        //若为枚举类型，则设置成员取值列表
        if (memberType == MemberType.ENUM) {
            String enumVal = detailDimEntry.getString("option");
            dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
        }
        dimension.setMustInput(detailDimEntry.getBoolean("ismustinput"));
        dimension.setVisible(detailDimEntry.getBoolean("isshow"));
        return dimension;
    }

    /**
     * 选择业务单据
     *
     * @param e
     */
    private void changeBusinessBillFieldSelect(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String newValue = "";
        if(Objects.nonNull(changeSet)&& changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject value = (DynamicObject) changeData.getNewValue();

            // A cleared bill blanks the field columns and empties both combos, then returns
            // without touching the link entity.
            if (Objects.isNull(value)) {
                resetBusinessBillFieldSelect();
                cleanComboItem();
                return;
            }
            newValue = value.getString(ENTITY_OBJECT_BILL_NUMBER);

        }

        // 初始化联动实体控件
        initLinkEntityComboEditControl(newValue);

        // 清空联动实体
        getModel().setValue("linkentity", null);
    }

    /**
     * 初始化 联动实体
     * @param businessBill
     */
    private void initLinkEntityComboEditControl(String businessBill) {
        ComboEdit linkEntityControl = (ComboEdit) this.getControl("linkentity");
        // No bill means an empty link entity combo.
        if (EmptyUtil.isEmpty(businessBill)) {
            linkEntityControl.setComboItems(Collections.emptyList());
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        Object fetchPurpose = getModel().getValue("fetchpurpose");
        List<ComboItem> comboItemList = new ArrayList<>(allEntities.size());
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entryValue = entry.getValue();
            // 跳过了关联实体
            if (LinkEntryType.class.isInstance(entry.getValue())) {
                continue;
            }
            // 计划编报时过滤掉不用维护的分录实体下拉值
            if (Objects.equals(fetchPurpose, MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode())
                    && !BillEntityType.class.isInstance(entryValue)) {
                Set<String> skipEntry = SKIP_ENTRY.get(businessBill);
                if (CollectionUtils.isNotEmpty(skipEntry) && skipEntry.contains(entryValue.getName())) {
                    continue;
                }
            }
            String key = entry.getKey();
            // The header gets a fixed caption from MatchRuleLinkEntityEnum.BILL_HEAD, and entries
            // use their own display names; the value is always the entity key.
            comboItemList.add(new ComboItem(BillEntityType.class.isInstance(entryValue) ? new LocaleString(MatchRuleLinkEntityEnum.BILL_HEAD.getName()) : entryValue.getDisplayName(), key));
        }
        linkEntityControl.setComboItems(comboItemList);
    }

    /**
     * 清空业务字段和主辅字段
     */
    private void cleanComboItem() {
        // Empties the options of both bill field combos.
        ComboEdit businessBillComboEdit = (ComboEdit) this.getControl("entry_businessbillfield");
        ComboEdit secondBusinessBillComboEdit =  (ComboEdit) this.getControl("entry_secondbusinessbill");
        businessBillComboEdit.setComboItems(Collections.emptyList());
        secondBusinessBillComboEdit.setComboItems(Collections.emptyList());
    }


    /**
     * 抓取体系下的维度和明细字段
     * @param propertyChangedArgs
     */
    private void grabDimensionOrDetailField(PropertyChangedArgs propertyChangedArgs) {
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        Object newValue = null;
        // Only the first change entry is used; a cleared system leaves the rows as they are.
        if(Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = changeData.getNewValue();
        }
        if(Objects.isNull(newValue)) {
            return;
        }
        doGrabDimensionOrDetailField((DynamicObject) newValue);
    }

    private void doGrabDimensionOrDetailField(DynamicObject newValue) {
        DynamicObject bodySysNewObject = newValue;
        Long bodySysPkValue = (Long) bodySysNewObject.getPkValue();
        List<Dimension> dimensionList = getDimensionListByBodySysId(bodySysPkValue);
        IDataModel model = this.getModel();
        // All rows are deleted before any is created, so old mappings never mix with the new
        // system's dimensions.
        model.deleteEntryData("entryentity");
        // 初始化控件
        initBillBodySelectControl();
        // 排序后设置维度和设置表格是否可编辑
        dimensionList.stream()
                .sorted(DIMENSION_COMPARATOR)
                .forEach(dimension -> setDimensionOrDetailFieldAndVisiable(dimension));
    }

    /**
     * 将体系维度或明细写入新分录行, 并设置映射关系、匹配属性及可编辑状态
     * @param dimension
     */
    private void setDimensionOrDetailFieldAndVisiable(Dimension dimension) {
        // Detail fields hidden in the system get no row; main dimensions are always kept.
        if (dimension.getDetailDimType() != null && !dimension.isVisible()) {
            return;
        }
        //创建分录
        IDataModel model = this.getModel();
        DimensionType dimType = dimension.getDimType();
        // Every value is written without marking data changed, so building the rows does not count
        // as a user edit.
        int newEntryRow = model.createNewEntryRow("entryentity");
        String entityCode = dimType == DimensionType.DETAILDIM ? "fpm_detailplanfields" : "fpm_dimension";
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_dimensiontype", entityCode, newEntryRow);
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_dimensiondetail", dimension.getId().toString(), newEntryRow);
        // 如果维度类型是期间, 则默认选中包含
        boolean isPeriod = StringUtils.equals(dimension.getNumber(), DimsionEnums.PERIOD.getNumber());
        String mapRelation = isPeriod ? MatchRuleMapRelationEnum.CONTAINS.getCode() : MatchRuleMapRelationEnum.EQUALS.getCode();
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_maprelation", mapRelation, newEntryRow);
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_matchprop", getMatchPropValue(dimension), newEntryRow);

        disnableEntryField(dimension, newEntryRow);
    }

    /**
     * Only disables, never enables; a field stays in whatever state it had unless a rule below
     * applies to it.
     */
    private void disnableEntryField(Dimension dimension, int newEntryRow) {
        DimensionType dimType = dimension.getDimType();

        // 维度类型为'期间'或者'明细' 设置 '辅助业务字段' 不可编辑
        if(StringUtils.equals(dimension.getNumber(), DimsionEnums.PERIOD.getNumber()) || (dimType == DimensionType.DETAILDIM)){
            getView().setEnable(Boolean.FALSE, newEntryRow, new String[]{"entry_secondbusinessbill"});
        }

        // 若维度类型不允许维度成员映射，则维度成员映射不可编辑
        if(!MatchRuleHelper.ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET.contains(dimType)){
            getView().setEnable(Boolean.FALSE, newEntryRow, new String[]{"entry_dimensionmembermap"});
        }

        // 系统预置维度类型或明细为计划金额时, '允许空值'不可编辑
        if(MatchRuleHelper.SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET.contains(dimType)
                || dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            getView().setEnable(Boolean.FALSE, newEntryRow, new String[]{"entry_allowempty"});
        }

        // 禁用匹配属性
        if(!MatchRuleHelper.ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET.contains(dimType)) {
            getView().setEnable(Boolean.FALSE, newEntryRow, new String[]{"entry_matchprop"});
        }

        MemberType memberType = dimension.getMemberType();
        // Amount and date members have no match property to choose, matching the blank default
        // from getMatchPropValue.
        if (memberType == MemberType.AMOUNT || memberType == MemberType.DATE) {
            getView().setEnable(Boolean.FALSE, newEntryRow, new String[]{"entry_matchprop"});
        }
    }

    /**
     * 初始化单据体中基础资料的下拉内容
     */
    private void initBillBodySelectControl() {
        // Without a system the combos are left as they are.
        Object value = getModel().getValue("bodysys");
        if (Objects.isNull(value)) {
            return;
        }
        // 拿到当前的实体, 初始化两个下拉框的内容
        String businessBill = getBusinessBill();
        String linkEntityType = (String) getModel().getValue("linkentity");
        initBillBusinessFieldComboEditControl(businessBill, linkEntityType);
    }

    /**
     * 初始化计划字段和辅助业务字段下拉框选项
     * @param businessBill
     * @param linkEntityType
     */
    private void initBillBusinessFieldComboEditControl(String businessBill, String linkEntityType) {
        ComboEdit businessBillComboEdit = (ComboEdit) this.getControl("entry_businessbillfield");
        ComboEdit secondBusinessBillComboEdit = (ComboEdit) this.getControl("entry_secondbusinessbill");
        // The system must be set; then a missing bill or a link entity that is not one of the
        // bill's entities empties both combos.
        Object value = getModel().getValue("bodysys");
        if (Objects.isNull(value)) {
            return;
        }
        if (EmptyUtil.isEmpty(businessBill)) {
            businessBillComboEdit.setComboItems(Collections.emptyList());
            secondBusinessBillComboEdit.setComboItems(Collections.emptyList());
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if(!allEntities.containsKey(linkEntityType)) {
            businessBillComboEdit.setComboItems(Collections.emptyList());
            secondBusinessBillComboEdit.setComboItems(Collections.emptyList());
            return;
        }
        // A header link entity offers header fields only; an entry link entity offers header
        // fields plus that entry's fields.
        boolean needEntry = !BillEntityType.class.isInstance(allEntities.get(linkEntityType));
        Map<String, EntryProp> entryPropMap = needEntry ? getEntryPropMap(dataEntityType, linkEntityType) : Collections.emptyMap();

        // 获取业务单据字段
        Map<String, LocaleString> fieldColumn = getFields(businessBill, needEntry);

        // 获取所有分录下的字段名
        Set<String> entryPropSet = dataEntityType.getProperties().stream()
                .filter(pt -> EntryProp.class.isAssignableFrom(pt.getClass()))
                .map(pt -> (EntryProp) pt)
                .flatMap(entryProp -> entryProp.getDynamicCollectionItemPropertyType().getProperties().stream())
                .map(ep -> ep.getName()).collect(Collectors.toSet());
        List<ComboItem> businessBillComboItemList = new ArrayList<>(fieldColumn.size());
        List<ComboItem> secondBusinessBillComboItemList = new ArrayList<>(fieldColumn.size());

        StringBuilder sb =new StringBuilder();
        for(Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            LocaleString displayName = entry.getValue();
            String key = entry.getKey();
            if (entryPropSet.contains(key) && !entryPropMap.containsKey(key)) {
                continue;
            }
            // Fields of the linked entry become "entry.field"; for example, field "amount" in
            // entry "entryentity" becomes "entryentity.amount", which setDefaultLinkEntityIfNeed
            // later splits on the dot.
            if (entryPropMap.containsKey(key)) {
                EntryProp entryProp = entryPropMap.get(key);
                key = sb.append(entryProp.getName()).append(".").append(key).toString();
                sb.delete(0, sb.length());
                displayName = getFullDisplayName(displayName, entryProp.getDisplayName(), sb);
            }
            // The same item object goes into both lists, so the main and secondary combos offer
            // the same options.
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(displayName);
            comboItem.setValue(key);
            businessBillComboItemList.add(comboItem);
            secondBusinessBillComboItemList.add(comboItem);
        }
        businessBillComboEdit.setComboItems(businessBillComboItemList);
        secondBusinessBillComboEdit.setComboItems(secondBusinessBillComboItemList);
    }

    /**
     * 获取业务单据字段, 不需要分录时只保留单据头字段
     * @param businessBill
     * @param needEntry
     * @return
     */
    private Map<String,LocaleString> getFields(String businessBill, boolean needEntry) {
        // Starts from the full field column map; without entries it is cut down to the fields of
        // the entity keyed by the bill number itself, the header.
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill, false, true, new String[0]);
        if (needEntry) {
            return fieldColumn;
        }
        // 仅保留单据头实体的字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Set<String> keySet = dataEntityType.getAllEntities().get(businessBill).getFields().keySet();
        return fieldColumn.entrySet().stream()
                .filter(fc -> keySet.contains(fc.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 获取联动分录下字段名与分录属性的映射
     * @param dataEntityType
     * @param linkEntityType
     * @return
     */
    private Map<String, EntryProp> getEntryPropMap(MainEntityType dataEntityType, String linkEntityType) {
        // Maps every field name of the entry named like the link entity to that entry's property;
        // it stops at the first such entry, and no match gives an empty map.
        Map<String, EntryProp> entryPropMap = new HashMap<>(64);
        List<IDataEntityProperty> entryPropList = dataEntityType.getProperties().stream().filter(pt -> EntryProp.class.isAssignableFrom(pt.getClass())).collect(Collectors.toList());

        for (IDataEntityProperty iDataEntityProperty : entryPropList) {
            EntryProp entryProp =(EntryProp) iDataEntityProperty;
            if(StringUtils.equals(linkEntityType, entryProp.getName())) {
                entryPropMap.putAll((Map<? extends String, ? extends EntryProp>)
                        entryProp.getDynamicCollectionItemPropertyType().getProperties().stream().map(pro -> pro.getName())
                                .collect(Collectors.toMap(name -> name, name -> entryProp)));
                break;
            }
        }
        return entryPropMap;
    }

    /**
     * 重拼接 名称
     *
     * @param simpleDisplayName
     * @param entryDisplayName
     * @param sb
     * @return
     */
    private LocaleString getFullDisplayName(LocaleString simpleDisplayName, LocaleString entryDisplayName, StringBuilder sb) {
        // For each language in the entry's caption, writes "entry caption.field caption"; for
        // example "Details" and "Amount" give "Details.Amount". A language missing from the field
        // caption gives "Details.", and languages only in the field caption keep the field caption
        // alone.
        sb.delete(0, sb.length());
        LocaleString displayName = LocaleString.fromMap(simpleDisplayName);
        for (Map.Entry<String, String> localStringEntry : entryDisplayName.entrySet()) {
            String languageType = localStringEntry.getKey();
            String displayNameSimple = displayName.get(languageType);
            displayNameSimple = Objects.isNull(displayNameSimple) ? "" : displayNameSimple;
            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(".").append(displayNameSimple).toString());
            sb.delete(0, sb.length());
        }
        return displayName;
    }

    /**
     * 根据体系获取维度
     * @param bodySysPkValue
     * @return
     */
    private List<Dimension> getDimensionListByBodySysId(Long bodySysPkValue) {
        // A missing system or an empty dimension list gives an empty list; metric dimensions are
        // always dropped.
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(bodySysPkValue);
        List<Dimension> dimensionList;
        if (fundPlanSystem == null || CollectionUtils.isEmpty((dimensionList = fundPlanSystem.getDimList()))) {
            dimensionList = new ArrayList<>(2);

        }
        return dimensionList.stream()
                .filter(dimension -> dimension.getDimType() != DimensionType.METRIC)
                .collect(Collectors.toList());
    }

    /**
     * 触发业务单据
     * @param e
     */
    private void triggerBusinessBill(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // A missing change, missing change entry or blank purpose clears the bill.
        if (changeSet == null || changeSet.length == 0) {
            getModel().setValue("businessbill", null);
            return;
        }
        ChangeData changeData = changeSet[0];
        if(changeData == null) {
            getModel().setValue("businessbill", null);
            return;
        }
        String newValue =  (String) changeData.getNewValue();
        if(StringUtils.isBlank(newValue)) {
            getModel().setValue("businessbill", null);
            return;
        }

        // 计划编报时, 业务单据固定为 fpm_inoutcollect
        if(StringUtils.equals(newValue, MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode())) {
            getModel().setValue("businessbill", "fpm_inoutcollect");
            // 计划编报时允许空值清除且不可编辑
            handleAllowEmpty(false);
            return;
        }
        //其他取数用途时清空业务单据
        handleAllowEmpty(true);
        getModel().setValue("businessbill", null);
    }

    /**
     *
     * @param executePlan false : 不允许修改
     */
    private void handleAllowEmpty(boolean executePlan) {
        // An empty entry list returns at once, so nothing is cleared or locked.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        //清除允许空值
        for(int i = 0; i < entryEntity.size(); i++) {
            // Every row's "allow empty" is cleared to 0 and then enabled or disabled, as the
            // argument says.
            getModel().setValue("entry_allowempty", 0, i);
            getView().setEnable(executePlan, i, new String[] {"entry_allowempty"});
        }

        // The unlock happens first, and disnableEntryField then locks the fields each dimension
        // forbids again, such as "allow empty" on system-defined types; reversing the order would
        // leave those fields editable.
        if (executePlan) {
            // 恢复匹配属性默认值及分录字段的可编辑状态
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                Dimension dimension = getDimension(dynamicObject);
                setDefaultMatchPropIfNeed(dynamicObject, dimension, i);
                disnableEntryField(dimension, i);
            }
        }
    }
}
