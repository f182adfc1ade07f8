/*
 * Drives the subject-member edit form: it restricts the link-subject and parent pickers, opens a
 * modal formula editor and writes its result back, and prefills new members from context. Parent
 * defaults travel through page caches. A save stores the saved member's parent id in this view's
 * cache so the next "new" can reuse it, while afterBindData reads an id that the parent view left
 * under its own key. After binding, the organization is copied from the member's body system, and
 * non-leaf members in edit status lose the detailed-report option for ways.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

import org.apache.commons.lang3.StringUtils;

public class MemberSubjectEditPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("formula","flow");
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // The F7 listeners are attached here so they exist before either picker can open; their
        // filters read the model when the picker opens, not at registration.
        initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Collects the body system's primary key, the stored expression, its readable description
        // and this member's id, and hands them to the modal formula form as custom params.
        if ("formula".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("fpm_subjectformula");
            //将内码传递到其他页面
            final Object modelId = ((DynamicObject)this.getModel().getValue("bodysysmanage")).getPkValue();
            final Object express = this.getModel().getValue("formulavalue_tag");
            //将表达式的中文传递到其他页面
            final Object expressDesc = this.getModel().getValue("formula");
            final Object subjectId = this.getModel().getValue("id");
            parameter.setCustomParams(new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;

                {
                    this.put("model", modelId);
                    this.put("id", subjectId);
                    this.put("express", express);
                    this.put("expressDesc", expressDesc);

                }
            });
            // This action id must match the one checked in closedCallBack, or the returned
            // expression is not applied.
            parameter.setCloseCallBack(new CloseCallBack(this, "close_formulaedit"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 弹出页面关闭回调实现
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent ccevt) {
        super.closedCallBack(ccevt);
        String actionId = ccevt.getActionId();

        if ("close_formulaedit".equals(actionId)) {
            Map<String, String> returnData = (Map<String, String>) ccevt.getReturnData();
            // A null return map means the formula form closed without data, so the current formula
            // stays as it is.
            if (null == returnData) {
                return;
            }
            String descript = returnData.get("expressiondesc");
            // Descriptions over 1,000 characters are cut to their first 997, so a 1,200-character
            // text keeps 997 while one of exactly 1,000 is stored whole; formulavalue and
            // formulavalue_tag both receive the same expression.
            this.getModel().setValue("formula", descript.length() > 1000 ? descript.substring(0, 997) : descript);
            this.getModel().setValue("formulavalue", returnData.get("expression"));
            this.getModel().setValue("formulavalue_tag", returnData.get("expression"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();

        switch (opKey){
            case "save":
                // After a save, the parent id, or null when the member has no parent, is
                // remembered so the following "new" can start under the same parent.
                DynamicObject parentMember = (DynamicObject) this.getModel().getValue("parent");
                getView().getPageCache().put("cache_subjectmember_upid", Optional.ofNullable(parentMember).map(o-> o.getString("id")).orElseGet(()->null));
                break;
            case "new":
                // The cached id is used once. It fills parent, the parent's flow is copied so the
                // parent picker's flow filter matches, and the key is then removed, so only the
                // first new after a save gets this default.
                String subjectId = getView().getPageCache().get("cache_subjectmember_upid");
                Optional.ofNullable(subjectId).ifPresent(o->{
                    // Setting the id lets the model resolve the parent record, which is read back
                    // as a DynamicObject to get its flow.
                    this.getModel().setValue("parent",o);
                    DynamicObject parent =  (DynamicObject) this.getModel().getValue("parent");
                    if(null!=parent){
                        this.getModel().setValue("flow", parent.getString("flow"));
                    }
                    this.getModel().setValue("parent",parent);
                });
                this.getPageCache().remove("cache_subjectmember_upid");
                break;
            default:
                break;
        }

    }



    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据体系填充组织
        Long bodySysManageId = getModel().getDataEntity().getDynamicObject("bodysystem").getLong("id");
        // The body system must be set on the data entity; its org is looked up by id and copied
        // only when the record is found.
        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id,number,org",
            new QFilter[]{new QFilter("id", "=",bodySysManageId)});
        if (Objects.nonNull(bodySysManager)) {
            final Object org = bodySysManager.get("org");
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "org", org);
        }

        //根据递归引用选中的父级附默认值
        IFormView parentView = getView().getParentView();
        // The parent view may have left a selected parent member's id under
        // "cache_subjectmember_id"; when present, that member's flow and id become this member's
        // defaults.
        String subjectId = null == parentView ? null : parentView.getPageCache().get("cache_subjectmember_id");
        if(null != subjectId){
            DynamicObject parentSubject = TmcDataServiceHelper.loadSingle(Long.valueOf(subjectId), "fpm_member");
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "flow", parentSubject.getString("flow"));
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "parent", parentSubject.getPkValue());
        }
        // Removing the key from the parent view's cache stops a later bind from the same parent
        // view reusing an old selection.
        if (null != parentView) {
            parentView.getPageCache().remove("cache_subjectmember_id");
        }

        //  记录操作状态
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();

        // For an existing member that has children, the ways combo is rebuilt from every WaysEnum
        // value except DETAILED_REPORT; leaf members and new members keep the full list.
        if (opStatus.toString().equals("EDIT")) {
            boolean isleaf = (Boolean) getModel().getValue("isleaf");
            if (!isleaf) {
                ComboEdit waysCombo = (ComboEdit) this.getControl("ways");
                WaysEnum[] waysEnums = WaysEnum.values();
                List<ComboItem> items = new ArrayList<>(waysEnums.length - 1);
                for (WaysEnum ways : waysEnums) {
                    if (!ways.getValue().equals(WaysEnum.DETAILED_REPORT.getValue())) {
                        items.add(new ComboItem(new LocaleString(ways.getName()), ways.getValue()));
                    }

                }
                waysCombo.setComboItems(items);

            }
        }
    }
    private void initF7(){
        IDataModel model = this.getModel();

        BasedataEdit linkSubjectEdit = (BasedataEdit) this.getControl("linksubject");
        // Link subjects are limited to balance-flow, begin-period members of the same dimension
        // type and body system as the member being edited, read from the model each time the
        // picker opens.
        linkSubjectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("flow", "=", FlowEnum.BALANCE.getValue());
            filter.and("beginorendmark", "=", BeginOrEndMarkEnum.BEGIN_PERIOD.getValue());
            filter.and("dimtype", "=", model.getValue("dimtype"));
            filter.and("bodysystem", "=", model.getDataEntity().getDynamicObject("bodysystem").getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit linkParentEdit = (BasedataEdit) this.getControl("parent");
        linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Choosing a parent needs a flow first: with a blank flow the picker is cancelled and
            // an error shown; otherwise only enabled members with the same flow whose ways differ
            // from "3" are listed.
            String flow = model.getDataEntity().getString("flow");
            if(StringUtils.isBlank(flow)){
                getView().showErrorNotification(ResManager.loadKDString("请先选择流向","MemberSubjectEditPlugin_0",
                    "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return ;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and("ways", "!=", "3");
            filter.and("flow", "=", flow);
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }
}
