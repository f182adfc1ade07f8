package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 计划调整单的控制器：按原编报单画出调整表，记下调整额并保存
 */
public interface IPlanChangeManageController {

    /** Draws the adjustment sheet of the report with the org's default page members. */
    void load(Long adjustId, Long reportId, String pageId);

    /** Draws the adjustment sheet of the report for the page members (the org first). */
    void load(Long adjustId, Long reportId, List<Long> pageDimMemberIds, String pageId);

    /** Adjusted amounts typed into the sheet. */
    void update(List<Cell> cells);

    /** Values pasted into widget cells. */
    void copy(List<Cell> cells);

    /** Clears the adjustments of the rows. */
    void deleteRows(AskExecuteEvent event);

    /** Forgets the sheet of this page. */
    void release();

    /** Writes the header and the sheet's adjusted amounts back to the adjustment bill. */
    void save(PlanChangeRecord record);
}
