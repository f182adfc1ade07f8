package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;

/**
 * 核定界面：汇总数据行、它们的下级明细、提示
 */
public interface IEvaluateView {

    /** Shows the summary data rows to approve and the amounts saved before. */
    void initialize(ApprovedAmountRecordMore record);

    /** Shows the lower-level rows of the current summary data row. */
    void initializeSubEntry(List<WaitApprovedAmountAmtInfoResultDTO> resultList);

    /** Opened from a link search: read-only, header from the saved record. */
    boolean isFromSearch();

    /**
     * Several error texts can come at once. Success takes a single message.
     */
    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);
}
