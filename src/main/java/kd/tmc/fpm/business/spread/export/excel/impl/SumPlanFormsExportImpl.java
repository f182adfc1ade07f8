/*
 * Exports summary plans: each id that loads is read in full through EvaluateAmtRepository, and the
 * plans are written in bill number order. Each plan gets a data sheet built from its summed report
 * data, filtered by onPage against its page members, with an approved amount column only when its
 * SumPlanHeader asks for it. Each analysis header attached to the plan is then given its template
 * id and turned into a MULTI analysis book, written to a sheet of its own by
 * AbsAnalysisFormsExportImpl.write. The three maps passed in are all keyed by sum plan id.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.EvaluateAmtRepository;

/**
 * 汇总编制单引出：每张汇总单一个工作表（以单据编号命名），为所选表页（页面维成员）上的汇总数据行：科目编码、科目、
 * 币种编码、汇总计划额度，汇总参数要求显示核定数时再加核定金额；挂接的每个分析模板再一个工作表（单据编号-模板编码）
 */
public class SumPlanFormsExportImpl extends AbsReportFormsExportExcel {
    private final Set<Long> sumPlanIds;
    private final Map<Long, SumPlanHeader> headerMap;
    /**
     * Per sum plan, the attached analysis headers keyed by analysis template id.
     */
    private final Map<Long, Map<Long, AnalysisHeader>> analysisHeaderMap;
    /**
     * Per sum plan, the chosen page dimension member ids; an absent or empty list means every row
     * is exported.
     */
    private final Map<Long, List<Long>> pageDimMemberIdMap;
    /**
     * One repository instance serves every load of this export.
     */
    private final EvaluateAmtRepository repository = new EvaluateAmtRepository();

    public SumPlanFormsExportImpl(Set<Long> sumPlanIds, Map<Long, SumPlanHeader> headerMap,
                                  Map<Long, Map<Long, AnalysisHeader>> analysisHeaderMap, Map<Long, List<Long>> pageDimMemberIdMap) {
        this.sumPlanIds = sumPlanIds;
        this.headerMap = headerMap;
        this.analysisHeaderMap = analysisHeaderMap;
        this.pageDimMemberIdMap = pageDimMemberIdMap;
    }

    @Override
    protected String getFileName() {
        return "fpm_reportplansum";
    }

    @Override
    protected String fillWorkbook(Workbook workbook) {
        List<DynamicObject> sumPlans = new ArrayList<>();
        // Only the ids are queried here; the full plan is then loaded through the repository.
        for (DynamicObject found : BusinessDataServiceHelper.load("fpm_reportplansum", "id", new QFilter[] {new QFilter("id", "in", sumPlanIds)})) {
            sumPlans.add(repository.loadSumPlan((Long) found.getPkValue()));
        }
        if (sumPlans.isEmpty()) {
            return ResManager.loadKDString("没有可引出的汇总编制单。", "SumPlanFormsExportImpl_0", "tmc-fpm-business");
        }
        sumPlans.sort(Comparator.comparing(sumPlan -> sumPlan.getString("billno")));
        for (DynamicObject sumPlan : sumPlans) {
            Long id = (Long) sumPlan.getPkValue();
            SumPlanHeader header = headerMap.get(id);
            // Approved amounts show only when a header exists and its flag is TRUE; a null flag
            // counts as off.
            boolean showApproved = header != null && Boolean.TRUE.equals(header.getShowApprovedAmt());
            // Approved records are matched to rows by report data id below.
            List<ApprovedAmountAmtInfo> approved = repository.loadRecord(id).getAmountAmtInfoList();
            List<Long> pageMembers = pageDimMemberIdMap.get(id);
            Sheet sheet = workbook.createSheet(sumPlan.getString("billno"));
            Row title = sheet.createRow(0);
            title.createCell(0).setCellValue(ResManager.loadKDString("科目编码", "SumPlanFormsExportImpl_1", "tmc-fpm-business"));
            title.createCell(1).setCellValue(ResManager.loadKDString("科目", "SumPlanFormsExportImpl_2", "tmc-fpm-business"));
            title.createCell(2).setCellValue(ResManager.loadKDString("币种编码", "SumPlanFormsExportImpl_3", "tmc-fpm-business"));
            title.createCell(3).setCellValue(ResManager.loadKDString("汇总计划额度", "SumPlanFormsExportImpl_4", "tmc-fpm-business"));
            if (showApproved) {
                title.createCell(4).setCellValue(ResManager.loadKDString("核定金额", "SumPlanFormsExportImpl_5", "tmc-fpm-business"));
            }
            int at = 1;
            // The row counter advances only for rows that pass onPage, so filtered rows leave no
            // gaps.
            for (ReportData data : repository.loadSumReport(sumPlan).getReportDataList()) {
                if (!onPage(data, pageMembers)) {
                    continue;
                }
                Row row = sheet.createRow(at++);
                DynamicObject subject = member(data, DimensionType.SUBJECTS);
                DynamicObject currency = member(data, DimensionType.CURRENCY);
                row.createCell(0).setCellValue(subject == null ? "" : subject.getString("number"));
                row.createCell(1).setCellValue(subject == null ? "" : subject.getString("name"));
                row.createCell(2).setCellValue(currency == null ? "" : currency.getString("number"));
                row.createCell(3).setCellValue(data.getPlanAmt() == null ? 0d : data.getPlanAmt().doubleValue());
                if (showApproved) {
                    // The first non-null approved amount for this row's data id is used; without
                    // one the plan amount is shown, and a null result is written as 0.
                    BigDecimal amount = approved.stream().filter(info -> Objects.equals(info.getReportDataId(), data.getId()))
                            .map(ApprovedAmountAmtInfo::getApprovedAmt).filter(Objects::nonNull).findFirst().orElse(data.getPlanAmt());
                    row.createCell(4).setCellValue(amount == null ? 0d : amount.doubleValue());
                }
            }
            // each attached analysis template gets its own worksheet with the sheet its card shows
            Map<Long, AnalysisHeader> analyses = analysisHeaderMap.get(id);
            // A plan with no analysis entry iterates an empty set and gets no extra sheets.
            for (Map.Entry<Long, AnalysisHeader> analysis : analyses == null ? new java.util.HashMap<Long, AnalysisHeader>().entrySet() : analyses.entrySet()) {
                DynamicObject template = BusinessDataServiceHelper.loadSingle(analysis.getKey(), "fpm_template");
                // The template id is stored on the passed header itself before the book is built
                // from it.
                analysis.getValue().setAnalysisTemplateId(analysis.getKey());
                // The sheet is named bill number, a dash, then the template number, or the
                // template id when the template does not load.
                AbsAnalysisFormsExportImpl.write(workbook.createSheet(sumPlan.getString("billno") + "-" + (template == null ? analysis.getKey() : template.getString("number"))),
                        AnalysisReportManageController.analysisBook(AnalysisReportType.MULTI, analysis.getValue()));
            }
        }
        return null;
    }

    /** A row is on the page when each of its members that is a page member's dimension matches one of the page members. */
    private static boolean onPage(ReportData data, List<Long> pageMembers) {
        // Without page members every row is on the page.
        if (pageMembers == null || pageMembers.isEmpty()) {
            return true;
        }
        Object currency = data.getDimValByDimType(DimensionType.CURRENCY, null);
        DynamicObject member = currency == null ? null : BusinessDataServiceHelper.loadSingle(currency, "fpm_member");
        // Only currency is checked: a row is filtered only when some page member has dimtype
        // Currency, and then the id of the row's currency member must be among the page members.
        boolean currencyOnPage = pageMembers.stream().map(id -> BusinessDataServiceHelper.loadSingle(id, "fpm_member"))
                .anyMatch(page -> page != null && "Currency".equals(page.getString("dimtype")));
        // Example: with currency member 7 among the page members, a row whose currency is 7 stays,
        // and a row with another or no currency is dropped.
        return !currencyOnPage || member != null && pageMembers.contains((Long) member.getPkValue());
    }

    private static DynamicObject member(ReportData data, DimensionType type) {
        Object id = data.getDimValByDimType(type, null);
        // Null when the row has no value for that dimension, which leaves the matching cells
        // empty.
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "fpm_member");
    }
}
