/*
 * Sets up the auxiliary-field edit form. On a new record, it presets bodysys from the id that the
 * parent list cached; in edit status, it locks the number and usage type, and also the name and
 * comment when the record is enabled.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

public class AuxiliaryFieldsEdit extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView parentView = getView().getParentView();


        if (null != parentView) {
            // Written by AuxiliaryFieldsList.setFilter; without a cached value the field stays
            // empty.
            String modelId = parentView.getPageCache().get("AUXILIARY_LIST_MODEL_CASH_KEY");
            if (modelId == null) {
                return;
            }
            // A cached "in" filter value such as "[5, 7]" is reduced to its first id, "5".
            if (modelId.contains("[")) {
                String[] modelIdArr = modelId.replace("[", "")
                        .replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            this.getModel().setValue("bodysys", modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.EDIT) {
            //启用状态下不能修改名称和备注
            String  enable =(String)this.getModel().getValue("enable");
            // An enable value of "1" marks an enabled record.
            if("1".equals(enable)){
                getView().setEnable(Boolean.FALSE, "name");
                getView().setEnable(Boolean.FALSE, "comment");
            }
            //编号、使用方式不可编辑
            getView().setEnable(Boolean.FALSE, "number");
            getView().setEnable(Boolean.FALSE, "usetype");
        }


    }
}
