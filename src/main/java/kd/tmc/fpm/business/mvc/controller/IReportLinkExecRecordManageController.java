package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;

/**
 * 报表联查执行记录的控制器
 */
public interface IReportLinkExecRecordManageController {

    /** Loads the limit records (report data rows) of the query into the view's limit entry. */
    void loadLimitRecords(LinkExecRecordParamDTO queryParam);
}
