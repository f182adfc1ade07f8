/*
 * Stamps the context's operation type on each parameter, then makes the context's parameter list
 * hold exactly these parameters, in their order.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 把上下文的执行操作类型写到各参数上，并把参数回填到上下文
 */
public class ControlContextFillBackPostProcessor implements IControlExecuteParamPostProcessor {
    @Override
    public void process(ControlContext context, List<ControlExcuteServiceLogParamDTO> params) {
        params.forEach(param -> param.setOpType(context.getPlanExecuteOpType()));
        context.getParams().clear();
        context.getParams().addAll(params);
    }
}
