package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 编制单表格页：控制器画表、更新单元格、显示页面维度与消息
 */
public interface IReportManageView {

    String getPageId();

    IPageCache getCache();

    /** Draws the whole sheet. */
    void refreshBook(Book book);

    /** Shows the new values of the cells. */
    void updateCell(List<Cell> cells);

    /**
     * Formula changes come apart from the values that updateCell shows.
     */
    void cellFormulaUpdate(List<FormulaCell> formulaCells);

    /** Shows the page dimension members of the page (isChange: without firing their change events). */
    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    /** Sets the buttons for the report's status. */
    void refreshPageControl();

    /** Asks before deleting the rows. */
    void deleteRows(AskExecuteEvent event);

    /** Shows the head fields given, without firing their change events. */
    void refreshFields(Map<String, Object> fields);

    void showErrMessage(List<String> messages);

    void showSuccessMessage(String message);

    /**
     * Takes a single warning text, while errors come as a list.
     */
    void showWarnMessage(String message);

    /** The metric members whose columns the sheet shows; null or empty: all of the template's. */
    default List<Long> shownMetricIds() {
        // A page that does not override this returns null and so shows every metric column.
        return null;
    }

    /** The template as loaded for the report, before its sheet is drawn; a page may lay it out as it reads it. */
    default void prepareTemplate(ReportTemplate template, DynamicObject report) {
    }
}
