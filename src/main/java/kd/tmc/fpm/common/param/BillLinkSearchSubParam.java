/*
 * Link-search settings for bill targets. More than one hit opens a filtered list; a single hit
 * opens the bill by key, titled with its bill number or else its number. Each opened page is
 * flagged as coming from a link search.
 */
package kd.tmc.fpm.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;

/**
 * 联查单据（采集单、处置审批单、采集日志等）：多条时打开过滤后的列表，一条时按主键打开单据，标题为单据编号
 */
public class BillLinkSearchSubParam implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        // A size of 0 or 1 gives false; 2 or more gives true.
        return size > 1;
    }

    @Override
    public String getListFormCaption() {
        return ResManager.loadKDString("联查结果", "BillLinkSearchSubParam_0", "tmc-fpm-common");
    }

    @Override
    public String getFormCaption(DynamicObject dataEntity) {
        // The entity type is checked for billno before reading it. Entities without it fall back
        // to number, then to null.
        if (dataEntity.getDataEntityType().getProperty("billno") != null) {
            return dataEntity.getString("billno");
        }
        return dataEntity.getDataEntityType().getProperty("number") != null ? dataEntity.getString("number") : null;
    }

    @Override
    public BillModel showBillModel() {
        return BillModel.BILL;
    }

    @Override
    public void customFormShowParameter(FormShowParameter showParameter) {
        // Sets the custom parameter param_from_link_search_child to true on the page being opened.
        showParameter.setCustomParam("param_from_link_search_child", Boolean.TRUE);
    }
}
