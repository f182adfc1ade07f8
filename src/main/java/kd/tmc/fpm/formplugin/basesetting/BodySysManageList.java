/*
 * Adds list behaviour for body systems: the normal list shows only authorised rows with an enabled
 * report-type entry, and copying one body system runs as a background scheduler job. A copy passes
 * through beforeItemClick, which needs exactly one selected record, then afterDoOperation, which
 * calls sysCopy, which builds the job with getSystemCopyJob and dispatches it. When the job form
 * closes, closedCallBack sends the "systemCopyCloseCallBack" action to handleSystemCopyCallBack.
 * That method reads the task result, reports success or the error, and refreshes the list.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.ModelHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 体系管理列表
 */
public class BodySysManageList extends AbstractListPlugin {
    /**
     * 过滤当前体系计划的数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // When the list is opened as an F7 lookup nothing is added, so pickers are not limited by
        // authorisation or report-type status.
        List<QFilter> qFilters = e.getQFilters();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();
        if (!lookUp) {//F7弹出列表不过滤
            qFilters.add(ModelHelper.getAllAuthQFilter());
            qFilters.add(new QFilter("applyrereportentry.rereporttypestatus", "=", "enable"));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_copy":
                ListSelectedRowCollection collection = this.getSelectedRows();
                // Keys go into a set, so selected rows that share a primary key count as one
                // record; the copy is cancelled for zero keys or for two or more.
                Set<Object> pkIds = collection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                if (pkIds.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要备份的体系数据。", "BodySysManageList_1", "tmc-fpm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                if (pkIds.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量备份，请选择1条数据。", "BodySysManageList_2", "tmc-fpm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        final String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {
            case "deleteop":
                // Reloading after a delete keeps the deleted rows from staying on screen.
                this.getView().invokeOperation("refresh");
                break;
            case "sys_copy":
                // The backup job starts only after the sys_copy operation itself has finished.
                this.sysCopy();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A job form that closes without return data is ignored, so the copy handler only ever
        // sees non-null return data.
        if (Objects.isNull(e.getReturnData())) {
            return;
        }

        switch (e.getActionId()) {
            case "systemCopyCloseCallBack":
                this.handleSystemCopyCallBack(e);
                break;
            default:
                break;
        }
    }

    private void handleSystemCopyCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();

        if (!(returnData instanceof Map)) {
            return;
        }

        // The return data is expected to hold the serialized TaskInfo as a JSON string under
        // "taskinfo"; a non-map result, a missing value or an empty value ends handling silently.
        Map<String, Object> result = (Map) returnData;

        Object taskInfoObj = result.get("taskinfo");

        if (EmptyUtil.isEmpty(taskInfoObj)) {
            return;
        }

        String taskInfoStr = (String) taskInfoObj;

        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }

        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

        // A task that has not ended yet produces no message at all.
        if (!taskInfo.isTaskEnd()) {
            return;
        }

        String data = taskInfo.getData();

        // The task's data is read as a JSON object whose "success" flag chooses between the error
        // message and the success path.
        Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);

        boolean success = (Boolean) mapData.get("success");

        if (!success) {
            String errorMessage = (String) mapData.get("errorMessage");

            this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行体系备份任务异常：%1$s", "BodySysManageList_5", "tmc-fpm-formplugin", new Object[0]), errorMessage));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("体系备份成功。", "BodySysManageList_6", "tmc-fpm-formplugin", new Object[0]));
            // The refresh lets the new backup show in the list.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 执行体系备份操作
     */
    private void sysCopy() {
        ListSelectedRowCollection collection = this.getSelectedRows();

        // With nothing selected no job is dispatched; beforeItemClick has already limited the
        // selection to one record.
        List<Object> systemIds = collection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(systemIds)) {
            JobFormInfo systemCopyJob = this.getSystemCopyJob(systemIds, this.getView());

            // This action id must equal the case label checked in closedCallBack, or the result is
            // never handled.
            CloseCallBack closeCallBack = new CloseCallBack(this, "systemCopyCloseCallBack");

            systemCopyJob.setCloseCallBack(closeCallBack);

            JobForm.dispatch(systemCopyJob, this.getView());
        }
    }

    /**
     * 创建体系备份任务
     */
    public static JobFormInfo getSystemCopyJob(List<Object> systemIds, IFormView formView) {
        // The job runs in real time under the current user, organisation and language, and gets a
        // new random UUID as its id on each call.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.SystemBackupsTask");
        jobInfo.setName(ResManager.loadKDString("体系备份调度任务", "BodySysManageList_3", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setCaption(ResManager.loadKDString("执行体系备份调度任务", "BodySysManageList_4", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());

        Map<String, Object> params = new HashMap<>(8);
        // Only the first id in the list reaches the job, so any further ids are ignored.
        params.put("systemId", systemIds.get(0));
        params.put("pageId", formView.getPageId());
        params.put("appId", formView.getFormShowParameter().getServiceAppId());
        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        // The job may be sent to the background but can't be stopped, either as a job or from the
        // form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        return jobFormInfo;
    }

}
