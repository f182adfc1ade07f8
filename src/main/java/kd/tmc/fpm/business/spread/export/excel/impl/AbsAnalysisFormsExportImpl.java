/*
 * Exports an analysis report. It computes the same Book the screen shows and copies its cell
 * values into one worksheet. Both the worksheet and the file are named after the report type.
 * fillWorkbook returns null after writing, and a message instead when there is nothing to export.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 分析报表引出：按表头算出与界面相同的表格，写成一个工作表
 */
public abstract class AbsAnalysisFormsExportImpl extends AbsReportFormsExportExcel {

    private final AnalysisHeader header;
    private final AnalysisReportType type;

    protected AbsAnalysisFormsExportImpl(AnalysisHeader header, AnalysisReportType type) {
        this.header = header;
        this.type = type;
    }

    @Override
    protected String fillWorkbook(Workbook workbook) {
        Book book = AnalysisReportManageController.analysisBook(type, header);
        // A sheet with fewer than two rows is treated as having no data, and no worksheet is
        // created.
        if (book.getSheet().getRows().size() < 2) {
            return ResManager.loadKDString("没有符合条件的计划数据，无需引出。", "AbsAnalysisFormsExportImpl_0", "tmc-fpm-business");
        }
        write(workbook.createSheet(type.getName()), book);
        return null;
    }

    /** Writes the cells of an analysis sheet into a worksheet: amounts as numbers, the rest as text. */
    static void write(Sheet sheet, Book book) {
        for (kd.tmc.fpm.spread.widget.core.Cell cell : book.getSheet().getCellList()) {
            // Cells arrive one at a time, so an existing row is reused rather than created again.
            Row row = sheet.getRow(cell.getRow()) == null ? sheet.createRow(cell.getRow()) : sheet.getRow(cell.getRow());
            // Only values are copied; the book's merges and styles are not carried into the
            // worksheet.
            Cell target = row.createCell(cell.getCol());
            if (cell.getValue() instanceof BigDecimal) {
                // Amounts are written as doubles so the spreadsheet treats them as numbers.
                target.setCellValue(((BigDecimal) cell.getValue()).doubleValue());
            } else if (cell.getValue() != null) {
                // Any other non-null value is written as its text, for example a Long 5 becomes
                // "5". A null value leaves the cell blank.
                target.setCellValue(cell.getValue().toString());
            }
        }
    }

    @Override
    protected String getFileName() {
        return type.getName();
    }
}
