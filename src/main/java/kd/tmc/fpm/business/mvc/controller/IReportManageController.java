package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 编制单的填报：载入并画出表格、按页面维度切换表页、录入后更新数据与汇总公式、删除行、复制数据、智能取值、保存、提交、审核
 */
public interface IReportManageController {

    /**
     * Loads the report in the given body system and draws its sheet.
     */
    void loadReport(Long reportId, Long systemId, boolean isSmartVersion);

    /** Draws the page of the given page dimension members (the report org first); null for the first page. */
    void refreshReport(List<Long> pageDimMemberIds, Long systemId, boolean isSmartVersion);

    /** Takes typed cell values into the report data and recalculates the sums. */
    void updateReportData(List<Cell> cells);

    /** Copies the picked values of drop-down cells into the cells. */
    void copyDataHandle(List<Cell> cells);

    /** Empties (fixed template) or removes (detail template) the given rows. */
    void deleteRows(AskExecuteEvent event);

    /** Fills the plan amounts from the last period's report; updatePlan false only when the plan is to be kept. */
    void smartGetVal(boolean updatePlan);

    /**
     * The bill steps follow: save, then submit with its undo (unSubmit), then audit with its undo
     * (unAudit).
     */
    void saveReport();

    void submitReport();

    void unSubmit();

    void audit();

    void unAudit();

    /** Drops the cached sheet of the page. */
    void release();
}
