/*
 * Declares what a plan change page offers its controller: the page id and cache, the reference
 * columns and detail periods the person chose, drawing the whole sheet or single cells, showing
 * page dimension members, and error, success or warning messages.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 计划调整单页面
 */
public interface IPlanChangeManageView {

    String getPageId();

    IPageCache getCache();

    /** The reference columns and detail periods the person chose. */
    PlanChangeHeader getReferIndex();

    void refreshBook(Book book);

    void updateCell(List<Cell> cells);

    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);

    void showWarnMessage(String warnMessage);
}
