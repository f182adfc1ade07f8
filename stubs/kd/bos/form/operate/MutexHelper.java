// Stand-in for the host platform: network-control locks, held in memory per entity, object and
// operation by the page that took them.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private static final Map<String, String> LOCKS = new HashMap<>();

    public static synchronized boolean requireMutex4BillController(IFormView view, MutexLockInfo lockInfo, StringBuilder errMsg) {
        return require(view, lockInfo.getEntityNumber(), lockInfo.getOperationKey(), lockInfo.getDataObjId(), errMsg);
    }

    public static synchronized boolean require(IFormView view, String entityKey, Object dataObjId, String operationKey, boolean strict, StringBuilder errMsg) {
        return require(view, entityKey, operationKey, String.valueOf(dataObjId), errMsg);
    }

    private static boolean require(IFormView view, String entity, String operation, String id, StringBuilder errMsg) {
        String key = entity + "/" + operation + "/" + id;
        String holder = LOCKS.get(key);
        if (holder != null && !holder.equals(view.getPageId())) {
            errMsg.append("locked by another page");
            return false;
        }
        LOCKS.put(key, view.getPageId());
        return true;
    }

    public static synchronized boolean release(String entityKey, String operationKey, String dataObjId) {
        return LOCKS.remove(entityKey + "/" + operationKey + "/" + dataObjId) != null;
    }

    /** The host gives back the locks a page held when the page is released. */
    public static synchronized void releasePage(String pageId) {
        LOCKS.values().removeIf(holder -> holder.equals(pageId));
    }
}
