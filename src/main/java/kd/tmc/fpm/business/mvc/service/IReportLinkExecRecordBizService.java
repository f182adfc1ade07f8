package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 报表联查执行记录的业务服务：额度行、按业务单据汇总的执行记录与执行明细
 */
public interface IReportLinkExecRecordBizService {

    /** The report data rows (limits) under the query's dimensions. */
    FpmOperateResult<List<LimitRecordDTO>> loadLimitRecords(LinkExecRecordParamDTO queryParam);

    /** The grouping of the bill summary: one item per business bill and report data row, ids only. */
    FpmOperateResult<List<ExecRecordVO>> beforeLoadExecRecords(LinkExecRecordParamDTO queryParam);

    /** The bill summary of the current batch. */
    FpmOperateResult<List<ExecRecordVO>> loadExecRecords(LinkExecRecordParamDTO queryParam);

    /** The grouping of the detail: one item per execution record, id only. */
    FpmOperateResult<List<ExecDetailRecordVO>> beforeLoadExecDetailRecords(LinkExecRecordParamDTO queryParam);

    /** The execution records of the current batch. */
    FpmOperateResult<List<ExecDetailRecordVO>> loadExecDetailRecords(LinkExecRecordParamDTO queryParam);
}
