// Stand-in for the host platform: runs an operation of an entity on stored rows, with no form: the
// host's standard work on the store, then the operation service the entity names for it.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationServices;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        List<DynamicObject> targets = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = Store.load(entityNumber, id);
            if (row != null) {
                targets.add(row);
            }
        }
        return executeOperate(operationKey, entityNumber, targets.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = Operations.execute(entityNumber, operationKey, new ArrayList<>(Arrays.asList(dataEntities)));
        if (result.isSuccess()) {
            OperationServices.run(entityNumber, operationKey, dataEntities, option, result);
        }
        return result;
    }
}
