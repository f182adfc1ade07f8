/*
 * Form plugin that lists business bills flagged in an inspection and lets the user repair them.
 * Before binding, initDataEntry fills the header fields and the entry grid from custom parameters
 * passed by the opening view. For each row it adds the bill's status and duty-org name, taken from
 * the bills loaded through the match rule. Clicking a row's hyperlink opens that business bill
 * read-only. The dorepair operation sends the selected unrepaired rows to InspectionController as
 * one repair request, then returns TRUE to the parent view and closes.
 */
package kd.tmc.fpm.formplugin.inspection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BillStatusEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.mvc.controller.impl.InspectionController;
import kd.tmc.fpm.formplugin.domain.inspection.ErrorInfo;

public class ErrorBizBillInfoPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The grid is filled here so that the rows exist before the model is first bound to the
        // view.
        initDataEntry();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("btn_repair");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Routes hyperlink clicks in the entry grid to hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the dorepair key triggers any work; every other operation key falls through and
        // does nothing.
        switch (operateKey){
            case "dorepair":
                doRepair();
                break;
            default:
        }
    }

    /**
     * Builds a RepairHeader from the header fields that initDataEntry stored. It attaches one
     * ControlRepairInfo that collects every eligible selected row.
     */
    private void doRepair() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected, a tip is shown and no repair request is sent.
        if (Objects.isNull(selectRows)||selectRows.length==0) {
            String errorMsg = ResManager.loadKDString("请选择一条数据进行修复。", "ErrorBizBillInfoPlugin_0", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(errorMsg);
            return;
        }
        // 单据层
        RepairHeader header=new RepairHeader();
        header.setInspectionLogId((Long) this.getModel().getValue("inspectlogid"));
        header.setInspectionConfigId((Long) this.getModel().getValue("inspectconfigid"));
        header.setInspectionType(ITypeEnum.getByNumber((String) this.getModel().getValue("inspecttype"), InspectionType.class));
        header.setInspectionScope(ITypeEnum.getByNumber((String) this.getModel().getValue("inspectscope"), InspectionScope.class));
        ControlRepairInfo controlRepairInfo=null;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i : selectRows) {
            DynamicObject entry = entryEntity.get(i);
            InspectionRepairResult repairResult = ITypeEnum.getByNumber(entry.getString("repairresult"), InspectionRepairResult.class);
            // Rows with no recognisable repair result, or already repaired, are skipped. For
            // example, if three rows are selected and two are repaired, only one is sent.
            if(EmptyUtil.isEmpty(repairResult)||repairResult.isRepaired()) continue;
            String inspectTarget = entry.getString("inspectiontarget");
            // The ControlRepairInfo is created from the first eligible row only. Its target type
            // and entity type come from that row, and later rows just add bill info to it. This
            // works because initDataEntry gives every row the same bizbill and inspectiontarget.
            if(controlRepairInfo==null) {
                controlRepairInfo = new ControlRepairInfo(ITypeEnum.getByNumber(inspectTarget, InspectionTargetType.class));
                // The entity type is the primary key of the row's bizbill object.
                controlRepairInfo.setEntityType((String) entry.getDynamicObject("bizbill").getPkValue());
                controlRepairInfo.setLogDetailEntryId(entry.getLong("originentryid"));
                controlRepairInfo.setInspectionTargetType(InspectionTargetType.getByCode(inspectTarget));
                header.addControlRepairInfo(controlRepairInfo);
            }
            // 控制修复信息
            Long entryId = entry.getLong("originentryid");
            Long billId = entry.getLong("bizbillid");
            ControlRepairInfo.LogBillInfo logBillInfo = new ControlRepairInfo.LogBillInfo(entryId, billId);
            controlRepairInfo.addLogBillInfo(logBillInfo);
            // This is overwritten on every pass. After the loop it holds the resultdetailentryid
            // of the last eligible row, replacing the originentryid set when the object was
            // created.
            controlRepairInfo.setLogDetailEntryId(entry.getLong("resultdetailentryid"));
        }
        // A null here means every selected row was skipped as empty or already repaired.
        if(controlRepairInfo==null){
            this.getView().showTipNotification(ResManager.loadKDString("选择的数据都已修复，请确认。", "ErrorBizBillInfoPlugin_1", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        InspectionController inspectionController = new InspectionController();
        inspectionController.repair(header);
        // TRUE is passed back to the parent view before closing.
        this.getView().returnDataToParent(Boolean.TRUE);
        this.getView().close();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject clickEntryDO = entryEntity.get(evt.getRowIndex());
        DynamicObject bizBillDO = clickEntryDO.getDynamicObject("bizbill");
        long billId = clickEntryDO.getLong("bizbillid");
        String entityType = bizBillDO.getString("number");
        BaseShowParameter showParameter = new BaseShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(entityType);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the error list and the inspection context from the form's custom parameters. It writes
     * the inspection ids, type and scope into header fields. It then rebuilds the entry grid with
     * one row per error, adding the status and org name of each referenced bill.
     */
    private void initDataEntry(){
        JSONArray jsonArray = (JSONArray)this.getView().getFormShowParameter().getCustomParam("errorInfoList");
        String inspectionTarget = (String)this.getView().getFormShowParameter().getCustomParam("inspectionTarget");
        Long matchRuleId = (Long)this.getView().getFormShowParameter().getCustomParam("matchRuleId");
        Long systemId = (Long)this.getView().getFormShowParameter().getCustomParam("systemId");
        // Without an errorInfoList, the method returns before any lookup, leaving the header
        // fields and grid unchanged.
        if(jsonArray==null){
            return;
        }
        // Finds the dimension whose basedata is Org within the body system given by systemId.
        DynamicObject orgDim = TmcDataServiceHelper.loadSingle("fpm_dimension", String.join(",","id","basedata","bodysystem"), new QFilter[]{new QFilter("bodysystem", "=", systemId), new QFilter("basedata", "=", "Org")});
        DynamicObject matchRule = TmcDataServiceHelper.loadSingle(matchRuleId, EntityMetadataCache.getDataEntityType("fpm_matchrule"));
        DynamicObjectCollection dynamicObjectCollection = matchRule.getDynamicObjectCollection("entryentity");
        DynamicObject bizBill = matchRule.getDynamicObject("businessbill");
        String orgFiledName="";
        // Scans the match rule's mappings for the one bound to the Org dimension; that mapping's
        // business bill field becomes orgFiledName. If several match, the last one wins. If none
        // match, the name stays empty.
        for (DynamicObject matchRuleMappingEntry : dynamicObjectCollection) {
            Long dimensionId = matchRuleMappingEntry.getLong(String.join(".", new String[]{"entry_dimensiondetail", "id"}));
            if (Objects.equals(orgDim.getPkValue(), dimensionId)){
                orgFiledName = matchRuleMappingEntry.getString(String.join(".", new String[]{"entry_businessbillfield"}));
            }
        }
        this.getModel().setValue("inspectlogid", this.getView().getFormShowParameter().getCustomParam("inspectlogid"));
        this.getModel().setValue("inspectconfigid", this.getView().getFormShowParameter().getCustomParam("inspectconfigid"));
        this.getModel().setValue("inspecttype", this.getView().getFormShowParameter().getCustomParam("inspecttype"));
        this.getModel().setValue("inspectscope", this.getView().getFormShowParameter().getCustomParam("inspectscope"));
        // Converts the untyped JSONArray to ErrorInfo objects by serialising it and parsing it
        // again.
        List<ErrorInfo> errorInfoList = JSONObject.parseArray(JSON.toJSONString(jsonArray), ErrorInfo.class);
        // Collecting the ids into a set lets several errors on one bill lead to a single load of
        // that bill.
        Set<Long> billIds = errorInfoList.stream().map(ErrorInfo::getBillId).collect(Collectors.toSet());
        String entityType = bizBill.getString("number");
        // Loads only the id, the org field and billstatus of the referenced bills, using the match
        // rule's business bill entity number.
        DynamicObject[] billDOList = TmcDataServiceHelper.load(
                entityType,
                String.join(",","id",orgFiledName,"billstatus"),
                new QFilter[]{new QFilter("id", "in", billIds)}
        );
        // If the load returns a bill id more than once, the merge function keeps the first object.
        Map<Long, DynamicObject> billDOMap = Arrays.stream(billDOList).collect(Collectors.toMap((k) -> k.getLong("id"), (v) -> v, (k1, k2) -> k1));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Existing rows are cleared first, so rebinding replaces the list instead of adding to it.
        entryEntity.clear();

        // The billstatus combo gets the status key and name pairs declared on the business bill's
        // own entity. This lets stored status keys show as that entity's captions.
        BillStatusProp billStatusProp = (BillStatusProp) EntityMetadataCache.getDataEntityType(entityType).getProperties().get("billstatus");
        BillStatusEdit billstatus = this.getControl("billstatus");
        List<ComboItem> items = new ArrayList<>(billStatusProp.getStatusItems().size());
        for (BillStatusProp.StatusItemPro statusItem : billStatusProp.getStatusItems()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(statusItem.getStatusKey());
            comboItem.setCaption(statusItem.getStatusName());
            items.add(comboItem);
        }
        billstatus.setComboItems(items);
        // Each row carries the same bizbill and inspectionTarget, which doRepair relies on when it
        // builds a single repair info.
        for (ErrorInfo errorInfo : errorInfoList) {
            DynamicObject dynamicObject = entryEntity.addNew();
            dynamicObject.set("resultdetailentryid", errorInfo.getResultEntryId());
            dynamicObject.set("bizbill",bizBill);
            dynamicObject.set("bizbillno",errorInfo.getBillNo());
            dynamicObject.set("bizbillid",errorInfo.getBillId());
            dynamicObject.set("originentryid",errorInfo.getEntryId());
            dynamicObject.set("repairresult",errorInfo.getRepairResult());
            dynamicObject.set("inspectiontarget",inspectionTarget);
            // Bills missing from the load result leave that row's status and duty org blank.
            if(billDOMap.containsKey(errorInfo.getBillId())){
                DynamicObject billDO = billDOMap.get(errorInfo.getBillId());
                dynamicObject.set("billstatus",billDO.getString("billstatus"));
                // Appending .name to the mapped org field reads the display name of the referenced
                // org.
                dynamicObject.set("bizdutyorg",billDO.getString(orgFiledName + ".name"));
            }
        }
    }
}
