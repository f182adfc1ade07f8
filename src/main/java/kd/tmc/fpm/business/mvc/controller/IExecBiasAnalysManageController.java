package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 执行偏差分析的控制器：按来源单据（计划编制或汇总计划）画出计划与执行的表格，记下偏差说明并随分析单保存、提交、删除
 */
public interface IExecBiasAnalysManageController {

    /** Draws the sheet of the report plan. */
    void loadReport(Long reportId, Long systemId);

    /** Draws the page of the given page dimension members of the report plan drawn before. */
    void loadReport(Long reportId, List<Long> pageDimMemberIds, String pageId);

    /** Draws the sheet of the summary plan: its original reports' template with their summed amounts. */
    void loadSumReport(Long sumPlanId, Long systemId);

    /** Keeps the cells a person typed (the bias notes) and shows them. */
    void updateReportData(List<Cell> cells);

    /** Stores the kept cells into the analysis bill. */
    void save(Long billId);

    /** Stores the kept cells and marks the analysis bill submitted. */
    void submit(Long billId);

    /** Drops the page's kept sheet and cells of the analysis bill that is being deleted. */
    void delete(Long billId);
}
