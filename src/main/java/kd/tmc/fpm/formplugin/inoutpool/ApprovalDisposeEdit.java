/*
 * Bill edit plugin for a disposal approval bill whose entry grid lists fpm_inoutcollect records.
 * Users pick records in a modal F7 list, filtered by the header's business type and applying org.
 * The close callback with action id "adddetailplan" copies each picked record's fields into a new
 * entry row and skips records already on the grid. setDescription recomputes the labels for total,
 * selected, inflow and outflow row counts after binding, on row clicks, after entry deletion and
 * after rows are added. A grid hyperlink opens the referenced record read-only, submit saves
 * first, and a successful delete closes the view.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectInoutDirectionEnum;
import kd.tmc.fpm.common.property.ApprovalDisposeProp;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 处置审批单
 */
public class ApprovalDisposeEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 行点击时刷新统计信息
        EntryGrid entryGrid = this.getControl("entryentity");
        // Single and double clicks both change the selection, so both recompute the labels,
        // including the selected-row count.
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                setDescription();
            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                setDescription();
            }
        });

        // 明细跳转事件
        entryGrid.addHyperClickListener(hyperLinkClickEvent -> {
            // 原审批单据ID
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // entry_applyinfoid holds the fpm_inoutcollect primary key that addDetailPlan copies
            // from the record's "id" field. Here it is cast to Long.
            Long applyInfoId = (Long) getModel().getValue("entry_applyinfoid", rowIndex);

            // 显示单据
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(applyInfoId);
            billShowParameter.setFormId("fpm_inoutcollect");
            billShowParameter.setStatus(OperationStatus.VIEW);
            // The record opens modally in view status, so it cannot be edited from this bill.
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(billShowParameter);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "adddetailplan":
                // 打开弹窗
                checkAndAShowForm();
                break;

            case "submit":
                // Submit runs save first. If that save fails, the submit is cancelled, so a bill
                // whose latest changes failed to save is never submitted.
                OperationResult operationResult = getView().invokeOperation("save");
                if (!operationResult.isSuccess()) {
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDescription();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // Only the picker opened with action id "adddetailplan" is handled. Other callbacks
            // are ignored.
            case "adddetailplan":
                addDetailPlan(closedCallBackEvent);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as success, so the follow-up still runs.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                // Removing entry rows changes every count, so the labels are refreshed.
                setDescription();
                break;
            case "delete":
                getView().close();
                break;
        }
    }

    /**
     * Counts come from the model's entry collection. total is the collection's size and selected
     * is the grid's selected-row count. A row adds to flowin or flowout when entry_inoutdirection
     * equals the IN or OUT code; a row with any other or an empty direction counts in neither.
     * Example: three rows with IN, OUT and empty give total 3, flowin 1, flowout 1.
     */
    private void setDescription() {
        Label total = this.getControl("total");
        Label selected = this.getControl("selected");
        Label flowIn = this.getControl("flowin");
        Label flowOut = this.getControl("flowout");
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        total.setText(String.valueOf(dynamicObjectCollection.size()));

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // 赋值选中行数
        selected.setText(String.valueOf(selectRows.length));

        int flowInCount = 0;
        int flowOutCount = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String inoutDirection = dynamicObject.getString("entry_inoutdirection");
            if (StringUtils.equals(inoutDirection, InoutCollectInoutDirectionEnum.IN.getCode())) {
                flowInCount++;
            }
            if (StringUtils.equals(inoutDirection, InoutCollectInoutDirectionEnum.OUT.getCode())) {
                flowOutCount++;
            }
        }
        flowIn.setText(String.valueOf(flowInCount));
        flowOut.setText(String.valueOf(flowOutCount));
    }

    /**
     * Handles the picker's return value. Anything other than a ListSelectedRowCollection, such as
     * a null from closing without choosing, is ignored.
     */
    private void addDetailPlan(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (!ListSelectedRowCollection.class.isInstance(returnData)) {
            return;
        }
        // 如果分录已经存在待塞入的数据，需要提示
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // These are the primary keys already on the grid. A picked row whose key is in the set is
        // dropped, and its bill number goes into one tip. Example: existing keys {10, 20} and
        // picked 10 and 30 give a tip naming the bill for 10, and only 30 is loaded. contains
        // relies on equals, so a match needs the picked key to be a Long of the same value.
        Set<Long> existIdSet = entryEntity.stream().map(entry -> entry.getLong("entry_applyinfoid"))
                .collect(Collectors.toSet());
        Set<String> existsBillNo = new HashSet<>(8);
        // 过滤掉分录中已存在的单据，并记录其单据编号
        List<Object> pkValueList = listSelectedRowCollection.stream().filter(
                listSelectedRow -> {
                    if (existIdSet.contains(listSelectedRow.getPrimaryKeyValue())) {
                        existsBillNo.add(listSelectedRow.getBillNo());
                        return false;
                    }
                    return true;
                }).map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The tip shows even when some picks were new, and those new rows are still added below.
        if (CollectionUtils.isNotEmpty(existsBillNo)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据【%s】已存在分录里", "ApprovalDisposeEdit_1", "tmc-fpm-formplugin",
                            existsBillNo.stream().collect(Collectors.joining(","))));
        }
        // Stops here when nothing was picked or every pick was already on the grid.
        if (CollectionUtils.isEmpty(pkValueList)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", pkValueList);
        DynamicObject[] load = TmcDataServiceHelper.load(
                "fpm_inoutcollect",
                ApprovalDisposeProp.INOUT_COLLECT_SELECT_FIELDS,
                new QFilter[]{qFilter});
        // The field list is split on commas without trimming. "id" maps to entry_applyinfoid, and
        // every other field name gets the "entry_" prefix. For example, a field named
        // inoutdirection would be written to entry_inoutdirection, which setDescription reads.
        String[] split = ApprovalDisposeProp.INOUT_COLLECT_SELECT_FIELDS.split(",");
        for (DynamicObject dynamicObject : load) {
            // Creates one new row per loaded record, in the order the load returns them, which
            // need not match the pick order.
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            for (String field : split) {
                if (StringUtils.equals(field, "id")) {
                    getModel().setValue("entry_applyinfoid", dynamicObject.get(field), newEntryRow);
                } else {
                    String fieldNumber = String.join("_", "entry", field);
                    getModel().setValue(fieldNumber, dynamicObject.get(field), newEntryRow);
                }
            }
        }
        // Labels are refreshed only after all rows are written, so total and flow counts include
        // the new rows.
        setDescription();
    }

    /**
     * Checks that business type and applying org are filled in. It then opens fpm_inoutcollect in
     * a modal bos_listf7 list limited to records with the same business type and org, an
     * approvalstatus equal to the not-approved code and an abandonstatus other than "1". The
     * selection comes back through closedCallBack under action id "adddetailplan".
     */
    private void checkAndAShowForm() {
        String businessType = (String) getModel().getValue("businesstype");
        DynamicObject applyOrg = (DynamicObject) getModel().getValue("applyorg");
        // Business type is checked before the org. Each missing value shows a tip and returns
        // without opening the list.
        if (StringUtils.isEmpty(businessType)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请填写业务类型", "ApprovalDisposeEdit_2", "tmc-fpm-formplugin"));
            return;
        }
        if (applyOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请填写申报组织", "ApprovalDisposeEdit_3", "tmc-fpm-formplugin"));
            return;
        }
        // 业务类型 + 组织 + 状态(待审批) + 未作废
        QFilter qFilter = new QFilter("businesstype", "=", businessType)
                .and("applyorg", "=", applyOrg.getPkValue())
                .and("approvalstatus", "=", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode())
                .and("abandonstatus", "!=", "1");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fpm_inoutcollect");
        showParameter.setFormId("bos_listf7");
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("580px");
        css.setWidth("960px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setF7Style(0);
        showParameter.setShowWaterMark(true);
        showParameter.setShowTitle(false);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(true);
        showParameter.setShowFrequent(false);
        showParameter.setHasRight(true);
        showParameter.setLookUp(true);
        showParameter.setCaption(ResManager.loadKDString(
                "请选择明细计划", "ApprovalDisposeEdit_4", "tmc-fpm-formplugin"));
        // This action id must match the case in closedCallBack, or the returned rows are never
        // added.
        showParameter.setCloseCallBack(new CloseCallBack(this, "adddetailplan"));
        this.getView().showForm(showParameter);
    }
}
