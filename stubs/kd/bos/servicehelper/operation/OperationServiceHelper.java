// Stand-in for the host platform: runs an operation of an entity on given bills without a form:
// the standard work (save, submit, audit, delete) on the store, then the entity's operation service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Metadata;
import kd.bos.host.OperationServices;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        String type = Metadata.map(Metadata.raw(entityName), "operations").getOrDefault(operateKey, operateKey);
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "save".equals(type) ? "A" : null;
        for (DynamicObject data : dataEntities) {
            if ("delete".equals(type)) {
                if (Store.delete(entityName, data.getPkValue())) {
                    result.getSuccessPkIds().add(data.getPkValue());
                }
            } else if (status != null) {
                if (!"save".equals(type) || data.get("billstatus") == null || data.getString("billstatus").isEmpty()) {
                    data.set("billstatus", status);
                }
                result.getSuccessPkIds().add(Store.save(data));
            }
        }
        result.setBillCount(dataEntities.length);
        OperationServices.run(entityName, operateKey, dataEntities, option, result);
        return result;
    }
}
