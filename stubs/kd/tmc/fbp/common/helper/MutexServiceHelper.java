// Replacement for the platform's base library: object locks per entity and operation, held in
// memory; a lock held already is refused until it is released.
package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MutexServiceHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    public static synchronized boolean request(String id, String entity, String operation) {
        return LOCKS.add(entity + "/" + operation + "/" + id);
    }

    public static synchronized Map<String, Boolean> batchRequest(Collection<String> ids, String entity, String operation) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, request(id, entity, operation));
        }
        return result;
    }

    public static synchronized boolean release(String id, String entity, String operation) {
        return LOCKS.remove(entity + "/" + operation + "/" + id);
    }

    public static synchronized void batchRelease(Collection<String> ids, String entity, String operation) {
        for (String id : ids) {
            release(id, entity, operation);
        }
    }
}
