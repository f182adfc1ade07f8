package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 分析报表的控制器：按表头从计划编制（fpm_report 的主维度分录 maindimentry）取计划、预占与执行金额，
 * 按编报主体、计划科目（区分原币时再按币种）汇总成一页表格交给界面
 */
public class AnalysisReportManageController implements IAnalysisReportManageController {

    private static final Log logger = LogFactory.getLog(AnalysisReportManageController.class);

    private final IAnalysisReportManageView view;

    public AnalysisReportManageController(IAnalysisReportManageView view) {
        this.view = view;
    }

    @Override
    public void loadAnalysisReport(AnalysisReportType type, AnalysisHeader header) {
        if (header.getExchangeRateDate() == null) {
            header.setExchangeRateDate(new Date());
        }
        view.refreshBook(analysisBook(type, header));
    }

    /** The sheet of the analysis of the given type for the header (also what its export writes). */
    public static Book analysisBook(AnalysisReportType type, AnalysisHeader header) {
        return buildBook(type, header, loadReports(header));
    }

    @Override
    public void loadSumPlanSubReport(AnalysisHeader header) {
        loadAnalysisReport(AnalysisReportType.MULTI, header);
    }

    @Override
    public void loadAnalysisTemplate(Long templateId) {
        ReportTemplate template = new TemplateRepository().load(templateId);
        view.initAnalysisTpl(template);
    }

    @Override
    public void loadSumPlanAnalysisReport(Long templateId, AnalysisHeader header) {
        header.setAnalysisTemplateId(templateId);
        loadAnalysisReport(AnalysisReportType.MULTI, header);
    }

    /** The report plans of the header's system, report types, periods, orgs and statuses. */
    private static DynamicObject[] loadReports(AnalysisHeader header) {
        QFilter filter = new QFilter("bodysys", "=", header.getBodySystemId());
        List<Long> reportTypes = new ArrayList<>(header.getReportTypeIdList());
        if (header.getReportTypeId() != null) {
            reportTypes.add(header.getReportTypeId());
        }
        if (!reportTypes.isEmpty()) {
            filter.and("reporttype", "in", reportTypes);
        }
        andIn(filter, "reportperiod", header.getPeriodId());
        andIn(filter, "reportorg", header.getOrg());
        if (header.getBillStateList() != null && !header.getBillStateList().isEmpty()) {
            List<String> states = new ArrayList<>();
            for (BillState state : header.getBillStateList()) {
                states.add(state.getNumber());
            }
            filter.and("billstatus", "in", states);
        }
        if (header.getReportStatusList() != null && !header.getReportStatusList().isEmpty()) {
            List<String> states = new ArrayList<>();
            for (ReportStatus status : header.getReportStatusList()) {
                states.add(status.getVal());
            }
            filter.and("planstatus", "in", states);
        }
        return BusinessDataServiceHelper.load("fpm_report", "id,reportorg,reportperiod,maindimentry", new QFilter[]{filter});
    }

    private static void andIn(QFilter filter, String field, Collection<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            filter.and(field, "in", ids);
        }
    }

    private static boolean accepts(Collection<Long> ids, DynamicObject member) {
        return ids == null || ids.isEmpty() || (member != null && ids.contains(member.getLong("id")));
    }

    private static Book buildBook(AnalysisReportType type, AnalysisHeader header, DynamicObject[] reports) {
        String[] amountFields = amountFields(type);
        Map<String, Object[]> rows = new LinkedHashMap<>(16);
        for (DynamicObject report : reports) {
            DynamicObject org = report.getDynamicObject("reportorg");
            for (DynamicObject entry : report.getDynamicObjectCollection("maindimentry")) {
                DynamicObject subject = entry.getDynamicObject("subjectmem");
                DynamicObject currency = entry.getDynamicObject("currencymem");
                if (!accepts(header.getSubjects(), subject) || !accepts(header.getCurrency(), currency)
                        || !accepts(header.getCompany(), entry.getDynamicObject("companymem"))
                        || !accepts(header.getSettlementMethod(), entry.getDynamicObject("settletypemem"))) {
                    continue;
                }
                String currencyName = header.isDisplaycurrency() && currency != null ? currency.getString("name") : "";
                String key = name(org) + "|" + name(subject) + "|" + currencyName;
                Object[] row = rows.computeIfAbsent(key, k -> newRow(org, subject, currencyName, amountFields.length));
                for (int i = 0; i < amountFields.length; i++) {
                    BigDecimal amount = entry.getBigDecimal(amountFields[i]);
                    row[3 + i] = ((BigDecimal) row[3 + i]).add(amount == null ? BigDecimal.ZERO : amount);
                }
            }
        }
        Book book = new Book();
        Sheet sheet = book.getSheet();
        String[] titles = titles(type);
        for (int col = 0; col < titles.length; col++) {
            sheet.setCell(0, col, titles[col]);
        }
        BigDecimal divisor = divisor(header.getAmountUnit());
        int rowIndex = 1;
        for (Object[] row : rows.values()) {
            sheet.setCell(rowIndex, 0, row[0]);
            sheet.setCell(rowIndex, 1, row[1]);
            sheet.setCell(rowIndex, 2, row[2]);
            BigDecimal plan = (BigDecimal) row[3];
            for (int i = 0; i < amountFields.length; i++) {
                sheet.setCell(rowIndex, 3 + i, ((BigDecimal) row[3 + i]).divide(divisor, 2, RoundingMode.HALF_UP));
            }
            if (type == AnalysisReportType.PLANEXECANALYS) {
                BigDecimal used = ((BigDecimal) row[4]).add((BigDecimal) row[5]);
                sheet.setCell(rowIndex, 6, plan.subtract(used).divide(divisor, 2, RoundingMode.HALF_UP));
                sheet.setCell(rowIndex, 7, plan.signum() == 0 ? null
                        : ((BigDecimal) row[5]).multiply(BigDecimal.valueOf(100)).divide(plan, 2, RoundingMode.HALF_UP) + "%");
            } else if (type == AnalysisReportType.POSITION) {
                sheet.setCell(rowIndex, 5, plan.subtract((BigDecimal) row[4]).divide(divisor, 2, RoundingMode.HALF_UP));
            }
            rowIndex++;
        }
        logger.info("analysis " + type + ": " + rows.size() + " rows from " + reports.length + " reports");
        return book;
    }

    private static Object[] newRow(DynamicObject org, DynamicObject subject, String currencyName, int amounts) {
        Object[] row = new Object[3 + amounts];
        row[0] = name(org);
        row[1] = name(subject);
        row[2] = currencyName;
        for (int i = 0; i < amounts; i++) {
            row[3 + i] = BigDecimal.ZERO;
        }
        return row;
    }

    private static String name(DynamicObject member) {
        return member == null ? "" : member.getString("name");
    }

    private static String[] amountFields(AnalysisReportType type) {
        if (type == AnalysisReportType.PLANEXECANALYS) {
            return new String[]{"planamt", "lockamt", "realamt"};
        }
        if (type == AnalysisReportType.POSITION) {
            return new String[]{"planamt", "realamt"};
        }
        return new String[]{"planamt", "lockamt", "realamt"};
    }

    private static String[] titles(AnalysisReportType type) {
        String org = ResManager.loadKDString("编报主体", "AnalysisReportManageController_0", "tmc-fpm-business");
        String subject = ResManager.loadKDString("计划科目", "AnalysisReportManageController_1", "tmc-fpm-business");
        String currency = ResManager.loadKDString("币种", "AnalysisReportManageController_2", "tmc-fpm-business");
        String plan = ResManager.loadKDString("计划金额", "AnalysisReportManageController_3", "tmc-fpm-business");
        String lock = ResManager.loadKDString("预占金额", "AnalysisReportManageController_4", "tmc-fpm-business");
        String act = ResManager.loadKDString("执行金额", "AnalysisReportManageController_5", "tmc-fpm-business");
        if (type == AnalysisReportType.PLANEXECANALYS) {
            return new String[]{org, subject, currency, plan, lock, act,
                ResManager.loadKDString("可用余额", "AnalysisReportManageController_6", "tmc-fpm-business"),
                ResManager.loadKDString("执行率", "AnalysisReportManageController_7", "tmc-fpm-business")};
        }
        if (type == AnalysisReportType.POSITION) {
            return new String[]{org, subject, currency, plan, act,
                ResManager.loadKDString("头寸余额", "AnalysisReportManageController_8", "tmc-fpm-business")};
        }
        return new String[]{org, subject, currency, plan, lock, act};
    }

    /** Yuan per unit of the amount unit; the plan amounts are kept in yuan. */
    private static BigDecimal divisor(AmountUnit unit) {
        if (unit == null) {
            return BigDecimal.ONE;
        }
        switch (unit) {
            case THOUSAND:
                return new BigDecimal("1000");
            case TENTHOUSAND:
                return new BigDecimal("10000");
            case MILLION:
                return new BigDecimal("1000000");
            case HUNDREDMILLION:
                return new BigDecimal("100000000");
            default:
                return BigDecimal.ONE;
        }
    }
}
