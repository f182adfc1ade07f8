package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 汇总编制单页面：汇总编制表的表格与表页、下级单据计数、加载结果与提示
 */
public interface ISumPlanManageView {

    String getPageId();

    IPageCache getCache();

    /**
     * Draws the whole sheet. updateCell only refreshes the given cells.
     */
    void refreshBook(Book book);

    void updateCell(List<Cell> cells);

    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    /**
     * The event carries the delete so that it can go on once asked.
     */
    void deleteRows(AskExecuteEvent event);

    void refreshFields(Map<String, Object> fields);

    /**
     * Shows the counts of lower-level records.
     */
    void refreshCnt(SumPlanRecordCount sumPlanRecordCount);

    /** The page members chosen and whether the approved amounts are asked for. */
    SumPlanHeader getReferIndex(boolean needApprovedAmt);

    /** Whether a summary report was loaded; the page waits for another choice when not. */
    boolean loadCallback(boolean loadSuccess);

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);

    /**
     * Takes a single warning text, while errors come as a list.
     */
    void showWarnMessage(String warnMessage);
}
