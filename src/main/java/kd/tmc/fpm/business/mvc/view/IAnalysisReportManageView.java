/*
 * Declares what an analysis report page offers its controller: the page id and cache, drawing a
 * computed sheet, showing the analysis template, and error or success messages.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 分析报表界面：控制器把分析模板与算好的表格交给界面显示
 */
public interface IAnalysisReportManageView {

    /** The page whose cache keeps the sheet's cells. */
    String getPageId();

    void refreshBook(Book book);

    IPageCache getCache();

    void initAnalysisTpl(ReportTemplate template);

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);
}
