/*
 * Builds one worksheet per execution bias analysis bill found among the given ids within the given
 * system, with one row per subject and currency summed over the bill's source reports.
 * fillWorkbook drives the work: for each bill it asks metrics for the columns to show, then
 * sumSourceData for the summed amounts. Those amount arrays are indexed by position in AMOUNTS,
 * and metrics returns types in that same order, so a type's value is read as
 * amounts[AMOUNTS.indexOf(type)]. The bias is plan minus actual whichever metrics are shown. When
 * no bill loads, the caller gets an error text instead of a workbook.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;

/**
 * 执行偏差分析单引出：每张分析单一个工作表（以单据编号命名），按来源单据（计划编制，或汇总计划的各原计划编制）
 * 的科目、币种列出所选度量（未选时为计划、预占、执行金额）以及偏差金额（计划 - 执行）与偏差率
 */
public class ExecBiasPlanFormsExportImpl extends AbsReportFormsExportExcel {

    /** The amounts a bias is shown for, in their column order. */
    private static final List<TemplateMetricType> AMOUNTS = Arrays.asList(TemplateMetricType.PLANAMT, TemplateMetricType.ACTMAT, TemplateMetricType.LOCKAMT);

    /**
     * Ids of the bills to export; only those whose bodysys is systemId are loaded.
     */
    private final Set<Long> billIds;
    private final Long systemId;
    /**
     * Metric choice for every bill; when non-null it takes precedence over each bill's own
     * SumPlanHeader.
     */
    private final MetricHeader metricHeader;
    /**
     * Per-bill headers keyed by analysis bill id; may be null, and a bill without an entry uses
     * metricHeader or the default metrics.
     */
    private final Map<Long, SumPlanHeader> sumPlanHeaderMap;

    public ExecBiasPlanFormsExportImpl(Set<Long> billIds, Long systemId, MetricHeader metricHeader, Map<Long, SumPlanHeader> sumPlanHeaderMap) {
        this.billIds = billIds;
        this.systemId = systemId;
        this.metricHeader = metricHeader;
        this.sumPlanHeaderMap = sumPlanHeaderMap;
    }

    @Override
    protected String getFileName() {
        return "fpm_execbiasanalys";
    }

    @Override
    protected String fillWorkbook(Workbook workbook) {
        // Restricting to bodysys keeps bills of other systems out even when their ids are passed
        // in.
        QFilter filter = new QFilter("id", "in", billIds).and("bodysys", "=", systemId);
        DynamicObject[] bills = BusinessDataServiceHelper.load("fpm_execbiasanalys", "id,billno,sourcebilltype,sourcebill", new QFilter[]{filter});
        // With no bill left there is nothing to write, so this message is returned and export
        // reports failure.
        if (bills.length == 0) {
            return ResManager.loadKDString("没有可引出的执行偏差分析单。", "ExecBiasPlanFormsExportImpl_0", "tmc-fpm-business");
        }
        for (DynamicObject bill : bills) {
            SumPlanHeader sumPlanHeader = sumPlanHeaderMap == null ? null : sumPlanHeaderMap.get(bill.getLong("id"));
            List<TemplateMetricType> metrics = metrics(sumPlanHeader);
            // The sheet is named after the bill number; row 0 holds subject, currency, the metric
            // columns, then bias and bias rate.
            Sheet sheet = workbook.createSheet(bill.getString("billno"));
            Row title = sheet.createRow(0);
            title.createCell(0).setCellValue(ResManager.loadKDString("科目", "ExecBiasPlanFormsExportImpl_1", "tmc-fpm-business"));
            title.createCell(1).setCellValue(ResManager.loadKDString("币种", "ExecBiasPlanFormsExportImpl_2", "tmc-fpm-business"));
            for (int i = 0; i < metrics.size(); i++) {
                title.createCell(2 + i).setCellValue(metrics.get(i).getName());
            }
            title.createCell(2 + metrics.size()).setCellValue(ResManager.loadKDString("偏差金额", "ExecBiasPlanFormsExportImpl_3", "tmc-fpm-business"));
            title.createCell(3 + metrics.size()).setCellValue(ResManager.loadKDString("偏差率", "ExecBiasPlanFormsExportImpl_4", "tmc-fpm-business"));
            int at = 1;
            // Data rows start at 1 under the title and follow the first-seen order of each
            // subject|currency key.
            for (Map.Entry<String, BigDecimal[]> line : sumSourceData(bill).entrySet()) {
                Row row = sheet.createRow(at++);
                // The -1 limit keeps an empty trailing currency part, so a key like "Cash|" still
                // yields two names.
                String[] names = line.getKey().split("\\|", -1);
                row.createCell(0).setCellValue(names[0]);
                row.createCell(1).setCellValue(names[1]);
                BigDecimal[] amounts = line.getValue();
                for (int i = 0; i < metrics.size(); i++) {
                    // metrics and AMOUNTS share an order, but metrics may hold fewer types, so
                    // each type's slot is looked up rather than using i.
                    row.createCell(2 + i).setCellValue(amounts[AMOUNTS.indexOf(metrics.get(i))].doubleValue());
                }
                // Plan and actual are read even when they are not shown as columns, since the bias
                // needs both.
                BigDecimal plan = amounts[AMOUNTS.indexOf(TemplateMetricType.PLANAMT)];
                BigDecimal bias = plan.subtract(amounts[AMOUNTS.indexOf(TemplateMetricType.ACTMAT)]);
                row.createCell(2 + metrics.size()).setCellValue(bias.doubleValue());
                // Rate is bias × 100 / plan to two places, half-up: plan 200 and actual 150 give
                // bias 50 and "25.00%"; a zero plan leaves the cell empty instead of dividing by
                // zero.
                row.createCell(3 + metrics.size()).setCellValue(plan.signum() == 0 ? ""
                        : bias.multiply(BigDecimal.valueOf(100)).divide(plan, 2, RoundingMode.HALF_UP) + "%");
            }
        }
        return null;
    }

    /** The chosen metrics by their preset type; all three when none is chosen. */
    private List<TemplateMetricType> metrics(SumPlanHeader sumPlanHeader) {
        // A non-null metricHeader wins over the bill's own header; with neither, memberIds is null
        // and the defaults apply.
        List<Long> memberIds = metricHeader != null ? metricHeader.getMetricMemberIds()
                : sumPlanHeader != null ? sumPlanHeader.getMetricMemberIds() : null;
        List<TemplateMetricType> metrics = new ArrayList<>(3);
        if (memberIds != null && !memberIds.isEmpty()) {
            // Each chosen member is mapped to its preset type; types outside AMOUNTS, and repeats,
            // are dropped.
            for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,metricpresettype", new QFilter[]{new QFilter("id", "in", memberIds)})) {
                TemplateMetricType type = TemplateMetricType.getByCode(member.getString("metricpresettype"));
                if (AMOUNTS.contains(type) && !metrics.contains(type)) {
                    metrics.add(type);
                }
            }
        }
        // Also reached when every chosen member has a type outside AMOUNTS, so each sheet has at
        // least one metric column.
        if (metrics.isEmpty()) {
            metrics.add(TemplateMetricType.PLANAMT);
            metrics.add(TemplateMetricType.LOCKAMT);
            metrics.add(TemplateMetricType.ACTMAT);
        }
        // Sorting by AMOUNTS index gives plan, actual, lock, so the defaults added as plan, lock,
        // actual end up in that order too.
        metrics.sort((a, b) -> AMOUNTS.indexOf(a) - AMOUNTS.indexOf(b));
        return metrics;
    }

    /** Subject|currency -> amounts by metric type, over the source report or the summary plan's original reports. */
    private Map<String, BigDecimal[]> sumSourceData(DynamicObject bill) {
        DynamicObject source = bill.getDynamicObject("sourcebill");
        List<Object> reportIds = new ArrayList<>();
        if (source != null) {
            // A summary plan source is expanded into its original reports, read from the
            // comma-separated originalreportids; blank items are skipped, so "1,,2" gives ids 1
            // and 2. Any other source type contributes its own id.
            if (SourceBillType.getStatusByVal(bill.getString("sourcebilltype")) == SourceBillType.SUMPLAN) {
                DynamicObject sumPlan = BusinessDataServiceHelper.loadSingle(source.getPkValue(), SourceBillType.SUMPLAN.getValue());
                String originalReportIds = sumPlan.getString("originalreportids");
                for (String id : (originalReportIds == null ? "" : originalReportIds).split(",")) {
                    if (!id.trim().isEmpty()) {
                        reportIds.add(Long.valueOf(id.trim()));
                    }
                }
            } else {
                reportIds.add(source.getPkValue());
            }
        }
        // LinkedHashMap keeps the rows in the order their keys are first met.
        Map<String, BigDecimal[]> lines = new LinkedHashMap<>(16);
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", "id,maindimentry", new QFilter[]{new QFilter("id", "in", reportIds)})) {
            for (DynamicObject data : report.getDynamicObjectCollection("maindimentry")) {
                DynamicObject subject = data.getDynamicObject("subjectmem");
                DynamicObject currency = data.getDynamicObject("currencymem");
                // A missing subject or currency becomes an empty name, so such entries are grouped
                // under the same key.
                String key = (subject == null ? "" : subject.getString("name")) + "|" + (currency == null ? "" : currency.getString("name"));
                BigDecimal[] amounts = lines.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                for (int i = 0; i < AMOUNTS.size(); i++) {
                    TemplateMetricType type = AMOUNTS.get(i);
                    // The actual amount is stored in realamt; the other two types are read from
                    // the field named by their code.
                    BigDecimal amount = data.getBigDecimal(type == TemplateMetricType.ACTMAT ? "realamt" : type.getCode());
                    // A null amount counts as zero, so every slot stays non-null for the bias
                    // arithmetic.
                    amounts[i] = amounts[i].add(amount == null ? BigDecimal.ZERO : amount);
                }
            }
        }
        return lines;
    }
}
