package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;

/**
 * 报表联查执行记录的页面
 */
public interface IReportLinkExecRecordView {

    /** Fills the limit entry with the report data rows the query hit. */
    void initializeLimitEntry(List<LimitRecordDTO> limitRecordDTOList, LinkExecRecordParamDTO queryParam);

    /**
     * Several error texts can come at once. Success takes a single message.
     */
    void showErrMessage(List<String> errorList);

    void showSuccessMessage(String successMessage);
}
