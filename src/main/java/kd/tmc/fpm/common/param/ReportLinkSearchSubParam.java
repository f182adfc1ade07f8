/*
 * Link-search settings for plan reports. Reports open in FORM mode and read-only, several hits
 * open a report list, and each tab is titled with the report's billno.
 */
package kd.tmc.fpm.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;

/**
 * 联查计划编制表：编制表以表单打开（经 report_id 参数），多条时打开编制表列表，标题为编制表编号
 */
public class ReportLinkSearchSubParam implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        return size > 1;
    }

    @Override
    public String getListFormCaption() {
        return ResManager.loadKDString("计划编制联查", "ReportLinkSearchSubParam_0", "tmc-fpm-common");
    }

    @Override
    public String getFormCaption(DynamicObject dataEntity) {
        // Unlike BillLinkSearchSubParam, billno is read without checking that the property exists,
        // so the target entity must have it.
        return dataEntity.getString("billno");
    }

    @Override
    public BillModel showBillModel() {
        return BillModel.FORM;
    }

    @Override
    public void customFormShowParameter(FormShowParameter showParameter) {
        // View status keeps each opened report read-only.
        showParameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
    }
}
