/*
 * Sets up an attachment record for a report. When a new record is created, its number and name are
 * filled from the report name and id passed by the caller. After a successful save, the new
 * primary key is returned to the parent and the form closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * <p>
 * 报表版附件设置
 *
 */
public class ReportAttachPlugin extends AbstractBasePlugIn {

    /**
     * 新增时，默认报表信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object reportId = fsp.getCustomParam("linkreportid");
        Object reportName = fsp.getCustomParam("linkreportname");
        // The defaults are applied only in add-new status; opening an existing record keeps its
        // stored values.
        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            // A name "Budget" with id 1001 gives "Budget_1001". A missing parameter appears as
            // "null" in the text.
            String numberStr = String.format("%s_%s", reportName, reportId);
            model.setValue("number", numberStr);
            model.setValue("name", numberStr);
            model.setValue("linkreportid", reportId);
        }
    }

    /**
     * 保存成功后返回主键id到父页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        OperationResult result = event.getOperationResult();
        String operateKey = event.getOperateKey();
        if (operateKey.equals("save") && result.isSuccess()) {
            // Only the first successful primary key is returned, serialized through
            // FpmSerializeUtil.
            Object successPkId = result.getSuccessPkIds().get(0);
            this.getView().returnDataToParent(FpmSerializeUtil.serialize(successPkId));
            this.getView().close();
        }
    }


}
