/*
 * Base for dynamic form plugins that can lock a bill record while the page is open. After new data
 * is created, it reads the subclass's DynBillMutexLock annotation. That annotation names the
 * entity and a page-cache key holding the record id. If no lock was handed over in the show
 * parameters, the page takes a strict modify lock itself. If that fails, it shows a confirm box
 * whose callback closes the page.
 */
package kd.tmc.fpm.formplugin.dync;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mutex.impl.MutexLockInfo;

/**
* 动态表单父类，方便处理一些公共逻辑
*/

public abstract class AbstractTmcDynBillPlugin extends AbstractFormPlugin {
    /**
     * Page-cache key that setBillId writes, which a lockId such as "{billId}" can point to.
     */
    public static final String KEY_BILLID = "billId";
    // 互斥锁回调标记
    private static final String CONFIRMCALLBACK_KEY_MUTX = "mutxCallBack";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once the form's new data exists, so the page cache and show parameters can be read.
        recordOrRequireMutex();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * Must run before afterCreateNewData for the lock step to find the record id.
     */
    public void setBillId(String formId) {
        this.getPageCache().put(KEY_BILLID, formId);
    }

    /**
    * 根据类上的互斥锁注解申请互斥锁，申请失败时提示并关闭页面
    */
    private void recordOrRequireMutex() {
        // Checks the runtime subclass, and the annotation is inherited, so a subclass of an
        // annotated plugin also locks.
        boolean needMutexLock = getClass().isAnnotationPresent(DynBillMutexLock.class);
        if (!needMutexLock) {
            return;
        }
        DynBillMutexLock lockAnnotation = getClass().getAnnotation(DynBillMutexLock.class);
        String lockEntityName = lockAnnotation.entityName();
        String lockIdCacheKey = lockAnnotation.lockId();
        String lockId = null;
        if (StringUtils.isNotEmpty(lockIdCacheKey)) {
            // Braces are stripped, so "{billId}" reads the cache key "billId".
            String lockIdKey = lockIdCacheKey.replaceAll("[{}]", "");
            lockId = this.getPageCache().get(lockIdKey);
        }
        // With no record id there is nothing to lock, and the page stays open.
        if (StringUtils.isEmpty(lockId)) {
            return;
        }
        StringBuilder errMsg = new StringBuilder();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        boolean isSuccess = true;
        // 未携带完整的互斥锁参数时，由当前页面自行加锁
        String mutexEntityKey = (String) customParams.get("MUTEX_ENTITY_KEY");
        String mutexOperationKey = (String) customParams.get("MUTEX_OPER_KEY");
        String mutexObjId = (String) customParams.get("MUTEX_OBJ_ID");
        // Locks only if at least one of the three handed-over mutex parameters is blank. A
        // whitespace-only lockId gets past the isEmpty check above but is stopped here.
        boolean needLock = (StringUtils.isBlank(mutexObjId) || StringUtils.isBlank(mutexOperationKey) || StringUtils
                .isBlank(mutexEntityKey)) && StringUtils.isNotBlank(lockId);
        if (needLock) {
            try {
                final MutexLockInfo lockInfo = new MutexLockInfo();
                lockInfo.setGroupId("default_netctrl");
                lockInfo.setEntityNumber(lockEntityName);
                lockInfo.setDataObjId(lockId);
                lockInfo.setOperationKey("modify");
                lockInfo.setCallSource("default");
                lockInfo.setStrict(true);
                // Strict modify lock in the default group. The helper returns false when the
                // record is already held.
                isSuccess = MutexHelper.requireMutex4BillController(getView(), lockInfo, errMsg);
            } catch (Exception e) {
                // 加锁异常视为加锁失败
                isSuccess = false;
            }
        }
        // 互斥锁获取不成功弹出提示，并关闭当前页面
        if (!isSuccess) {
            // When the caller handed over full lock parameters, isSuccess is still true and no
            // prompt shows.
            doAction();
        }
    }

    // 锁定不成功时提示，确认后关闭窗口
    protected void doAction() {
        // This callback id lets confirmCallBack tell the lock-failure prompt apart from other
        // confirms.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCALLBACK_KEY_MUTX, this);
        getView().showConfirm(ResManager.loadKDString("当前单据已被占用，此页面将关闭退出。",
                "AbstractTmcDynBillPlugin_2", "tmc-fpm-formplugin"), MessageBoxOptions.OK, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the lock-failure prompt closes the view. Other callback ids are left to the parent
        // class.
        if (CONFIRMCALLBACK_KEY_MUTX.equals(callBackId)) {
            this.getView().close();
        }
    }

}
