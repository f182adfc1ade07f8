/*
 * Shows an operation result on a form view: the result's message on success, or on failure the
 * first error entry, as a tip when its level is Warning and as an error notification otherwise. A
 * failure with no error entries shows the result's own message instead. After a failure is shown,
 * the result's error list is cleared.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CronGenerateHelper {
    public static void showMessage(IFormView formView, OperationResult operationResult) {
        // When the result already has its show-message flag set, nothing is shown here and the
        // error list is left untouched.
        if(operationResult.isShowMessage()) {
            return ;
        }
        if(operationResult.isSuccess()) {
            formView.showMessage(operationResult.getMessage());
        } else{
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            if(CollectionUtils.isNotEmpty(allErrorInfo)) {
                // Only the first entry is shown; any later entries are dropped by the clear below.
                OperateErrorInfo operateErrorInfo = allErrorInfo.get(0);
                if(StringUtils.equals(operateErrorInfo.getErrorLevel(), ErrorLevel.Warning.name())) {
                    formView.showTipNotification(operateErrorInfo.getMessage());
                } else{
                    formView.showErrorNotification(operateErrorInfo.getMessage());
                }
            }else{
                formView.showErrorNotification(operationResult.getMessage());
            }
            //显示完成后清除错误
            allErrorInfo.clear();
        }
    }

}
