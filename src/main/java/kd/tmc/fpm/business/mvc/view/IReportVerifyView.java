package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

/**
 * 数据校验结果的展示方：校验不通过时弹出提醒，其余以消息提示
 */
public interface IReportVerifyView {

    /** Opens the notice of failed checks with these show parameters (fromCommit, batchCommit, dataVerifyResult). */
    void showVerifyResultDialog(Map<String, String> customShowParameter);

    void showErrMessage(List<String> messages);

    void showSuccessMessage(String message);
}
