/*
 * Form plugin for an abandon-reason dialog. Once the confirm operation succeeds, it hands the
 * form's whole data entity back to the opening form and closes the dialog.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 作废原因界面
 */
public class AbandonReasonEdit extends AbstractFormPlugin {

    private static final String BTN_OK = "confirm";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation keeps the dialog open so the user can correct the input. A null
        // result counts as success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case BTN_OK:
                //将单据数据返回给外层并关闭
                getView().returnDataToParent(getModel().getDataEntity());
                getView().close();
                break;
        }
    }

}
