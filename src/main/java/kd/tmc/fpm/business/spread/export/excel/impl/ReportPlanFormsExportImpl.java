/*
 * Exports plan reports as fill-in sheets: one sheet per report, in bill number order, with the
 * member numbers of the four main dimensions and the plan amount in fixed columns. fillWorkbook
 * first writes each stored data entry, remembering its members by dimension number. combinations
 * then builds the template's grid of typed-in leaf members, and any combination matching no stored
 * entry is appended with a zero amount. DIM_FIELDS links a dimension number to its entry field and
 * DIM_COLS to its column; write and sameMembers both work from these maps, so the two must cover
 * the same dimensions.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;

/**
 * 计划编制单引出：每张单据一个工作表（以单据编号命名），表头为科目编码、科目、币种编码、计划额度、往来单位编码、结算方式编码，
 * 每个数据分录一行，其后是模板主维度成员（不含小计与公式科目）的每个尚无数据分录的组合一行。
 * 引入数据（ReportImportDataTask）按同样的格式读回。
 */
public class ReportPlanFormsExportImpl extends AbsReportFormsExportExcel {
    /**
     * Column 1 holds the subject name beside its number and belongs to no dimension, which is why
     * currency starts at 2.
     */
    public static final int COL_SUBJECT = 0;
    public static final int COL_CURRENCY = 2;
    public static final int COL_AMOUNT = 3;
    public static final int COL_COMPANY = 4;
    public static final int COL_SETTLETYPE = 5;
    /** The data entry's field of each main dimension, by dimension number, and the column of its member number. */
    public static final Map<String, String> DIM_FIELDS = new LinkedHashMap<>();
    /**
     * write only reads each entry's own column, so the HashMap's iteration order does not change
     * the output.
     */
    public static final Map<String, Integer> DIM_COLS = new HashMap<>();

    static {
        DIM_FIELDS.put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
        DIM_FIELDS.put(DimensionType.CURRENCY.getNumber(), "currencymem");
        DIM_FIELDS.put(DimensionType.COMPANY.getNumber(), "companymem");
        DIM_FIELDS.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
        DIM_COLS.put(DimensionType.SUBJECTS.getNumber(), COL_SUBJECT);
        DIM_COLS.put(DimensionType.CURRENCY.getNumber(), COL_CURRENCY);
        DIM_COLS.put(DimensionType.COMPANY.getNumber(), COL_COMPANY);
        DIM_COLS.put(DimensionType.SETTLEMENT_TYPE.getNumber(), COL_SETTLETYPE);
    }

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
        // Only the fields read below are loaded: the template, its backup copy, and the members
        // and plan amount of each data entry.
        String fields = "id,billno,template,templatebak,maindimentry.subjectmem,maindimentry.currencymem,maindimentry.companymem,"
                + "maindimentry.settletypemem,maindimentry.planamt";
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", fields, new QFilter[] {new QFilter("id", "in", reportIds)})) {
            reports.add(report);
        }
        if (reports.isEmpty()) {
            return ResManager.loadKDString("没有可引出的计划编制单。", "ReportPlanFormsExportImpl_0", "tmc-fpm-business");
        }
        // Sorting by bill number makes the sheet order independent of load order.
        reports.sort(Comparator.comparing(report -> report.getString("billno")));
        for (DynamicObject report : reports) {
            Sheet sheet = workbook.createSheet(report.getString("billno"));
            Row header = sheet.createRow(0);
            header.createCell(COL_SUBJECT).setCellValue(ResManager.loadKDString("科目编码", "ReportPlanFormsExportImpl_1", "tmc-fpm-business"));
            header.createCell(COL_SUBJECT + 1).setCellValue(ResManager.loadKDString("科目", "ReportPlanFormsExportImpl_2", "tmc-fpm-business"));
            header.createCell(COL_CURRENCY).setCellValue(ResManager.loadKDString("币种编码", "ReportPlanFormsExportImpl_3", "tmc-fpm-business"));
            header.createCell(COL_AMOUNT).setCellValue(ResManager.loadKDString("计划额度", "ReportPlanFormsExportImpl_4", "tmc-fpm-business"));
            header.createCell(COL_COMPANY).setCellValue(ResManager.loadKDString("往来单位编码", "ReportPlanFormsExportImpl_5", "tmc-fpm-business"));
            header.createCell(COL_SETTLETYPE).setCellValue(ResManager.loadKDString("结算方式编码", "ReportPlanFormsExportImpl_6", "tmc-fpm-business"));
            int at = 1;
            // Member ids of each stored entry, compared later so a template combination already
            // present is not written a second time.
            List<Map<String, Object>> stored = new ArrayList<>();
            for (DynamicObject data : report.getDynamicObjectCollection("maindimentry")) {
                Map<String, Object> members = new HashMap<>();
                // An entry with no member for a dimension stores null for it; sameMembers treats
                // two such nulls as equal.
                DIM_FIELDS.forEach((dim, field) -> members.put(dim, data.getDynamicObject(field) == null ? null : data.getDynamicObject(field).getPkValue()));
                stored.add(members);
                write(sheet.createRow(at++), members, data.getBigDecimal("planamt"));
            }
            // Missing combinations follow all stored entries, in the order combinations produces
            // them.
            for (Map<String, Object> members : combinations(report)) {
                if (stored.stream().noneMatch(row -> sameMembers(row, members))) {
                    write(sheet.createRow(at++), members, null);
                }
            }
        }
        return null;
    }

    private static void write(Row row, Map<String, Object> members, BigDecimal amount) {
        for (Map.Entry<String, Integer> col : DIM_COLS.entrySet()) {
            // Members are loaded one by one by id; a null id, or one that does not load, gives an
            // empty number cell.
            DynamicObject member = members.get(col.getKey()) == null ? null : BusinessDataServiceHelper.loadSingle(members.get(col.getKey()), "fpm_member");
            row.createCell(col.getValue()).setCellValue(member == null ? "" : member.getString("number"));
            // The subject is the only dimension that also writes its name, into the column after
            // its number.
            if (col.getValue() == COL_SUBJECT) {
                row.createCell(COL_SUBJECT + 1).setCellValue(member == null ? "" : member.getString("name"));
            }
        }
        // A null amount, as passed for appended combinations, is written as 0.
        row.createCell(COL_AMOUNT).setCellValue(amount == null ? 0d : amount.doubleValue());
    }

    private static boolean sameMembers(Map<String, Object> a, Map<String, Object> b) {
        // Values are compared as strings, so ids of different numeric types still match and null
        // matches null as "null".
        return DIM_FIELDS.keySet().stream().allMatch(dim -> Objects.equals(String.valueOf(a.get(dim)), String.valueOf(b.get(dim))));
    }

    /** Each combination of the template's main-dimension members that is typed in: no sums, no formula subjects. */
    private static List<Map<String, Object>> combinations(DynamicObject report) {
        // The template backup, when set, is used in preference to the template itself.
        DynamicObject templateDy = report.getDynamicObject("templatebak") != null ? report.getDynamicObject("templatebak") : report.getDynamicObject("template");
        List<Map<String, Object>> combos = new ArrayList<>();
        if (templateDy == null) {
            return combos;
        }
        ReportTemplate template = new TemplateRepository().load((Long) templateDy.getPkValue());
        // Subjects whose account setting has the FORMULA input type are kept out of the grid.
        Set<Long> formulas = template.getAccountSettings().stream().filter(setting -> setting.getInputType() == ReportInputType.FORMULA)
                .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
        // The product starts from one empty map, so the first dimension turns it into one map per
        // leaf.
        combos.add(new HashMap<>());
        for (TemplateDim dim : template.getAllTemplateDim()) {
            // Dimensions outside DIM_FIELDS, or without a member scope, do not multiply the grid.
            if (!DIM_FIELDS.containsKey(dim.getDimensionNumber()) || dim.getMemberScope().isEmpty()) {
                continue;
            }
            List<Object> leaves = new ArrayList<>();
            DynamicObject[] members = BusinessDataServiceHelper.load("fpm_member", "id,parent", new QFilter[] {new QFilter("id", "in", dim.getMemberScope())});
            for (DynamicObject member : members) {
                // A member counts as a sum when another member in the same scope names it as
                // parent; parents outside the scope are not seen, so a member whose children are
                // all out of scope is kept as a leaf.
                boolean sum = Arrays.stream(members).anyMatch(other -> other.getDynamicObject("parent") != null
                        && Objects.equals(other.getDynamicObject("parent").getPkValue(), member.getPkValue()));
                if (!sum && !formulas.contains(member.getPkValue())) {
                    leaves.add(member.getPkValue());
                }
            }
            // Cartesian step: 2 subject leaves times 3 currency leaves gives 6 maps; a dimension
            // with no leaves empties the whole grid.
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> combo : combos) {
                for (Object leaf : leaves) {
                    Map<String, Object> more = new HashMap<>(combo);
                    more.put(dim.getDimensionNumber(), leaf);
                    next.add(more);
                }
            }
            combos = next;
        }
        // If no dimension took part, the lone empty map would produce a blank row, so an empty
        // list is returned instead.
        return combos.size() == 1 && combos.get(0).isEmpty() ? new ArrayList<>() : combos;
    }
}
