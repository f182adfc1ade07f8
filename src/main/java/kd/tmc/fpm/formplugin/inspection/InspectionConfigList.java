/*
 * List plugin for inspection configurations that limits rows to authorised models, starts
 * inspection runs as background jobs and opens the inspection log. setFilter saves the chosen
 * bodysys.id filter value in the page cache, and showInspectionLog passes it to the log list as a
 * custom parameter. A run goes through a chain of callbacks. beforeDoOperation rejects more than
 * one selected row, and a successful execinspection operation opens the fpm_exec_inspection
 * dialog. When the dialog closes, its returned DynamicObject goes to execInspection, which builds
 * an InspectHeader and dispatches a realtime job. The job form's close callback then reports
 * success or the error message.
 */
package kd.tmc.fpm.formplugin.inspection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecType;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

/**
 * 数据检查配置单据 - 列表界面
 */
public class InspectionConfigList extends FpmBaseFilterPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Only the first filter whose property starts with bodysys is checked, and its value is
        // cached only when the property is exactly bodysys.id; a filter on another bodysys field
        // leaves the earlier cache entry as it was.
        Optional<QFilter> first = qFilters.stream().filter((i) -> i.getProperty().startsWith("bodysys")).findFirst();
        QFilter systemFilter = first.orElse(null);
        if (systemFilter != null) {
            String property = systemFilter.getProperty();
            if ("bodysys.id".equals(property)) {
                // The value's toString form is stored; for a collection this is a bracketed list,
                // which InspectionLogList takes apart.
                this.getPageCache().put("INSPECTION_CONFIG_MODEL_CACHE_KEY", systemFilter.getValue().toString());
            }
        }
        // This filter is added on every call, so rows are always limited to the models from
        // ModelHelper.getAuthModelId, whatever else the user filtered on.
        qFilters.add(new QFilter("bodysys.id", "in", ModelHelper.getAuthModelId()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "execinspection":
                // Selecting more than one row cancels the operation, because the later steps read
                // only the first selected row.
                if (getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录执行巡检", "InspectionConfigList_3", "tmc-fpm-formplugin"));
                    evt.setCancel(true);
                }
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "execinspection":
                // The dialog opens only if the operation itself succeeded, so the operation's own
                // checks can stop the run.
                if (args.getOperationResult().isSuccess()) {
                    this.showExecInspectionForm();
                }
                break;
            case "inspectionlog":
                // Unlike execinspection, the log opens without checking the operation result.
                this.showInspectionLog();
                break;
        }
    }

    private void showExecInspectionForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_exec_inspection");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The actionId execinspection sends the dialog's close back to closedCallBack, which
        // passes its return data to execInspection.
        showParameter.setCloseCallBack(new CloseCallBack(this, "execinspection"));
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Only the first selected row's key is passed on; beforeDoOperation has already rejected
        // multiple selections.
        showParameter.setCustomParam("inspectionConfigId", selectedRows.get(0).getPrimaryKeyValue());
        showParameter.setCaption(ResManager.loadKDString("执行巡检", "InspectionConfigList_0", "tmc-fpm-formplugin"));
        this.getView().showForm(showParameter);
    }

    private void showInspectionLog() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fpm_inspection_log");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Passes on whatever setFilter cached under this key; InspectionLogList reads it under the
        // same key.
        String modelId = this.getPageCache().get("INSPECTION_CONFIG_MODEL_CACHE_KEY");
        showParameter.setCustomParam("INSPECTION_CONFIG_MODEL_CACHE_KEY", modelId);
        showParameter.setCaption(ResManager.loadKDString("巡检日志", "InspectionConfigList_1", "tmc-fpm-formplugin"));
        this.getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "execinspection":
                // 返回执行巡检的信息并进行执行巡检操作，返回值为DynamicObject类型
                this.execInspection(closedCallBackEvent.getReturnData());
                break;
            case "execInspectionCallBack":
                // This action id comes from the callback set on the job form in execInspection, so
                // it fires when the background job's form closes.
                afterExecInspectionCallBack(closedCallBackEvent);
                break;
        }
    }

    /**
     * 执行巡检任务
     */
    private void execInspection(Object returnData) {
        if (returnData == null) {
            // 退出不执行巡检
            return;
        }
        // The notification appears before dispatch, because the job runs in the background and its
        // outcome arrives later in afterExecInspectionCallBack.
        this.getView().showSuccessNotification(ResManager.loadKDString("已开始执行数据巡检，请稍后查看巡检结果。", "InspectionConfigList_2", "tmc-fpm-formplugin"));

        DynamicObject execInfo = (DynamicObject) returnData;
        // wrapperHeader reads the list's first selected row again, so the selection must still be
        // the row the dialog was opened for.
        InspectHeader header = wrapperHeader(execInfo);
        CloseCallBack closeCallBack = new CloseCallBack(this, "execInspectionCallBack");
        JobFormInfo execJobInfo = getExecJobInfo(header, this.getView());
        execJobInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(execJobInfo, this.getView());
    }


    /**
     * Builds a realtime job that can't be stopped and runs ExecInspectionTask as the current user
     * and org, in the current language, with the header serialised into its params.
     */
    public static JobFormInfo getExecJobInfo(InspectHeader header, IFormView formView) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ExecInspectionTask");
        jobInfo.setName(ResManager.loadKDString("执行巡检调度任务", "InspectionConfigList_4", "tmc-fpm-formplugin"));
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setCaption(ResManager.loadKDString("执行巡检调度任务", "InspectionConfigList_5", "tmc-fpm-formplugin"));
        // A new random id on each call makes every run a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        Map<String, Object> params = new HashMap<>(2);
        // The header is passed as the string from FpmSerializeUtil.serialize rather than as an
        // object.
        String headerStr = FpmSerializeUtil.serialize(header);
        params.put("inspectHeader", headerStr);
        // 页面id，用于设置任务结束时可以正确回调
        params.put("pageId", formView.getPageId());
        // 将由外层分配的traceid传递出去
        params.put("traceId",
                RequestContext.get().getTraceId());
        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo();
        // 设置任务
        jobFormInfo.setJobInfo(jobInfo);
        // 设置是否可后台执行
        jobFormInfo.setCanBackground(true);
        // 设置任务不可终止
        jobFormInfo.setCanStop(false);
        // 用于设置任务进度提示消息
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        return jobFormInfo;
    }

    /**
     * 巡检结束后，回调巡检任务结果
     */
    private void afterExecInspectionCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Anything other than a map with a non-empty taskinfo string is ignored.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskinfoObj)) {
            return;
        }
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }

        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // Only a finished task leads to a notification; a callback for a task that has not ended
        // does nothing.
        if (taskInfo.isTaskEnd()) {
            String data = taskInfo.getData();
            Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
            // The task data is read as a map with a boolean success and, on failure, errorMessage;
            // for example, {"success":false,"errorMessage":"x"} shows the error notification with
            // x in place of %s.
            boolean success = (boolean) mapData.get("success");
            if (!success) {
                String errorMessage = (String) mapData.get("errorMessage");
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行巡检任务异常：%s", "InspectionConfigList_6", "tmc-fpm-formplugin"), errorMessage));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "InspectionConfigList_7", "tmc-fpm-formplugin"));
            }
        }
    }

    private InspectHeader wrapperHeader(DynamicObject execInfo) {
        InspectHeader header = new InspectHeader();
        header.setInspectionConfigId((Long) this.getSelectedRows().get(0).getPrimaryKeyValue());
        // exectype is matched to the enum by its number: BY_DATE copies startdate and enddate,
        // BY_PERIOD copies the period ids, and any other type sets neither.
        InspectionExecType execType = ITypeEnum.getByNumber(execInfo.getString("exectype"), InspectionExecType.class);
        header.setExecType(execType);
        if (execType == InspectionExecType.BY_DATE) {
            header.setStartDate(execInfo.getDate("startdate"));
            header.setEndDate(execInfo.getDate("enddate"));
        } else if (execType == InspectionExecType.BY_PERIOD) {
            // Each row of the multi-select period field holds its base data under fbasedataid, and
            // only its id is kept.
            DynamicObjectCollection periodScopeCollection = execInfo.getDynamicObjectCollection("exec_period_scope");
            List<Long> periodScope = periodScopeCollection.stream()
                    .map((dy) -> dy.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            header.setPeriodScope(periodScope);
        }
        // The organisation scope is collected the same way for every exec type.
        DynamicObjectCollection orgScopeCollection = execInfo.getDynamicObjectCollection("exec_org_scope");
        List<Long> orgScope = orgScopeCollection.stream()
                .map((dy) -> dy.getDynamicObject("fbasedataid"))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        header.setOrgScope(orgScope);
        return header;
    }
}
