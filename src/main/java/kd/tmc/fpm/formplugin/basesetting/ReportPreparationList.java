/*
 * Runs the list page for report preparation records: it requires exactly one selected row for the
 * generate-report operations, drops failed ids from the success set after generation, and opens
 * the new-record form in a new tab and refreshes the list when that tab closes. The filter panel
 * shares one current model id between filterContainerInit, filterSearchClickEvent and
 * initFilterItem. The model combo is filled from ModelHelper's model data and defaults to its
 * first id, while the org report type combo lists only enabled types referenced by that model's
 * record. The chosen model id is written to the page cache under "bodysysmanage", and
 * beforeItemClick reads it from there.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;
import kd.tmc.fpm.common.helper.ModelHelper;

public class ReportPreparationList extends AbstractTmcDyncListPlugin {
    /**
     * Kept from the first filterContainerInit so that filterSearchClickEvent can rebuild the
     * filter combos later with the same column set.
     */
    protected FilterContainerInitArgs initArgs;
    protected FilterContainerInitEvent event;
    /**
     * Holds either a String taken from search values or a Long from ModelHelper, so every use goes
     * through toString().
     */
    Object currModelId  = null;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "genreportop":
            case "genreportopnonmq":
                // Zero selected rows and more than one both cancel the operation with a tip, so
                // both generate variants run on exactly one record.
                if (getSelectedRows().size() < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条记录执行。", "ReportPreparationList_0",
                            "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (getSelectedRows().size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("仅支持选择一条记录执行生成计划编制单。",
                            "ReportPreparationList_1", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("genreportop".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // Only for "genreportop": each error or validation entry's primary key is parsed as a
            // Long and removed from the success ids, so a record that is both reported and failed
            // counts only as failed.
            if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
                List<Long> errIdList = allErrorOrValidateInfo.stream().map(item -> Long.valueOf(item.getPkValue().toString()))
                        .collect(Collectors.toList());
                operationResult.getSuccessPkIds().removeAll(errIdList);
            }
        }
    }

    /**
     * 关闭弹框回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // "newExit" is the action id of the close callback set in beforeItemClick, so the list
        // refreshes only after the new-record tab closes.
        if ("newExit".equals(actionId)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter showParameter = e.getParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // The "link" flag is added only when the parameter map exists and is empty; a null map or
        // one that already has entries is left unchanged.
        if (customParams != null && customParams.size() == 0) {
            showParameter.setCustomParam("link", "1");
        }
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        this.event = event;
        this.initArgs =  args;
        // The "init" page-cache flag lets the filters be built once per page; later rebuilds come
        // from filterSearchClickEvent.
        if (getPageCache().get("init") == null){
            getPageCache().put("init","true");
            initFilterItem(args);
        }
    }

    public void filterSearchClickEvent(SearchClickEvent event) {
        Map<String, List<Map<String, List<Object>>>> filterValue = event.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        if (CollectionUtils.isEmpty(customFilterList)) {
            return;
        }
        // Takes the first FieldName and Value of each custom filter entry, and a later matching
        // entry overwrites an earlier one. An empty value list gives "", which initFilterItem then
        // treats as no model selected.
        for(Map<String, List<Object>> map : customFilterList){
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
            if(fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")){
                currModelId = value;
            }
        }
        // Rebuilds the combos with the arguments stored at init, so the org report types follow
        // the newly chosen model.
        initFilterItem(initArgs);
    }

    private void initFilterItem(FilterContainerInitArgs args) {
        // An empty id string counts as no selection, so the default model lookup below runs again.
        if (currModelId != null && StringUtils.isEmpty(currModelId.toString())){
            currModelId = null;
        }

        for (FilterColumn filterColumn: args.getFilterContainerInitEvent().getCommonFilterColumns()){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if(fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")){
                // With no current model, the first id from ModelHelper.getAuthModelId becomes the
                // current model and the column default. If that list is empty, the id stays null.
                if (currModelId == null){
                    List<Long> authModelIdList = ModelHelper.getAuthModelId();
                    if (authModelIdList.size() > 0){
                        currModelId = authModelIdList.get(0);
                        commonFilterColumn.setDefaultValue(currModelId.toString());
                    }
                }

                // The page cache copy is what the new-record form receives in beforeItemClick, and
                // the custom parameter exposes the same id on the list view.
                if (currModelId != null){
                    getPageCache().put("bodysysmanage",currModelId.toString());
                    getView().getFormShowParameter().setCustomParam("bodysysmanage",currModelId.toString());
                }else {
                    getPageCache().put("bodysysmanage",null);
                }

                commonFilterColumn.setComboItems(initModelItemsList());
            }

            // The default is cleared on every rebuild. With no model, the column is skipped and
            // its combo items stay as they were.
            if(fieldName.startsWith("orgreporttype")){
                commonFilterColumn.setDefaultValue("");
                if (currModelId == null){
                    continue;
                }
                // Loads the model's fpm_bodysysmanage record and collects the rerporttype ids from
                // its applyrereportentry rows, skipping rows without a reference. For example,
                // rows referencing 11, nothing and 12 give [11, 12].
                DynamicObject bodySysManage = BusinessDataServiceHelper.loadSingle(Long.valueOf(currModelId.toString()), "fpm_bodysysmanage");
                DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
                List<Long> orgreporttypeIds = new ArrayList<>(dynamicObjectCollection.size());
                for (DynamicObject dyObj : dynamicObjectCollection) {
                    DynamicObject dynamicObject = dyObj.getDynamicObject("rerporttype");
                    if (dynamicObject != null) {
                        Long rerporttypeId = dynamicObject.getLong("id");
                        orgreporttypeIds.add(rerporttypeId);
                    }
                }
                List<QFilter> qFilterList = new ArrayList<>(2);

                qFilterList.add(new QFilter("enable","=","1"));

                if (currModelId != null){
                    // The combo lists only types that match both enable = "1" and an id from the
                    // collected list.
                    qFilterList.add(new QFilter("id","in",orgreporttypeIds));
                    commonFilterColumn.setComboItems(this.initOrgReportType(qFilterList.toArray(new QFilter[]{})));
                } else {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
            }
        }
    }

    /**
     * Builds combo items from the fpm_orgreporttype rows that match the filters, with the name as
     * caption and the id string as value. A null or empty load gives an empty list.
     */
    private List<ComboItem> initOrgReportType(QFilter[] qFilterArr) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_orgreporttype", "id,name", qFilterArr);

        if(load != null && load.length > 0){
            for (DynamicObject orgReportType : load) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(orgReportType.getString("name")));
                item.setValue(orgReportType.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Uses the same caption/value mapping on the models from ModelHelper.getAuthModelData, so
     * combo values are model id strings that match currModelId.toString().
     */
    private List<ComboItem> initModelItemsList() {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] authModelData = ModelHelper.getAuthModelData("id,name,number");
        if (EmptyUtil.isNoEmpty(authModelData)) {
            for (DynamicObject model : authModelData) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Cancels the default handling of "tblnew" and opens fpm_reportpreparation in add mode in
        // a new main tab instead.
        if (Objects.equals("tblnew", itemKey)) {
            evt.setCancel(true);
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setAppId("fpm");
            parameter.setFormId("fpm_reportpreparation");
            parameter.setStatus(OperationStatus.ADDNEW);
            // Passes the cached model id, which is null when no model was set, and registers the
            // "newExit" callback that closedCallBack uses to refresh.
            parameter.setCustomParam("bodysysmanage", getPageCache().get("bodysysmanage"));
            parameter.setCloseCallBack(new CloseCallBack(this,"newExit"));
            getView().showForm(parameter);
        }
    }

    protected void fillPageData() {
    }

    protected String getEntityName() {
        return null;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Limits the F7 picker for model fields to the same ids that ModelHelper.getAuthModelId
        // gives the combo and the default.
        if(fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")){
            args.getQfilters().add(new QFilter("id", "in", ModelHelper.getAuthModelId()));
        }
    }
}
