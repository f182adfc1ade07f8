/*
 * Removes in place every control-execution parameter whose subject member is absent or not a leaf,
 * so only parameters posted to detail subjects go on to execution.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 科目校验：单据须落在明细（叶子）科目上；没有科目或落在汇总科目上的参数不参与执行
 */
public class SubjectCheckPostProcessorImpl implements IControlExecuteParamPostProcessor {
    private static final Log LOGGER = LogFactory.getLog(SubjectCheckPostProcessorImpl.class);

    @Override
    public void process(ControlContext context, List<ControlExcuteServiceLogParamDTO> params) {
        params.removeIf(param -> {
            Long subject = param.getMember(DimensionType.SUBJECTS);
            // A missing subject id or a member that cannot be loaded gives leaf false, so the
            // parameter is logged and removed.
            DynamicObject member = subject == null ? null : BusinessDataServiceHelper.loadSingle(subject, "fpm_member");
            boolean leaf = member != null && member.getBoolean("isleaf");
            if (!leaf) {
                LOGGER.info("参数{}没有落在明细科目上，不参与执行", param);
            }
            // Returning true tells removeIf to drop this parameter.
            return !leaf;
        });
    }
}
