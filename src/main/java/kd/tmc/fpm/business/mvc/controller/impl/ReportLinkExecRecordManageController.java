/*
 * Loads the limit records for a linked-query parameter through the report link-exec-record
 * business service and passes them, with the parameter, to the page's limit entry. On a failed
 * result the service's messages are shown and the entry is not initialized.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.IReportLinkExecRecordManageController;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.mvc.view.IReportLinkExecRecordView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 报表联查执行记录的控制器：查出额度行交给页面
 */
public class ReportLinkExecRecordManageController implements IReportLinkExecRecordManageController {

    private final IReportLinkExecRecordView view;

    public ReportLinkExecRecordManageController(IReportLinkExecRecordView view) {
        this.view = view;
    }

    @Override
    public void loadLimitRecords(LinkExecRecordParamDTO queryParam) {
        // The business service is looked up from the service factory on every call instead of
        // being held in a field.
        FpmOperateResult<List<LimitRecordDTO>> result = FpmServiceFactory.getBizService(IReportLinkExecRecordBizService.class)
                .loadLimitRecords(queryParam);
        if (!result.isSuccess()) {
            view.showErrMessage(result.getMessageList());
            return;
        }
        view.initializeLimitEntry(result.getData(), queryParam);
    }
}
