/*
 * Builds the progress-window form for a realtime import job that runs as the current user and
 * organisation. The job class is named by string. Its parameters carry the file URL and the import
 * page's custom parameters, serialised to JSON. When the calling page was opened with a report id,
 * that id is added to those parameters.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 引入数据的调度任务：把引入页面返回的文件地址与参数交给引入任务，以进度窗口执行
 */
public class ReportImportJobHelper {

    public static JobFormInfo getJobFormInfo(Map<String, Object> returnMap, IFormView view) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fpm");
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs under the current request's user and organisation, not a system account.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setName(ResManager.loadKDString("引入数据调度任务", "ReportImportJobHelper_0", "tmc-fpm-formplugin"));
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportImportDataTask");
        Map<String, Object> params = new HashMap<>(4);
        // String.valueOf turns a missing URL into the text "null" rather than null.
        params.put("reportFileUrl", String.valueOf(returnMap.get("reportFileUrl")));
        // The custom parameters are copied, so the report id added below never changes the map the
        // import page returned.
        Map<String, Object> customParams = new HashMap<>((Map<String, Object>) returnMap.get("customParams"));
        // a single import writes the report of the page it was started from
        Object reportId = view.getFormShowParameter().getCustomParam("report_id");
        // A report id from the calling page replaces any report id the import page put in its
        // custom parameters.
        if (reportId != null) {
            customParams.put("report_id", reportId);
        }
        // The task gets the custom parameters as one JSON string inside the job's parameter map.
        params.put("customParams", JSON.toJSONString(customParams));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("执行引入数据调度任务", "ReportImportJobHelper_1", "tmc-fpm-formplugin"));
        // The person can send the job to the background or stop it, and the named click class is
        // attached to the progress form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        return jobFormInfo;
    }
}
