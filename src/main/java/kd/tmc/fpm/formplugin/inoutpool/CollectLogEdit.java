/*
 * Opens the source document of a collection-log entry row in a new main tab when the row's
 * hyperlink is clicked. The row's sourcebillid supplies the primary key, and the primary key of
 * its sourcebill value supplies the form id, shown in view status.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 归集日志
 */
public class CollectLogEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // 明细跳转事件
        entryGrid.addHyperClickListener(hyperLinkClickEvent -> {
            // 来源单据ID
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            Long sourceBillId = (Long) getModel().getValue("sourcebillid", rowIndex);
            DynamicObject sourceBill = (DynamicObject) getModel().getValue("sourcebill", rowIndex);

            // 显示单据
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(sourceBillId);
            // sourcebill must be set on the row, and its primary key must be a String, because it
            // is cast to String and used as the form id.
            billShowParameter.setFormId((String)sourceBill.getPkValue());
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        });
    }

}
