// Replacement for the platform's base library: the base of operation services: the host hands them the bills of the operation, its
// variables and a result to fill, then calls process.
package kd.tmc.fbp.business.opservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractTmcBizOppService {
    private OperationResult operationResult = new OperationResult();
    private Map<String, String> operationVariable = new HashMap<>();

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public abstract void process(DynamicObject[] dataEntities);
}
