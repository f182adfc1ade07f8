/*
 * Imports plan amounts from the uploaded workbooks. Each sheet is matched to a report by bill
 * number and checked for scope and status, then fill() writes every data row's amount into the
 * matching entry row. A new entry row is built by newData() when no row matches. Column positions
 * and the dimension-to-field maps come from ReportPlanFormsExportImpl, so the import expects the
 * layout that class exports. Errors from all files and rows are gathered first, and the changed
 * reports are saved together only if there are none.
 */
package kd.tmc.fpm.business.task;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;

/**
 * 引入数据：读上传的 Excel（引出模板的格式：工作表名为单据编号，每行科目编码、科目、币种编码、计划额度、往来单位编码、结算方式编码），
 * 把金额写入暂存单据中各主维度成员都相同的数据行，没有时按成员编码新增一行。
 * 单张引入（reportImportType = single）只写入参数 report_id 的单据。结果以 success / errorMessage 回传。
 */
public class ReportImportDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ReportImportDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> customParams = JSON.parseObject(String.valueOf(params.get("customParams")));
        List<String> urls = JSON.parseArray(String.valueOf(params.get("reportFileUrl")), String.class);
        boolean single = ReportImportTypeEnum.IMPORT_SINGLE.getCode().equals(customParams.get("reportImportType"));
        Object onlyReportId = customParams.get("report_id");
        List<String> errors = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (String url : urls) {
            // Each URL is opened as a local file path. Try-with-resources closes both the workbook
            // and the stream, even when a sheet fails.
            try (InputStream in = new FileInputStream(url); Workbook workbook = WorkbookFactory.create(in)) {
                for (Sheet sheet : workbook) {
                    DynamicObject report = report(sheet.getSheetName());
                    // && binds tighter than ||, so a sheet is refused when no report has its name,
                    // or, in single mode, when the report is not report_id. Both ids are compared
                    // as text, so a Long pk 1001 matches a report_id of "1001".
                    if (report == null || single && !Objects.equals(String.valueOf(report.getPkValue()), String.valueOf(onlyReportId))) {
                        errors.add(String.format(ResManager.loadKDString("工作表【%s】没有对应的计划编制单。", "ReportImportDataTask_0", "tmc-fpm-business"), sheet.getSheetName()));
                    } else if (!ReportProcessStatus.SAVE.getVal().equals(report.getString("billstatus"))) {
                        errors.add(String.format(ResManager.loadKDString("计划编制单【%s】非暂存状态，不能引入数据。", "ReportImportDataTask_1", "tmc-fpm-business"), sheet.getSheetName()));
                    } else {
                        fill(report, sheet, errors);
                        // The report is collected even if fill recorded row errors. Those errors
                        // block the save below, so a half-filled report is never stored.
                        changed.add(report);
                    }
                }
            } catch (IOException | RuntimeException e) {
                logger.error(e.getMessage(), e);
                errors.add(String.format(ResManager.loadKDString("文件不能读取：%s", "ReportImportDataTask_2", "tmc-fpm-business"), e.getMessage()));
            }
        }
        // All or nothing: any error from any file means no report is saved. With no errors and
        // nothing changed, the task reports success without saving.
        if (errors.isEmpty() && !changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", errors.isEmpty());
        // Messages are joined with a space, giving an empty string on success.
        result.put("errorMessage", String.join(" ", errors));
        feedbackCustomdata(result);
    }

    /**
     * Reads only ids by bill number, then loads the first match in full. Returns null when no
     * report has that number.
     */
    private DynamicObject report(String billNo) {
        DynamicObject[] reports = BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[] {new QFilter("billno", "=", billNo)});
        return reports.length == 0 ? null : BusinessDataServiceHelper.loadSingle(reports[0].getPkValue(), "fpm_report");
    }

    private void fill(DynamicObject report, Sheet sheet, List<String> errors) {
        // DataFormatter returns a cell's text as displayed, and an empty string for a missing
        // cell, so absent columns compare as "".
        DataFormatter text = new DataFormatter();
        for (Row row : sheet) {
            // Row 0 is the template header.
            if (row.getRowNum() == 0) {
                continue;
            }
            Map<String, String> numbers = new HashMap<>();
            // Keys are dimension numbers, and each value is the trimmed text of that dimension's
            // column.
            ReportPlanFormsExportImpl.DIM_COLS.forEach((dim, col) -> numbers.put(dim, text.formatCellValue(row.getCell(col)).trim()));
            Cell amountCell = row.getCell(ReportPlanFormsExportImpl.COL_AMOUNT);
            // An entry row matches when, for every dimension field, the member number on the row
            // equals the cell text, with an unset field matching "". The first match wins. When
            // nothing matches, newData appends a row, so later sheet rows with the same numbers
            // reuse it.
            DynamicObject data = report.getDynamicObjectCollection("maindimentry").stream()
                    .filter(d -> ReportPlanFormsExportImpl.DIM_FIELDS.entrySet().stream().allMatch(field -> numbers.get(field.getKey())
                            .equals(d.getDynamicObject(field.getValue()) == null ? "" : d.getDynamicObject(field.getValue()).getString("number"))))
                    .findFirst().orElseGet(() -> newData(report, numbers));
            // A row with no subject, or with a code not found in the system, is reported and
            // skipped.
            if (data == null) {
                errors.add(String.format(ResManager.loadKDString("【%1$s】第%2$s行的维度成员不在单据的体系中。", "ReportImportDataTask_3", "tmc-fpm-business"),
                        sheet.getSheetName(), row.getRowNum() + 1));
                continue;
            }
            try {
                // Thousands separators are dropped, so "1,250.50" becomes 1250.50. A blank amount
                // writes zero over any existing value.
                String amount = text.formatCellValue(amountCell).trim().replace(",", "");
                data.set("planamt", amount.isEmpty() ? BigDecimal.ZERO : new BigDecimal(amount));
            } catch (NumberFormatException e) {
                errors.add(String.format(ResManager.loadKDString("【%1$s】第%2$s行的计划额度不是数字。", "ReportImportDataTask_4", "tmc-fpm-business"),
                        sheet.getSheetName(), row.getRowNum() + 1));
            }
        }
        // Set on every report that passes the checks, even if the sheet had no data rows.
        report.set("initflag", true);
    }

    /** A new data row of the members named (by number) in the report's system; null when one is not there or no subject is named. */
    private DynamicObject newData(DynamicObject report, Map<String, String> numbers) {
        // The subject code is required; without it no row is created.
        if (numbers.get(DimensionType.SUBJECTS.getNumber()).isEmpty()) {
            return null;
        }
        Map<String, DynamicObject> members = new HashMap<>();
        // Every non-empty code must resolve to a member. The first failure returns null before
        // addNew, so a partial row is never appended.
        for (Map.Entry<String, String> number : numbers.entrySet()) {
            if (number.getValue().isEmpty()) {
                continue;
            }
            // Looks up a member of the report's own system by dimension type and number, with one
            // query per non-empty code. The first match is used.
            DynamicObject[] found = BusinessDataServiceHelper.load("fpm_member", "id", new QFilter[] {new QFilter("bodysystem", "=", report.getDynamicObject("bodysys").getPkValue()),
                    new QFilter("dimtype", "=", number.getKey()), new QFilter("number", "=", number.getValue())});
            if (found.length == 0) {
                return null;
            }
            members.put(number.getKey(), found[0]);
        }
        // Appending to the report's collection lets later rows in fill() find this row as a match.
        DynamicObject data = report.getDynamicObjectCollection("maindimentry").addNew();
        // Dimensions with an empty code stay unset on the new row.
        members.forEach((dim, member) -> data.set(ReportPlanFormsExportImpl.DIM_FIELDS.get(dim), member));
        return data;
    }
}
