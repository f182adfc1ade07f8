/*
 * Offsets outflow plan rows against inflow plan rows of the lower report plans and saves the
 * resulting records. offset turns every report into row maps with rows and loads the rules that
 * apply with rules. For each rule entry it tries every out/in pair, checked by the subject sets
 * from subjects, by applies, and by the match scheme from scheme, which matches tests in both
 * directions. Amounts are reduced inside the shared row maps, so later pairs, entries and rules
 * see only what is left. Each match gives two fpm_innercancelrecord objects built by record and
 * one entry in a per-rule fpm_internaloffsetrecord. amounts and key read saved records back as
 * sums.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.enums.InternalCancelConfigFlowEnum;
import kd.tmc.fpm.common.enums.MatchRelationEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 内部抵消记录（fpm_innercancelrecord）：按体系内启用、适用于汇总计划编报类型与汇总编报主体的内部抵消规则，
 * 将下级编制单中本方流出科目的计划行与对方流入科目的计划行（同币种）配对，抵消两者中较小的金额，双方各记一条。
 * 行按规则分录的精确匹配方案逐行匹配；未启用精确匹配时，本方组织名称须等于对方行的往来单位名称。
 */
public class InnerCancelRecordRepository {

    private static final Log logger = LogFactory.getLog(InnerCancelRecordRepository.class);
    public static final String ENTITY = "fpm_innercancelrecord";
    /**
     * Pairs of dimension number and maindimentry field, read at indexes i and i + 1. DETAIL_DIMS
     * holds the detailentry fields in the same order.
     */
    private static final String[] MAIN_DIMS = {DimensionType.SUBJECTS.getNumber(), "subjectmem", DimensionType.CURRENCY.getNumber(), "currencymem",
        DimensionType.COMPANY.getNumber(), "companymem", DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem"};
    private static final String[] DETAIL_DIMS = {DimensionType.SUBJECTS.getNumber(), "d_subjects", DimensionType.CURRENCY.getNumber(), "d_currency",
        DimensionType.COMPANY.getNumber(), "d_company", DimensionType.SETTLEMENT_TYPE.getNumber(), "d_settletype"};

    /**
     * Makes the offset records of the summary plan from its lower reports (an amount offset once is not offset again),
     * and for each rule that offsets anything the offset record of its optional dimensions; the offset records made.
     */
    public List<DynamicObject> offset(DynamicObject sumPlan, List<DynamicObject> reports) {
        List<DynamicObject> records = new ArrayList<>();
        List<DynamicObject> ruleRecords = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        // The rows are built once and shared by all rules and entries, which is why an amount
        // offset once is not offset again.
        reports.forEach(report -> rows.addAll(rows(report)));
        for (DynamicObject rule : rules(sumPlan)) {
            DynamicObject ruleRecord = BusinessDataServiceHelper.newDynamicObject("fpm_internaloffsetrecord");
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                Set<Long> outSubjects = subjects(entry, InternalCancelConfigFlowEnum.OUT);
                Set<Long> inSubjects = subjects(entry, InternalCancelConfigFlowEnum.IN);
                List<AccurateMatchScheme.AccurateMatchSchemeEntry> scheme = scheme(entry);
                for (Map<String, Object> out : rows) {
                    for (Map<String, Object> in : rows) {
                        // A pair is skipped unless all of these hold: the out row's subject is
                        // among the entry's out subjects; the in row's subject is among its in
                        // subjects; the two orgs differ; the currencies are the same; the rule
                        // applies to both rows; the scheme matches in both directions.
                        if (!outSubjects.contains(id(out.get(DimensionType.SUBJECTS.getNumber())))
                                || !inSubjects.contains(id(in.get(DimensionType.SUBJECTS.getNumber())))
                                || Objects.equals(id(out.get(DimensionType.ORG.getNumber())), id(in.get(DimensionType.ORG.getNumber())))
                                || !Objects.equals(id(out.get(DimensionType.CURRENCY.getNumber())), id(in.get(DimensionType.CURRENCY.getNumber())))
                                || !applies(rule, out) || !applies(rule, in) || !matches(scheme, out, in) || !matches(scheme, in, out)) {
                            continue;
                        }
                        // Example: out 100 and in 60 offset 60. The out row keeps 40 and the in
                        // row 0, so that in row yields nothing for later pairs.
                        BigDecimal amount = ((BigDecimal) out.get("amount")).min((BigDecimal) in.get("amount"));
                        // A zero or negative minimum is skipped, so exhausted rows and rows with
                        // no amount produce no records.
                        if (amount.signum() <= 0) {
                            continue;
                        }
                        out.put("amount", ((BigDecimal) out.get("amount")).subtract(amount));
                        in.put("amount", ((BigDecimal) in.get("amount")).subtract(amount));
                        records.add(record(sumPlan, out, in, amount));
                        // Each offset gives one record from each side's point of view.
                        records.add(record(sumPlan, in, out, amount));
                        DynamicObject row = ruleRecord.getDynamicObjectCollection("entryentity").addNew();
                        // The out row's company member is stored with the offset amount.
                        row.set("entryotherdimid", out.get(DimensionType.COMPANY.getNumber()));
                        row.set("amount", amount);
                    }
                }
            }
            // A rule record is kept only when the rule offset something. It is then stamped with
            // the plan and rule numbers and gets a copy of the rule's optional dimension members.
            if (!ruleRecord.getDynamicObjectCollection("entryentity").isEmpty()) {
                ruleRecord.set("billno", sumPlan.getString("billno") + "-" + rule.getString("number"));
                ruleRecord.set("systemid", sumPlan.get("bodysys"));
                for (String field : new String[]{"applyoptionaldim", "applyoptionaldim1", "applyoptionaldim2"}) {
                    rule.getDynamicObjectCollection(field).forEach(member -> ruleRecord.getDynamicObjectCollection(field).addNew()
                            .set("fbasedataid", member.getDynamicObject("fbasedataid")));
                }
                ruleRecords.add(ruleRecord);
            }
        }
        // Both save calls run even when their arrays are empty.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(ruleRecords.toArray(new DynamicObject[0]));
        logger.info("internal offset of summary plan " + sumPlan.getPkValue() + ": " + records.size() + " records");
        return records;
    }

    /** Whether the rule applies to the row: its currency among the rule's currencies, its members among each optional dimension's, where the rule names them. */
    private static boolean applies(DynamicObject rule, Map<String, Object> row) {
        // A field with no members places no restriction.
        for (String field : new String[]{"applycurrency", "applyoptionaldim", "applyoptionaldim1", "applyoptionaldim2"}) {
            Set<Long> members = new HashSet<>();
            rule.getDynamicObjectCollection(field).forEach(member -> members.add(member.getLong("fbasedataid.id")));
            // Any value in the row can satisfy the field; the check does not look at one
            // particular dimension key. Values that are not DynamicObjects give a null id and
            // never match.
            if (!members.isEmpty() && row.values().stream().noneMatch(value -> members.contains(id(value)))) {
                return false;
            }
        }
        return true;
    }

    /** The offset amounts of the records the filter selects, by org (when asked; else ""), subject and currency member ids. */
    public static Map<String, BigDecimal> amounts(QFilter filter, boolean byOrg) {
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, "id,orgid,subject,currency,amount", new QFilter[]{filter})) {
            // When byOrg is false the org part is "", so all orgs sum under "|subject|currency".
            amounts.merge(key(byOrg ? record.getLong("orgid.id") : "", record.getLong("subject.id"), record.getLong("currency.id")),
                    record.getBigDecimal("amount"), BigDecimal::add);
        }
        return amounts;
    }

    public static String key(Object org, Object subject, Object currency) {
        // Example: key(5, 7, 9) gives "5|7|9". A null part becomes "null".
        return org + "|" + subject + "|" + currency;
    }

    /** The enabled rules of the plan's system that apply to its report type and report org. */
    private static List<DynamicObject> rules(DynamicObject sumPlan) {
        List<DynamicObject> rules = new ArrayList<>();
        // Rules are taken only when they are enabled ("1") and list the plan's report org among
        // their apply entries.
        QFilter filter = new QFilter("bodysys", "=", sumPlan.getLong("bodysys.id")).and("enable", "=", "1")
                .and("apply_entryentity.apply_reportorg", "=", sumPlan.getLong("reportorg.id"));
        for (DynamicObject rule : BusinessDataServiceHelper.load("fpm_internalcancelrule", "id", new QFilter[]{filter})) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "fpm_internalcancelrule");
            Set<Object> types = new HashSet<>();
            loaded.getDynamicObjectCollection("applyreporttype").forEach(type -> types.add(type.getDynamicObject("fbasedataid").getPkValue()));
            // A rule with no report types applies to every report type.
            if (types.isEmpty() || types.contains(sumPlan.getDynamicObject("reporttype").getPkValue())) {
                rules.add(loaded);
            }
        }
        return rules;
    }

    private static Set<Long> subjects(DynamicObject entry, InternalCancelConfigFlowEnum flow) {
        // The subject config is JSON in the field of the flow. A blank field gives an empty set,
        // and then no row passes that side.
        String json = entry.getString(flow.getStoreField());
        Set<Long> ids = new HashSet<>();
        if (json != null && !json.isEmpty()) {
            FpmSerializeUtil.deserialize(json, SubjectCancelConfig.class).getSubjectList().forEach(subject -> ids.add(subject.getId()));
        }
        return ids;
    }

    /** The entry's accurate match scheme; without accurate matching, our org's name equals the other row's company name. */
    private static List<AccurateMatchScheme.AccurateMatchSchemeEntry> scheme(DynamicObject entry) {
        String json = entry.getString("entry_offset_scheme_save_tag");
        // The stored scheme is used only when accurate match mode is on and the JSON is present;
        // otherwise the default below is used.
        if (entry.getBoolean("entry_accurate_match_mode") && json != null && !json.isEmpty()) {
            return FpmSerializeUtil.deserialize(json, AccurateMatchScheme.class).getSchemeEntrys();
        }
        AccurateMatchScheme.AccurateMatchSchemeEntry byCompany = new AccurateMatchScheme.AccurateMatchSchemeEntry();
        byCompany.setOurSideField(DimensionType.ORG.getNumber());
        byCompany.setOtherSideField(DimensionType.COMPANY.getNumber());
        byCompany.setRelation(MatchRelationEnum.EQUALS);
        byCompany.setAttr("name");
        // Only the side fields, the relation and the attr affect matches.
        byCompany.setCorrespondenceOrg(true);
        return Collections.singletonList(byCompany);
    }

    private static boolean matches(List<AccurateMatchScheme.AccurateMatchSchemeEntry> scheme, Map<String, Object> our, Map<String, Object> other) {
        for (AccurateMatchScheme.AccurateMatchSchemeEntry entry : scheme) {
            String ourValue = text(our.get(entry.getOurSideField()), entry.getAttr());
            String otherValue = text(other.get(entry.getOtherSideField()), entry.getAttr());
            // A null value on either side fails. CONTAINS requires our value to contain the other;
            // any other relation requires equality. An empty scheme matches every pair.
            if (ourValue == null || otherValue == null
                    || (entry.getRelation() == MatchRelationEnum.CONTAINS ? !ourValue.contains(otherValue) : !ourValue.equals(otherValue))) {
                return false;
            }
        }
        return true;
    }

    /** The plan rows of a report (a main row's detail rows where it has them), each with its org, dimension members, detail values and amount. */
    private static List<Map<String, Object>> rows(DynamicObject report) {
        Map<Object, List<DynamicObject>> details = new HashMap<>();
        // Detail rows are grouped by maindataid, the id of their main row.
        report.getDynamicObjectCollection("detailentry").forEach(detail -> details.computeIfAbsent(detail.getLong("maindataid"), k -> new ArrayList<>()).add(detail));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entry : report.getDynamicObjectCollection("maindimentry")) {
            // A main row without details yields one row of its own, through the single null
            // detail.
            for (DynamicObject detail : details.getOrDefault(entry.getLong("id"), Collections.singletonList(null))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put(DimensionType.ORG.getNumber(), report.getDynamicObject("reportorg"));
                for (int i = 0; i < MAIN_DIMS.length; i += 2) {
                    DynamicObject member = detail == null ? null : detail.getDynamicObject(DETAIL_DIMS[i + 1]);
                    // A detail member overrides the main member when set. Example: a detail with
                    // no company takes the main row's companymem.
                    row.put(MAIN_DIMS[i], member == null ? entry.getDynamicObject(MAIN_DIMS[i + 1]) : member);
                }
                if (detail != null) {
                    // Only detail rows carry counterparty values, so a scheme field naming them is
                    // null for main rows and fails.
                    row.put("counterpartyname", detail.getString("d_counterpartyname"));
                    row.put("counterpartytype", detail.getString("d_counterpartytype"));
                }
                BigDecimal amount = detail == null ? entry.getBigDecimal("planamt") : detail.getBigDecimal("d_planamt");
                // A null amount becomes zero, which is never offset.
                row.put("amount", amount == null ? BigDecimal.ZERO : amount);
                rows.add(row);
            }
        }
        return rows;
    }

    private static DynamicObject record(DynamicObject sumPlan, Map<String, Object> our, Map<String, Object> other, BigDecimal amount) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Example: plan SP001, org id 12 and subject id 34 give "SP001-12-34".
        record.set("billno", sumPlan.getString("billno") + "-" + id(our.get(DimensionType.ORG.getNumber())) + "-" + id(our.get(DimensionType.SUBJECTS.getNumber())));
        record.set("systemid", sumPlan.get("bodysys"));
        record.set("orgid", our.get(DimensionType.ORG.getNumber()));
        record.set("opporgid", other.get(DimensionType.ORG.getNumber()));
        record.set("subject", our.get(DimensionType.SUBJECTS.getNumber()));
        record.set("currency", our.get(DimensionType.CURRENCY.getNumber()));
        record.set("amount", amount);
        DynamicObject period = sumPlan.getDynamicObject("reportperiod");
        // The start date of the plan's period, or null when the plan has no period.
        record.set("declarestartdate", period == null ? null : period.get("startdate"));
        record.set("sumplanrecordid", sumPlan);
        return record;
    }

    private static String text(Object value, String attr) {
        if (value instanceof DynamicObject) {
            // The attr "number" reads the member's number; any other attr reads its name.
            return ((DynamicObject) value).getString("number".equals(attr) ? "number" : "name");
        }
        // Plain values, such as counterparty name strings, are compared by their toString text.
        return value == null ? null : value.toString();
    }

    private static Long id(Object member) {
        // Non-DynamicObject values give null. So two rows whose orgs are both missing count as the
        // same org and are skipped.
        return member instanceof DynamicObject ? ((DynamicObject) member).getLong("id") : null;
    }
}
