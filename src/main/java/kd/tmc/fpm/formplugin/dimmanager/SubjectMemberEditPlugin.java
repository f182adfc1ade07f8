/*
 * Edits subject members. New records take their system, organization and default parent from the
 * page cache of the view that opened them, and a save followed by new carries the saved parent
 * forward through this form's own cache. The formula field opens a modal formula editor and writes
 * the expression and description back on close. In edit status, non-leaf members lose the value-3
 * option of the ways combo, and the linked-subject picker is narrowed to balance-flow,
 * beginning-period subjects of the same system.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * 科目成员编辑插件
 */

public class SubjectMemberEditPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // 注册控件点击事件
        this.addClickListeners("formula");
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("formula".equals(key)) {
            //弹出科目计算公式界面
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("fpm_subjectformula");
            // Requires a body system on the record; its primary key is passed with the subject id
            // and the stored expression and description, so the dialog starts from the current
            // formula.
            Object modelId = ((DynamicObject) this.getModel().getValue("bodysysmanage")).getPkValue();
            Object express = this.getModel().getValue("formulavalue_tag");
            Object expressDesc = this.getModel().getValue("formula");
            Object subjectId = this.getModel().getValue("id");
            parameter.setCustomParams(new HashMap<String, Object>() {
                {
                    put("model", modelId);
                    put("id", subjectId);
                    put("express", express);
                    put("expressDesc", expressDesc);
                }
            });
            // The callback id ties the dialog's result to closedCallBack below.
            parameter.setCloseCallBack(new CloseCallBack(this, "close_formulaedit"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ccevt) {
        super.closedCallBack(ccevt);
        String actionId = ccevt.getActionId();
        if ("close_formulaedit".equals(actionId)) {
            Map<String, String> returnData = (Map<String, String>) ccevt.getReturnData();
            // Null return data means the dialog closed without a result, and the fields are left
            // as they were.
            if (null == returnData) {
                return;
            }
            String descript = returnData.get("expressiondesc");
            // Descriptions over 1000 characters are cut to their first 997: 1200 characters keep
            // 997, while one of exactly 1000 is stored whole.
            this.getModel().setValue("formula", descript.length() > 1000 ? descript.substring(0, 997) : descript);
            this.getModel().setValue("formulavalue", returnData.get("expression"));
            // The expression goes to both the value field and its tag field; the tag is what the
            // next click passes back to the dialog.
            this.getModel().setValue("formulavalue_tag", returnData.get("expression"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        //按操作标识处理
        switch (opKey) {
            // Save and new work together through the page cache: the saved record's parent id is
            // cached, so a following new record gets the same parent, and the key is removed once
            // used so that it applies only once.
            case "save": {
                //获取当前数据的父级成员的id
                DynamicObject parentMember = (DynamicObject) this.getModel().getValue("parent");
                //将父级成员的id放入缓存，方便新增时获取父级成员
                this.getView().getPageCache().put("cache_subjectmember_upid",Optional.ofNullable(parentMember).map(o->o.getString("id")).orElseGet(()->null));
                break;
            } case "new": {
                //获取缓存的父级成员id
                String subjectId = this.getView().getPageCache().get("cache_subjectmember_upid");
                //若id不为空，将父级数据id赋值到父级成员字段上，若id为空，则父级成员为空
                Optional.ofNullable(subjectId).ifPresent(o -> this.getModel().setValue("parent", o));
                //将父级成员id从缓存中移除
                this.getPageCache().remove("cache_subjectmember_upid");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 新建数据后根据上级界面的缓存设置体系、组织及默认父级成员
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record created without a parent view gets no defaults at all.
        IFormView parentView = this.getView().getParentView();
        if(null == parentView){
            return;
        }
        //从缓存中获取 上级界面中选中的体系的id
        String strbodySysManageId = parentView.getPageCache().get("cache_subjectmember_bodysysmanager");
        // A blank cached system id stops here with an error, leaving system, organization and
        // parent unset.
        if(null == strbodySysManageId || strbodySysManageId.trim().isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("未选择对应的体系",
                    "SubjectMemberEditPlugin_01", "tmc-fpm-formplugin"));
            return;
        }
        // The literal "empty" maps to system 0; any other value must parse as a long.
        Long bodySysManageId = StringUtils.isEmpty(strbodySysManageId) || Objects.equals(strbodySysManageId,"empty") ? 0 :Long.parseLong(strbodySysManageId);
        getModel().setValue("bodysystem", bodySysManageId);
        getModel().setValue("bodysysmanage", bodySysManageId);

        // The organization is copied from the system record only when that record is found.
        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id,number,org", new QFilter[]{
                new QFilter("id", "=", bodySysManageId)
        });
        if(Objects.nonNull(bodySysManager)){
            Object org = bodySysManager.get("org");
            getModel().setValue("org", org);
        }

        //设置默认父级成员  从缓存获取
        String subjectId = this.getView().getParentView().getPageCache().get("cache_subjectmember_id");
        if (null != subjectId) {
            this.getModel().setValue("parent", subjectId);
            // Reading the parent back yields the loaded member, whose flow becomes the new
            // member's flow.
            DynamicObject parentSubject = (DynamicObject) this.getModel().getValue("parent");
            String flow = parentSubject.getString("flow");
            this.getModel().setValue("flow", flow);
        }
        // The parent view's key is cleared so that later new records do not inherit the same
        // default parent.
        this.getView().getParentView().getPageCache().remove("cache_subjectmember_id");
    }

    /**
     * 当前插件数据绑定完成后事件，编辑非叶子成员时取值方式不提供值为3的选项
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // Only edit status is restricted; new records keep every option.
        if (opStatus.toString().equals("EDIT")){
            boolean isleaf = (Boolean) this.getModel().getValue("isleaf");
            if (!isleaf){
                ComboEdit waysCombo = (ComboEdit) this.getControl("ways");
                WaysEnum[] waysEnums = WaysEnum.values();
                // Items are rebuilt from WaysEnum with every value "3" dropped; the list capacity
                // assumes one such entry.
                List<ComboItem> items = new ArrayList<>(waysEnums.length - 1);
                for (WaysEnum ways : waysEnums) {
                    if (!ways.getValue().equals("3")){
                        items.add(new ComboItem(new LocaleString(ways.getName()), ways.getValue()));
                    }
                }
                waysCombo.setComboItems(items);
            }
        }
    }

    private void initF7() {
        IDataModel model = this.getModel();
        DynamicObject subjectMember = model.getDataEntity();

        subjectMember.getString("beginorendmark");

        BasedataEdit linkSubjectEdit = (BasedataEdit) this.getControl("linksubject");
        // The linked-subject picker lists only subject-dimension members of the record's own
        // system that have balance flow and the beginning-of-period mark; the system id is read
        // when the picker opens.
        linkSubjectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("flow", "=", FlowEnum.BALANCE.getValue());
            filter.and("beginorendmark","=",BeginOrEndMarkEnum.BEGIN_PERIOD.getValue());
            filter.and("dimtype","=", DimsionEnums.SUBJECT.getNumber());
            filter.and("bodysystem.id","=", this.getModel().getDataEntity().getLong("bodysystem.id"));
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }
}
