/*
 * Sends one message-centre message when a job is moved to the background. The title is the
 * localised template filled with the job's name, and the only recipient is the user who ran the
 * job.
 */
package kd.tmc.fpm.business.task;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 调度任务转入后台时：通知发起人任务仍在后台执行，结束后刷新页面查看结果
 */
public class ReportImportDataClickTask extends AbstractTaskClick {

    @Override
    public void click(JobFormInfo jobFormInfo) {
        MessageInfo message = new MessageInfo();
        message.setTitle(String.format(ResManager.loadKDString("%s已转入后台执行，结束后请刷新页面查看结果。",
                "ReportImportDataClickTask_0", "tmc-fpm-business"), jobFormInfo.getJobInfo().getName()));
        // Only the job's run-by user is notified, not other users.
        message.setUserIds(Collections.singletonList(jobFormInfo.getJobInfo().getRunByUserId()));
        MessageCenterServiceHelper.sendMessage(message);
    }
}
