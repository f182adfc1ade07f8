/*
 * Adds a confirmation step to the delete operation. The first delete is cancelled and a Yes/No box
 * is shown. On Yes, a page-cache flag is set and delete is invoked again. beforeDoOperation sees
 * the flag, clears it and lets that second delete run.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 处置审批
 */
public class ApprovalDisposeList extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "delete":
                confirmDelete(args);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "delete":
                delete(messageBoxClosedEvent);
        }
    }

    private void delete(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // No, or closing the box, leaves the bill untouched.
        if (result != MessageBoxResult.Yes) {
            return;
        }
        // The flag must be set before invokeOperation. The re-invoked delete passes through
        // beforeDoOperation again and would otherwise show the prompt again instead of deleting.
        getPageCache().put("DELETE_OPEN", "DELETE_OPEN");
        getView().invokeOperation("delete");
    }

    private void confirmDelete(BeforeDoOperationEventArgs args) {
        // 确认后再次执行的删除不再询问
        if ("DELETE_OPEN".equals(getPageCache().get("DELETE_OPEN"))) {
            // Clearing the flag means the next delete the user starts is asked about again.
            getPageCache().remove("DELETE_OPEN");
            return;
        }
        getView().showConfirm(ResManager.loadKDString("删除后将无法恢复，是否确认删除？", "ApprovalDisposeList_0", "tmc-fpm-formplugin"),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delete", this));
        // Nothing is deleted until the user confirms through the callback.
        args.setCancel(true);
    }
}
