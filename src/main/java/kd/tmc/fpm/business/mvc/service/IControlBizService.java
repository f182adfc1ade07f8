package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;

/**
 * 执行控制的业务服务：计划余额查询
 */
public interface IControlBizService {
    /** 执行参数落到的各计划数据行的余额；维度值按 configMap 的字段标识给出 */
    BalanceResult queryBalance(ControlContext context, List<ControlExcuteServiceLogParamDTO> params, Map<String, DimensionAndDetailType> configMap);

    /** 一行计划数据下各明细行的余额 */
    BalanceResult queryBalanceDetail(QueryDetailParam param);
}
