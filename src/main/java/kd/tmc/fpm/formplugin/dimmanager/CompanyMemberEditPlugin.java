/*
 * Edits a company dimension member. Before binding, it copies the "bodysystem" value passed by the
 * calling form into the model. After a successful save, it reloads the saved record by id and
 * saves it again with status "C" and a serial taken from System.nanoTime().
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 公司维度成员编辑页面
 **/
public class CompanyMemberEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // If the map is non-empty but has no "bodysystem" entry, the field is set to null.
        if (params != null && params.size() > 0) {
            this.getModel().setValue("bodysystem", params.get("bodysystem"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String opKey = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = this.getModel();
        // Runs only after a successful save, once the record has an id that can be loaded.
        if ("save".equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Object[] pkArray = new Object[]{model.getValue("id")};
            // Loads with the form's own entity type, so the full record is rewritten by the second
            // save.
            DynamicObject[] members = TmcDataServiceHelper.load(pkArray, model.getDataEntityType());
            for (DynamicObject member : members) {
                member.set("status", "C");
                member.set("serial", System.nanoTime());
            }

            SaveServiceHelper.save(members);
        }
    }
}
