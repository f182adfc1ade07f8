/*
 * Declares how a template design page shows each part of a template for its controller: base info,
 * the dimension layout, the page, row and column dimensions with their layout info, account
 * settings, the sheet as a Book, and error or success messages, plus access to the page cache.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 模板设计界面：控制器把模板的各部分交给界面显示
 */
public interface ITemplateManageView {

    void updateBaseInfo(ReportTemplate template);

    void updateDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, ReportTemplate template);

    void updatePageDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList);

    void updateRowDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList);

    void updateColDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList);

    void updateAccountSetting(ReportTemplate template);

    void updateReport(Book book);

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMsg);

    IPageCache getCache();
}
