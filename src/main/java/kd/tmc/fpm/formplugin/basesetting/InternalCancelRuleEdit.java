/*
 * Backs the edit form for an internal cancel rule. On new data it fills the body system from the
 * parent view's page cache. Clicking an entry field opens a modal subject-config or offset-scheme
 * dialog, and the result is written back to the current "entryentity" row as display text plus a
 * stored serialized value. Field changes clear that stored value when the display is emptied or
 * accurate matching is switched off. A page-cache flag keeps callback-driven writes from being
 * cleared. F7 lookups are filtered by the chosen body system, and deleting an apply row is blocked
 * while another row holds a child summary node of its org.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.InternalCancelConfigFlowEnum;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.InternalCancelRuleProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

/**
  * ClassName: InternalCancelRuleEdit <br>
  * Description: TMC-系统内抵消规则编辑插件<br>
  */
public class InternalCancelRuleEdit extends TmcBaseDataEdit {

    /**
     * Used as both page-cache key and value. setSubjectConfig stores it just before writing the
     * display field, and cleanSubjectIfNeed checks and removes it. A change made by the dialog
     * callback therefore does not wipe the JSON it has just stored.
     */
    private static final String PROPERTY_CHANGE_IS_FROM_CALL_BACK = "PROPERTY_CHANGE_IS_FROM_CALL_BACK";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a form opened from a parent view gets a default body system. A missing cache entry
        // leaves "bodysys" unset.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String modelId = parentView.getPageCache().get("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            // The cached id may be a bracketed list. For example, "[101, 102]" is stripped and
            // split, and the first item, "101", is used.
            if (modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("bodysys", modelId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four entry fields are routed through click; the offset-scheme key is handled apart
        // from the enum-mapped config fields.
        this.addClickListeners(new String[]{
                "entry_inconfig",
                "entry_outconfig",
                "entry_offset_scheme",
                "entry_accurate_match_mode"
        });
        // Runs with whatever body system the model holds at registration. afterBindData calls it
        // again once data is bound, so captions and filters reflect the loaded record.
        initF7();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // The offset scheme has its own dialog. Every other key must map to a config-flow enum
        // entry, and keys the enum does not map fall through with no action.
        if ("entry_offset_scheme".equals(key)) {
            openAccirateMatchSchemeWindow(key);
        } else {
            InternalCancelConfigFlowEnum configFlowEnum = InternalCancelConfigFlowEnum.getByField(key);
            if (configFlowEnum == null) {
                return;
            }
            showConfigForm(configFlowEnum);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The actionId is the field key given to CloseCallBack by the opening method, which routes
        // each dialog's result back to the field that opened it.
        if (actionId.equals("entry_offset_scheme")) {
            if (EmptyUtil.isNoEmpty(returnData)) {
                // The display field gets the scheme name cut to 254 characters. The full scheme is
                // serialized into the save-tag field, which openAccirateMatchSchemeWindow passes
                // back to the dialog next time.
                AccurateMatchScheme scheme = (AccurateMatchScheme) returnData;
                String serialize = FpmSerializeUtil.serialize(scheme);
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                getModel().setValue("entry_offset_scheme", StringHelper.subString(scheme.getName(), 254)
                        , entryCurrentRowIndex);
                getModel().setValue("entry_offset_scheme_save_tag", serialize, entryCurrentRowIndex);
            }
        } else {
            InternalCancelConfigFlowEnum configFlowEnum = InternalCancelConfigFlowEnum.getByField(actionId);
            if (configFlowEnum == null) {
                return;
            }
            // setSubjectConfig ignores any return data that is not a String, so closing the dialog
            // without a result leaves the row unchanged.
            setSubjectConfig(configFlowEnum, returnData);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        // Both config fields share one handler. Accurate-match mode clears the offset scheme, and
        // a change to apply_reportorg is matched but does nothing.
        switch (property.getName()) {
            case "entry_inconfig":
            case "entry_outconfig":
                this.cleanSubjectIfNeed(args);
                break;
            case "entry_accurate_match_mode":
                this.cleanOffsetScheme(args);
                break;
            case "apply_reportorg":
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result or a failed operation skips all follow-up actions.
        if (Objects.isNull(operationResult) || !operationResult.isSuccess()) {
            return;
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                // After a successful save the form is refreshed, so it shows the persisted state.
                getView().invokeOperation("refresh");
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = getModel().getDataEntity();
        // A saved, enabled rule is marked locked without flagging the model as changed.
        // openAccirateMatchSchemeWindow reads this flag to open the scheme dialog in view status.
        if (EmptyUtil.isNoEmpty(dataEntity.getPkValue()) && dataEntity.getBoolean("enable")) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "needlock", true);
        }
        initF7();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "sumdeleteentry":
                // Passing null makes checkCanDelete use the org of the current apply-entry row.
                String checkCanDelete = this.checkCanDelete(null);
                if (EmptyUtil.isNoEmpty(checkCanDelete)) {
                    getView().showTipNotification(checkCanDelete);
                    // A non-empty message means the row is blocked, so the tip is shown and the
                    // delete operation is cancelled.
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * Returns a localized message naming the org and a blocking child when deletion must be
     * refused, otherwise an empty string.
     */
    private String checkCanDelete(DynamicObject sumOrg) {
        if (sumOrg == null) {
            // The org is taken from whichever apply-entry row is current.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("apply_entryentity");
            DynamicObject dynamicObject = getModel().getEntryEntity("apply_entryentity").get(entryCurrentRowIndex);
            sumOrg = dynamicObject.getDynamicObject("apply_reportorg");
        }
        // A row without an org has nothing that could depend on it, so deletion is allowed.
        if (sumOrg == null) {
            return "";
        }
        Object pkValue = sumOrg.getPkValue();
        // These are the enabled summary configs of the body system. If no body system is set, this
        // is empty and nothing blocks deletion.
        DynamicObject[] summaryConfig = getSummaryConfig();
        Set<Object> children = new HashSet<>(16);
        // Each config's tree entries are read in stored order. Entries before the org's own node
        // are skipped. After it, an entry counts only when its parent is the org or an entry
        // already found, so the walk relies on parents being listed before their children.
        for (DynamicObject sumConfig : summaryConfig) {
            boolean find = false;
            Set<Object> parentIds = new HashSet<>(8);
            parentIds.add(pkValue);
            DynamicObjectCollection treeEntity = sumConfig.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeEntity) {
                DynamicObject sumConfigOrg = entry.getDynamicObject("sum_reportorg");
                Object sumOrgPkValue = sumConfigOrg.getPkValue();
                // Reaching the org's own node starts collecting; the node itself is never a child.
                if (Objects.equals(pkValue, sumOrgPkValue)) {
                    find = true;
                    continue;
                }
                if (!find) {
                    continue;
                }
                DynamicObject parent = sumConfigOrg.getDynamicObject("parent");
                if (EmptyUtil.isEmpty(parent)
                        || !parentIds.contains(parent.getPkValue())) {
                    continue;
                }
                // Every descendant extends the parent set, even one without the audit flag, so its
                // own children are still found. Example: for org A with entries A, B (parent A), C
                // (parent B), D (parent X), the set becomes {A, B, C} and D is skipped.
                parentIds.add(sumOrgPkValue);

                // Only descendants flagged as summary-audit nodes can block deletion.
                if (entry.getBoolean("sum_issumaudit")) {
                    children.add(sumOrgPkValue);
                }

            }
        }

        // The first apply row whose org is a blocking descendant supplies the second name in the
        // message.
        Optional<DynamicObject> first = getModel().getEntryEntity("apply_entryentity").stream().map(dy -> dy.getDynamicObject
                ("apply_reportorg")).filter(Objects::nonNull).filter(dy -> children.contains(dy.getPkValue()))
                .findFirst();
        if (first.isPresent()) {
            DynamicObject childOrg = first.get();
            return String.format(ResManager.loadKDString("适用汇总编报主体分录中存在汇总编报主体【%1$s】的子级汇总节点【%2$s】，不允许删除，请确认。"
                    , "InternalCancelRuleEdit_1", "tmc-fpm-formplugin"), sumOrg.getString("name"), childOrg.getString("name"));
        }

        return "";
    }

    /**
     * 科目配置发生变化时，清空scheme存储字段
     */
    private void cleanSubjectIfNeed(PropertyChangedArgs args) {
        // 程序主动置空，不需要清空scheme存储字段
        if (Objects.equals(this.getView().getPageCache().get(PROPERTY_CHANGE_IS_FROM_CALL_BACK),
                PROPERTY_CHANGE_IS_FROM_CALL_BACK)) {
            // The flag is consumed here so the next change made by the user is handled normally.
            this.getView().getPageCache().remove(PROPERTY_CHANGE_IS_FROM_CALL_BACK);
            return;
        }

        // 仅当设置为空时，才需要清空scheme存储字段
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change in the set is examined.
        ChangeData changeData = changeSet[0];
        String newValue = (String) changeData.getNewValue();
        // A non-empty display value keeps the stored JSON. Only clearing the display text clears
        // the stored config.
        if (EmptyUtil.isNoEmpty(newValue)) {
            return;
        }

        String name = args.getProperty().getName();
        InternalCancelConfigFlowEnum configFlowEnum = InternalCancelConfigFlowEnum.getByField(name);
        if (configFlowEnum == null) {
            return;
        }
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // The enum supplies the store field paired with this display field, and it is cleared on
        // the current row.
        getModel().setValue(configFlowEnum.getStoreField(), "", entryCurrentRowIndex);
    }

    private void setSubjectConfig(InternalCancelConfigFlowEnum configFlowEnum, Object returnData) {
        // The check comes before the flag is set, so rejected data never leaves a stale flag in
        // the cache.
        if (!String.class.isInstance(returnData)) {
            return;
        }
        // This must be set before the display field is written, because that write fires
        // propertyChanged and reaches cleanSubjectIfNeed.
        this.getView().getPageCache().put(PROPERTY_CHANGE_IS_FROM_CALL_BACK,PROPERTY_CHANGE_IS_FROM_CALL_BACK);
        String subjectConfig = (String) returnData;
        SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(subjectConfig, SubjectCancelConfig.class);
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // A missing or empty subject list produces an empty display name.
        subjectList = CollectionUtils.isEmpty(subjectList) ? Collections.emptyList() : subjectList;
        // Subject names are joined with ";", so subjects "A" and "B" give "A;B". The result is
        // then cut to 1024 characters.
        String subjectNames = subjectList.stream().map(SubjectCancelConfig.Subject::getName).collect(Collectors.joining(";"));
        // 重塑科目配置名称
        getModel().setValue(configFlowEnum.getField(), StringHelper.subString(subjectNames, 1024), entryCurrentRowIndex);
        // The untruncated JSON is what showConfigForm passes back when the dialog is reopened.
        getModel().setValue(configFlowEnum.getStoreField(), subjectConfig, entryCurrentRowIndex);

    }

    private void showConfigForm(InternalCancelConfigFlowEnum configFlowEnum) {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject dynamicObject = dataEntity.getDynamicObject("bodysys");
        // The subject config needs a body system, so without one only a tip is shown.
        if (Objects.isNull(dynamicObject)) {
            this.showBodySysNotification();
            return;
        }

        String flow = configFlowEnum.getFlow();

        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String fieldValue = (entryEntity.get(entryCurrentRowIndex)).getString(configFlowEnum.getField());
        // An empty display field starts a fresh config seeded with the body system id and the
        // enum's flow. Otherwise the stored JSON from the store field is passed back to the
        // dialog.
        String configJson = EmptyUtil.isEmpty(fieldValue)
                ? SerializationUtils.toJsonString(new SubjectCancelConfig((Long) dynamicObject.getPkValue(), flow))
                : (entryEntity.get(entryCurrentRowIndex)).getString(configFlowEnum.getStoreField());

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_subjectcancelconfig");
        formShowParameter.setCustomParam("SUBJECT_CANCEL_CONFIG", configJson);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The display-field key becomes the actionId, which closedCallBack maps back through the
        // enum.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, configFlowEnum.getField()));
        formShowParameter.setCaption(configFlowEnum.getCaption());
        getView().showForm(formShowParameter);
    }

    private void openAccirateMatchSchemeWindow(String key) {
        DynamicObject dataEntity = getModel().getDataEntity();
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // The stored scheme is read before the body system check and may be empty for a row with
        // no scheme yet.
        String configJson = (entryEntity.get(entryCurrentRowIndex)).getString("entry_offset_scheme_save_tag");
        DynamicObject dynamicObject = dataEntity.getDynamicObject("bodysys");
        if (Objects.isNull(dynamicObject)) {
            this.showBodySysNotification();
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_accuratematchscheme");
        formShowParameter.setCustomParam("pass_param_accuratematchscheme", configJson);
        // Like showConfigForm, "bodysys" is checked first. An empty body system shows a tip
        // instead.
        formShowParameter.setCustomParam("pass_param_system", dynamicObject.getPkValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        // A locked rule opens the scheme dialog in view status. A null or false flag keeps the
        // default status.
        Boolean needLock = (Boolean) getModel().getValue("needlock");
        if ((Objects.nonNull(needLock))) {
            if (needLock) {
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
        getView().showForm(formShowParameter);
    }

    private void initF7() {
        // 设置F7时过滤数据
        for (String field : InternalCancelRuleProp.F7_FIELDS) {
            // Every listed F7 field gets its own listener from getBeforeF7SelectListener. Each
            // listener holds the body system current at this call and does not see a later change
            // until initF7 runs again.
            BasedataEdit basedataEdit = (BasedataEdit) getControl(field);
            basedataEdit.addBeforeF7SelectListener(this.getBeforeF7SelectListener());
        }

        // 设置可选维度的过滤
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("bodysys");
        // Without a body system, the optional-dimension fields keep their current caption and
        // visibility.
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return;
        }

        // Loads the body system's dimensions other than org, period, subject, currency and metric,
        // ordered by id.
        String selectFields = String.join(",", "id", "number", "name");
        // 查询维度
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_dimension",
                selectFields,
                new QFilter[]{new QFilter("bodysystem", "=", dynamicObject.getPkValue())
                        .and("number", "not in", new String[]{
                                DimsionEnums.ORG.getNumber(),
                                DimsionEnums.PERIOD.getNumber(),
                                DimsionEnums.SUBJECT.getNumber(),
                                DimsionEnums.CURRENCY.getNumber(),
                                DimsionEnums.METRIC.getNumber()})},
                "id");

        // Maps dimension id to dimension so captions can be looked up by id.
        Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(load).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity()));
        // Holds the dimension ids not yet assigned to a field, kept in id order.
        List<Long> dimIdList = Arrays.stream(load).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Each optional field keeps the dimension of its first existing value or takes the next
        // free one. For dimensions 10, 20 and 30, with field 1 holding a value in 20: field 1 gets
        // 20, field 2 gets 10, field 3 gets 30, and field 4 is hidden.
        for (String field : InternalCancelRuleProp.F7_OPTIONAL_DIM) {
            BasedataEdit basedataEdit = (BasedataEdit) getControl(field);
            // 查询存在的基础资料所属维度
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(field);
            Boolean visible = Boolean.FALSE;
            if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
                // The dimension comes from the first selected base-data item's "dimension"
                // reference.
                Long dimId = dynamicObjectCollection.get(0).getDynamicObject("fbasedataid").getDynamicObject("dimension").getLong("id");
                this.addF7Listener(basedataEdit, dimId);
                DynamicObject dimension = dynamicObjectMap.get(dimId);
                // A dimension missing from the loaded map gives an empty caption.
                basedataEdit.setCaption(new LocaleString(EmptyUtil.isEmpty(dimension) ? "" : dimension.getString("name")));
                // A Long argument removes by value, so the taken dimension leaves the free list.
                dimIdList.remove(dimId);
                visible = Boolean.TRUE;
            } else if (EmptyUtil.isNoEmpty(dimIdList)) {
                Long dimId = dimIdList.get(0);
                this.addF7Listener(basedataEdit, dimId);
                // An int argument removes by index, dropping the head of the free list that was
                // just assigned.
                dimIdList.remove(0);
                DynamicObject dimension = dynamicObjectMap.get(dimId);
                basedataEdit.setCaption(new LocaleString(EmptyUtil.isEmpty(dimension) ? "" : dimension.getString("name")));
                visible = Boolean.TRUE;
            }
            // A field left without a dimension is hidden.
            getView().setVisible(visible, field);
        }
    }

    private void addF7Listener(BasedataEdit basedataEdit, Long dimId) {
        // The body system is captured when the listener is built, not when the F7 opens.
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("bodysys");
        basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // Without a body system the lookup is cancelled and a tip asks for one.
                if (dynamicObject == null) {
                    showBodySysNotification();
                    evt.setCancel(true);
                    return;
                }
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                // The lookup list is narrowed to items of this body system and the field's
                // assigned dimension.
                listFilterParameter.setFilter(new QFilter("bodysystem", "=", dynamicObject.getPkValue())
                        .and(new QFilter("dimension", "=", dimId))
                );
                showParam.setListFilterParameter(listFilterParameter);
                showParam.setFormId("bos_listf7");
            }
        });
    }

    /**
     * The shared listener picks a filter by field name. All filters are bound to the body system
     * captured when the listener is built.
     */
    private BeforeF7SelectListener getBeforeF7SelectListener() {
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("bodysys");
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                if (dynamicObject == null) {
                    showBodySysNotification();
                    beforeF7SelectEvent.setCancel(true);
                    return qFilterResultBuilder().build();
                }
                IDataEntityProperty property = beforeF7SelectEvent.getProperty();
                String name = property.getName();
                QFilter qFilter;
                switch (name) {
                    case "applyreporttype": {
                        // The full body system record is loaded to read its report-type entries.
                        DynamicObject bodySys = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
                        DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
                        // Only report types whose status is "enable" in the body system can be
                        // chosen.
                        List<Object> objectList = dynamicObjectCollection.stream().filter(dynamicObject1 -> StringUtils.equals("enable", dynamicObject1.getString("rereporttypestatus"))).map(dynamicObject1 -> dynamicObject1.get("rerporttype.id")).collect(Collectors.toList());
                        qFilter = new QFilter("id", "in", objectList);
                        break;
                    }
                    case "apply_reportorg":
                        // Unlike getSummaryConfig, this path adds the report-type condition even
                        // when no report type is chosen.
                        DynamicObjectCollection reportType = (DynamicObjectCollection) getModel().getValue("applyreporttype");
                        /*
                         * 查询汇总方案
                         */
                        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
                        QFilter sumConfigFilter = new QFilter("bodysys", "=", dynamicObject.getPkValue())
                                .and("enable", "=", "1")
                                .and(reportTypeProp, "in",
                                        reportType.stream()
                                                .map(dy -> dy.getDynamicObject("fbasedataid"))
                                                .map(DynamicObject::getPkValue)
                                                .collect(Collectors.toList()));
                        String selectFields = String.join(",",
                                String.join(".", "treeentryentity", "sum_issumaudit"),
                                String.join(".", "treeentryentity", "sum_reportorg"));
                        DynamicObject[] load = TmcDataServiceHelper.load("fpm_summaryconfig", selectFields, new QFilter[]{sumConfigFilter});
                        // Collects the orgs flagged as summary-audit nodes across all matching
                        // enabled summary configs.
                        Set<Object> collect = Arrays.stream(load).map(dy -> dy.getDynamicObjectCollection("treeentryentity"))
                                .flatMap(Collection::stream)
                                .filter(dy -> dy.getBoolean("sum_issumaudit"))
                                .map(dy -> dy.getDynamicObject("sum_reportorg"))
                                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
                        // Offered orgs must be such audit nodes and also belong to the body
                        // system.
                        qFilter = new QFilter("id", "in", collect)
                                .and("bodysystem", "=", dynamicObject.getPkValue());
                        break;
                    default:
                        // Any other F7 field is limited only to the body system.
                        qFilter = new QFilter("bodysystem", "=", dynamicObject.getPkValue());
                        break;
                }
                return qFilterResultBuilder()
                        .qFilter(qFilter)
                        .build();
            }
        };
    }

    /**
     * Shared tip used wherever a body system is required but missing.
     */
    private void showBodySysNotification() {
        getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-体系。", "InternalCancelRuleEdit_2"
                , "tmc-fpm-formplugin"));
    }

    /**
     * 查询汇总方案
     */
    private DynamicObject[] getSummaryConfig() {
        // bodySys
        DynamicObject dataEntity = getModel().getDataEntity();
        // Without a body system, a tip is shown and an empty array is returned, which lets
        // checkCanDelete allow deletion.
        DynamicObject dynamicObject = dataEntity.getDynamicObject("bodysys");
        if (EmptyUtil.isEmpty(dynamicObject)) {
            this.showBodySysNotification();
            return new DynamicObject[0];
        }
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("applyreporttype");
        Set<Object> reportTypeSet = dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", "=", dynamicObject.getPkValue()).and("enable", "=", "1");
        // The report-type condition is added only when some type is chosen. Otherwise every
        // enabled config of the body system is loaded.
        if (EmptyUtil.isNoEmpty(reportTypeSet)) {
            qFilter.and(reportTypeProp, "in", reportTypeSet);
        }
        // Only the tree fields that checkCanDelete reads are selected.
        String selectFields = String.join(",", String.join(".", "treeentryentity", "sum_reportorg"), String.join(".", "treeentryentity", "sum_issumaudit"));
        return TmcDataServiceHelper.load("fpm_summaryconfig", selectFields, new QFilter[]{qFilter});
    }

    /**
     * 是否精准匹配发生变更时，清空偏移方案字段
     */
    private void cleanOffsetScheme(PropertyChangedArgs args) {
        // Only the first change is examined.
        ChangeData accurateMatchModeChangeData = args.getChangeSet()[0];
        Boolean newValue = (Boolean) accurateMatchModeChangeData.getNewValue();
        // Turning accurate match on keeps the scheme. Turning it off clears both the displayed
        // name and the serialized scheme of the current row.
        if (newValue) {
            return;
        }

        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        getModel().setValue("entry_offset_scheme", "", entryCurrentRowIndex);
        getModel().setValue("entry_offset_scheme_save_tag", "", entryCurrentRowIndex);
    }
}
