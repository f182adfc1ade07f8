/*
 * Shows inspection chain errors in a popup and lets the user confirm them as having no error.
 * Before binding, it rebuilds the entry grid from the caller's "errorInfoList" custom parameter
 * and fills each row with fields from its execution record, loaded in one batch query. The
 * "reconfirm" operation runs in a new transaction: it marks the selected unrepaired chain-error
 * rows as REPAIRED, then checks whether the same result detail still has PENDING chain errors. If
 * none remain, it marks that detail REPAIRED as well. The parent then receives whether the detail
 * was repaired, and the popup closes. The "dorepair" operation only shows a notice. Hyperlinks in
 * two grid columns open the linked records read-only.
 */
package kd.tmc.fpm.formplugin.inspection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.common.property.InspectionLogProp;
import kd.tmc.fpm.formplugin.domain.inspection.ErrorInfo;

/**
 * Registers itself as the hyperlink listener of the entry grid, so clicks on that grid's link
 * columns reach hyperLinkClick.
 */
public class ErrorExecRecordPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The grid is filled before binding, so the rows are already present when the form first
        // renders.
        this.initDataEntry();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("btn_repair");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Acts only after the platform operation has run; keys other than dorepair and reconfirm
        // fall to the empty default and do nothing.
        switch (operateKey) {
            case "dorepair":
                this.doRepair();
                break;
            case "reconfirm":
                this.confirmNoError();
                break;
            default:
        }
    }

    private void confirmNoError() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Stops early with a notice when no grid row is selected, so no transaction is opened for
        // an empty selection.
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            String errorMsg = ResManager.loadKDString("请至少选择一条数据。", "ErrorExecRecordPlugin_0",
                    "tmc-fpm-formplugin");
            this.getView().showTipNotification(errorMsg);
            return;
        }
        // 筛选出所有非已修复状态行。
        List<Long> entryIds = new ArrayList<>(selectRows.length);
        // Only the first qualifying row's result-detail id is captured, because later rows are
        // skipped by the isEmpty check below. The detail update and the pending check both use
        // that single id.
        Long resultDetailId = 0L;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i : selectRows) {
            DynamicObject entry = entryEntity.get(i);
            InspectionRepairResult repairResult = ITypeEnum.getByNumber(entry.getString("repairresult"),
                    InspectionRepairResult.class);
            // Skips rows whose repairresult maps to no enum value and rows that are already
            // repaired. For example, selecting three rows where one is REPAIRED collects two entry
            // ids.
            if (!EmptyUtil.isEmpty(repairResult) && !repairResult.isRepaired()) {
                if (EmptyUtil.isEmpty(resultDetailId)) {
                    resultDetailId = entry.getLong("resultdetailentryid");
                }
                // originentryid is the fentryid that the chain-error update below matches on.
                entryIds.add(entry.getLong("originentryid"));
            }
        }
        if (EmptyUtil.isEmpty(entryIds)) {
            String errorMsg = ResManager.loadKDString("所选数据都已修复。", "ErrorExecRecordPlugin_1",
                    "tmc-fpm-formplugin");
            this.getView().showTipNotification(errorMsg);
            return;
        }
        // Starts as FALSE and stays FALSE if pending chain errors remain for the detail or if
        // either update throws.
        Boolean detailRepaired = Boolean.FALSE;
        // requiresNew runs these updates in their own transaction. It commits when the
        // try-with-resources block ends, unless markRollback was called.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                IDataSaveService dataSaveService = new DataSaveServiceImpl();
                dataSaveService.updateAndCheckResult(
                        () -> "update t_fpm_log_chainerror set frepairresult='REPAIRED' where fentryid=?", entryIds,
                        (id, list) -> list.add((Long) id));
                // Looks in the entry_exec_chainerror entries of fpm_inspection_log for rows of the
                // same result detail that are still PENDING. This check runs after the chain-error
                // rows have been set to REPAIRED.
                QFilter qFilter = new QFilter(String.join(".", "entry_exec_chainerror", "b_resultentryid"), "=",
                        resultDetailId);
                qFilter = qFilter.and(String.join(".", "entry_exec_chainerror", "b_repairresult"), "=",
                        InspectionRepairResult.PENDING.getNumber());
                boolean exists = QueryServiceHelper.exists("fpm_inspection_log", new QFilter[] {qFilter});
                // The detail is marked repaired only when nothing under it is still pending. For
                // example, a detail with three pending errors gets TRUE after all three are
                // confirmed, but stays FALSE after only two.
                if (!exists) {
                    dataSaveService.updateAndCheckResult(
                            () -> "update t_fpm_inspect_log_detail set frepairresult='REPAIRED' where fentryid=?",
                            Collections.singletonList(resultDetailId), (id, list) -> list.add((Long) id));
                    detailRepaired = Boolean.TRUE;
                }
            } catch (Exception ex) {
                // Any failure rolls back both updates and reports FALSE to the parent; no error
                // message is shown here.
                tx.markRollback();
                detailRepaired = Boolean.FALSE;
            }
        }
        // The parent receives the Boolean result, and the popup closes whether or not the detail
        // was repaired.
        this.getView().returnDataToParent(detailRepaired);
        this.getView().close();
    }

    private void doRepair() {
        String errorMsg = ResManager.loadKDString("暂不支持链路异常修复。", "ErrorExecRecordPlugin_2",
                "tmc-fpm-formplugin");
        this.getView().showTipNotification(errorMsg);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject clickEntryDO = entryEntity.get(hyperLinkClickEvent.getRowIndex());
        switch (fieldName) {
            case "bizbillno":
                DynamicObject bizBill = clickEntryDO.getDynamicObject("bizbill");
                Long bizBillId = clickEntryDO.getLong("bizbillid");
                // The form id comes from the number of the bos_entityobject row stored in bizbill,
                // and the pk comes from bizbillid. Control then falls through, so the execution
                // record opens as well.
                this.showView(bizBill.getString("number"), bizBillId);
                // 无 break，继续打开执行记录。
            case "execrecordno":
                Long execRecordId = clickEntryDO.getLong("execrecordid");
                this.showView("fpm_executeplan", execRecordId);
                break;
            default:
        }
    }

    /**
     * Opens the given form and pk read-only in a modal window, under the same app id as this form.
     */
    private void showView(String entityType,Long pkid){
        BaseShowParameter showParameter =new BaseShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(entityType);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    private void initDataEntry() {
        // Without errorInfoList, the method returns before touching the grid or the header fields.
        JSONArray jsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("errorInfoList");
        if (jsonArray == null) {
            return;
        }
        String bizObjType = (String) this.getView().getFormShowParameter().getCustomParam("bizObjType");
        // Loads the bos_entityobject record whose pk is bizObjType; the same object is set as
        // bizbill on every row.
        DynamicObject bosEntityObject = BusinessDataServiceHelper.loadSingle(bizObjType, "bos_entityobject");
        // Serializing to a JSON string and parsing it again turns the untyped JSONArray into typed
        // ErrorInfo objects.
        List<ErrorInfo> errorInfoList = JSONObject.parseArray(JSON.toJSONString(jsonArray), ErrorInfo.class);
        // Collecting the bill ids into a set removes duplicates, so each execution record is
        // queried once in a single load.
        Set<Object> execRecordIdList = errorInfoList.stream().map(ErrorInfo::getBillId).collect(Collectors.toSet());
        DynamicObject[] execRecordDOs = TmcDataServiceHelper.load("fpm_executeplan",
                InspectionLogProp.EXEC_RECORD_SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", execRecordIdList)});
        // Indexes the execution records by id; if an id appears twice, the merge function keeps
        // the first record.
        Map<Long, DynamicObject> execRecordMap = Arrays.stream(execRecordDOs).collect(
                Collectors.toMap(execRecord -> execRecord.getLong("id"), execRecord -> execRecord, (first, second) -> first));
        this.getModel().setValue("inspectlogid", this.getView().getFormShowParameter().getCustomParam("inspectlogid"));
        this.getModel().setValue("inspectconfigid", this.getView().getFormShowParameter().getCustomParam("inspectconfigid"));
        this.getModel().setValue("inspecttype", this.getView().getFormShowParameter().getCustomParam("inspecttype"));
        this.getModel().setValue("inspectscope", this.getView().getFormShowParameter().getCustomParam("inspectscope"));
        this.getModel().setValue("inspecttarget", this.getView().getFormShowParameter().getCustomParam("inspecttarget"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The grid is cleared first, so running the method again replaces the rows instead of
        // appending to them.
        entryEntity.clear();
        for (ErrorInfo errorInfo : errorInfoList) {
            DynamicObject dynamicObject = entryEntity.addNew();
            dynamicObject.set("resultdetailentryid", errorInfo.getResultEntryId());
            dynamicObject.set("execrecordno", errorInfo.getBillNo());
            dynamicObject.set("originentryid", errorInfo.getEntryId());
            dynamicObject.set("repairresult", errorInfo.getRepairResult());
            dynamicObject.set("bizbill", bosEntityObject);
            dynamicObject.set("execrecordid", errorInfo.getBillId());
            dynamicObject.set("errorinfo", errorInfo.getErrorInfo());

            // A row with no matching execution record keeps only the values taken from ErrorInfo.
            DynamicObject execRecordDO = execRecordMap.get(errorInfo.getBillId());
            if (execRecordDO == null) {
                continue;
            }
            // The remaining columns are copied from the execution record, and several field keys
            // differ between the two, such as subjectmem to subject and createtime to createdate.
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
}
