// Stand-in for the host platform: the operation services an entity's metadata names for its
// operations ("opServices": {"KEY": "class"}); the host runs them on the operation's bills with its
// variables, after its own work.
package kd.bos.host;

import java.util.HashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public final class OperationServices {
    private OperationServices() {
    }

    public static boolean has(String entity, String key) {
        return Metadata.map(Metadata.raw(entity), "opServices").containsKey(key);
    }

    public static void run(String entity, String key, DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        String className = Metadata.map(Metadata.raw(entity), "opServices").get(key);
        if (className == null) {
            return;
        }
        try {
            AbstractTmcBizOppService service = (AbstractTmcBizOppService) Class.forName(className).getDeclaredConstructor().newInstance();
            service.setOperationResult(result);
            service.setOperationVariable(option == null ? new HashMap<>() : new HashMap<>(option.getVariables()));
            service.process(dataEntities);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run operation service " + className, e);
        }
    }
}
