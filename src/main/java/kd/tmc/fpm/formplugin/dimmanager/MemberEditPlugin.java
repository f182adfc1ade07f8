/*
 * Drives the form for adding or editing a dimension member. It fills the member's body system and
 * dimension from the caller's custom parameters, sets which fields are required for the member's
 * dimension type, and locks the parent field when the member is already referenced. On save it
 * rejects duplicate numbers, runs a preparatory operation and then a save operation chosen by
 * dimension type, and for subject members rewrites names inside other members' formulas. The
 * former parent id goes through the page cache from beforeDoOperation to afterDoOperation, so that
 * parent's leaf flag can be recomputed after a successful save.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * 成员，成员编辑页面插件
 */
public class MemberEditPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key for the id of the parent that a member is leaving. It is written in
     * beforeDoOperation and read and removed in afterDoOperation. It is also removed whenever the
     * parent has not changed, so an id left over from an earlier save is never used.
     */
    private static final String FORMER_PARENT = "member_formerparent";



    /**
     * The parent F7 filter is registered here; it reads the bodysystem when the picker opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册自定义过滤条件
        initF7();
        // 注册关闭按钮
        this.addClickListeners("bar_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化汇总类型下拉值
        ComboEdit sumTypeCombo = (ComboEdit) this.getView().getControl("sumtype");
        // The combo is filled only when the form has the control. Each MemberSumEnum value becomes
        // one item, with its name as the label and its code as the value.
        if(Objects.nonNull(sumTypeCombo)) {
            List<ComboItem> sumTypeItemList = Arrays.stream(MemberSumEnum.values()).map(item ->
                   new ComboItem(new LocaleString(item.getName()), item.getCode())
            ).collect(Collectors.toList());

            sumTypeCombo.setComboItems(sumTypeItemList);
        }

    }

    /**
     * 初始化必录字段
     */
    private void initMustInput(){
        //获取当前维度
        String dimtype = this.getModel().getDataEntity().getString("dimtype");
        // Every optional field is first reset to not required, on both the entity property and the
        // edit control, and then only the current dimension type's fields are switched back on.
        // Without the reset, a dimtype change would leave the previous type's fields required.
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();

        if(Objects.nonNull(allFields.get("relcaporg"))) {
            ((OrgProp) allFields.get("relcaporg")).setMustInput(false);
        }
        if(Objects.nonNull(allFields.get("bodysysmanage"))) {
            ((BasedataProp) allFields.get("bodysysmanage")).setMustInput(false);
        }
        if(Objects.nonNull(allFields.get("flow"))) {
            ((ComboProp) allFields.get("flow")).setMustInput(false);
        }
        if(Objects.nonNull(allFields.get("ways"))) {
            ((ComboProp) allFields.get("ways")).setMustInput(false);
        }

        if(Objects.nonNull(this.getControl("relcaporg"))) {
            ((OrgEdit) this.getControl("relcaporg")).setMustInput(false);
        }
        if(Objects.nonNull(this.getControl("bodysysmanage"))) {
            ((BasedataEdit) this.getControl("bodysysmanage")).setMustInput(false);
        }
        if(Objects.nonNull(this.getControl("flow"))) {
            ((ComboEdit) this.getControl("flow")).setMustInput(false);
        }
        if(Objects.nonNull(this.getControl("ways"))) {
            ((ComboEdit) this.getControl("ways")).setMustInput(false);
        }

        if(Objects.nonNull(allFields.get("caporg"))) {
            ((OrgProp) allFields.get("caporg")).setMustInput(false);
        }

        if(Objects.nonNull(this.getControl("caporg"))) {
            ((OrgEdit) this.getControl("caporg")).setMustInput(false);
        }

        // sumtype is required for every dimension type, even though afterBindData hides it.
        if(Objects.nonNull(allFields.get("sumtype"))) {
            ((ComboProp) allFields.get("sumtype")).setMustInput(true);
        }

        // Company members need relcaporg; subject members need bodysysmanage, flow and ways; org
        // members need caporg. Any other dimtype leaves all of these optional.
        if(DimsionEnums.COMPANY.getNumber().equals(dimtype)) {
            ((OrgProp) allFields.get("relcaporg")).setMustInput(true);
            ((OrgEdit) this.getControl("relcaporg")).setMustInput(true);
        }
        else if(DimsionEnums.SUBJECT.getNumber().equals(dimtype)) {

            if(Objects.nonNull(allFields.get("bodysysmanage"))) {
                ((BasedataProp) allFields.get("bodysysmanage")).setMustInput(true);
            }
            if(Objects.nonNull(allFields.get("flow"))) {
                ((ComboProp) allFields.get("flow")).setMustInput(true);
            }
            if(Objects.nonNull(allFields.get("ways"))) {
                ((ComboProp) allFields.get("ways")).setMustInput(true);
            }

            if(Objects.nonNull(this.getControl("bodysysmanage"))) {
                ((BasedataEdit) this.getControl("bodysysmanage")).setMustInput(true);
            }
            if(Objects.nonNull(this.getControl("flow"))) {
                ((ComboEdit) this.getControl("flow")).setMustInput(true);
            }
            if(Objects.nonNull(this.getControl("ways"))) {
                ((ComboEdit) this.getControl("ways")).setMustInput(true);
            }
        }
        else if(DimsionEnums.ORG.getNumber().equals(dimtype)) {
            ((OrgProp) allFields.get("caporg")).setMustInput(true);

            ((OrgEdit) this.getControl("caporg")).setMustInput(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置新增时，业务体系等信息
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // When the caller passes bodysystem, it must also pass dimensionNumber and dimensionId,
        // because both are read without a null check.
        if(params!=null && params.size()>0) {
            if(params.get("bodysystem")!= null){
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bodysystem",
                        Long.valueOf(params.get("bodysystem").toString()));
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimtype", params.get("dimensionNumber").toString());
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimension", Long.valueOf(params.get("dimensionId").toString()));

                // A subject member also gets bodysysmanage set to the same body system id.
                if(DimsionEnums.SUBJECT.getNumber().equals(params.get("dimensionNumber").toString())) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bodysysmanage",
                            Long.valueOf(params.get("bodysystem").toString()));
                }

            }
        }
        // 隐藏汇总类型字段
        this.getView().setVisible(Boolean.FALSE, "sumtype");

        // This call comes after dimtype has been filled from the parameters, because initMustInput
        // reads dimtype from the data entity and must see the value just set.
        initMustInput();

        long modelId = this.getModel().getDataEntity().getLong("bodysystem.id");

        // 所属维度字段
        String dimtype = this.getModel().getDataEntity().getString("dimtype");
        // 部门-是否是集团部门，若是，控制上级字段不可编辑
        if(DimsionEnums.ORG.getNumber().equals(dimtype)) {
            // 初始化部门维度成员编辑页
            initPage4OrgDim(modelId);
        }
        else if(DimsionEnums.SUBJECT.getNumber().equals(dimtype)) {
            // 同步模板中存在则上级字段不可编辑

            QFilter tQFilter = new QFilter("model", "=", modelId);
            // The parent is locked when any fpm_template whose model is this body system lists the
            // member among its dimsettingentry plan template members.
            tQFilter.and("dimsettingentry.plantemplatemember.fbasedataid", "in", new Object[]{this.getModel().getDataEntity().getPkValue()});
            if(TmcDataServiceHelper.exists("fpm_template", new QFilter[]{tQFilter})){
                this.getView().setEnable(Boolean.FALSE, "parent");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();

        // Only the first entry of the change set is read, so the first row's new value decides
        // what happens.
        ChangeData changeData = e.getChangeSet()[0];
        if("dimtype".equals(fieldKey)){
            initMustInput();
        }
        else if("ways".equals(fieldKey)){

            // Any ways value other than the formula term clears formulavalue and its tag. This
            // includes null, which String.valueOf turns into "null". The formula field is cleared
            // through setValue, so its own change handling still runs.
            if(!WaysEnum.FORMULA_TERM.getValue().equals(String.valueOf(changeData.getNewValue()))) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "formulavalue", null);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "formulavalue_tag", null);
                this.getModel().setValue("formula", null);
            }
        }
    }

    // 初始化过滤选择数据
    private void initF7(){
        IDataModel model = this.getModel();
        // tMember and model are captured once, when the listener is registered. The listener reads
        // them each time the picker opens.
        DynamicObject tMember = model.getDataEntity();

        BasedataEdit linkParentEdit = (BasedataEdit) this.getControl("parent");
        if(Objects.isNull(linkParentEdit)){
            return;
        }
        // The filter is built when the picker opens, so it sees the current bodysystem and dimtype.
        // It limits parents to the same body system and dimension type.
        linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // With no body system, no filter is set and the picker opens with its default list.
            if(tMember.getDynamicObject("bodysystem") == null){

                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter fiter = new QFilter("bodysystem", "=", tMember.getDynamicObject("bodysystem").getPkValue());
            fiter.and("dimtype" ,"=", model.getValue("dimtype"));
            // A null or "0" primary key is treated as having no id; only a real id is excluded
            // from the choices.
            if(tMember.getPkValue() != null && !"0".equals(tMember.getPkValue().toString())){
                // 上级选择排除掉自身
                fiter.and("id", "!=", tMember.getPkValue());
            }

            showParameter.getListFilterParameter().setFilter(fiter);
            showParameter.setShowTitle(false);
            // The caption is the dimension name looked up from dimtype. getDimsionByNumber must
            // find a match, because its result is used directly.
            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]),
                    DimsionEnums.getDimsionByNumber(model.getValue("dimtype").toString()).getName()));
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        if("save".equals(operateKey)) {
            IDataModel model = this.getModel();

            // The save path needs a body system on the member, because its id is read without a
            // null check.
            long bodysystemId = model.getDataEntity().getDynamicObject("bodysystem").getLong("id");

            String dimtype = model.getDataEntity().getString("dimtype");
            // Members without a dimension are compared under dimension id 0, so numbers must be
            // unique within each body system and dimension pair. The id != own key condition stops
            // an edited member from matching itself.
            Object dimensionId = 0l;//没有维度时置为0
            if(EmptyUtil.isNoEmpty(model.getDataEntity()) && EmptyUtil.isNoEmpty(model.getDataEntity().getDynamicObject("dimension"))){
                dimensionId = model.getDataEntity().getDynamicObject("dimension").getPkValue();
            }
            Object pkValue = model.getDataEntity().getPkValue();
            String number = model.getDataEntity().getString("number");
            model.getDataEntity().getString("name");

            //编码重复
            boolean exists = TmcDataServiceHelper.exists("fpm_member", new QFilter[]{new QFilter("bodysystem","=",bodysystemId)
                    .and("dimension","=",dimensionId).and("number","=", number).and("id", "!=", pkValue)});
            if (exists){
                getView().showErrorNotification(ResManager.loadKDString("已存在相同编码的成员信息，不允许添加相同数据","MemberEditPlugin_1",
                        "tmc-fpm-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }

            // the stored parent, read before this save writes the member: a parent it leaves may become a leaf
            DynamicObject stored = TmcDataServiceHelper.loadSingle("fpm_member", "id,parent", new QFilter[]{new QFilter("id", "=", pkValue)});
            DynamicObject parent = model.getDataEntity().getDynamicObject("parent");
            if (stored != null && stored.getDynamicObject("parent") != null
                    && (parent == null || !Objects.equals(parent.getPkValue(), stored.getDynamicObject("parent").getPkValue()))) {
                // The former parent is cached only when there was a stored parent and the new
                // parent is empty or different. In every other case the key is removed.
                this.getPageCache().put(FORMER_PARENT, String.valueOf(stored.getDynamicObject("parent").getPkValue()));
            } else {
                this.getPageCache().remove(FORMER_PARENT);
            }

            OperationResult result = null;
            // The preparatory operation runs first, and any failure cancels the save before the
            // dimension-specific operation is tried. A null result counts as success.
            result = getView().invokeOperation("beforsave");
            if(result !=null && !result.isSuccess()) {

                args.setCancel(true);
                return;
            }


            // Each dimension type has its own save operation. For any other dimtype, result still
            // holds the preparatory operation's outcome.
            if(DimsionEnums.ORG.getNumber().equals(dimtype)) {

                result = getView().invokeOperation("saveorg");
            }
            else if(DimsionEnums.COMPANY.getNumber().equals(dimtype)) {

                result = getView().invokeOperation("savecompany");
            }
            else if(DimsionEnums.SUBJECT.getNumber().equals(dimtype)) {

                result = getView().invokeOperation("savesubject");

                if(result == null || result.isSuccess()) {
                    String formulaValueLeft = "[";
                    String formulaValueRight = "]";
                    // This runs before the platform save, so the name read here is still the
                    // stored one. Members whose formulavalue contains "[id]" get "[old name]" in
                    // their formula text replaced with "[new name]". For example, if id 123 is
                    // renamed from Cash to Bank, a formula "[Cash]+[Fee]" whose formulavalue holds
                    // "[123]" becomes "[Bank]+[Fee]".
                    DynamicObject subjectFormDb = TmcDataServiceHelper.loadSingle("fpm_member", "id,name",
                            new QFilter[]{new QFilter("id", "=", pkValue)});
                    if(subjectFormDb != null) {
                        DynamicObject[] formulavalues = BusinessDataServiceHelper.load("fpm_member", String.join(",","id","formula","formulavalue"),
                                new QFilter[]{new QFilter("bodysystem","=",bodysystemId)
                                        .and("dimtype", "=", dimtype)
                                        .and("formulavalue", "like", String.join("","%",formulaValueLeft,pkValue.toString(),formulaValueRight,"%"))});

                        // 取得公式中包含自身科目的科目，判断是否需要更新其公式中的名称
                        List<DynamicObject> updateFormulaValue = new ArrayList<>(10);
                        for(DynamicObject formulavalue: formulavalues) {
                            String formula = formulavalue.getString("formula").replace(String.join("",formulaValueLeft, subjectFormDb.getString("name"),formulaValueRight),
                                    String.join("", formulaValueLeft, model.getDataEntity().getString("name"), formulaValueRight));

                            formulavalue.set("formula", formula);

                            updateFormulaValue.add(formulavalue);
                        }

                        if(updateFormulaValue.size() > 0) {
                            SaveServiceHelper.save(updateFormulaValue.toArray(new DynamicObject[0]));
                        }
                    }
                }
            }
            // A failed dimension-specific operation cancels the save. The serial and status lines
            // below run in either case.
            if(result !=null && !result.isSuccess()) {

                args.setCancel(true);
            }
            // Before the platform save, serial is stamped with System.nanoTime and status with the
            // audited value.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "serial", Long.valueOf(System.nanoTime()));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "status", BillStatusEnum.AUDIT.getValue());

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String opKey = afterDoOperationEventArgs.getOperateKey();
        // This runs only after a successful save. The cache key is removed as soon as it is read,
        // so it cannot carry over to a later save.
        if ("save".equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String formerParent = this.getPageCache().get(FORMER_PARENT);
            this.getPageCache().remove(FORMER_PARENT);
            // The former parent's isleaf is recomputed from the stored data. For example, if P's
            // only child C has just moved under Q, no member has parent P any more, so P is saved
            // with isleaf true; if another child remains, it is saved with false.
            DynamicObject former = formerParent == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(formerParent), "fpm_member");
            if (former != null) {
                former.set("isleaf", !TmcDataServiceHelper.exists("fpm_member", new QFilter[]{new QFilter("parent", "=", former.getPkValue())}));
                SaveServiceHelper.save(new DynamicObject[]{former});
            }
            // 只有弹出模式才执行
            if (ShowType.Modal.equals(this.getView().getFormShowParameter().getOpenStyle().getShowType())) {
                // Only a modal form returns CLOSE_REFESHMEMBER to its caller and closes itself;
                // otherwise the form stays open after saving.
                getView().returnDataToParent("CLOSE_REFESHMEMBER");
                getView().close();
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        switch(opkey) {
            case "bar_cancel":
                // Clearing the close callback means that closing through bar_cancel does not run
                // the caller's close callback.
                this.getView().getFormShowParameter().setCloseCallBack(null);

                break;
            default:
                break;
        }
    }

    /**
     * 初始化部门维度成员编辑页面
     * @param modelId
     */
    private void initPage4OrgDim(long modelId){
        String dimMemName = this.getModel().getDataEntity().getString("number");
        DynamicObject model = TmcDataServiceHelper.loadSingle((Object)modelId, EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));

        // A member whose number equals the number of the body system's organization counts as the
        // group department and always has its parent locked. The body system must have an org set,
        // because it is read without a null check.
        String orgName = model.getDynamicObject("org").getString("number");

        // 成员编码与业务体系所属组织编码一致即为集团部门
        if(dimMemName.equals(orgName)) {
            // 若是集团部门，所属父级不允许编辑
            this.getView().setEnable(Boolean.FALSE, "parent");
            return;
        }

        Long orgId = this.getModel().getDataEntity().getLong("id");
        // Every member checks itself and all descendants: a summary member and a non-summary
        // parent both move their subtree with them.
        // 查询当前部门及下级下的所有部门
        List<Long> memberIdList = getOrgAllMember(modelId, orgId);

        // 查询引用
        QFilter qFilter = new QFilter("reportorg", "in", memberIdList);
        // 报表
        DynamicObject[] reportArr = TmcDataServiceHelper.load("fpm_report", "id", qFilter.toArray());
        if(EmptyUtil.isNoEmpty(reportArr)) {
            // 已被报表引用，所属父级不允许编辑
            this.getView().setEnable(Boolean.FALSE, "parent");
            return;
        }
        // 汇总方案
        DynamicObject[] sumPlanReportArr = TmcDataServiceHelper.load("fpm_reportplansum", "id", qFilter.toArray());
        if(EmptyUtil.isNoEmpty(sumPlanReportArr)) {
            // 已被汇总方案引用，所属父级不允许编辑
            this.getView().setEnable(Boolean.FALSE, "parent");
        }
    }

    /**
     * 查询选中部门及其下级部门的ID
     * @param systemId
     * @param parentOrgId
     * @return
     */
    private List<Long> getOrgAllMember(Long systemId, Long parentOrgId){

        // Loads every org member of the body system except the starting one, sorted by level, and
        // walks them once: a member joins the list when its parent is already in it. The sort is
        // what lets one pass reach deep descendants, as long as a child's level is above its
        // parent's. Example: starting from 1, rows A (parent 1, level 2) and B (parent A, level 3)
        // give [1, A, B]; members under other branches are skipped.
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", DimsionEnums.ORG.getNumber())
                .and("id","<>",parentOrgId);
        DynamicObject[] orgDyArr = TmcDataServiceHelper.load("fpm_member", String.join(",","id", "parent"), qFilter.toArray(),"level");

        List<Long> validOrgIds = new ArrayList<>(5);
        // 默认包含自身 报表查重使用
        validOrgIds.add(parentOrgId);
        for(DynamicObject orgDy : orgDyArr){
            Long currParentId = EmptyUtil.isNoEmpty(orgDy.getDynamicObject("parent")) ?
                    orgDy.getDynamicObject("parent").getLong("id") : null;
            if(Objects.nonNull(currParentId) && validOrgIds.contains(currParentId)){
                validOrgIds.add(orgDy.getLong("id"));
            }
        }

        return validOrgIds;
    }

}
