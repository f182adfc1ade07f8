/*
 * Sets up a form carrying a lock annotation that names fpm_approvedplanquota and the lock id
 * {billId}. afterCreateNewData decodes the EvaluateAmtParam JSON passed by the opener, sets the
 * summary record id as the bill id and only then calls the base class. doAction, overridden from
 * the base class, warns that the page will close.
 */
package kd.tmc.fpm.formplugin.sumplan;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.formplugin.dync.AbstractTmcDynBillPlugin;
import kd.tmc.fpm.formplugin.dync.DynBillMutexLock;

/**
 * @Description: 自动加锁
 */
@DynBillMutexLock(entityName = "fpm_approvedplanquota", lockId = "{billId}")
public class EvaluateAmtMutexPlugin extends AbstractTmcDynBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        // Linked-search openings return before setBillId and before the base call, so the base
        // setup is skipped entirely for them.
        if (Objects.equals(from, "linkSearch")) { //如果是联查，则不加锁
            return;
        }
        String jsonStr = (String) formShowParameter.getCustomParam(EvaluateAmtParam.class.getName());
        EvaluateAmtParam evaluateAmtParam = SerializationUtils.fromJsonString(jsonStr, EvaluateAmtParam.class);
        // The bill id must be set here, because super.afterCreateNewData runs only after it.
        setBillId(evaluateAmtParam.getSumRecordId().toString());
        super.afterCreateNewData(e);
    }

    @Override
    protected void doAction() {
        // The message offers only OK, and the answer returns to this plugin under callback id
        // mutxCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("mutxCallBack", this);
        getView().showConfirm(ResManager.loadKDString("当前汇总编制单据有单元格正在进行金额核定，此页面将关闭退出。", "EvaluateAmtMutexPlugin_1", "tmc-fpm-formplugin"),
                              MessageBoxOptions.OK, confirmCallBacks);
    }
}
