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
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;

/**
 * 引入数据：读上传的 Excel（引出模板的格式：工作表名为单据编号，每行科目编码、科目、币种编码、计划额度），把金额写入暂存单据中科目与币种相同的数据行。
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
            try (InputStream in = new FileInputStream(url); Workbook workbook = WorkbookFactory.create(in)) {
                for (Sheet sheet : workbook) {
                    DynamicObject report = report(sheet.getSheetName());
                    if (report == null || single && !Objects.equals(String.valueOf(report.getPkValue()), String.valueOf(onlyReportId))) {
                        errors.add(String.format(ResManager.loadKDString("工作表【%s】没有对应的计划编制单。", "ReportImportDataTask_0", "tmc-fpm-business"), sheet.getSheetName()));
                    } else if (!ReportProcessStatus.SAVE.getVal().equals(report.getString("billstatus"))) {
                        errors.add(String.format(ResManager.loadKDString("计划编制单【%s】非暂存状态，不能引入数据。", "ReportImportDataTask_1", "tmc-fpm-business"), sheet.getSheetName()));
                    } else {
                        fill(report, sheet, errors);
                        changed.add(report);
                    }
                }
            } catch (IOException | RuntimeException e) {
                logger.error(e.getMessage(), e);
                errors.add(String.format(ResManager.loadKDString("文件不能读取：%s", "ReportImportDataTask_2", "tmc-fpm-business"), e.getMessage()));
            }
        }
        if (errors.isEmpty() && !changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", errors.isEmpty());
        result.put("errorMessage", String.join(" ", errors));
        feedbackCustomdata(result);
    }

    private DynamicObject report(String billNo) {
        DynamicObject[] reports = BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[] {new QFilter("billno", "=", billNo)});
        return reports.length == 0 ? null : reports[0];
    }

    private void fill(DynamicObject report, Sheet sheet, List<String> errors) {
        DataFormatter text = new DataFormatter();
        for (Row row : sheet) {
            if (row.getRowNum() == 0) {
                continue;
            }
            String subject = text.formatCellValue(row.getCell(ReportPlanFormsExportImpl.COL_SUBJECT)).trim();
            String currency = text.formatCellValue(row.getCell(ReportPlanFormsExportImpl.COL_CURRENCY)).trim();
            Cell amountCell = row.getCell(ReportPlanFormsExportImpl.COL_AMOUNT);
            DynamicObject data = report.getDynamicObjectCollection("maindimentry").stream()
                    .filter(d -> subject.equals(d.getDynamicObject("subjectmem") == null ? "" : d.getDynamicObject("subjectmem").getString("number")))
                    .filter(d -> currency.equals(d.getDynamicObject("currencymem") == null ? "" : d.getDynamicObject("currencymem").getString("number")))
                    .findFirst().orElse(null);
            if (data == null) {
                errors.add(String.format(ResManager.loadKDString("【%1$s】第%2$s行的科目与币种不在单据中。", "ReportImportDataTask_3", "tmc-fpm-business"),
                        sheet.getSheetName(), row.getRowNum() + 1));
                continue;
            }
            try {
                String amount = text.formatCellValue(amountCell).trim().replace(",", "");
                data.set("planamt", amount.isEmpty() ? BigDecimal.ZERO : new BigDecimal(amount));
            } catch (NumberFormatException e) {
                errors.add(String.format(ResManager.loadKDString("【%1$s】第%2$s行的计划额度不是数字。", "ReportImportDataTask_4", "tmc-fpm-business"),
                        sheet.getSheetName(), row.getRowNum() + 1));
            }
        }
        report.set("initflag", true);
    }
}
