/*
 * Audits approval documents by marking the inout collect bills listed in their entries as
 * approved. Each marked bill gets the approval's id and number, and all marked bills are saved in
 * one batch. Bills that are abandoned or already approved are skipped with a warning. The
 * operation still succeeds and reports how many bills were approved.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

/**
 * 处置审批单审核：分录中的收支计划采集单标为已报批，并记下报批单的 id 与编号（采集单上“报批记录”据此联查）；
 * 已废弃或已报批的采集单不再报批。
 */
public class ApprovalDisposeAuditService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        List<DynamicObject> approved = new ArrayList<>();
        for (DynamicObject approval : dataEntities) {
            List<Object> billIds = new ArrayList<>();
            for (DynamicObject entry : approval.getDynamicObjectCollection("entryentity")) {
                // Each entry row holds the id of one collect bill; the ids are gathered so each
                // approval needs only one query.
                billIds.add(entry.getLong("entry_applyinfoid"));
            }
            for (DynamicObject bill : TmcDataServiceHelper.load("fpm_inoutcollect", "id,billno,abandonstatus,approvalstatus,approvalbillid,approvalbillno",
                    new QFilter[]{new QFilter("id", "in", billIds)})) {
                // A skipped bill adds only a warning-level error, so the other bills of the same
                // approval are still processed.
                if (bill.getBoolean("abandonstatus") || InoutCollectApprovalStatusEnum.APPROVED.getCode().equals(bill.getString("approvalstatus"))) {
                    OperateErrorInfo error = new OperateErrorInfo();
                    error.setMessage(String.format(ResManager.loadKDString("收支计划采集单【%s】已废弃或已报批，不再报批", "ApprovalDisposeAuditService_1", "tmc-fpm-business"), bill.getString("billno")));
                    error.setLevel(ErrorLevel.Warning);
                    getOperationResult().addErrorInfo(error);
                    continue;
                }
                bill.set("approvalstatus", InoutCollectApprovalStatusEnum.APPROVED.getCode());
                // The approval's primary key and number are stored on the bill as the link back to
                // this approval.
                bill.set("approvalbillid", approval.getPkValue());
                bill.set("approvalbillno", approval.getString("billno"));
                approved.add(bill);
            }
        }
        // Nothing is written until every approval in the batch has been handled; an empty list is
        // still passed to save.
        TmcDataServiceHelper.save(approved.toArray(new DynamicObject[0]));
        getOperationResult().setSuccess(true);
        // The reported count covers only bills that were actually marked, not the skipped ones.
        getOperationResult().setMessage(String.format(ResManager.loadKDString("%s张收支计划采集单已报批", "ApprovalDisposeAuditService_0", "tmc-fpm-business"), approved.size()));
    }
}
