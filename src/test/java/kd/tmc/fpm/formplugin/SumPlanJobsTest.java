/*
 * Drives the summary-plan pages through scripted text actions on a host started from the
 * sumplan.json resource, then checks drained messages, form models, spread cells, exported
 * workbooks and rows in Store. Each test gets a new host from start(), and closeAll closes the
 * forms the host still lists after the test. shown() drains the host's messages, so checks see
 * only output produced since the last drain. The helpers build the amount-evaluation page from a
 * JSON parameter and read back approved amounts saved for summary record 7001. Two offset tests
 * replace the host with one built from offsetData(), a changed copy of the same resource.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** The summary plans' jobs, driven as a person drives them through the host's runner. */
class SumPlanJobsTest {
    /**
     * Parameter key under which openEvaluation passes EVAL_JSON to the evaluation form.
     */
    private static final String EVAL_PARAM = "kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam";
    /**
     * sumRecordId 7001 is the summary plan that records() filters on, and number is the bill
     * number asserted as the sheet name and billno elsewhere.
     */
    private static final String EVAL_JSON = "{\"sumRecordId\":7001,\"systemId\":100,\"sumReportOrgId\":21,\"reportTypeId\":1,"
            + "\"reportPeriodId\":52,\"number\":\"SUM-2027-02-HQ\",\"sumType\":\"1\",\"rateTableId\":1,\"rateDate\":\"2027-02-01\","
            + "\"amtUnit\":\"one\",\"reportDataIdList\":[91011,91012]}";
    private Host host;

    @BeforeEach
    void start() {
        // The "\A" delimiter makes next() return the whole resource as one token, so the entire
        // JSON reaches Host.start.
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/sumplan.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    /** Pages left open give back their locks. */
    @AfterEach
    void closeAll() {
        // Iterates over a copy, so the loop does not walk the host's own list while forms are
        // being closed.
        for (FormView form : new java.util.ArrayList<>(host.forms())) {
            form.close();
        }
    }

    /**
     * Joins whatever the host hands back from drain into one string. Several tests call it without
     * using the result, just to discard earlier output before the next check.
     */
    private String shown() {
        return String.join("\n", host.drain());
    }

    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    /**
     * With a null from, the page opens as a normal evaluation. Passing "linkSearch" opens it as a
     * lookup, which the locking test expects to show no lock prompt.
     */
    private FormView openEvaluation(String from) {
        Map<String, Object> params = new HashMap<>();
        params.put(EVAL_PARAM, EVAL_JSON);
        if (from != null) {
            params.put("from", from);
        }
        return host.openForm("fpm_fixamtevaluate", null, params);
    }

    private static List<DynamicObject> records() {
        // Filters on 7001L, the same id as sumRecordId in EVAL_JSON, so this finds what the
        // evaluation page saved.
        return Store.query("fpm_approvedplanquota", Collections.singletonList(new QFilter("sumplanrecordid", "=", 7001L)));
    }

    /**
     * Returns the approvedamt of the first detailentry row with that reportdataid, or null if none
     * matches. A null then makes the caller's compareTo throw, which fails the test.
     */
    private static BigDecimal approved(DynamicObject record, long reportDataId) {
        return record.getDynamicObjectCollection("detailentry").stream().filter(row -> row.getLong("reportdataid") == reportDataId)
                .map(row -> row.getBigDecimal("approvedamt")).findFirst().orElse(null);
    }

    @Test
    void evaluatedAmountsOfTheLowerOrgsAreSummedAndSaved() {
        FormView page = openEvaluation(null);
        // The two sub-rows correspond to the two ids in reportDataIdList.
        assertEquals(2, page.getModel().getEntryEntity("subentryentity").size());
        // Only the first sub-row gets a new amount, 800, before saving.
        act("set:subentryentity[0].eval_evaluateamt=800", "op:save");
        assertTrue(shown().contains("保存成功"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 1700 and 1700.00 would differ. The 1700 is the 800 just set plus the 900 that report
        // data 91021 keeps.
        assertEquals(0, new BigDecimal("1700").compareTo((BigDecimal) page.getModel().getValue("entry_evaluateamt", 0)));
        DynamicObject record = records().get(0);
        assertEquals(0, new BigDecimal("800").compareTo(approved(record, 91031L)));
        assertEquals(0, new BigDecimal("900").compareTo(approved(record, 91021L)));
    }

    @Test
    void detailEvaluationRollsUpIntoTheRowAndReloadsTheParent() {
        openEvaluation(null);
        // With no row selected, the batch detail action is expected to refuse with a message.
        act("item:toolbarap.bar_batchevaldetail");
        assertTrue(shown().contains("没有明细填报项"));
        // Selecting row 1 first makes the same action open the detail-evaluation child form.
        act("select:entryentity=1", "item:toolbarap.bar_batchevaldetail");
        FormView detail = host.active();
        assertEquals("fpm_detailamtevaluate", detail.getFormId());
        assertEquals(2, detail.getModel().getEntryEntity("detail_entryentity").size());
        // The child: prefix sends the set and save to the open child form, and close then returns
        // to the evaluation page. The parent's saved record is reread below to see the rolled-up
        // amounts.
        act("child:set:detail_entryentity[1].detail_evalamt=100", "child:op:save", "close");
        assertEquals(0, new BigDecimal("420").compareTo(records().get(0).getDynamicObjectCollection("amtentry").get(0).getBigDecimal("approvedamt")));
        assertEquals(0, new BigDecimal("100").compareTo(approved(records().get(0), 910222L)));
        assertEquals(0, new BigDecimal("220").compareTo(approved(records().get(0), 91022L)));
    }

    @Test
    void evaluationLocksTheSummaryPlanForOneApproverAtATime() {
        FormView first = openEvaluation(null);
        // Saving on the first page while it stays open keeps the summary plan held for this
        // approver. shown() then discards the save output.
        act("op:save");
        shown();
        // A second normal open, while the first page is open, gets the prompt about cells already
        // under evaluation.
        openEvaluation(null);
        assertTrue(shown().contains("当前汇总编制单据有单元格正在进行金额核定"));
        act("confirm:yes");
        // A linkSearch open must show the bill without the lock prompt.
        FormView search = openEvaluation("linkSearch");
        assertFalse(shown().contains("正在进行金额核定"));
        assertEquals("SUM-2027-02-HQ", search.getModel().getValue("billno"));
        // Closing the first page frees the plan, so the next normal open gets no prompt.
        first.close();
        openEvaluation(null);
        assertFalse(shown().contains("正在进行金额核定"));
    }

    @Test
    void summaryListCountsLowerPlansAndSubmitsAfterConfirmation() {
        FormView list = host.openList("fpm_reportplansum");
        String rows = shown();
        // Plan 7001 has two lower plans, and one of them is not yet reported.
        assertTrue(rows.contains("#7001") && rows.contains("subplannum=2") && rows.contains("unreportedplannum=1"));
        act("select:7001", "item:toolbarap.submitsumplan");
        // Because one lower plan is unreported, submitting asks for confirmation first. Only after
        // confirm:yes does billstatus become B.
        assertTrue(shown().contains("当前未上报单据数量为1张"));
        act("confirm:yes");
        assertEquals("B", Store.load("fpm_reportplansum", 7001L).getString("billstatus"));
        // The count link opens the lower reports as an fpm_report list. It shows 9102 and 9103 but
        // not 9101.
        act("link:subplannum");
        assertEquals("fpm_report", host.active().getBillFormId());
        String lower = shown();
        assertTrue(lower.contains("#9102") && lower.contains("#9103") && !lower.contains("#9101"));
        // Closing that list must make the summary list the active form again.
        host.active().close();
        assertEquals(list, host.active());
    }

    @Test
    void summaryListSubmitsAPlanThatHasNoLowerCounts() {
        host.openList("fpm_reportplansum");
        // Plan 7002 in system 200 is submitted with no confirmation step, and its status is
        // checked right after.
        act("filter:bodysys.id=200", "select:7002", "item:toolbarap.submitsumplan");
        assertEquals("B", Store.load("fpm_reportplansum", 7002L).getString("billstatus"));
    }

    @Test
    void auditedLowerReportIsReportingUntilItsTopSummaryPlanIsAudited() {
        host.openList("fpm_report");
        // The lower report goes through submit, confirm and audit, ending at planstatus C.
        act("select:9103", "item:toolbarap.submit", "confirm:yes", "item:toolbarap.audit");
        assertEquals("C", Store.load("fpm_report", 9103L).getString("planstatus"));
        host.openList("fpm_reportplansum");
        // Auditing the top summary plan sets its own planstatus to B and moves the audited lower
        // report back to B.
        act("select:7001", "item:toolbarap.submitsumplan", "confirm:yes", "item:toolbarap.audit");
        assertEquals("B", Store.load("fpm_reportplansum", 7001L).getString("planstatus"));
        assertEquals("B", Store.load("fpm_report", 9103L).getString("planstatus"));
        // Unauditing the summary returns it to A and the lower report to C.
        act("item:toolbarap.unaudit");
        assertEquals("A", Store.load("fpm_reportplansum", 7001L).getString("planstatus"));
        assertEquals("C", Store.load("fpm_report", 9103L).getString("planstatus"));
    }

    @Test
    void summaryListRefusesPlansWithoutSummaryConfigAndLinksOneAtATime() {
        host.openList("fpm_reportplansum");
        // System 200 has no usable summary configuration, so following a bill link there gives the
        // error message.
        act("filter:bodysys.id=200", "link:billno[0]");
        assertTrue(shown().contains("【体系二】体系未存在可用的汇总参数配置记录"));
        // In system 100, the upward search from 7001 lists report 9101.
        act("filter:bodysys.id=100", "select:7001", "item:toolbarap.upsearch");
        assertTrue(shown().contains("#9101"));
    }

    @Test
    void summaryListExportsTheSummedRowsAndDeletesAfterConfirmation() throws Exception {
        host.openList("fpm_reportplansum");
        act("select:7001", "item:toolbarap.exportexcel");
        // The export output names the written file after "download: ". The group captures the path
        // up to the next whitespace.
        java.util.regex.Matcher download = java.util.regex.Pattern.compile("download: (\\S+)").matcher(shown());
        assertTrue(download.find());
        try (java.io.InputStream in = new java.io.FileInputStream(download.group(1)); Workbook book = WorkbookFactory.create(in)) {
            // The sheet is named after the summary plan's bill number. Row 1 carries the summed
            // amount 1400 in column 3.
            Sheet sheet = book.getSheet("SUM-2027-02-HQ");
            assertEquals("S0101", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(1400d, sheet.getRow(1).getCell(3).getNumericCellValue());
        }
        // Deleting asks first, because the message announces a linked delete. The record is gone
        // only after confirm:yes.
        act("item:toolbarap.deletesumplan");
        assertTrue(shown().contains("联动删除"));
        act("confirm:yes");
        assertEquals(null, Store.load("fpm_reportplansum", 7001L));
    }

    @Test
    void summaryPlanShowsTheSummedSheetAndCountsAndApprovesOnlyManualSubjects() {
        FormView page = host.openForm("fpm_reportplansum", 7001L);
        kd.bos.form.spread.Spread sheet = page.getControl("spreadap");
        // Spread cells are zero-based (row, column). Row 2 holds the sales-receipt subject, and
        // column 1 holds its summed 1400, which is a hidden column.
        assertEquals("销售回款", String.valueOf(sheet.getValue(2, 0)));
        assertEquals(0, new BigDecimal("1400").compareTo(new BigDecimal(String.valueOf(sheet.getValue(2, 1)))));
        assertTrue(sheet.getHiddenCols().contains(1));
        assertEquals(2, page.getModel().getValue("subplannum"));
        // Report 9103 is the single unreported plan behind the count in the list tests.
        assertEquals("9103", page.getModel().getValue("noreportplanbillids"));
        shown();
        // A range from (2,1) to (3,1) includes a subject filled by detail rows, so approval is
        // refused for the whole selection.
        act("range:2,1:3,1", "menu:approvedamount");
        assertTrue(shown().contains("选中的数据科目【期初余额】明细填报"));
        // The single cell (2,1), zero-based, is spreadsheet cell B3: column 1 gives B and row 2
        // gives 3. The evaluation page receives it as evaluatecell along with report 9101.
        act("range:2,1", "menu:approvedamount");
        FormView evaluation = host.active();
        assertEquals("fpm_fixamtevaluate", evaluation.getFormId());
        assertEquals("B3", evaluation.getModel().getValue("evaluatecell"));
        assertEquals(9101L, evaluation.getModel().getValue("evaluatereportid"));
        // After the child save and close, refreshreport redraws the sheet. Column 2 of row 2 is
        // then expected to read 1350.
        act("child:set:subentryentity[0].eval_evaluateamt=450", "child:op:save", "close", "click:refreshreport");
        assertEquals(0, new BigDecimal("1350").compareTo(new BigDecimal(String.valueOf(sheet.getValue(2, 2)))));
    }

    @Test
    void subReportLinkShowsTheLowerOrgsOfTheSelectedCell() {
        host.openForm("fpm_reportplansum", 7001L);
        // Opens the lower orgs behind cell (2,2). Their rows start at spread row 2, and the
        // amounts sit in column 2 formatted with two decimals.
        act("range:2,2", "menu:querysubreportrecord");
        FormView sub = host.active();
        assertEquals("fpm_plansumsubreport", sub.getFormId());
        kd.bos.form.spread.Spread sheet = sub.getControl("spreadap");
        assertEquals("子公司", String.valueOf(sheet.getValue(2, 0)));
        assertEquals("900.00", String.valueOf(sheet.getValue(2, 2)));
        assertEquals("500.00", String.valueOf(sheet.getValue(3, 2)));
    }

    @Test
    void planSummarySumsTheChosenOrgsAndAsksForTheRequiredFields() {
        FormView page = host.openForm("fpm_plansummary", null);
        // With org and reportcurrency unset, refresh stops with the required-field message.
        act("set:reporttype=1", "set:period=52", "op:refresh");
        assertTrue(shown().contains("必录项不能为空"));
        // Orgs 22 and 24 are both picked. Their rows come out at spread rows 1 and 3.
        act("set:org=22,24", "set:reportcurrency=23", "op:refresh");
        kd.bos.form.spread.Spread sheet = page.getControl("spreadap");
        assertEquals("子公司", String.valueOf(sheet.getValue(1, 0)));
        assertEquals("900.00", String.valueOf(sheet.getValue(1, 2)));
        assertEquals("部门", String.valueOf(sheet.getValue(3, 0)));
    }

    @Test
    void summaryPlanSubmitsAfterTheUnreportedConfirmationAndExports() {
        host.openForm("fpm_reportplansum", 7001L);
        shown();
        // Submitting from the form asks the same unreported-count question as the list, and
        // billstatus becomes B only after confirm:yes.
        act("op:submitsumplan");
        assertTrue(shown().contains("当前未上报单据数量为1张"));
        act("confirm:yes");
        assertEquals("B", Store.load("fpm_reportplansum", 7001L).getString("billstatus"));
        act("op:exportexcel");
        assertTrue(shown().contains("download: "));
        // Cell (2,1) has no linked in/out collection data, so the link reports none.
        act("range:2,1", "menu:linksearchinoutcollect");
        assertTrue(shown().contains("无关联数据"));
    }
    @Test
    void analysisCardDrawsItsTemplateAndTheRulesAreVerifiedOnIt() {
        FormView page = host.openForm("fpm_reportplansum", 7001L);
        kd.bos.form.spread.Spread sheet = page.getControl("spreadap");
        // Card row 1 draws its analysis template in the same spread, with no hidden columns,
        // unlike the plain summary view.
        act("select:card_entryentity=1");
        assertEquals("编报主体", String.valueOf(sheet.getValue(0, 0)));
        assertEquals("可用余额", String.valueOf(sheet.getValue(0, 4)));
        // 1400 in CNY and 70 USD at the rate 7
        assertEquals("1890.00", String.valueOf(sheet.getValue(1, 2)));
        assertTrue(sheet.getHiddenCols().isEmpty());
        // Member 41 is outside the filter's allowed choices, so the set is refused.
        act("set:filter_row_01=41");
        assertTrue(shown().contains("cannot pick 41 for filter_row_01"));
        // Filtering on 42 leaves one data row, so row 2 is empty after the refresh.
        act("set:filter_row_01=42", "click:refreshreport");
        assertEquals("销售回款", String.valueOf(sheet.getValue(1, 1)));
        assertEquals(null, sheet.getValue(2, 1));
        act("op:dataverify");
        assertTrue(shown().contains("数据校验通过"));
        // Card row 0 redraws the layout with the subject in row 2.
        act("select:card_entryentity=0");
        assertEquals("销售回款", String.valueOf(sheet.getValue(2, 0)));
        // Swapping the two dimension tags of rule 702 reverses which side it checks. Verifying
        // card 1 then fails, with one failing record and the notify form opened.
        DynamicObject rule = Store.load("fpm_reportcheckrule", 702L);
        String left = rule.getString("checkdimensionvalue_tag");
        rule.set("checkdimensionvalue_tag", rule.getString("checkeddimensionvalue_tag"));
        rule.set("checkeddimensionvalue_tag", left);
        Store.save(rule);
        act("select:card_entryentity=1", "op:dataverify");
        assertEquals("fpm_reportrulechecknotify", host.active().getFormId());
        assertTrue(shown().contains("不通过记录共计1条"));
    }
    @Test
    void summaryPlanShowsThePagePickedForAPageDimension() {
        FormView page = host.openForm("fpm_reportplansum", 7001L);
        kd.bos.form.spread.Spread sheet = page.getControl("spreadap");
        // Page member 25 shows only its 70 in cell (2,1). Switching back to 23 shows the 1400
        // again.
        act("set:custompagemember2=25");
        assertEquals(0, new BigDecimal("70").compareTo(new BigDecimal(String.valueOf(sheet.getValue(2, 1)))));
        assertEquals(25L, ((DynamicObject) page.getModel().getValue("custompagemember2")).getPkValue());
        act("set:custompagemember2=23");
        assertEquals(0, new BigDecimal("1400").compareTo(new BigDecimal(String.valueOf(sheet.getValue(2, 1)))));
    }
    @Test
    void exportWritesASheetForEachAnalysisTemplate() throws Exception {
        // The export must include a sheet named after the bill number plus the analysis template
        // suffix. That sheet repeats the card's 1890 in row 1, column 2.
        host.openForm("fpm_reportplansum", 7001L);
        shown();
        act("op:exportexcel");
        java.util.regex.Matcher download = java.util.regex.Pattern.compile("download: (\\S+)").matcher(shown());
        assertTrue(download.find());
        try (java.io.InputStream in = new java.io.FileInputStream(download.group(1)); Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheet("SUM-2027-02-HQ-FX01");
            assertEquals("可用余额", sheet.getRow(0).getCell(4).getStringCellValue());
            assertEquals(1890d, sheet.getRow(1).getCell(2).getNumericCellValue());
        }
    }

    @Test
    void analysisCardRefusesAmountsWithoutAnExchangeRate() {
        host.openForm("fpm_reportplansum", 7001L);
        // Deleting the only exchange rate record before the card is selected makes the conversion
        // throw. The message names the source currency.
        Store.delete("bd_exrate", 1L);
        RuntimeException refused = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class, () -> act("select:card_entryentity=1"));
        assertTrue(refused.getMessage().contains("源币别【美元】"), refused.getMessage());
    }

    @Test
    void internalOffsetRecordsTheMatchedLowerRowsAndTheSheetAfterOffsetShowsTheAmountsLessThem() {
        // Replaces the host built in start() with one holding the offset data and rule.
        host = Host.start(offsetData().toJSONString());
        FormView page = host.openForm("fpm_reportplansum", 7001L);
        // The offset creates two records, one for each matched lower row. innerstatus 2 then shows
        // the sheet after offset.
        act("op:interioroffset");
        assertTrue(shown().contains("生成抵消记录2条"));
        assertEquals(2, Store.all("fpm_innercancelrecord").size());
        act("set:innerstatus=2");
        kd.bos.form.spread.Spread sheet = page.getControl("spreadap");
        assertEquals(0, new BigDecimal("1320").compareTo(new BigDecimal(String.valueOf(sheet.getValue(2, 1)))));
    }

    @Test
    void internalOffsetAlsoTakesTheOriginalReportsOfALowerSummaryPlan() {
        com.alibaba.fastjson.JSONObject data = offsetData();
        // SUB is a summary-audit node: its amounts reach HQ through its reported summary plan 7004
        data.getJSONArray("fpm_summaryconfig").getJSONObject(0).getJSONArray("treeentryentity").getJSONObject(1).put("sum_issumaudit", true);
        // Summary plan 7004 is already reported and points at original report 9102. The offset
        // must still find the same two records through it.
        data.getJSONArray("fpm_reportplansum").add(com.alibaba.fastjson.JSON.parseObject("{\"id\":7004,\"billno\":\"SUM-2027-02-SUB\",\"bodysys\":100,"
                + "\"reportorg\":22,\"reporttype\":1,\"reportperiod\":52,\"billstatus\":\"B\",\"planstatus\":\"C\",\"originalreportids\":\"9102\"}"));
        host = Host.start(data.toJSONString());
        host.openForm("fpm_reportplansum", 7001L);
        act("op:interioroffset");
        assertTrue(shown().contains("生成抵消记录2条"));
    }

    /** sumplan.json with an internal payment of SUB, DEPT's inflow from SUB and HQ's offset rule. */
    private com.alibaba.fastjson.JSONObject offsetData() {
        // Reads the same resource as start(), but parses it into a JSON object, so the test can
        // add rows before starting a host.
        com.alibaba.fastjson.JSONObject data;
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/sumplan.json"), "UTF-8")) {
            data = com.alibaba.fastjson.JSON.parseObject(in.useDelimiter("\\A").next());
        }
        // SUB pays 100 to DEPT (company 部门), DEPT receives 80 from SUB (company 子公司): 80 offsets on both sides
        data.getJSONArray("fpm_member").addAll(com.alibaba.fastjson.JSON.parseArray("[{\"id\":44,\"dimtype\":\"Subjects\",\"name\":\"内部付款\",\"bodysystem\":100},"
                + "{\"id\":72,\"dimtype\":\"Company\",\"name\":\"子公司\",\"bodysystem\":100},{\"id\":74,\"dimtype\":\"Company\",\"name\":\"部门\",\"bodysystem\":100}]"));
        // Report index 1 gets SUB's payment of 100 to DEPT on subject 44. Report index 2 gets
        // DEPT's 80 received from SUB on subject 42.
        data.getJSONArray("fpm_report").getJSONObject(1).getJSONArray("maindimentry").add(com.alibaba.fastjson.JSON.parseObject(
                "{\"id\":91029,\"subjectmem\":44,\"currencymem\":23,\"companymem\":74,\"planamt\":100}"));
        data.getJSONArray("fpm_report").getJSONObject(2).getJSONArray("maindimentry").add(com.alibaba.fastjson.JSON.parseObject(
                "{\"id\":91039,\"subjectmem\":42,\"currencymem\":23,\"companymem\":72,\"planamt\":80}"));
        // An enabled rule for system 100 and report type 1, applied at org 21. It pairs inflow
        // subject 42 with outflow subject 44, each saved as an escaped JSON tag string.
        data.put("fpm_internalcancelrule", com.alibaba.fastjson.JSON.parseArray("[{\"id\":851,\"bodysys\":100,\"enable\":\"1\",\"applyreporttype\":[1],"
                + "\"apply_entryentity\":[{\"id\":1,\"apply_reportorg\":21}],\"entryentity\":[{\"id\":1,"
                + "\"entry_inconfig_save_tag\":\"{\\\"subjectList\\\":[{\\\"id\\\":42}]}\",\"entry_outconfig_save_tag\":\"{\\\"subjectList\\\":[{\\\"id\\\":44}]}\"}]}]"));
        return data;
    }
}
