package kd.tmc.fpm.formplugin.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 编报单的打开：调整单等处按编报 id 打开资金计划编制页面
 */
public class ReportShowHelper {

    /**
     * Opens the report plan page of the report in a new tab, captioned with its bill number;
     * editable only when asked, else for viewing.
     */
    public static void showReportPlanView(IFormView view, Object reportId, boolean editable) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setFormId("fpm_reportplan");
        showParameter.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This is the same key that ReportImportJobHelper reads back from the page's show
        // parameter.
        showParameter.setCustomParam("report_id", reportId);
        // Only the bill number is loaded. A report that is not found still opens, just without the
        // bill-number caption.
        DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", "billno");
        if (report != null) {
            showParameter.setCaption(report.getString("billno"));
        }
        view.showForm(showParameter);
    }
}
