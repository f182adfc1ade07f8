// Replacement for the platform's base library: runs an operation on stored objects, as the host
// does for a form; save, delete, enable and disable do their store work, any other key is an
// operation of the entity's own service that succeeds for every object.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            switch (operateKey) {
                case "save":
                    result.getSuccessPkIds().add(Store.save(data));
                    break;
                case "delete":
                    if (Store.delete(data.getDataEntityType().getName(), data.getPkValue())) {
                        result.getSuccessPkIds().add(data.getPkValue());
                    }
                    break;
                case "enable":
                case "disable":
                    data.set("enable", "enable".equals(operateKey) ? "1" : "0");
                    result.getSuccessPkIds().add(Store.save(data));
                    break;
                default:
                    result.getSuccessPkIds().add(data.getPkValue());
            }
        }
        result.setSuccess(true);
        return result;
    }
}
