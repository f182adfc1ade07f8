/*
 * List plugin for fund-plan report bills (fpm_report): it checks batch operations before they run,
 * reacts after they finish, builds the filter panel and starts background jobs for template export
 * and data import. Submitting needs every selected report to share one report period and report
 * type, at most 100 rows, a confirmation when some reports have initflag false, and then rule
 * checks run through a lazily built verify controller. The filter panel limits body-system and
 * report-org choices to org members the current user is authorized for; currModelId, mirrored in
 * the page cache, carries the chosen body system between filter init, search click and F7
 * selection. Page-cache flags tie the steps together: "init" and "filterMode" decide when filter
 * items are rebuilt, and "tipFlag" lets setFilter empty the list after a bad date range. Export
 * and import each open a progress job form whose closing callback, routed through closedCallBack
 * by action id, shows the result or starts a download.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.helper.ReportImportJobHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * define plugin of report plan for list
 */
public class ReportPlanList extends AbstractListPlugin implements IReportVerifyView {

    private static final Log logger = LogFactory.getLog(ReportPlanList.class);
    /**
     * Saved by filterContainerInit so that filterContainerSearchClick can rebuild the filter items
     * later with the same arguments.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Id of the currently chosen body system (fpm_bodysysmanage). It may hold a Long taken from a
     * loaded row or a String from a search value or the page cache, so code reads it through
     * toString().
     */
    Object currModelId = null;
    /**
     * Set to true once the user confirms submitting reports whose initflag is false, so that the
     * re-invoked submitop skips the confirmation. Nothing in this class sets it back to false.
     */
    private boolean submitConfirmFlag = false;
    /**
     * Created on first use by getReportVerifyController.
     */
    private IReportVerifyController verifyController;

    /**
     * Checks each operation by its key and stops it with args.setCancel(true) plus a tip when a
     * check fails; keys not listed pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch(key){
            case "submitop":
                // Stores the list op type number in the operation's option variables under
                // "ReportOpType".
                op.getOption().setVariableValue("ReportOpType", ReportOpType.OP_LIST.getNumber());
                List<Object> idList = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                // Loads the full fpm_report objects for the selected rows, because the checks
                // below need period, type, template and org data.
                DynamicObject[] reports = TmcDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("fpm_report"));
                List<String> detAndUnPlanBillNoList = new ArrayList<>(10);
                // Distinct period ids and report type ids seen so far; a uniform selection leaves
                // exactly one entry in each set.
                Set<Object> reportPeriodIds = new HashSet<>(1);
                Set<Object> reportTypeIds = new HashSet<>(1);
                for(DynamicObject report : reports){
                    DynamicObject reportPeriodDy = report.getDynamicObject("reportperiod");
                    DynamicObject reportType = reportPeriodDy.getDynamicObject("reporttype");
                    // Set.add returns true only the first time a value is seen, so these flags say
                    // whether this report brings a new period or type.
                    boolean newPeriod = reportPeriodIds.add(reportPeriodDy.getPkValue());
                    boolean newReportType = reportTypeIds.add(reportType.getPkValue());
                    // Cancels at the first report that brings a second period or type. Example:
                    // reports with (period P1, type T1), (P1, T1), (P2, T1) pass the first two,
                    // and the third makes the period set size 2 with newPeriod true, so the submit
                    // is cancelled.
                    if((reportPeriodIds.size() > 1 || reportTypeIds.size() > 1)
                        && (newPeriod || newReportType)){
                        getView().showTipNotification(ResManager.loadKDString("请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量提交处理。","ReportPlanPlugin_24", "tmc-fpm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // Reports with initflag false are gathered so that their bill numbers can be
                    // listed in the confirmation.
                    if (!report.getBoolean("initflag")) {
                        detAndUnPlanBillNoList.add(report.getString("billno"));
                    }
                }
                // The 100-row limit is checked only after the loop, so a mixed period or type
                // error is reported before a count error.
                if(reports.length > 100){
                    getView().showTipNotification(ResManager.loadKDString("操作失败，最多可支持选择100条计划编制单据做批量提交处理。","ReportPlanPlugin_23", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // On the first pass the operation is cancelled and a confirm box is shown instead;
                // confirmCallBack sets submitConfirmFlag and invokes submitop again. The break
                // skips the rule checks for this pass.
                if(!submitConfirmFlag && CollectionUtils.isNotEmpty(detAndUnPlanBillNoList)){
                    getView().showConfirm("", String.format(ResManager.loadKDString("对应计划编制表【%s】尚未填报，请确定是否提交。","ReportPlanPlugin_8", "tmc-fpm-formplugin", new Object[0]),String.join(",",detAndUnPlanBillNoList)), MessageBoxOptions.OKCancel ,
                        ConfirmTypes.Default, new ConfirmCallBackListener("submitop", this));
                    args.setCancel(true);
                    break;
                }
                // Builds one check DTO per selected report that does not use a detail template,
                // and keeps only those for which the controller's loadRule returns true; args is
                // passed so the controller can cancel the operation.
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = initRuleCheckDTO(idList,reports).stream().filter(item -> getReportVerifyController().loadRule(item,args)).collect(Collectors.toList());
                if(!kd.bos.orm.util.CollectionUtils.isEmpty(dataVerifySubmitRuleFilter)){
                    // Runs the rule checks one at a time and stops at the first one that cancels
                    // the operation.
                    for(ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter){
                        getReportVerifyController().ruleCheck(checkDTO,args);
                        if(args.isCancel()){
                            break;
                        }
                    }
                }
                break;
            case "trackdownchange":
                // Linked lookup of change records handles one report at a time, so selecting more
                // than one row cancels.
                if(getSelectedRows().size() > 1){
                    getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行联查。","ReportPlanList_1", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "execbiasanalys":
                // Deviation analysis is started for one report only.
                if(getSelectedRows().size() > 1){
                    getView().showTipNotification(ResManager.loadKDString("仅支持选择一笔记录发起执行偏差分析。","ReportPlanList_4", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "exporttpl":
                // Checks row count, period and bill status before a template export.
                beforeExportPlanTempl(args);
                break;
            default:
                break;
        }
    }

    /**
     * 引出模板前校验所选单据
     *
     * @param args
     */
    private void beforeExportPlanTempl(BeforeDoOperationEventArgs args) {
        String errMsg = null;
        // The count comes from args.getListSelectedData(), while the checks below use
        // getSelectedRows().
        if (args.getListSelectedData().size() > 300) {
            errMsg = ResManager.loadKDString("批量引出数据失败， " +
                            "请减少本次需引出模板的资金计划编制单据数量。其中，引出的Excel文件中最多支持300个sheet工作表，且一个页面维组合对应一张Excel工作表。",
                    "ReportPlanList_9", "tmc-fpm-formplugin", new Object[0]);
        }
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Casts each primary key to Long, so list keys are expected to be Long values.
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] reports = TmcDataServiceHelper.load(selectedIdList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_report"));
        // A report with no period maps to 0L, so a selection that mixes reports with and without a
        // period counts as two periods.
        Set<Long> periodIds = Arrays.stream(reports).filter(Objects::nonNull).map(report -> Optional.ofNullable(report.getDynamicObject("reportperiod")).map(period -> period.getLong("id")).orElseGet(() -> 0L)).collect(Collectors.toSet());
        if (periodIds.size() > 1) {
            errMsg = ResManager.loadKDString("批量引出模板失败，仅支持批量引出同一个编报期间的资金计划编制表对应的模板，请再次确认需要引出的资金计划表范围。",
                    "ReportPlanList_10", "tmc-fpm-formplugin", new Object[0]);
        }
        // Collects the bill numbers of reports whose billstatus is not "A"; a Set drops duplicates
        // before they are joined into the message.
        Set<String> noDraffBillNos = Arrays.stream(reports).filter(Objects::nonNull).filter(c -> !"A".equals(c.getString("billstatus"))).map(report -> report.getString("billno")).collect(Collectors.toSet());
        if (noDraffBillNos.size() > 0) {
            errMsg = String.format(ResManager.loadKDString("引出模板失败，已选记录中计划编制单据【%s】非暂存状态，暂不支持引出作为模板，请确认需要引出模板的资金计划单据范围。",
                    "ReportPlanList_11", "tmc-fpm-formplugin", new Object[0]), String.join("，", noDraffBillNos));
        }
        if (EmptyUtil.isNoEmpty(errMsg)) {
            args.setCancel(true);
            getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Only a Yes answer to the submitop confirm box goes on: it sets the flag and runs submitop
     * again, which then passes the confirmation branch in beforeDoOperation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("submitop".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.submitConfirmFlag = true;
            getView().invokeOperation("submitop");
        }
    }

    /**
     * Takes follow-up action once an operation has run: refreshes the list, opens a related form
     * or starts the template export job, depending on the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // For these status-changing operations, primary keys found among error or validation
        // entries are removed from the success ids before the list is refreshed. Each key is
        // converted with Long.valueOf(toString()), so keys must have a numeric text form.
        if("submitlist".equals(operateKey)
                || "unsubmit".equals(operateKey)
                || "audit".equals(operateKey)
                || "unaudit".equals(operateKey)){
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if(!kd.bos.orm.util.CollectionUtils.isEmpty(allErrorOrValidateInfo)){
                List<Long> errIdList = allErrorOrValidateInfo.stream().map(item -> Long.valueOf(item.getPkValue().toString())).collect(Collectors.toList());
                operationResult.getSuccessPkIds().removeAll(errIdList);
            }
            IListView view = (IListView)this.getView();
            view.refresh();
        }else if("adjust".equals(operateKey) && operationResult.isSuccess()){
            // A successful adjust puts the id of the new change record in the interaction context,
            // and showChangeRecordBill opens it.
            showChangeRecordBill(operationResult);
        }else if("trackdownchange".equals(operateKey) && operationResult.isSuccess()){
            // Only one row can get here, because beforeDoOperation cancels on more than one, so
            // the first success id and its bill number (getBillNos is keyed by the id text) are
            // used.
            Object id = operationResult.getSuccessPkIds().get(0);
            showListOrOpenChild(id,operationResult.getBillNos().get(id.toString()));
        }else if (Arrays.asList("execbiasanalys", "execbiasrecord").contains(operateKey) && operationResult.isSuccess()) {
            // Each value of the bill-number map is parsed as a long and opened as the primary key
            // of a deviation analysis form, one tab per entry.
            Map<Object, String> billNos = operationResult.getBillNos();
            for (String pkId : billNos.values()) {
                showExecBiasAnalysForm(Long.parseLong(pkId));
            }
        }else if ("exporttpl".equals(operateKey) && operationResult.isSuccess()) {
            // The selected ids are joined with commas and passed to the export job; an empty
            // string means nothing was selected and no job starts.
            String selectedId = getSelectedId();
            if (EmptyUtil.isNoEmpty(selectedId)) {
                exportPlanTempl(selectedId);
            }
        }
    }

    /**
     * Starts the template export as a realtime background job that runs as the current user, org
     * and language. The task class receives the comma-joined ids with tasktype "number", and
     * closing the progress form returns through the "exporttaskcloseback" action to
     * exportTaskCloseBack.
     */
    private void exportPlanTempl(String ids) {
        // 进度条
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fpm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadKDString("模板引出调度任务", "ReportPlanPlugin_15", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportTemplateExportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);
        params.put("tasktype", "number");
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "exporttaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("执行模板引出调度任务", "ReportPlanPlugin_16", "tmc-fpm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The user can send the job to the background or stop it from the progress form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        // 显示进度条窗口
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * Reads the selection from the billlistap control. With no rows it shows a tip and returns "".
     * Otherwise it returns the keys joined by commas: keys 11 and 22 build ",11,22", and
     * substring(1) drops the leading comma to give "11,22".
     */
    protected String getSelectedId(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReportTreeList_3", "tmc-fbp-formplugin", new Object[0]));
            return "";
        }
        StringBuilder numbers = new StringBuilder();
        Iterator rowIterator = selectedRows.iterator();
        while (rowIterator.hasNext()) {
            ListSelectedRow listSelectedRow = (ListSelectedRow) rowIterator.next();
            numbers.append(',').
                    append(listSelectedRow.getPrimaryKeyValue());
        }
        numbers = new StringBuilder(numbers.substring(1));
        return numbers.toString();
    }

    /**
     * Opens the fpm_execbiasanalys bill with the given primary key in edit mode in a new main tab.
     */
    private void showExecBiasAnalysForm(Object pkId){
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("fpm_execbiasanalys");
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * Rebuilds the filter items only on first init or after the filter mode changes. A mode change
     * removes the cached "init" marker, so initFilterItem runs again; for example, a mode moving
     * from -1 to 0 clears "init" and triggers a rebuild.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        initArgs = args;
        String filterMode = this.getFilterMode();
        if (!Objects.equals(this.getPageCache().get("filterMode"), filterMode)) {
            this.getPageCache().remove("init");
        }
        this.getPageCache().put("filterMode", filterMode);
        if (this.getPageCache().get("init") == null) {
            this.getPageCache().put("init", "true");
            this.initFilterItem(args);
        }
    }

    /**
     * Returns the list cache's filter mode as text, or "-1" when none is set.
     */
    protected String getFilterMode() {
        ListCache listCache = new ListCache(this.getPageCache());
        Integer filterMode = (Integer)listCache.getFilterMode().orElse(-1);
        return String.valueOf(filterMode);
    }

    /**
     * Queries fpm_member rows of dim type ORG whose sourceid is among the user's authorized orgs
     * and whose body system is enabled; their ids limit report-org choices and their body system
     * ids limit model choices. A reportorg column reads currModelId as left by an earlier bodysys
     * column in the same loop or by an earlier call, so its choices follow the chosen body system.
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        String appId = getView().getFormShowParameter().getAppId();
        // Authorized org ids for the current user in this app on fpm_report, checked against the
        // fixed permission item id passed here.
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable","=","1");
        qFilter.and("dimtype", "=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        // Member ids, not source org ids, because the report-org combo values are fpm_member ids.
        List<Object> orgIdList = orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if(fieldName.startsWith("bodysys")){
                List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
                DynamicObject[] authModelData = TmcDataServiceHelper.load(bodySystemIdList.toArray(),
                        MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                //初始化值
                if(authModelData.length > 0){
                    // Sorting by number makes the body system with the lowest number the default.
                    authModelData = Arrays.stream(authModelData).sorted(Comparator.comparing(item -> item.getString("number"))).toArray(DynamicObject[]::new);
                    // A default is picked only when none is set yet, so a body system chosen
                    // earlier survives later rebuilds.
                    if(currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
                        currModelId = authModelData[0].get("id");
                    }
                    getPageCache().put("currModelId",currModelId.toString());
                    // For an f7 view this return leaves the whole method, so this column gets no
                    // default and no combo items, and later columns are not processed.
                    if(Objects.equals(getView().getFormShowParameter().getCustomParam("viewtype"), "f7")){
                        return;
                    }
                    commonFilterColumn.setDefaultValue(currModelId.toString());
                }
                // Also runs when no body system was loaded, which sets an empty item list.
                commonFilterColumn.setComboItems(initModelItemsList(authModelData));
            }
            if(fieldName.startsWith("reportorg")) {
                // The report-org default is cleared because its valid members depend on the chosen
                // body system.
                commonFilterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable","=","1"));
                qFilterList.add(new QFilter("id", "in", orgIdList));
                if(currModelId != null && !StringUtils.isEmpty(currModelId.toString())){
                    qFilterList.add(new QFilter("bodysystem.id","=", Long.valueOf(currModelId.toString())));
                    qFilterList.add(new QFilter("dimtype","=",DimsionEnums.ORG.getNumber()));
                    commonFilterColumn.setComboItems(initMemberItemsList(qFilterList.toArray(new QFilter[0])));
                } else {
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
            }
        }
    }

    /**
     * Handles a search click. It records the body system chosen in the custom filter, checks the
     * declare start date range, and then rebuilds the filter items so the report-org choices
     * follow the new body system. A range over 365 days sets tipFlag to "true" and returns early,
     * and setFilter then empties the list.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        this.getPageCache().put("tipFlag", "false");
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        if(customFilterList != null) {
            for(Map<String, List<Object>> map : customFilterList){
                // Each custom filter entry holds "FieldName" and "Value" lists; only the first
                // element of each is used, and an empty list gives "".
                String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
                String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
                if(fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")){
                    // The search value is text, so currModelId holds a String from here on.
                    currModelId = value;
                    getPageCache().put("currModelId",currModelId.toString());
                }
                if (fieldName.startsWith("declarestartdate")) {
                    this.getPageCache().put("tipFlag", "false");
                    // The range check runs only when both a start and an end value are present.
                    // Example: a span of 400 days gives diffDays 400 > 365, so a tip is shown and
                    // tipFlag becomes "true".
                    if(map.get("Value").size() >1) {
                        Object startDateStr = map.get("Value").get(0);
                        Object endDateStr = map.get("Value").get(1);
                        Date startDate = DateUtils.stringToDate((String)startDateStr, "yyyy-MM-dd");
                        Date endDate = DateUtils.stringToDate((String)endDateStr, "yyyy-MM-dd");
                        int diffDays =DateUtils.getDiffDays(startDate, endDate);
                        if (diffDays > 365) {
                            getView().showTipNotification(ResManager.loadKDString("申报开始日期自定义时间不能超过365天。", "ReportPlanList_0", "tmc-fbp-formplugin", new Object[0]));
                            this.getPageCache().put("tipFlag", "true");
                            return ;
                        }
                    }
                }
            }
        }
        this.initFilterItem(initArgs);
    }

    /**
     * Limits F7 lookups in the filter panel with the same authorized org member query used by
     * initFilterItem. Body-system fields only list body systems of those members; report-org
     * fields list enabled ORG members of the cached body system.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        qFilter.and("bodysystem.enable","=","1");
        qFilter.and("dimtype", "=", DimsionEnums.ORG.getNumber());
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> orgIdList = orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());
        // Reads the cache rather than the field, so currModelId here is a String or null.
        currModelId = getPageCache().get("currModelId");
        String fieldName = args.getFieldName();
        if(fieldName.startsWith("model") || fieldName.startsWith("bodysys") || fieldName.startsWith("bodysysmanage")){
            List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", bodySystemIdList)));
        }
        if(fieldName.startsWith("reportorg")){
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("id", "in", orgIdList));
            qFilterList.add(new QFilter("enable","=","1"));
            if(currModelId != null && !StringUtils.isEmpty(currModelId.toString())){
                qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            }else{
                // With no body system cached the filter compares bodysystem with -1.
                qFilterList.add(new QFilter("bodysystem", "=", -1));
            }
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            // Clearing first drops any filters already added, including those added by the
            // superclass, so only this list applies.
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
        }

    }

    /**
     * Builds combo items with the body system's name as caption and its id text as value; null or
     * empty input gives an empty list.
     */
    private List<ComboItem> initModelItemsList(DynamicObject[] authModelData) {
        List<ComboItem> items = new ArrayList<>(10);
        if (authModelData != null && authModelData.length > 0) {
            for (DynamicObject model : authModelData) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(model.getString("name")));
                item.setValue(model.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Loads the id and name of fpm_member rows that match the given filters and turns them into
     * combo items valued by id text.
     */
    private List<ComboItem> initMemberItemsList(QFilter[] qFilterArr){
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id,name", qFilterArr);
        if(load != null && load.length > 0){
            for(DynamicObject dim : load){
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dim.getString("name")));
                item.setValue(dim.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Always limits the list to report orgs derived from the user's authorized orgs for this app.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        List<QFilter> qFilters = event.getQFilters();
        qFilters.add(new QFilter("reportorg", "in", ModelHelper.listReportOrgIdByAuthOrg(getView().getFormShowParameter().getAppId())));
        // 申报开始日期范围校验未通过时，添加恒不成立的条件，使列表无数据
        if (this.getPageCache().get("tipFlag") != null && "true".equals(this.getPageCache().get("tipFlag"))) {
            // A condition that never holds, so the list shows no rows until a later search resets
            // tipFlag.
            qFilters.add(new QFilter("1", "!=", 1));
        }
    }

    /**
     * Opens the change record whose id the adjust operation returned under "planchangeid" in the
     * fpm_reportplan_adjust form, in edit mode in a new main tab; nothing opens when the id is
     * empty.
     */
    private void showChangeRecordBill(OperationResult operationResult) {
        Map<String, String> parameter = operationResult.getInteractionContext().getCustShowParameter();
        String changeRecordIdStr = parameter.get("planchangeid");
        if (!StringUtils.isEmpty(changeRecordIdStr)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(Long.parseLong(changeRecordIdStr));
            billShowParameter.setFormId("fpm_reportplan_adjust");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.EDIT);
            getView().showForm(billShowParameter);
        }
    }

    /**
     * Finds fpm_reportplan_adjust records whose originalreportids text contains the report id (a
     * LIKE substring match). With none it shows a tip; otherwise it opens the fpm_linksubreport
     * list limited to those record ids.
     */
    private void showListOrOpenChild(Object reportId,String billNo) {
        DynamicObject[] changeRecordArr = TmcDataServiceHelper.load("fpm_reportplan_adjust", "id,billno,adjustreason,creator,createtime",
            new QFilter[] {new QFilter("originalreportids", "like","%"+ reportId + "%")});
        if (Objects.isNull(changeRecordArr) || changeRecordArr.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("无关联单据。","ReportPlanList_3", "tmc-fpm-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            // The app id defaults to "fpm" unless the current form has one. Under "fpm" the list
            // opens in a new main tab, and under any other app it opens as a modal dialog.
            String appId = "fpm";
            FormShowParameter currentFormParameter = getView().getFormShowParameter();
            if (Objects.nonNull(currentFormParameter) && !kd.bos.dataentity.utils.StringUtils.isEmpty(currentFormParameter.getAppId())) {
                appId = currentFormParameter.getAppId();
            }
            showParameter.setAppId(appId);
            showParameter.getCustomParams().put("checkRightAppId", appId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase("fpm", appId) ? ShowType.MainNewTabPage : ShowType.Modal);
            showParameter.setFormId("fpm_linksubreport");
            showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan_adjust");
            // 关联类型
            showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_reportplan_adjust");
            // Passes the primary keys of the found change records so the linked list shows only
            // them.
            showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(changeRecordArr).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            // 关联列表标识
            showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_reportplan_adjust");
            showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_CHANGE.getType().getName());
            showParameter.setCustomParam("param_from_link_search_child", true);
            // 单据页面标题
            String caption = ResManager.loadKDString("单据(%s)下查调整单", "ReportPlanList_2", "tmc-fpm-formplugin", new Object[]{billNo});
            showParameter.setCaption(caption);
            getView().showForm(showParameter);
        }
    }

    /**
     * 根据编报ID构建规则校验参数，明细模板的编报跳过
     *
     * @param idList  编报ID
     * @param reports 编报预算数据库信息
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO(List<Object> idList,DynamicObject[] reports) {
        List<ReportRuleCheckDTO> result = new ArrayList<>(idList.size());
        Map<Object, DynamicObject> reportMapById = Arrays.stream(reports).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        for (Object reportId : idList) {
            DynamicObject report = reportMapById.get(reportId);
            DynamicObject templateDy = report.getDynamicObject("template");
            String templateType = templateDy.getString("templatetype");
            if(EmptyUtil.isNoEmpty(templateType)&&templateType.equals(TemplateTypeEnum.DETAIL.getValue())){
                continue;
            }
            DynamicObject reportOrg = report.getDynamicObject("reportorg");
            DynamicObject reportPeriod = report.getDynamicObject("reportperiod");
            DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
            ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
            // Org, type, period and report primary keys are cast to Long.
            checkDTO.setReportId((Long) report.getPkValue());
            checkDTO.setDataSourceType(ReportDataSourceType.REPORT);
            checkDTO.setOrgId((Long) reportOrg.getPkValue());
            checkDTO.setOrgName(reportOrg.getString("name"));
            checkDTO.setReportTypeId((Long) reportType.getPkValue());
            checkDTO.setReportPeriodId((Long) reportPeriod.getPkValue());
            checkDTO.setReportPeriodName(reportPeriod.getString("name"));
            checkDTO.setBatchCommit(true);
            result.add(checkDTO);
        }
        return result;
    }

    /**
     * Created once and bound to this view, then reused by later operations in this plugin
     * instance.
     */
    protected IReportVerifyController getReportVerifyController() {
        if (null == this.verifyController) {
            this.verifyController = new ReportVerifyControllerImpl(this);
        }
        return this.verifyController;
    }

    /**
     * Opens fpm_reportrulechecknotify as a modal dialog with the parameters supplied by the verify
     * controller.
     */
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        getView().showForm(parameter);
    }

    public void showErrMessage(List<String> messages) {
    }

    public void showSuccessMessage(String message) {
    }

    /**
     * Only the toolbar's "importdata" item is handled here; it opens the import form.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey){
            case "importdata":
                showImportForm();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no data comes back. Otherwise it routes by action id: the export job
     * closing, the import form closing, or the import job closing. The import flow goes
     * showImportForm, then "importData" to handleImportCallBack, which starts a job whose close
     * returns as "importDataCloseCallBack".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        super.closedCallBack(event);
        if (event.getReturnData() != null) {
            switch (event.getActionId()) {
                case "exporttaskcloseback":
                    exportTaskCloseBack(event);
                    break;
                case "importData":
                    handleImportCallBack(event);
                    break;
                case "importDataCloseCallBack":
                    afterImportCallBack(event);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the job's task info JSON from the returned map. A missing or empty "taskinfo" counts
     * as a cancel. When the task has ended, the data map's "success" entry chooses between an
     * error notice with "errorMessage" and a success notice; a task that has not ended shows
     * nothing.
     */
    private void afterImportCallBack(ClosedCallBackEvent event){
        Object returnData = event.getReturnData();
        if (returnData instanceof Map){
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskinfoObj = result.get("taskinfo");
            // 当作取消处理
            if (EmptyUtil.isEmpty(taskinfoObj)) {
                return;
            }
            String taskInfoStr = (String) taskinfoObj;
            if (EmptyUtil.isEmpty(taskInfoStr)){
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (taskInfo.isTaskEnd()){
                String data = taskInfo.getData();
                Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
                boolean success = ((Boolean) mapData.get("success"));
                if(!success){
                    String errorMessage = (String) mapData.get("errorMessage");
                    getView().showErrorNotification(String.format(ResManager.loadKDString("执行引入数据任务异常：%s", "ReportPlanList_13", "tmc-fpm-formplugin", new Object[0]), errorMessage));
                }else {
                    getView().showSuccessNotification(ResManager.loadKDString("引入成功。", "ReportPlanList_14", "tmc-fpm-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject event){
        super.registerListener(event);
        // Needed so that itemClick receives clicks from the "toolbar" control.
        this.addItemClickListeners(new String[]{"toolbar"});
    }

    /**
     * Opens fpm_import as a modal dialog in add-new mode with ReportImportDataPlugin attached, a
     * tip label and the batch import type. Its close returns through the "importData" action.
     */
    private void showImportForm(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_import");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("引入数据","ReportPlanList_7","tmc-fpm-formplugin",new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("fpm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.addCustPlugin("kd.tmc.fpm.formplugin.report.ReportImportDataPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        formShowParameter.setCustomParam("tipslabel", ResManager.loadKDString("注：引入数据需要基于系统最新计划编制模板，请先下载模板。","ReportPlanList_8","tmc-fpm-formplugin",new Object[0]));
        formShowParameter.setCustomParam("reportImportType", ReportImportTypeEnum.IMPORT_BATCH.getCode());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Goes on only when the returned map has both "reportFileUrl" and "customParams".
     * ReportImportJobHelper builds the job form from that map, and its close returns through
     * "importDataCloseCallBack" to afterImportCallBack.
     */
    private void handleImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object backData = closedCallBackEvent.getReturnData();
        if (null != backData) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            if (!returnMap.containsKey("reportFileUrl") || !returnMap.containsKey("customParams")) {
                return;
            }

            JobFormInfo jobFormInfo = ReportImportJobHelper.getJobFormInfo(returnMap,this.getView());
            CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
            jobFormInfo.setCloseCallBack(closeCallBack);
            JobForm.dispatch(jobFormInfo, getView());
        }
    }

    /**
     * Handles the export progress form closing. A missing or empty "taskinfo" counts as a cancel.
     * When the task has ended and succeeded, the data map's "taskinfo" entry is handed to
     * view.download when it is not empty; on failure its "error" entry is shown in an error
     * notice.
     */
    private void exportTaskCloseBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        // 当作取消处理
        if (EmptyUtil.isEmpty(taskinfoObj)) {
            return;
        }
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)){
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (taskInfo.isTaskEnd()) {
            String data = taskInfo.getData();
            Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
            // Unboxes the "success" entry directly, so the task data must contain it.
            boolean success = ((Boolean) mapData.get("success"));
            if (success) {
                String casesResult = (String) mapData.get("taskinfo");
                if (EmptyUtil.isNoEmpty(casesResult)) {
                    getView().download(casesResult);
                }
            }else {
                String error = (String) mapData.get("error");
                getView().showErrorNotification(String.format(ResManager.loadKDString("导出引入模板任务异常：%s", "ReportPlanList_12", "tmc-fpm-formplugin", new Object[0]), error));
            }
        }
    }
}
