// Replacement for the platform's base library (kd.tmc.fbp): runs an operation of an entity on
// rows given by id or as objects.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.host.Store;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, ids, option);
    }

    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option);
    }

    /** Runs the operation and hands back its result; a failure is in the result, not thrown. */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option);
    }
}
