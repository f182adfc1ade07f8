/*
 * These tests drive the execution record list and form, the inner offset record list, report
 * progress, the execution trend chart and the bill balance query through a Host. The
 * execution.json fixture has its "@M<n>" tokens turned into real dates before the Host starts, so
 * records fall in months relative to the day of the run, and period and date checks hold whenever
 * the tests run. Results are checked from drained messages, list row ids, field visibility and
 * model values.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;

/** Plan execution, internal offsets, report progress and the execution trend, driven through the host's runner. */
class ExecutionJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        String data;
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/execution.json"), "UTF-8")) {
            data = in.useDelimiter("\\A").next();
        }
        // @M-1, @M0, @M1 ...: the first day of the month that many months from today's
        Matcher month = Pattern.compile("@M(-?\\d+)").matcher(data);
        // appendReplacement accepts a StringBuffer on every Java version.
        StringBuffer dated = new StringBuffer();
        while (month.find()) {
            // "@M-1" becomes the first day of last month and "@M0" the first day of this month.
            // The output holds only digits and dashes, so no "$" or "\" in it is read as a group
            // reference.
            month.appendReplacement(dated, LocalDate.now().withDayOfMonth(1).plusMonths(Integer.parseInt(month.group(1))).toString());
        }
        // appendTail adds the text after the last token. Without it the rest of the fixture would
        // be lost.
        host = Host.start(month.appendTail(dated).toString());
    }

    private String shown() {
        return String.join("\n", host.drain());
    }

    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    /**
     * Primary keys in display order, compared against Long lists built from fixture ids.
     */
    private static List<Object> ids(FormView list) {
        return list.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void executionListShowsLiveRecordsOfFirstSystemAndOpensTheSourceBill() {
        FormView list = host.openList("fpm_executeplan");
        // Before any system filter, the org filter offers the first system's orgs 1001 and 1002.
        // The list shows records 7001 and 7002.
        assertTrue(shown().contains("filter reportorg.id =   offers [1001=总部, 1002=子公司]"));
        assertEquals(java.util.Arrays.asList(7001L, 7002L), ids(list));
        // Following row 0's bill code opens the paybill 9001. Row 1's bill no longer exists, so
        // its link only shows a tip and the list stays active.
        act("link:bizbillcode[0]");
        assertEquals("cas_paybill", host.active().getFormId());
        assertEquals(9001L, host.active().getModel().getDataEntity().getPkValue());
    }

    @Test
    void executionListTellsWhenTheSourceBillIsGone() {
        host.openList("fpm_executeplan");
        act("link:bizbillcode[1]");
        assertTrue(shown().contains("tip: 业务单据已删除"));
        assertEquals("fpm_executeplan", host.active().getFormId());
    }

    @Test
    void executionListOrgChoicesFollowTheChosenSystem() {
        FormView list = host.openList("fpm_executeplan");
        // Filtering to system 200 narrows the org choices to 2001 and the rows to 7004.
        act("filter:bodysys.id=200");
        assertTrue(shown().contains("filter reportorg.id =   offers [2001=子公司]"));
        assertEquals(Collections.singletonList(7004L), ids(list));
    }

    @Test
    void executionRecordShowsExtraBaseDataByNameAndLinkedViewHidesNewAndModify() {
        FormView form = host.openForm("fpm_executeplan", 7001L);
        // Extra base data is shown by name. Opening the same record with
        // param_from_link_search_child hides both bar_new and bar_modify.
        assertEquals("华东供应商", form.getModel().getValue("detailext1"));
        assertTrue(form.isVisible("bar_new"));
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("param_from_link_search_child", Boolean.TRUE);
        FormView linked = host.openForm("fpm_executeplan", 7001L, params);
        assertFalse(linked.isVisible("bar_new"));
        assertFalse(linked.isVisible("bar_modify"));
    }

    @Test
    void offsetRecordListHidesDisabledSummaryPlansAndFollowsTheSystem() {
        FormView list = host.openList("fpm_innercancelrecord");
        assertEquals(java.util.Arrays.asList(8001L, 8002L), ids(list));
        // Filtering to system 200 narrows the org choices to 2001 and the rows to 8004.
        act("filter:systemid.id=200");
        assertTrue(shown().contains("filter orgid.id =   offers [2001=子公司]"));
        assertEquals(Collections.singletonList(8004L), ids(list));
    }

    @Test
    void offsetRecordListRefusesADeclareRangeOverAYear() {
        FormView list = host.openList("fpm_innercancelrecord");
        LocalDate today = LocalDate.now();
        // A 400-day range is refused with the 365-day tip. A one-month range from this month's
        // first day passes without it and leaves 8002.
        act("filter:declarestartdate=" + today.minusDays(400) + ".." + today);
        assertTrue(shown().contains("tip: 申报开始日期自定义时间不能超过365天。"));
        act("filter:declarestartdate=" + today.withDayOfMonth(1) + ".." + today.withDayOfMonth(1).plusMonths(1));
        assertFalse(shown().contains("365"));
        assertEquals(Collections.singletonList(8002L), ids(list));
    }

    @Test
    void reportProgressCountsTheCurrentPeriodsReportsByStatus() {
        FormView form = host.openForm("fpm_reportprogress", null);
        String text = shown();
        // The current period defaults to 1312. Four reports, one per status, give 1 ÷ 4 = 25.00%
        // effective.
        assertEquals(1312L, ((DynamicObject) form.getModel().getValue("reportperiod")).getPkValue());
        assertTrue(text.contains("label totalcount: 4"));
        assertTrue(text.contains("label effectedpercent: 25.00%"));
        assertTrue(text.contains("chart piechartap PieSeries reportProgress: [暂存=1, 已提交=1, 审核未生效=1, 已生效=1]"));
        assertTrue(form.isVisible("datapanel"));
        act("set:reportperiod=1311");
        text = shown();
        // In period 1311 every report is effective. The labels there read "100%" and "0%" without
        // decimals.
        assertTrue(text.contains("label effectedpercent: 100%"));
        assertTrue(text.contains("label stagepercent: 0%"));
    }

    @Test
    void reportProgressPeriodNeedsASystemAndHidesYearsOutsideItsTypes() {
        FormView form = host.openForm("fpm_reportprogress", null);
        // Period 1300 is not offered and is refused. With the system cleared, choosing a period
        // only brings a tip, and the data panel gives way to the default panel.
        act("set:reportperiod=1300");
        assertTrue(shown().contains("cannot pick 1300 for reportperiod"));
        act("set:bodysys=", "set:reportperiod=1312");
        assertTrue(shown().contains("tip: 请先选择体系。"));
        assertFalse(form.isVisible("datapanel"));
        assertTrue(form.isVisible("defaultpanel"));
    }

    @Test
    void trendChartsPlanAndExecutedAmountsByPeriodInTheChosenUnit() {
        host.openForm("fpm_planexectrend", null);
        String text = shown();
        // The x axis lists the last three periods, P-2 to P0, with amounts in 元.
        assertTrue(text.contains("chart chart x [category [P-2, P-1, P0]], y [元]"));
        assertTrue(text.contains("chart chart BarSeries 计划额度: [0, 1500, 800]"));
        assertTrue(text.contains("chart chart BarSeries 已执行额度: [0, 500, 200]"));
        act("set:amtunit=thousand");
        // In thousands, 1500 becomes 1.5 and 800 becomes 0.8. Subject flow 2 has no plan amounts,
        // so every bar is 0.
        assertTrue(shown().contains("chart chart LineSeries 计划额度: [0, 1.5, 0.8]"));
        act("set:subjectflow=2");
        assertTrue(shown().contains("chart chart BarSeries 计划额度: [0, 0, 0]"));
    }

    @Test
    void trendPickersOfferOnlyAuthorisedOrgsAndNeedASystem() {
        host.openForm("fpm_planexectrend", null);
        // Org 1003 is not among the authorised orgs and is refused. Choosing a currency with no
        // system brings the tip.
        act("set:reportorg=1003");
        assertTrue(shown().contains("cannot pick 1003 for reportorg"));
        act("set:bodysys=", "set:currency=1101");
        assertTrue(shown().contains("tip: 请先选择体系。"));
    }

    /**
     * Opens the balance query for a cas_paybill by primary key, passing the same parameter names
     * the bill would.
     */
    private FormView balanceOf(long billId) {
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("PARAM_PK_VALUE", billId);
        params.put("PARAM_ENTITY_NUMBER", "cas_paybill");
        return host.openForm("fpm_querybalance", null, params);
    }

    @Test
    void balanceQueryShowsTheBillsPlanRowWithItsAvailableAmountAndDetail() {
        FormView form = balanceOf(9001L);
        // The detail column takes the caption 供应商. Bill 9001 matches one plan row, with 500
        // available under rigid control, and two detail rows, the first with 300 available.
        assertTrue(shown().contains("caption detail_detailext1: 供应商"));
        assertEquals(1, form.getModel().getEntryEntity("entry_entryentity").size());
        assertEquals(0, new java.math.BigDecimal("500").compareTo((java.math.BigDecimal) form.getModel().getValue("entry_availableamt", 0)));
        assertEquals("rigid", form.getModel().getValue("entry_controlintensity", 0));
        assertEquals(2, form.getModel().getEntryEntity("detail_entryentity").size());
        assertEquals(0, new java.math.BigDecimal("300").compareTo((java.math.BigDecimal) form.getModel().getValue("detail_availableamt", 0)));
        assertTrue(form.isVisible("detail_settletypemem"));
        assertFalse(form.isVisible("detail_companymem"));
        // After the refresh the plan and detail entries keep the same counts, 1 and 2, with no
        // rows added.
        act("item:refresh");
        assertEquals(1, form.getModel().getEntryEntity("entry_entryentity").size());
        assertEquals(2, form.getModel().getEntryEntity("detail_entryentity").size());
    }

    @Test
    void balanceQueryTellsWhenNoRuleOrNoEffectivePlanCoversTheBill() {
        FormView form = balanceOf(9002L);
        // Bill 9002 matches no system and org, so an error is shown and the entry stays empty.
        // Bill 9003 matches dimensions with no effective plan, so only a tip is shown.
        assertTrue(shown().contains("error: 本单据匹配不到可用的资金计划体系及编报主体"));
        assertTrue(form.getModel().getEntryEntity("entry_entryentity").isEmpty());
        balanceOf(9003L);
        assertTrue(shown().contains("tip: 单据对应的维度上没有已生效的资金计划，查不到余额。"));
    }
}
