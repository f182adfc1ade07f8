package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 编制单数据的业务服务
 */
public interface IReportDataBizService {

    /** The collection bills (fpm_inoutcollect) that fed the report for the chosen dimension combinations. */
    FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam param);
}
