/*
 * Fills the "entryentity" grid with execution records loaded from fpm_executeplan, using the ids
 * in the "recordIds" custom parameter. When a hyperlink cell is clicked, it opens either the
 * record or its business bill read-only. initDataEntry runs before data binding and copies one row
 * per loaded record, renaming the record's fields to the grid's own names. hyperLinkClick later
 * reads those row fields back, so both methods must use the same keys, such as bizbill, bizbillid
 * and execrecordid. showView holds the shared logic for opening a form modally in view mode.
 */
package kd.tmc.fpm.formplugin.inspection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.property.InspectExecuteRecordDetailProp;

public class InspectExecuteRecordDetailPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initDataEntry();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on this grid are sent to hyperLinkClick, which looks up the row in the
        // same entry.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }
    /**
     * 查询所有执行记录的明细到实体中
     */
    private void initDataEntry() {
        JSONArray recordIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("recordIds");
        // Turning the array back into a string and parsing it as Long makes the filter values
        // numbers, however the JSON numbers were typed.
        List<Long> sets = JSONObject.parseArray(JSON.toJSONString(recordIds), Long.class);
        // Only the fields named in EXEC_RECORD_SELECT_FIELDS are loaded, and the fields read below
        // are expected to be among them.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_executeplan", InspectExecuteRecordDetailProp.EXEC_RECORD_SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", sets)});
        // When nothing is loaded, the method returns before clearing, so any existing rows stay.
        if (load == null || load.length == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        entryEntity.clear();
        for (DynamicObject execRecordDO : load) {
            DynamicObject dynamicObject = entryEntity.addNew();
            // Grid and record field names differ; for example, the record's reportorg goes to org,
            // subjectmem to subject, and executeoperatorstatus to opstatus.
            dynamicObject.set("execrecordno", execRecordDO.getString("billno"));
            // The primary key is kept so that the execrecordno link can reopen this record.
            dynamicObject.set("execrecordid", execRecordDO.getPkValue());
            dynamicObject.set("opname", execRecordDO.getString("planexecuteop"));
            dynamicObject.set("realamt", execRecordDO.get("realamt"));
            dynamicObject.set("org", execRecordDO.getDynamicObject("reportorg"));
            dynamicObject.set("reporttype", execRecordDO.getDynamicObject("reporttype"));
            dynamicObject.set("subject", execRecordDO.getDynamicObject("subjectmem"));
            dynamicObject.set("currency", execRecordDO.getDynamicObject("currencymem"));
            dynamicObject.set("execdate", execRecordDO.getDate("executedate"));
            dynamicObject.set("execinfo", execRecordDO.getString("executeinfo"));
            dynamicObject.set("system", execRecordDO.getDynamicObject("bodysys"));
            dynamicObject.set("bizbillno", execRecordDO.getString("bizbillcode"));
            // bizbill holds the business bill's type object; its number is used later as the form
            // id to open, with bizbillid as the key.
            dynamicObject.set("bizbill", execRecordDO.getDynamicObject("billbizetype"));
            dynamicObject.set("bizbillid", execRecordDO.getString("bizbillid"));
            dynamicObject.set("billstatus", execRecordDO.getString("billstatus"));
            dynamicObject.set("opstatus", execRecordDO.getString("executeoperatorstatus"));
            dynamicObject.set("failreason", execRecordDO.getString("exectuefailreason"));
            dynamicObject.set("rate", execRecordDO.get("rate"));
            dynamicObject.set("bizbillcurrency", execRecordDO.getDynamicObject("bizbillcurrency"));
            dynamicObject.set("bizbillamount", execRecordDO.get("bizbillamount"));
            dynamicObject.set("creator", execRecordDO.get("creator"));
            dynamicObject.set("createdate", execRecordDO.get("createtime"));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked column decides what opens: bizbillno opens the business bill, execrecordno
        // opens the execution record, and clicks on any other column do nothing.
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject clickEntryDO = entryEntity.get(hyperLinkClickEvent.getRowIndex());
        switch (fieldName) {
            case "bizbillno":
                DynamicObject bizBill = clickEntryDO.getDynamicObject("bizbill");
                Long bizBillId = clickEntryDO.getLong("bizbillid");
                showView(bizBill.getString("number"), bizBillId);
                break;
            case "execrecordno":
                Long execRecordId = clickEntryDO.getLong("execrecordid");
                // Execution records always open in the fpm_executeplan form, the same entity they
                // were loaded from.
                showView("fpm_executeplan", execRecordId);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the entity's form for pkid as a modal dialog, in VIEW status, under the current form's
     * app id.
     */
    private void showView(String entityType, Long pkid) {
        //调用界面
        BaseShowParameter showParameter = new BaseShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(entityType);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
