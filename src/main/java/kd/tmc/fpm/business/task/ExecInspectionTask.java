/*
 * Deserialises the inspection request from the inspectHeader parameter and runs it through
 * InspectionController. On success it feeds back the returned log id under logId. Any
 * RuntimeException from deserialising or inspecting is logged and turned into success false, with
 * the exception's message.
 */
package kd.tmc.fpm.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.mvc.controller.impl.InspectionController;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 执行巡检调度任务：按参数中的巡检请求（inspectHeader）执行巡检并写巡检日志，结果以 success / errorMessage 回传
 */
public class ExecInspectionTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ExecInspectionTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            InspectHeader header = FpmSerializeUtil.deserialize((String) params.get("inspectHeader"), InspectHeader.class);
            result.put("logId", new InspectionController().inspect(header));
            result.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            logger.error("inspection failed", e);
            result.put("success", Boolean.FALSE);
            result.put("errorMessage", e.getMessage());
        }
        // Feedback is sent on both the success path and the failure path.
        feedbackCustomdata(result);
    }
}
