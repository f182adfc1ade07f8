/*
 * Declares what an execution bias analysis page offers its controller: page id and cache access,
 * drawing a whole sheet or updating given cells and formula cells, showing page dimension members,
 * filling and reading the bias metric choice, and messages.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 执行偏差分析页：控制器画出来源计划的表格、更新单元格、显示页面维度、度量与消息
 */
public interface IExecBiasAnalysManageView {

    String getPageId();

    IPageCache getCache();

    /**
     * refreshBook takes a whole Book, whereas updateCell and cellFormulaUpdate take only the cells
     * passed.
     */
    void refreshBook(Book book);

    void updateCell(List<Cell> cells);

    void cellFormulaUpdate(List<FormulaCell> formulaCells);

    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    /** Fills the bias metric choice from the template's metric members. */
    void refreshMetric(ReportTemplate reportTemplate);

    /** The bias metric choice. */
    MetricHeader getMetricHeader();

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);
}
