/*
 * Puts the mutex lock declared for "fpm_template" in place only when the form opens in edit
 * status, using the "templateId" custom parameter as the bill id that fills the {billId} lock key.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.tmc.fpm.formplugin.dync.AbstractTmcDynBillPlugin;
import kd.tmc.fpm.formplugin.dync.DynBillMutexLock;

@DynBillMutexLock(entityName = "fpm_template", lockId = "{billId}")
public class TemplateMutexPlugin extends AbstractTmcDynBillPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter sp = this.getView().getFormShowParameter();
		OperationStatus status = sp.getStatus();
		// 编辑状态时才加锁
		if (OperationStatus.EDIT.equals(status)) {
			Long templateId = (Long) sp.getCustomParam("templateId");
			// The bill id must be set before the parent hook runs; in any other status the parent
			// hook is skipped entirely.
			this.setBillId(templateId.toString());
			super.afterCreateNewData(e);
		}

	}
}
