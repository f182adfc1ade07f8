/*
 * Declares the approved-amount steps a form drives: load the summary rows, load the amounts
 * awaiting approval and their lower-level detail for one summary record and data row, and save an
 * approved-amount record.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;

/**
 * 核定金额：加载汇总数据行与下级明细、保存核定
 */
public interface IEvaluateAmtController {

    void load(EvalLoadParamDTO param);

    void loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO param);

    void loadWaitApprovedAmountDetailInfo(Long sumRecordId, Long sumReportDataId, List<EvalDetailParamDTO> paramList);

    void save(ApprovedAmountRecord record);
}
