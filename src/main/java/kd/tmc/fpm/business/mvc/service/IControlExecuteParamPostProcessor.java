/*
 * Declares one hook that receives the shared control context and the parameter list; it returns
 * nothing, so all its effects land on those arguments.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 执行参数生成后的一步加工：补全、合并或剔除参数（就地修改列表）
 */
public interface IControlExecuteParamPostProcessor {
    void process(ControlContext context, List<ControlExcuteServiceLogParamDTO> params);
}
