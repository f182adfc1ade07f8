/*
 * Deserialises the repair request from the repairHeader parameter and hands it to
 * InspectionController.repair. Unlike the inspection task, success feeds back only the flag, with
 * no id. A RuntimeException from either step is logged and reported as success false, with its
 * message.
 */
package kd.tmc.fpm.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.mvc.controller.impl.InspectionController;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 数据修复调度任务：按参数中的修复请求（repairHeader）修复巡检日志的异常记录，结果以 success / errorMessage 回传
 */
public class RepairDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(RepairDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            new InspectionController().repair(FpmSerializeUtil.deserialize((String) params.get("repairHeader"), RepairHeader.class));
            result.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            logger.error("data repair failed", e);
            result.put("success", Boolean.FALSE);
            result.put("errorMessage", e.getMessage());
        }
        feedbackCustomdata(result);
    }
}
