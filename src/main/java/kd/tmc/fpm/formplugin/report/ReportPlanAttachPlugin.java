/*
 * Links a plan report to its attachment form. "addattach" opens fpm_reportattachment in a modal
 * window, with its status taken from the report's billstatus. When that window closes, the
 * returned attachment id is kept in the page cache under "attachId". On a successful save or
 * submit, that cached id is written to the report's attachinfo field. The link is saved only if
 * "addattach" and the close callback ran before the save.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Objects;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;

/**
 * 计划预算附表
 */
public class ReportPlanAttachPlugin extends AbstractBasePlugIn{

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        IDataModel dataModel = getView().getModel();
        switch (opKey) {
            case "save":
            case "submit":
                // A failed save or submit writes nothing.
                if (args.getOperationResult().isSuccess()) {
                    // 保存附表信息时，维护到关联报表字段上
                    Long reportId = Long.valueOf(dataModel.getValue("reportid").toString());
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("fpm_report");
                    // Builds a bare fpm_report object that carries only the id and attachinfo, and
                    // updates the report with it. Without a cached attachId, nothing is written.
                    DynamicObject reportDy = new DynamicObject(entityType);
                    Long attachId = Optional.ofNullable(getView().getPageCache().get("attachId"))
                            .map(Long::valueOf).orElseGet(() -> null);
                    if (attachId != null) {
                        reportDy.set("id", reportId);
                        reportDy.set("attachinfo", attachId);
                        SaveServiceHelper.update(new DynamicObject [] {reportDy});
                    }
                }
                break;
            case "addattach":
                OperationStatus operationStatus = OperationStatus.ADDNEW;
                BaseShowParameter showParameter = new BaseShowParameter();
                Long reportId = Long.valueOf(dataModel.getValue("reportid").toString());
                DynamicObject reportDy = TmcDataServiceHelper.loadSingle(reportId,"fpm_report",
                        String.format("%s,%s,%s,%s", "id", "name", "billstatus","attachinfo"));
                ReportProcessStatus processStatus =
                        Optional.ofNullable(reportDy.get("billstatus"))
                                .map(o -> ReportProcessStatus.getStatusByVal(o.toString())).orElseGet(() -> null);
                // A missing attachment gives 0L, and the checks below treat 0 as no attachment.
                Long attachId =
                        Optional.ofNullable(reportDy.getDynamicObject("attachinfo"))
                                .filter(Objects::nonNull)
                                .map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> 0L);
                // SUBMIT or AUDIT opens the form in VIEW, showing the existing attachment if there
                // is one. SAVE with an attachment opens it in EDIT. SAVE without one, or any other
                // or null status, keeps ADDNEW.
                if(processStatus == ReportProcessStatus.SUBMIT || processStatus == ReportProcessStatus.AUDIT) {
                    if(attachId != null && attachId.compareTo(0L) != 0) {
                        showParameter.setPkId(attachId);
                    }
                    operationStatus = OperationStatus.VIEW;
                }
                else if(processStatus == ReportProcessStatus.SAVE) {
                    if(attachId != null && attachId.compareTo(0L) != 0) {
                        showParameter.setPkId(attachId);
                        operationStatus = OperationStatus.EDIT;
                    }
                }
                showParameter.setStatus(operationStatus);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("fpm_reportattachment");
                showParameter.setCustomParam("linkreportid", reportId);
                showParameter.setCustomParam("linkreportname", reportDy.getString("name")); // 将报表名称传递给附表
                // This action id must match the one checked in closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this,"callback_linkattach_close"));
                showParameter.setShowClose(false); // 不显示右上角关闭按钮
                getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if ("callback_linkattach_close".equals(key)) {
            // The return data is parsed as a Long. If the form returns nothing, the cached
            // attachId stays as it was.
            Long attachId = Optional.ofNullable(event.getReturnData()).map(o -> Long.valueOf(o.toString()))
                    .orElseGet(() -> null);
            if (attachId != null) {
                getView().getPageCache().put("attachId", attachId.toString());
            }
        }
    }
}
