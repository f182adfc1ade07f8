/*
 * Defines what execution control reads: the rows of effective plan reports that a control
 * parameter falls on, the periods a strategy covers, and the field names for main and detail
 * dimensions.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 执行控制读取的计划数据：生效的编制表的主维度行与明细行
 */
public interface IControlRepository {
    /** 参数落到的主维度行（体系、已匹配的维度与给定期间相同的生效编制表行），每行带编制表 id 与行字段 */
    List<DynamicObject> loadPlanData(ControlExcuteServiceLogParamDTO param, List<Long> periodIds);

    /** 期间控制策略下参与控制的期间：累计控制为同一上级下截至该期间的各期间，其余为该期间本身 */
    List<Long> loadControlPeriods(Long periodId, String periodControlStrategy);

    /** 主维度行上该维度的字段（如 maindimentry.orgmem） */
    String mainField(DimensionAndDetailType type);

    /** 明细行上该维度的字段（如 d_settletype、d_detailext1） */
    String detailField(DimensionAndDetailType type);

    /**
     * The full report data object for the id.
     */
    DynamicObject loadReport(Long reportId);

    /** 体系中该明细维度类型的明细计划字段名称 */
    String loadDetailDimensionName(Object systemId, DetailDimType detailDimType);
}
