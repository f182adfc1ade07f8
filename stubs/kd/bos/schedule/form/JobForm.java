// Stand-in for the host platform: the scheduler's progress form. It runs the job's task class at once
// and, like the real form when it closes, hands {"taskinfo": <TaskInfo JSON>} to the close callback.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setJobId(jobFormInfo.getJobInfo().getId());
        Map<String, Object> data = new HashMap<>();
        String className = jobFormInfo.getJobInfo().getTaskClassname();
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
            data.putAll(task.getCustomData());
            taskInfo.setStatus("COMPLETED");
        } catch (ReflectiveOperationException e) {
            data.put("success", false);
            data.put("errorMessage", "task class cannot be run: " + className);
            taskInfo.setStatus("FAILED");
        } catch (RuntimeException e) {
            data.put("success", false);
            data.put("errorMessage", e.getMessage());
            taskInfo.setStatus("FAILED");
        }
        taskInfo.setProgress(100);
        taskInfo.setData(JSON.toJSONString(data));
        ((FormView) view).note("job " + jobFormInfo.getJobInfo().getName() + " ran: " + taskInfo.getStatus());
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }
}
