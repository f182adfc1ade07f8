/*
 * Lists the business bills named in the "billInfo" custom parameter in the "entryentity" grid, and
 * opens a clicked bill read-only in a modal form. Before data binding, initDataEntry parses the
 * parameter into BillInfo groups and queries each entity type for its ids. It adds one row per
 * bill found, so bills that no longer exist just don't appear. Each row stores a bos_entityobject
 * built from the entity type, plus the bill number and id. registerListener hooks the grid's
 * hyperlinks so that hyperLinkClick can read these fields back.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.formplugin.domain.inspection.BillInfo;

/**
 * 展示业务单据信息，已经被删除的业务单据查询不到就不显示了
 */
public class InspectBillInfoPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(InspectBillInfoPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click event's row index is looked up in this same entry, so this key must match the
        // one used in initDataEntry and hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows are added before the model is bound to the view, so the grid shows them when it is
        // first displayed.
        initDataEntry();
    }

    private void initDataEntry() {
        JSONArray billInfoJsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billInfo");
        // Turning the raw JSONArray back into a string and parsing it again gives typed BillInfo
        // objects instead of generic JSON elements; an empty list returns before the entry is
        // touched.
        List<BillInfo> billInfoList = JSONObject.parseArray(JSON.toJSONString(billInfoJsonArray), BillInfo.class);
        if (EmptyUtil.isEmpty(billInfoList)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Clearing first stops rows from being added twice if binding runs again.
        entryEntity.clear();
        for (BillInfo billInfo : billInfoList) {
            String bizBIllSelectFields = String.join(",", "id", "billno");
            String entityType = billInfo.getEntityType();
            // One query per group fetches only id and billno for all of that group's ids; ids with
            // no matching record are simply missing from the result.
            DynamicObjectCollection query = QueryServiceHelper.query(entityType, bizBIllSelectFields, new QFilter[]{new QFilter("id", "in", billInfo.getBillIds())});
            // When none of the group's ids match, the group is logged and skipped.
            if (EmptyUtil.isEmpty(query)) {
                logger.info("业务单据类型：{},业务单据id：{}都已删除", entityType, billInfo.getBillIds());
                continue;
            }
            // The metadata is looked up once per group and used only for the display name on each
            // row.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billInfo.getEntityType());
            for (DynamicObject dy : query) {
                DynamicObject entry = entryEntity.addNew();
                // Each row gets a new bos_entityobject whose id and number are both the entity
                // type key, so hyperLinkClick can take the form id from number.
                DynamicObject bosEB = TmcDataServiceHelper.newDynamicObject("bos_entityobject");
                bosEB.set("id", billInfo.getEntityType());
                bosEB.set("number", billInfo.getEntityType());
                bosEB.set("name", dataEntityType.getDisplayName().getLocaleValue());
                entry.set("entitytype", bosEB);
                entry.set("bizbillno", dy.getString("billno"));
                entry.set("bizbillid", dy.getLong("id"));
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The event's row index points into the entry built in initDataEntry, whose order matches
        // the grid.
        DynamicObject clickEntryDO = entryEntity.get(hyperLinkClickEvent.getRowIndex());
        DynamicObject bizBillDO = clickEntryDO.getDynamicObject("entitytype");
        long billId = clickEntryDO.getLong("bizbillid");
        String entityType = bizBillDO.getString("number");

        BaseShowParameter showParameter = new BaseShowParameter();
        // The bill opens under the current form's app id and in VIEW status, so it can't be edited
        // from here.
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(entityType);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 基础资料字段时按值构建对应的动态对象，返回原值
     *
     * @param property 字段
     * @param value    值
     */
    private Object get(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }

        if (property instanceof BasedataProp && value instanceof Long) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject(baseEntityId);
            dynamicObject.set("id", value);
        }
        return value;
    }
}
