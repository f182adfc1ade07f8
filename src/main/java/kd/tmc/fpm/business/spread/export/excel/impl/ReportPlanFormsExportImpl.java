package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划编制单引出：每张单据一个工作表（以单据编号命名），表头为科目编码、科目、币种编码、计划额度，每个数据分录一行。
 * 引入数据（ReportImportDataTask）按同样的格式读回。
 */
public class ReportPlanFormsExportImpl extends AbsReportFormsExportExcel {
    public static final int COL_SUBJECT = 0;
    public static final int COL_CURRENCY = 2;
    public static final int COL_AMOUNT = 3;

    private final Set<Long> reportIds;

    public ReportPlanFormsExportImpl(Set<Long> reportIds) {
        this.reportIds = reportIds;
    }

    @Override
    protected String getFileName() {
        return "fpm_report";
    }

    @Override
    protected String fillWorkbook(Workbook workbook) {
        List<DynamicObject> reports = new ArrayList<>();
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[] {new QFilter("id", "in", reportIds)})) {
            reports.add(report);
        }
        if (reports.isEmpty()) {
            return ResManager.loadKDString("没有可引出的计划编制单。", "ReportPlanFormsExportImpl_0", "tmc-fpm-business");
        }
        reports.sort(Comparator.comparing(report -> report.getString("billno")));
        for (DynamicObject report : reports) {
            Sheet sheet = workbook.createSheet(report.getString("billno"));
            Row header = sheet.createRow(0);
            header.createCell(COL_SUBJECT).setCellValue(ResManager.loadKDString("科目编码", "ReportPlanFormsExportImpl_1", "tmc-fpm-business"));
            header.createCell(COL_SUBJECT + 1).setCellValue(ResManager.loadKDString("科目", "ReportPlanFormsExportImpl_2", "tmc-fpm-business"));
            header.createCell(COL_CURRENCY).setCellValue(ResManager.loadKDString("币种编码", "ReportPlanFormsExportImpl_3", "tmc-fpm-business"));
            header.createCell(COL_AMOUNT).setCellValue(ResManager.loadKDString("计划额度", "ReportPlanFormsExportImpl_4", "tmc-fpm-business"));
            int at = 1;
            for (DynamicObject data : report.getDynamicObjectCollection("maindimentry")) {
                Row row = sheet.createRow(at++);
                DynamicObject subject = data.getDynamicObject("subjectmem");
                DynamicObject currency = data.getDynamicObject("currencymem");
                row.createCell(COL_SUBJECT).setCellValue(subject == null ? "" : subject.getString("number"));
                row.createCell(COL_SUBJECT + 1).setCellValue(subject == null ? "" : subject.getString("name"));
                row.createCell(COL_CURRENCY).setCellValue(currency == null ? "" : currency.getString("number"));
                row.createCell(COL_AMOUNT).setCellValue(data.getBigDecimal("planamt") == null ? 0d : data.getBigDecimal("planamt").doubleValue());
            }
        }
        return null;
    }
}
