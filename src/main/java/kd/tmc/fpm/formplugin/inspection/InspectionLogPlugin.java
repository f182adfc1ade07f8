/*
 * Backs the inspection-log view form. On each bind it sets the summary labels and greys out the
 * repair operations when nothing is left to fix. It also fills the consistency-error and
 * execution-record rows from freshly loaded reports, summary plans and execution records.
 * Hyperlink and button clicks open modal detail forms built from the current row and the log
 * header. A repair goes through afterDoOperation (the consistency one via a confirm box) and
 * checkBeforeRepair, then becomes a RepairHeader serialized into a realtime job. closedCallBack
 * reads the finished task and refreshes on success. All state lives in the form model.
 */
package kd.tmc.fpm.formplugin.inspection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.common.enums.InspectionScopeEnum;
import kd.tmc.fpm.common.enums.InspectionTypeEnum;
import kd.tmc.fpm.common.property.InspectionLogProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.domain.inspection.BillInfo;
import kd.tmc.fpm.formplugin.domain.inspection.ErrorInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 巡检执行结果日志页面
 */
public class InspectionLogPlugin extends TmcBaseDataEdit implements HyperLinkClickListener {

    /**
     * Action id of the repair job form's close callback; closedCallBack routes it to
     * afterRepairCallBack.
     */
    private static final String REPAIR_DATA_CALLBACK = "repairDataCallBack";
    /**
     * Operation keys of the three repair operations; repair and afterDoOperation switch on them,
     * and setFieldDisable uses them as control keys to grey the operations out.
     */
    private static final String REPAIRCONSISTENCY = "repair_consistency";
    private static final String REPAIRBILLCOMPARISON = "repair_billcomparison";
    private static final String REPAIREXECRECORD = "repair_execrecord";
    /**
     * Key of the button that lists a repair record's failed bills, reused as the close callback id
     * of the form it opens.
     */
    private static final String REPAIR_FAILEDBILLS = "repair_failedbills";
    /**
     * Button keys under the result detail grid; E_DETAIL_ERRORBIZINFO also serves as the close
     * callback id of both error pages, so closedCallBack treats their results alike.
     */
    private static final String E_DETAIL_ERRORBIZINFO = "e_detail_errorbizinfo";
    private static final String E_DETAIL_ERROREXECRECORD = "e_detail_errorexecrecord";


    /**
     * Button clicks on the three keys reach beforeClick, and hyperlink cells in the two grids
     * reach hyperLinkClick; the grids are looked up by key, so these keys must match the form's
     * controls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{
                E_DETAIL_ERRORBIZINFO,
                E_DETAIL_ERROREXECRECORD,
                REPAIR_FAILEDBILLS});
        EntryGrid entryGrid = getControl("entry_consistency_error");
        entryGrid.addHyperClickListener(this);
        EntryGrid repairEntryGrid = getControl("repair_entry");
        repairEntryGrid.addHyperClickListener(this);
    }


    /**
     * Routes a hyperlink cell by field name; other fields do nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            // The report type read here is the value fillConsistencyErrorInfo wrote into the row
            // on bind, so the link only works after that fill ran.
            case "e_cons_reportplan_no":
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry_consistency_error");
                DynamicObject clickEntryDO = entryEntity.get(hyperLinkClickEvent.getRowIndex());
                long reportId = clickEntryDO.getLong("e_cons_reportid");
                String reportType = clickEntryDO.getString("e_cons_reporttype");
                this.showReport(reportType, reportId);
                break;
            case "repair_operator":
                this.showRepairDetailInfo(hyperLinkClickEvent);
                break;
        }

    }

    /**
     * Opens a report read-only in a modal window: a plain report plan opens fpm_report by its own
     * id, any other type opens the summary plan whose originalreportids list holds the id.
     */
    private void showReport(String reportType, long reportId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        // Reuses the calling form's app id so the report opens within the same app.
        String appId = getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        String entityType;
        if (ReportPlanType.REPORTPLAN.getNumber().equals(reportType)) {
            entityType = "fpm_report";
            showParameter.setPkId(reportId);
        } else {
            entityType = "fpm_reportplansum";
            // The like query only narrows the candidates; the first one whose originalreportids
            // hold the whole id is opened, the same plan whose bill number the row shows.
            String originReportIds = "%" + reportId + "%";
            // Example: for id 12 the pattern %12% also loads a plan listing 112,5, which
            // containsReportId then rejects, while a plan listing 7,12 is kept.
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", "id,originalreportids",
                    new QFilter[]{new QFilter("originalreportids", QCP.like, originReportIds)});
            DynamicObject sumPlan = Arrays.stream(load)
                    .filter(plan -> containsReportId(plan.getString("originalreportids"), reportId))
                    .findFirst().orElse(null);
            // With no matching summary plan the click does nothing and shows no message.
            if (sumPlan == null) {
                return;
            }
            showParameter.setPkId(sumPlan.getLong("id"));
        }
        showParameter.setFormId(entityType);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }


    /**
     * The three fill steps rerun on every bind, so a refresh recomputes the label counts, the
     * grey-out and the loaded row values from current data.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateLabel();
        setFieldDisable();
        fillConsistencyErrorInfo();
        fillExecRecordBillInfo();
        this.fillRepairEntryClickDetail();
    }


    /**
     * Routes the three registered buttons; the detail pages read the grid's current row, not its
     * selected rows.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case E_DETAIL_ERRORBIZINFO:
                this.showErrorBizBillInfoPage();
                break;
            case E_DETAIL_ERROREXECRECORD:
                this.showErrorExecRecordPage();
                break;
            case REPAIR_FAILEDBILLS:
                this.showBizBillInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Bill-comparison and execution-record repairs start straight after their operation; the
     * consistency repair first asks for confirmation because it overwrites the plan's pre-occupied
     * and actual amounts with the execution-record amounts.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case REPAIRBILLCOMPARISON:
            case REPAIREXECRECORD:
                this.repair(operateKey);
                break;
            case REPAIRCONSISTENCY:
                String message = ResManager.loadKDString("该操作将按照执行记录额度更新计划表内的预占/实际数额度，请先确认执行记录的正确后，再进行计划表内额度修复",
                        "InspectionLogPlugin_6", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showConfirm("", message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("reportConsistencyConfirm", this));
                break;
            default:break;
        }
    }

    /**
     * Only a Yes on the prompt raised with the reportConsistencyConfirm id starts the consistency
     * repair; Cancel or any other callback id is ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("reportConsistencyConfirm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.repair(REPAIRCONSISTENCY);
        }

    }

    /**
     * Shared entry for all three repairs, reached from afterDoOperation and from confirmCallBack;
     * unknown keys pass the check and then do nothing.
     */
    public void repair(String key) {
        // 修复前先校验
        if (!checkBeforeRepair(key)) {
            return;
        }
        switch (key) {
            case REPAIRBILLCOMPARISON:
                this.repairControl();
                break;
            case REPAIRCONSISTENCY:
                this.repairConsistency();
                break;
            case REPAIREXECRECORD:
                this.repairBillNotExist();
                break;
            default:
                break;
        }
    }


    /**
     * Only the repair job and the two error pages are acted on; the repair-detail and failed-bill
     * forms also call back here but fall through to default.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case REPAIR_DATA_CALLBACK:
                this.afterRepairCallBack(closedCallBackEvent);
                break;
            case E_DETAIL_ERRORBIZINFO:
            case E_DETAIL_ERROREXECRECORD:
                Object returnData = closedCallBackEvent.getReturnData();
                // The error pages signal a change by returning Boolean true; null, false or any
                // other type leaves the view unrefreshed.
                if (Objects.nonNull(returnData) && returnData instanceof Boolean && (Boolean) returnData) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("执行成功。",
                                    "InspectionLogPlugin_12", "tmc-fpm-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:break;
        }
    }


    /**
     * The success notice shows as soon as the job is dispatched, before it runs; the actual
     * outcome arrives later through the REPAIR_DATA_CALLBACK close callback.
     */
    private void execTask(RepairHeader header) {
        this.getView().showSuccessNotification(
                ResManager.loadKDString("已执行修复程序，请稍后查看执行记录或计划执行分析情况。",
                        "InspectionLogPlugin_5", "tmc-fpm-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, REPAIR_DATA_CALLBACK);
        JobFormInfo execJobInfo = getRepairJobInfo(header, this.getView());
        execJobInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(execJobInfo, getView());
    }


    /**
     * Builds a realtime, non-stoppable job that may run in the background, running as the current
     * user, org and language. Each call gets a fresh random UUID as job id. The header travels as
     * a single serialized string under the repairHeader param; parseLong throws if the context
     * user id is not numeric.
     */
    public static JobFormInfo getRepairJobInfo(RepairHeader header, IFormView formView) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.RepairDataTask");
        jobInfo.setName(ResManager.loadKDString("数据修复调度任务",
                "InspectionLogPlugin_9", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setCaption(ResManager.loadKDString("执行数据修复调度任务",
                "InspectionLogPlugin_10", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        Map<String, Object> params = new HashMap<>(2);
        String headerStr = FpmSerializeUtil.serialize(header);
        params.put("repairHeader", headerStr);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        return jobFormInfo;
    }

    /**
     * Acts only when the return data is a Map with a non-empty taskinfo JSON string whose task has
     * ended; otherwise it returns silently.
     */
    private void afterRepairCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            Object taskinfoObj = result.get("taskinfo");
            if (EmptyUtil.isEmpty(taskinfoObj)) {
                return;
            }
            String taskInfoStr = (String) taskinfoObj;
            if (EmptyUtil.isEmpty(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                // The task data must be JSON carrying a boolean success key; the cast unboxes it,
                // so a missing key throws instead of reporting failure.
                Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
                boolean success = (boolean) mapData.get("success");
                if (!success) {
                    String errorMessage = (String) mapData.get("errorMessage");
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("执行数据修复任务异常：%s",
                                    "InspectionLogPlugin_11", "tmc-fpm-formplugin", new Object[0]), errorMessage));
                }else{
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("执行成功。",
                                    "InspectionLogPlugin_12", "tmc-fpm-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                }

            }
        }

    }


    /**
     * Builds one ControlRepairInfo per selected result-detail row that still needs repair, then
     * dispatches all of them in a single job. For example, with rows 0 and 2 selected, where row 0
     * is repaired and row 2 (id 500) has three error bill rows, the header gets one info holding
     * three bill entries.
     */
    private void repairControl() {
        EntryGrid entryGrid = getControl("entry_result_detail");
        int[] selectRows = entryGrid.getSelectRows();
        // A null or empty selection stops here with a tip, before the model is read.
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据进行修复。",
                            "InspectionLogPlugin_3", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        DynamicObject config = (DynamicObject) getModel().getValue("inspection_config");
        RepairHeader header = new RepairHeader();
        Long id = (Long) getModel().getValue("id");
        header.setInspectionLogId(id);
        header.setInspectionConfigId((Long) config.getPkValue());
        header.setInspectionScope(ITypeEnum.getByNumber((String) getModel()
                .getValue("inspectionscope"), InspectionScope.class));
        header.setInspectionType(ITypeEnum.getByNumber((String) getModel()
                .getValue("inspectiontype"), InspectionType.class));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry_result_detail");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        DynamicObjectCollection billBizEntry = getModel().getEntryEntity("entry_error_bizinfo");
        // Groups the error-bill rows by the result-detail id they point to, so each selected row
        // picks its bills by id in one map lookup.
        Map<Long, List<DynamicObject>> listMap = billBizEntry.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("a_resultentryid")));
        for (int index : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(index);
            String repairResult = dynamicObject.getString("e_detail_repairreuslt");
            // An empty repair result counts like a repaired one, so the row is skipped.
            if (EmptyUtil.isEmpty(repairResult)
                    || Objects.equals(InspectionRepairResult.REPAIRED.getNumber(), repairResult)) {
                //该条异常巡检结果已修复, 不进行修复
                continue;
            }
            List<DynamicObject> billIdList = listMap.get(dynamicObject.getLong("id"));
            // Selected rows with no error-bill rows add nothing to the header.
            if (EmptyUtil.isEmpty(billIdList)) {
                continue;
            }
            String inspectTarget = dynamicObject.getString("e_detail_inspecttarget");
            // The bill object's primary key is taken as the entity type string; a row without a
            // bill object would fail here.
            String entityType = (String) dynamicObject.getDynamicObject("e_detail_bizobj").getPkValue();
            ControlRepairInfo controlRepairInfo = new ControlRepairInfo(
                    ITypeEnum.getByNumber(inspectTarget, InspectionTargetType.class));
            controlRepairInfo.setEntityType(entityType);
            controlRepairInfo.setLogDetailEntryId(dynamicObject.getLong("id"));
            controlRepairInfo.setInspectionTargetType(InspectionTargetType.getByCode(inspectTarget));
            billIdList.stream()
                    .map(dy -> new ControlRepairInfo.LogBillInfo(dy.getLong("id"), dy.getLong("a_bizbillid")))
                    .forEach(controlRepairInfo::addLogBillInfo);
            header.addControlRepairInfo(controlRepairInfo);
        }
        // Reached when every selected row was skipped, so no empty job is dispatched.
        if (EmptyUtil.isEmpty(header.getControlRepairInfoList())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择非业务链路巡检且是待修复的数据进行修复。",
                    "InspectionLogPlugin_13", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        execTask(header);
    }


    /**
     * Collects the execution-record id of every selected row, with no check of row status, and
     * dispatches them in one job; checkBeforeRepair has already rejected an empty selection for
     * this key.
     */
    private void repairBillNotExist() {
        EntryGrid entryGrid = getView().getControl("entry_exec_record");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要执行修复的异常执行记录。",
                            "InspectionLogPlugin_4", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry_exec_record");
        List<Long> execRecordIdList = new ArrayList<>(selectRows.length);
        for (int idx : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(idx);
            // Reads the id through the reference field path rather than loading the record.
            long execRecordId = dynamicObject.getLong("e_exec_record.id");
            execRecordIdList.add(execRecordId);
        }
        RepairHeader header = wrapperBillNotExistHeader(execRecordIdList);
        execTask(header);
    }


    /**
     * Fills the same log, config, scope and type fields as the other headers, plus the chosen
     * execution-record ids.
     */
    private RepairHeader wrapperBillNotExistHeader(List<Long> execRecordIdList) {
        DynamicObject config = (DynamicObject) getModel().getValue("inspection_config");
        RepairHeader header = new RepairHeader();
        Long id = (Long) getModel().getValue("id");
        header.setExecRecordIdList(execRecordIdList);
        header.setInspectionLogId(id);
        header.setInspectionConfigId((Long) config.getPkValue());
        header.setInspectionScope(ITypeEnum.getByNumber((String) getModel()
                .getValue("inspectionscope"), InspectionScope.class));
        header.setInspectionType(ITypeEnum.getByNumber((String) getModel()
                .getValue("inspectiontype"), InspectionType.class));
        return header;
    }


    /**
     * Uses no row selection; the repair scope comes entirely from the log's period, date and org
     * fields.
     */
    private void repairConsistency() {
        RepairHeader header = this.wrapperConsistencyHeader();
        execTask(header);
    }


    /**
     * Period scope takes precedence: when periods are picked, their base-data ids are sent and the
     * date range is left unset; only with no periods are the start and end dates sent. For
     * example, periods A and B give periodScope [idA, idB]. An empty org scope leaves orgScope
     * unset.
     */
    private RepairHeader wrapperConsistencyHeader() {
        DynamicObject config = (DynamicObject) getModel().getValue("inspection_config");
        RepairHeader header = new RepairHeader();
        Long id = (Long) getModel().getValue("id");
        header.setInspectionLogId(id);
        header.setInspectionConfigId((Long) config.getPkValue());
        header.setInspectionScope(ITypeEnum.getByNumber((String) getModel()
                .getValue("inspectionscope"), InspectionScope.class));
        header.setInspectionType(ITypeEnum.getByNumber((String) getModel()
                .getValue("inspectiontype"), InspectionType.class));

        DynamicObjectCollection periodScopeColl = (DynamicObjectCollection) getModel().getValue("exec_period_scope");
        if (CollectionUtils.isNotEmpty(periodScopeColl)) {
            List<Long> periodScope = periodScopeColl.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            header.setPeriodScope(periodScope);
        } else {
            Date startDate = (Date) getModel().getValue("startdate");
            Date endDate = (Date) getModel().getValue("enddate");
            header.setEndDate(endDate);
            header.setStartDate(startDate);
        }

        DynamicObjectCollection orgScopeCollection = (DynamicObjectCollection) getModel().getValue("exec_org_scope");
        if (CollectionUtils.isNotEmpty(orgScopeCollection)) {
            List<Long> orgScope = orgScopeCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            header.setOrgScope(orgScope);
        }
        return header;
    }

    /**
     * Blocks every repair once the whole log is marked repaired. For the execution-record key it
     * also requires a grid selection. Row-level checks for the other keys happen inside the repair
     * methods.
     */
    private boolean checkBeforeRepair(String key) {
        InspectionRepairResult repairResult = ITypeEnum.getByNumber(
                (String) getModel().getValue("repairresult"), InspectionRepairResult.class);
        if (repairResult == InspectionRepairResult.REPAIRED) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("异常记录已全部修复完毕，请确认。",
                            "InspectionLogPlugin_2", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        if (Objects.equals(key, REPAIREXECRECORD)) {
            EntryGrid entryGrid = this.getView().getControl("entry_exec_record");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择需要执行修复的异常执行记录。",
                                "InspectionLogPlugin_4", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * 显示异常执行记录分页
     */
    private void showErrorExecRecordPage() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entry_result_detail");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry_result_detail");
        DynamicObject currentObj = entryEntity.get(entryCurrentRowIndex);
        Object entryId = currentObj.getPkValue();
        // Filters on the chain-error entry's link to the result-detail row, so only that row's
        // errors are returned.
        QFilter qFilter = new QFilter(String.join(".", "entry_exec_chainerror", "b_resultentryid"),
                QCP.equals, entryId);
        DataSet rows = QueryServiceHelper.queryDataSet("inspectionLog.queryChainErrorInfo",
                "fpm_inspection_log", InspectionLogProp.ENTRY_CHAIN_ERROR_SELECT_PROPS,
                new QFilter[]{qFilter}, "");
        List<ErrorInfo> errorInfoList = new ArrayList<>(10);
        while (rows.hasNext()) {
            Row row = rows.next();
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.setErrorInfo(row.getString(String.join(".", "entry_exec_chainerror", "b_errorinfo")));
            errorInfo.setBillId(row.getLong(String.join(".", "entry_exec_chainerror", "b_execrecordid")));
            errorInfo.setEntryId(row.getLong(String.join(".", "entry_exec_chainerror", "id")));
            errorInfo.setRepairResult(row.getString(String.join(".", "entry_exec_chainerror", "b_repairresult")));
            errorInfo.setBillNo(row.getString(String.join(".", "entry_exec_chainerror", "b_execrecordnumber")));
            errorInfo.setBillNo(row.getString(String.join(".", "entry_exec_chainerror", "b_execrecordnumber")));
            // The row's primary key is cast to Long, so it must hold a long id.
            errorInfo.setResultEntryId((Long) entryId);
            errorInfoList.add(errorInfo);
        }
        if (errorInfoList.size() == 0) {
            return;
        }
        DynamicObject bizObj = currentObj.getDynamicObject("e_detail_bizobj");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_error_execrecord");
        showParameter.setCustomParam("errorInfoList", errorInfoList);
        showParameter.setCustomParam("inspectconfigid",
                ((DynamicObject) getModel().getValue("inspection_config")).getPkValue());
        showParameter.setCustomParam("inspectlogid", getModel().getValue("id"));
        showParameter.setCustomParam("inspectscope", getModel().getValue("inspectionscope"));
        showParameter.setCustomParam("inspecttype", getModel().getValue("inspectiontype"));
        showParameter.setCustomParam("inspecttarget", currentObj.getString("e_detail_inspecttarget"));
        showParameter.setCustomParam("bizObjType", bizObj.getString("number"));
        showParameter.setCloseCallBack(new CloseCallBack(this, E_DETAIL_ERRORBIZINFO));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(
                ResManager.loadKDString("异常执行记录信息", "InspectionLogPlugin_0",
                        "tmc-fpm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }


    /**
     * Same flow as the execution-record page but over error business-bill entries, also passing
     * the log's system id and the row's match rule id. With no matching entries nothing opens.
     */
    private void showErrorBizBillInfoPage() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entry_result_detail");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry_result_detail");
        DynamicObject currentObj = entryEntity.get(entryCurrentRowIndex);
        Object entryId = currentObj.getPkValue();
        QFilter qFilter = new QFilter(String.join(".", "entry_error_bizinfo", "a_resultentryid"),
                QCP.equals, entryId);
        DataSet rows = QueryServiceHelper.queryDataSet("inspectionLog.queryErrorBizInfo",
                "fpm_inspection_log", InspectionLogProp.ENTRY_ERROR_BIZ_INFO_SELECT_PROPS,
                new QFilter[]{qFilter}, "");
        List<ErrorInfo> errorInfoList = new ArrayList<>(10);
        while (rows.hasNext()) {
            Row row = rows.next();
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.setErrorInfo(row.getString(String.join(".", "entry_error_bizinfo", "a_errorinfo")));
            errorInfo.setBillId(row.getLong(String.join(".", "entry_error_bizinfo", "a_bizbillid")));
            errorInfo.setEntryId(row.getLong(String.join(".", "entry_error_bizinfo", "id")));
            errorInfo.setRepairResult(row.getString(String.join(".", "entry_error_bizinfo", "a_repairresult")));
            errorInfo.setBillNo(row.getString(String.join(".", "entry_error_bizinfo", "a_bizbillnumber")));
            errorInfo.setResultEntryId((Long) entryId);
            errorInfoList.add(errorInfo);
        }
        if (errorInfoList.size() == 0) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_error_bill_info");
        showParameter.setCustomParam("inspectconfigid",
                ((DynamicObject) getModel().getValue("inspection_config")).getPkValue());
        showParameter.setCustomParam("inspectlogid", getModel().getValue("id"));
        showParameter.setCustomParam("inspectscope", getModel().getValue("inspectionscope"));
        showParameter.setCustomParam("inspecttype", getModel().getValue("inspectiontype"));
        showParameter.setCustomParam("errorInfoList", errorInfoList);
        showParameter.setCustomParam("systemId", ((DynamicObject) getModel().getValue("bodysys")).getLong("id"));
        // The row must have a match rule set, since its id is read without a null check.
        showParameter.setCustomParam("matchRuleId",
                currentObj.getDynamicObject("e_detail_matchrule").getLong("id"));
        showParameter.setCustomParam("inspectionTarget", currentObj.getString("e_detail_inspecttarget"));
        showParameter.setCloseCallBack(new CloseCallBack(this, E_DETAIL_ERRORBIZINFO));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(
                ResManager.loadKDString("异常业务单据信息", "InspectionLogPlugin_1",
                        "tmc-fpm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }


    /**
     * 填充一致性巡检异常报表信息
     */
    private void fillConsistencyErrorInfo() {
        Object inspectType = this.getModel().getValue("inspectiontype");
        Object inspectScope = this.getModel().getValue("inspectionscope");
        if (Objects.equals(inspectType, InspectionTypeEnum.EXEC_CONSISTENCY_INSPECTION.getValue())
                && Objects.equals(inspectScope, InspectionScopeEnum.REPORT_INSPECTION.getValue())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry_consistency_error");
            if (entryEntity == null || entryEntity.size() == 0) {
                return;
            }
            // Collects the distinct report ids so all reports load in one query.
            Set<Long> reportIdList = entryEntity.stream().map(dy -> dy.getLong("e_cons_reportid")).collect(Collectors.toSet());
            String selectedFields = String.join(",",
                    "billno", "id", "reportplantype");
            DynamicObject[] reportDOS = TmcDataServiceHelper.load("fpm_report", selectedFields,
                    new QFilter[]{new QFilter("id", QCP.in, reportIdList)});
            // Keeps the first report when an id repeats.
            Map<Long, DynamicObject> reportDOMap = Arrays.stream(reportDOS)
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), v -> v, (k1, k2) -> k1));
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                long reportId = dynamicObject.getLong("e_cons_reportid");
                DynamicObject reportDO = reportDOMap.get(reportId);
                // Rows whose report no longer loads keep their stored values.
                if (reportDO == null) {
                    continue;
                }
                String reportType = reportDO.getString("reportplantype");
                // Summary-plan reports show the number of the summary plan containing them, at one
                // query per such row; other reports show their own bill number.
                if (ReportPlanType.SUMPLAN.getNumber().equals(reportType)) {
                    // The like query only narrows the candidates; each candidate's
                    // originalreportids is then checked for the whole id.
                    String originReportIds = "%" + reportId + "%";
                    DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", "billno,originalreportids",
                            new QFilter[]{new QFilter("originalreportids", QCP.like, originReportIds)});
                    // Takes the first exact match; with none the bill number stays empty.
                    String sumPlanBillNO = Arrays.stream(load)
                            .filter(sumPlan -> containsReportId(sumPlan.getString("originalreportids"), reportId))
                            .map(sumPlan -> sumPlan.getString("billno"))
                            .findFirst().orElse(null);
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                            "e_cons_reportplan_no", sumPlanBillNO, i);
                } else {
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                            "e_cons_reportplan_no", reportDO.get("billno"), i);
                }
                // The report type is written for every loaded row, and showReport later reads it
                // back from the row.
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_cons_reporttype", reportDO.get("reportplantype"), i);
            }
        }
    }

    /**
     * Splits the id list on every run of non-digits and compares whole tokens, so partial matches
     * fail. Example: 112,12;7 splits into 112, 12, 7 and matches 12 but not 1. A null list matches
     * nothing.
     */
    private static boolean containsReportId(String originalReportIds, long reportId) {
        if (originalReportIds == null) {
            return false;
        }
        return Arrays.asList(originalReportIds.split("\\D+")).contains(String.valueOf(reportId));
    }

    /**
     * Writes the same link text into every repair row so that each row's repair_operator cell
     * shows a link that hyperLinkClick opens.
     */
    private void fillRepairEntryClickDetail() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("repair_entry");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        String operator = String.format(ResManager.loadKDString("查看修复详情",
                "InspectionLogPlugin_14", "tmc-fpm-formplugin", new Object[0]));
        for (int i = 0; i < entryEntity.size(); i++) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "repair_operator", operator, i);
        }
    }


    /**
     * Hides each summary panel whose grid is empty. The result-detail label counts only rows whose
     * result is an exception, so 5 rows with 3 exceptions show 3. The execution-record label
     * counts every row, and the consistency panel gets no count.
     */
    private void updateLabel() {
        DynamicObjectCollection detailResultEntry = getModel().getEntryEntity("entry_result_detail");
        if (EmptyUtil.isEmpty(detailResultEntry)) {
            this.getView().setVisible(false, "advconsummarypanelap");
        } else {
            long size = detailResultEntry.stream().filter(
                    dO -> Objects.equals(InspectionExecResult.EXCEPTION.getNumber(),
                            dO.getString("e_detail_inspectresult"))
            ).count();
            Label detailLabel2 = getControl("detail_label2");
            detailLabel2.setText(String.format(ResManager.loadKDString("%s项", "InspectionLogPlugin_7",
                    "tmc-fpm-formplugin", new Object[0]), size));
        }
        DynamicObjectCollection execRecordEntry = getModel().getEntryEntity("entry_exec_record");
        if (EmptyUtil.isEmpty(execRecordEntry)) {
            this.getView().setVisible(false, "advconsummarypanelap2");
        } else {
            int size = execRecordEntry.size();
            Label detailLabel2 = getControl("record_label2");
            detailLabel2.setText(String.format(ResManager.loadKDString("%s条", "InspectionLogPlugin_8",
                    "tmc-fpm-formplugin", new Object[0]), size));
        }

        DynamicObjectCollection consistencyEntry = getModel().getEntryEntity("entry_consistency_error");
        if (EmptyUtil.isEmpty(consistencyEntry)) {
            this.getView().setVisible(false, "advconsummarypanelap3");
        }
    }


    /**
     * 巡检结果正常,无需修复状态字段置灰
     */
    private void setFieldDisable() {
        // Disables the three repair operations when the run succeeded or the log is fully
        // repaired; nothing here enables them again.
        String execResult = (String) getModel().getValue("execresult");
        String repairResult = (String) getModel().getValue("repairresult");
        if (InspectionExecResult.SUCCESS.getNumber().equals(execResult)
                || InspectionRepairResult.REPAIRED.getNumber().equals(repairResult)) {
            this.getView().setEnable(
                    false, REPAIRBILLCOMPARISON, REPAIREXECRECORD, REPAIRCONSISTENCY);
        }
    }


    /**
     * 填充执行记录不存在信息
     */
    private void fillExecRecordBillInfo() {
        Object inspectType = this.getModel().getValue("inspectiontype");
        Object inspectScope = this.getModel().getValue("inspectionscope");
        if (Objects.equals(inspectType, InspectionTypeEnum.EXEC_RECORD_INSPECTION.getValue())
                && Objects.equals(inspectScope, InspectionScopeEnum.BILL_NOT_EXIST.getValue())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry_exec_record");
            if (entryEntity == null || entryEntity.size() == 0) {
                return;
            }
            // Each row must reference an execution record, since the reference is read without a
            // null check.
            Set<Object> execRecordIdList = entryEntity.stream()
                    .map(dy -> dy.getDynamicObject("e_exec_record").getPkValue())
                    .collect(Collectors.toSet());
            DynamicObject[] execRecordDOs = TmcDataServiceHelper.load("fpm_executeplan",
                    InspectionLogProp.EXEC_RECORD_SELECT_FIELDS,
                    new QFilter[]{new QFilter("id", QCP.in, execRecordIdList)});
            // Keeps the first record when an id repeats.
            Map<Long, DynamicObject> execRecordMap = Arrays.stream(execRecordDOs)
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), v -> v, (k1, k2) -> k1));
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                DynamicObject bill = dynamicObject.getDynamicObject("e_exec_record");
                DynamicObject execRecordDO = execRecordMap.get(bill.getLong("id"));
                if (execRecordDO == null) {
                    continue;
                }
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_opname", execRecordDO.getString("planexecuteop"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_opstatus", execRecordDO.getString("executeoperatorstatus"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_failreason", execRecordDO.getString("exectuefailreason"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_info", execRecordDO.getString("executeinfo"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_bizbillcurrency", execRecordDO.getDynamicObject("bizbillcurrency"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_bodysys", execRecordDO.getDynamicObject("bodysys"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_org", execRecordDO.getDynamicObject("reportorg"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_reporttype", execRecordDO.getDynamicObject("reporttype"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_subject", execRecordDO.getDynamicObject("subjectmem"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_date", execRecordDO.getDate("executedate"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_currency", execRecordDO.getDynamicObject("currencymem"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_rate", execRecordDO.get("rate"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_bizbilltype", execRecordDO.getDynamicObject("billbizetype"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_bizbillno", execRecordDO.getString("bizbillcode"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_bizbillid", execRecordDO.getLong("bizbillid"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_billstatus", execRecordDO.getString("billstatus"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_realamt", execRecordDO.get("realamt"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_bizbillamount", execRecordDO.get("bizbillamount"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_creator", execRecordDO.get("creator"), i);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),
                        "e_exec_createdate", execRecordDO.get("createtime"), i);
            }
        }
    }


    /**
     * Finds the repair-detail entries whose repair id equals the clicked repair row's key. It then
     * opens the execution-plan info form with the distinct execution-record ids as strings. With
     * no entries nothing opens.
     */
    private void showRepairDetailInfo(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("repair_entry");
        DynamicObject repairDy = entryEntity.get(hyperLinkClickEvent.getRowIndex());
        Object repairRecordId = repairDy.getPkValue();
        String recordIdProp = String.join(".", "rdetail_entry",
                "rdetail_executerecordid");
        String selectFields = String.join(",", recordIdProp);
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_inspection_log", selectFields,
                new QFilter[]{new QFilter(String.join(".", "rdetail_entry", "rdetail_repairid"), QCP.equals, repairRecordId)});
        if (EmptyUtil.isEmpty(query)) {
            return;
        }
        Set<String> recordIds = query.stream().map(dy -> dy.getString(recordIdProp)).collect(Collectors.toSet());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_executeplaninfo");
        formShowParameter.setCustomParam("recordIds", recordIds);
        formShowParameter.setShowTitle(true);
        formShowParameter.setHasRight(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "repair_operator");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the failed bills of the focused repair row. It queries only detail entries with a
     * false success flag and groups their bill ids into one BillInfo per entity type. Entries
     * without an entity type are skipped. The form still opens when the map ends up empty.
     */
    private void showBizBillInfo() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("repair_entry");
        DynamicObjectCollection repairEntry = getModel().getEntryEntity("repair_entry");
        DynamicObject currentObj = repairEntry.get(entryCurrentRowIndex);
        Object repairRecordId = currentObj.getPkValue();
        String billIdProp = String.join(".", "rdetail_entry", "rdetail_billid");
        String billEntityTypeProp = String.join(".", "rdetail_entry", "rdetail_entitytype");
        String matchRuleIdProp = String.join(".", "rdetail_entry", "rdetail_matchruleid");
        String selectFields = String.join(",", billIdProp, billEntityTypeProp, matchRuleIdProp);
        QFilter qFilter = new QFilter(String.join(".", "rdetail_entry", "rdetail_repairid"), QCP.equals, repairRecordId)
                .and(String.join(".", "rdetail_entry", "rdetail_successflag"), QCP.equals, false);

        DynamicObjectCollection query = QueryServiceHelper.query("fpm_inspection_log", selectFields,
                new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(query)) {
            return;
        }
        Map<String, BillInfo> billInfoMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            String entityType = dynamicObject.getString(billEntityTypeProp);
            if (EmptyUtil.isEmpty(entityType)) {
                continue;
            }
            // For each entity type the last row read sets the match rule id, so with two rules on
            // one type only one survives.
            BillInfo billInfo = billInfoMap.computeIfAbsent(entityType, BillInfo::new);
            billInfo.addBillId(dynamicObject.getLong(billIdProp));
            billInfo.setMatchRuleId(dynamicObject.getLong(matchRuleIdProp));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_businessbillinfo");
        formShowParameter.setCustomParam("billInfo", billInfoMap.values());
        DynamicObject systemDy = (DynamicObject) getModel().getValue("bodysys");
        // The log must have a system set, since its key is read without a null check.
        formShowParameter.setCustomParam("systemId", systemDy.getPkValue());
        formShowParameter.setShowTitle(true);
        formShowParameter.setHasRight(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, REPAIR_FAILEDBILLS);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }
}
