/*
 * Dimension edit page of a body system. In edit mode it locks the identity fields. For the
 * organization dimension it also makes basedatabiz mandatory, and locks it once members exist
 * whose source is not one of the body system's orgs. In add mode it takes the body system from the
 * caller's parameters and fills defaults from memberfrom: custom sources get the custom basedata,
 * others get the company dimension bound to bos_org. Changing memberfrom or relbasedata re-derives
 * name, number, basedata and basedatabiz. Before a save, a non-main dimension with no dimensionrel
 * is given the first free column among CUSTOM_1 to CUSTOM_3.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.common.enums.DimMemberFromEnum;
import kd.tmc.fpm.common.enums.DimensionRelEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * @Description 维度管理中，维度编辑页面
 **/
public class DimensionEditPlugin extends AbstractBasePlugIn {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();

        // status is set to "C" on every bind, in both add and edit modes.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "status", "C");	// 状态

        OperationStatus status = fsp.getStatus();
        if (OperationStatus.EDIT == status) {
            // 获取当前体系
            DynamicObject bodysystem = getSystem();
            String basedata = (String) this.getModel().getValue("basedata");
            // Without basedata the method returns before the edit-mode locking below, so those
            // fields stay enabled.
            if(basedata==null){
                return;
            }
            DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(basedata);
            if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl("basedatabiz");
                basedataEdit.setMustInput(true);
                // 若当前组织维度下已有非体系组织的成员，则basedatabiz不可修改
                List<Long> tBodySystemList = new ArrayList<>();
                // Collects the org ids linked to the current body system record.
                DynamicObjectCollection tBodySystems = QueryServiceHelper.query("fpm_bodysysmanage", "org.id", new QFilter[]{new QFilter("id", "=", bodysystem.getPkValue())});
                for (DynamicObject tBodySystem :
                        tBodySystems) {
                    tBodySystemList.add(tBodySystem.getLong("org.id"));
                }
                QFilter tQFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and(new QFilter("dimtype", "=", dimEnums.getNumber()));
                tQFilter.and("sourceid", "not in", tBodySystemList);
                // Checks for members of this body system and dimension type whose sourceid is not
                // one of those org ids. For example, with org ids [100], a member with sourceid
                // 200 locks basedatabiz.
                if (QueryServiceHelper.exists("fpm_member", new QFilter[]{tQFilter})) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"basedatabiz"});
                }
            }


            // In edit mode these identity fields are locked for every dimension type.
            this.getView().setEnable(Boolean.FALSE, new String[]{"basedata"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"memberfrom"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"dimensionrel"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"relbasedata"});

        } else if (OperationStatus.ADDNEW == status) {
            Map<String, Object> customParams = fsp.getCustomParams();
            Object modelId = customParams.get("bodysystem");
            // A new dimension takes its body system from the caller's "bodysystem" parameter, and
            // basedatabiz stays disabled.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bodysystem", modelId);
            this.getView().setEnable(Boolean.FALSE, new String[]{"basedatabiz"});

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.ADDNEW) {
            String memberFrom = (String) this.getModel().getValue("memberfrom");
            // Custom members get no related base data. Every other source is preset to the company
            // dimension on bos_org with basedatabiz "08".
            if (DimMemberFromEnum.CUSTOM.getCode().equals(memberFrom)) {
                ((BasedataEdit) this.getControl("relbasedata")).setMustInput(Boolean.FALSE);
                this.getModel().setValue("relbasedata", "");
                this.getModel().setValue("basedatabiz", "");
                this.getModel().setValue("basedata", DimsionEnums.CUSTOM.getNumber());
            } else {
                ((BasedataEdit) this.getControl("relbasedata")).setMustInput(Boolean.TRUE);
                this.getModel().setValue("relbasedata", "bos_org");
                this.getModel().setValue("basedatabiz", "08");
                this.getModel().setValue("name", DimsionEnums.COMPANY.getName());
                this.getModel().setValue("number", DimsionEnums.COMPANY.getNumber());
                this.getModel().setValue("basedata", DimsionEnums.COMPANY.getNumber());
            }

        }
        // 手动设置字段值后，重置数据变更状态
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();

        // Only the first entry of the change set is used.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (key) {
            // These are the same defaults afterBindData applies, but here name and number are also
            // reset, and number becomes mandatory only for custom sources.
            case "memberfrom":
                // 来源于自定义则维度编码必填
                if (DimMemberFromEnum.CUSTOM.getCode().equals(newValue)) {
                    ((TextEdit) this.getControl("number")).setMustInput(true);
                    ((BasedataEdit) this.getControl("relbasedata")).setMustInput(Boolean.FALSE);
                    this.getModel().setValue("basedata", DimsionEnums.CUSTOM.getNumber());
                    this.getModel().setValue("relbasedata", "");
                    this.getModel().setValue("basedatabiz", "");
                    this.getModel().setValue("name", new LocaleString());
                    this.getModel().setValue("number", "");
                } else {
                    ((TextEdit) this.getControl("number")).setMustInput(false);
                    ((BasedataEdit) this.getControl("relbasedata")).setMustInput(Boolean.TRUE);
                    // A non-custom source falls back to the company dimension, with the same
                    // values as the add-mode defaults.
                    this.getModel().setValue("relbasedata", "bos_org");
                    this.getModel().setValue("basedatabiz", "08");
                    this.getModel().setValue("name", DimsionEnums.COMPANY.getName());
                    this.getModel().setValue("number", DimsionEnums.COMPANY.getNumber());
                    this.getModel().setValue("basedata", DimsionEnums.COMPANY.getNumber());
                }

                break;
            case "relbasedata":
                // Clearing relbasedata leaves the derived fields as they are.
                if (Objects.isNull(newValue)) {
                    break;
                }
                DynamicObject bosEntity = (DynamicObject) newValue;
                // The number of the selected entity chooses the branch: bos_org gives the company
                // dimension, bd_settlementtype gives the settlement dimension, and any other
                // entity gives a custom dimension.
                String number = bosEntity.getString("number");
                if ("bos_org".equals(number)) {
                    // 如果为组织，则维度取公司维度的名称和编码
                    this.getModel().setValue("basedatabiz", "08");
                    this.getModel().setValue("name", DimsionEnums.COMPANY.getName());
                    this.getModel().setValue("number", DimsionEnums.COMPANY.getNumber());
                    this.getModel().setValue("basedata", DimsionEnums.COMPANY.getNumber());
                } else if ("bd_settlementtype".equals(number)) {
                    this.getModel().setValue("basedatabiz", "");
                    this.getModel().setValue("name", DimsionEnums.SETLTMENT.getName());
                    this.getModel().setValue("number", DimsionEnums.SETLTMENT.getNumber());
                    this.getModel().setValue("basedata", DimsionEnums.SETLTMENT.getNumber());
                } else {
                    this.getModel().setValue("basedatabiz", "");
                    // For any other entity, the dimension takes that entity's own name and number.
                    this.getModel().setValue("name", new LocaleString(bosEntity.getString("name")));
                    this.getModel().setValue("number", number);
                    this.getModel().setValue("basedata", DimsionEnums.CUSTOM.getNumber());
                }

                break;
            default:
                break;
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Only save is handled. The column is assigned before the save runs, so it is included in
        // the saved data.
        switch (operateKey) {
            case "save":
                // 处理自定义维度
                handleCustomColumn();
                break;
        }
    }

    /**
     * 处理自定义维度
     */
    private void handleCustomColumn() {
        // 若是主维度 则不需要处理自定义列
        Object currentDimType = this.getModel().getValue("basedata");
        // Main dimensions need no custom column. A null basedata falls through and is treated as
        // non-main.
        if(Objects.nonNull(currentDimType)){
            boolean mainDim = DimsionEnums.isMainDim(currentDimType.toString());
            if(mainDim){
                return;
            }
        }
        Object dimRel = this.getModel().getValue("dimensionrel");
        //已定义自定义列
        if (Objects.nonNull(dimRel)) {
            return;
        }
        // 没有分配关联维度字段
        DynamicObject system = getSystem();
        // Selects the dimensions of this body system whose dimensionrel is neither empty, a single
        // space, nor null, that is, the ones that already hold a column.
        QFilter qFilters = new QFilter("bodysystem", "=", system.getPkValue());
        qFilters.and(new QFilter("dimensionrel", "!=", ""));
        qFilters.and(new QFilter("dimensionrel", "!=", " "));
        qFilters.and(new QFilter("dimensionrel", "is not null", null));
        String prop = String.join(",", "basedata", "dimensionrel");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_dimension", prop, new QFilter[]{qFilters});
        // 已有自定义维度
        List<DynamicObject> otherDim = Arrays.stream(load).filter(item ->
                !DimsionEnums.isMainDim(item.getString("basedata"))).collect(Collectors.toList());
        // CUSTOM_1 is assigned whenever no non-main dimension of this body system holds a column.
        if(CollectionUtils.isEmpty(otherDim)){
            // 首次分配
            this.getModel().setValue("dimensionrel", DimensionRelEnum.CUSTOM_1.getCode());
            return;
        }
        List<String> customs = new ArrayList<>();
        customs.add(DimensionRelEnum.CUSTOM_1.getCode());
        customs.add(DimensionRelEnum.CUSTOM_2.getCode());
        customs.add(DimensionRelEnum.CUSTOM_3.getCode());
        List<String> loadCustom = Arrays.stream(load).map(item -> item.getString("dimensionrel"))
                .collect(Collectors.toList());
        // Removes every code held by any loaded dimension. For example, if CUSTOM_1 and CUSTOM_3
        // are taken, CUSTOM_2 is assigned.
        customs.removeAll(loadCustom);
        // When all three codes are taken, dimensionrel stays empty and the save continues.
        if(CollectionUtils.isEmpty(customs)){
            // 没有可用的关联列
            return;
        }
        // 分配第一个
        this.getModel().setValue("dimensionrel", customs.get(0));

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Without an operation result, nothing is done.
        if (e.getOperationResult() == null) {
            return;
        }

        String operateKey = e.getOperateKey();

        // Both the operation result and the validation result are checked. The form closes after
        // any successful operation, not just save.
        if (e.getOperationResult().isSuccess() && e.getOperationResult().getValidateResult().isSuccess()) {

            if ("save".equals(operateKey)) {
                // 保存成功提示
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DimensionEditPlugin_1", "tmc-fpm-formplugin", new Object[0]));
            }

            this.getView().close();
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both bars get listeners, but click acts only on bar_confirm.
        this.addClickListeners("bar_confirm", "bar_cancel");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "bar_confirm":
                // Confirm closes the form only in edit mode. In add mode nothing happens here.
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.EDIT.equals(status)) {
                    this.getView().close();
                }
                break;
            default:
                break;

        }

    }

    /**
     * 获取当前体系
     */
    private DynamicObject getSystem() {
        // Reads the body system from the bound data entity rather than from the caller's
        // parameters.
        return this.getModel().getDataEntity().getDynamicObject("bodysystem");
    }
}
