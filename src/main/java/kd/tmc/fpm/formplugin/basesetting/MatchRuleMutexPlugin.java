/*
 * Handles a new execute-time configuration opened from the match-rule list, with a
 * mutual-exclusion lock on fpm_executetime keyed by bill id. On new data, it takes the body-system
 * id from the parent page's cache. Only when no fpm_executetime record exists for that system does
 * it set the bill id to the system id and run the base class's new-data handling. doAction is the
 * hook that asks the user to confirm when the lock is held elsewhere.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.dync.AbstractTmcDynBillPlugin;
import kd.tmc.fpm.formplugin.dync.DynBillMutexLock;

@DynBillMutexLock(entityName = "fpm_executetime", lockId = "{billId}")
/**
 * 字段匹配规则，执行时机互斥插件
 */
public class MatchRuleMutexPlugin extends AbstractTmcDynBillPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView parentView = getView().getParentView();//获取父视图
        if (Objects.nonNull(parentView)) {
            String systemId = parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            // Without a cached body system, the base new-data handling is skipped entirely.
            if (Objects.isNull(systemId)) {
                return;
            }
            // A list-shaped value such as "[12, 34]" is reduced to its first id, "12".
            // Long.parseLong then throws on any non-numeric text.
            if (systemId.indexOf("[") != -1) {
                String[] modelIdArr = systemId.replace("[", "").replace("]", "").split(",");
                systemId = modelIdArr[0].trim();
            }
            QFilter qFilter = new QFilter("bodysys", "=", Long.parseLong(systemId));
            DynamicObject[] load = BusinessDataServiceHelper.load("fpm_executetime", "id", new QFilter[]{qFilter});
            // When a configuration already exists for the system, the bill id is left unset and
            // the base handling is not called.
            if (Objects.isNull(load) || load.length == 0) {
                setBillId(systemId);
                super.afterCreateNewData(e);
            }
        }

    }

    /**
     * 互斥时提示并关闭页面
     */
    @Override
    protected void doAction() {
        // The confirmation uses the callback id "mutxCallBack" with this plugin as its listener,
        // and shows an OK-only box.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("mutxCallBack", this);
        getView().showConfirm(ResManager.loadKDString("当前体系有用户正在新建执行时机配置，此页面将关闭退出。", "AbstractTmcDynBillPlugin_1", "tmc-fbp-formplugin", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
    }
}
