/*
 * Embeds a report plan detail view in the current form after data binding, and opens a report's
 * linked attachment when the viewattach operation finishes. afterBindData opens fpm_reportplan
 * inside this view, captioned with the bill number. afterDoOperation reads the attachinfo
 * reference and either opens the attachment form as a modal dialog or shows a tip when no
 * attachment is linked.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReportPlanEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //移动端不显示方案明细
        if(!getView().getFormShowParameter().getFormId().endsWith("_mob")){
            Object id = this.getModel().getValue("id");
            Object billNo = this.getModel().getValue("billno");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.EDIT);
            // InCurrentForm places the plan form inside this view instead of opening a new tab or
            // dialog.
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            showParameter.setFormId("fpm_reportplan");
            // The embedded form gets the report id and pageType "view" as custom parameters, while
            // its status is EDIT.
            showParameter.setCustomParam("report_id", id);
            showParameter.setCustomParam("pageType", "view");
            // billno is dereferenced here, so a bound record with a null bill number would throw
            // before the form opens.
            showParameter.setCaption(billNo.toString());
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if (operateKey.equals("viewattach")) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // A null attachinfo reference yields a null id, which the isEmpty check below catches
            // before any form is built.
            Object attachId = Optional.ofNullable(dataEntity.getDynamicObject("attachinfo")).map(o -> o.getPkValue()).orElseGet(() -> null);
            if (EmptyUtil.isEmpty(attachId)) {
                getView().showTipNotification(ResManager.loadKDString("当前报表没有关联的附件。", "ReportPlanEdit_0", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setPkId(attachId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("fpm_reportattachment");
            // The link id and name tell the attachment form which report it was opened from;
            // closing it calls back to this plugin with the key "callback_linkattach_close".
            showParameter.setCustomParam("linkreportid",dataEntity.getPkValue());
            showParameter.setCustomParam("linkreportname",dataEntity.getString("name"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback_linkattach_close"));
            showParameter.setShowClose(false);
            getView().showForm(showParameter);
        }
    }

}
