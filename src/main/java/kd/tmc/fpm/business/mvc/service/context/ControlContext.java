/*
 * Holds the state that one control run passes between its steps: the operation type, an ordered
 * list of parameter processors, and the parameter list they work on. Both lists are final, created
 * once and handed out directly, so changes made through the getters land in the context itself.
 */
package kd.tmc.fpm.business.mvc.service.context;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 一次执行控制的上下文：执行操作类型、参数加工步骤（按加入次序执行）与生成的参数
 */
public class ControlContext {
    private PlanExecuteOpType planExecuteOpType;
    private final List<IControlExecuteParamPostProcessor> postProcessors = new ArrayList<>();
    private final List<ControlExcuteServiceLogParamDTO> params = new ArrayList<>();

    public void addControlExecuteParamPostProcessor(IControlExecuteParamPostProcessor processor) {
        // Duplicates are not checked, so adding the same processor twice makes it run twice.
        postProcessors.add(processor);
    }

    public List<IControlExecuteParamPostProcessor> getPostProcessors() {
        return postProcessors;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    /** 加工后留在上下文里的参数 */
    public List<ControlExcuteServiceLogParamDTO> getParams() {
        return params;
    }
}
