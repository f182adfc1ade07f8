/*
 * List plugin for collection logs that takes over hyperlink clicks on fields whose names start
 * with "collectcase". It cancels the default handling and reloads the current row's log with only
 * id and collectcase. It then opens the referenced fpm_smartcollect record read-only in a new main
 * tab, captioned with that record's number.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 表单插件 -- 智能归集日志
 */
public class CollectLogList extends AbstractTmcBillBaseList {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // 智能归集历史
        if (fieldName.startsWith("collectcase")) {
            // Clicks on other hyperlink fields keep the default behaviour, since only this branch
            // cancels.
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            // The key comes from the row the list marks as current and is cast to Long.
            Long id = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            String selectFields = String.join(",", "id", "collectcase");
            // Only id and collectcase are loaded. collectcase must be set, because its number and
            // primary key are read below.
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(id,
                    "fpm_collectlog", selectFields);
            DynamicObject collectCase = dynamicObject.getDynamicObject("collectcase");
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("fpm_smartcollect");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCaption(collectCase.getString("number")); //设置单据标题
            billShowParameter.setPkId(collectCase.getPkValue()); //设置单据主键
            billShowParameter.setStatus(OperationStatus.VIEW); //设置单据状态为浏览态
            this.getView().showForm(billShowParameter);
        }
    }
}
