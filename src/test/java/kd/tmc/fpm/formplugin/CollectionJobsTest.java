/*
 * Runs the collection pool's list and form actions end to end on a host started from the
 * collect.json resource, then checks both the lines the host printed and the bills the store
 * holds. Each test gets a new host in start, sends it action strings through act, reads its
 * printed lines through shown, and reads saved records back from Store by id or by data source.
 * The tests cover manual bills, copying, abandoning, approval pushing and audit, cron template
 * generation and its date stepping, smart collection plans with their logs and links, and the
 * down-search report sheet.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.spread.Spread;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.common.enums.InoutCycleEnum;

/** The collection pool's jobs, driven as a person drives them through the host's runner. */
class CollectionJobsTest {
    /**
     * Replaced before every test, so no form, selection or printed line carries over from one test
     * to the next.
     */
    private Host host;

    @BeforeEach
    void start() {
        // The "\\A" delimiter makes next() return the whole resource as a single token, and
        // try-with-resources closes the scanner and its stream once the host has its input.
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/collect.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    private String shown() {
        // Joins the printed lines with newlines so that tests can look for a message with
        // contains, whichever line it landed on.
        return String.join("\n", host.drain());
    }

    /**
     * Sends each action in the order given; prefixes such as set:, op:, select:, item: and child:
     * choose what the host does with the rest of the string.
     */
    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    private DynamicObject bill(Object id) {
        return Store.load("fpm_inoutcollect", id);
    }

    private List<DynamicObject> collected(String dataSource) {
        // Calling equals on the argument means a bill with no datasource is skipped rather than
        // causing an error; the tests use "1" for smart-collected bills and "2" for cron-generated
        // ones.
        return Store.all("fpm_inoutcollect").stream().filter(b -> dataSource.equals(b.getString("datasource"))).collect(Collectors.toList());
    }

    @Test
    void collectionListShowsReportPeriodsFromTheGivenSql() {
        host.openList("fpm_inoutcollect");
        String list = shown();
        assertTrue(list.contains("entryentity.id=8021  entryentity.list_relperiod=2027年1月"));
        assertTrue(list.contains("entryentity.id=8022  entryentity.list_relperiod=2027年2月"));
    }

    @Test
    void newCollectionBillNeedsCurrencyDefaultsPlanAmountAndSaves() {
        FormView form = host.openForm("fpm_inoutcollect", null);
        // Before any input, the new bill already carries applyorg 1.
        assertEquals(1L, form.getModel().getDataEntity().getLong("applyorg.id"));
        act("set:inoutdirection=out", "set:expectcashamount=700", "op:save");
        // The first save fails for want of a currency, yet currentplanamount has already followed
        // expectcashamount to 700.
        assertTrue(shown().contains("\u201ccurrency\u201d is required"));
        assertEquals(0, form.getModel().getDataEntity().getBigDecimal("currentplanamount").compareTo(new java.math.BigDecimal(700)));
        act("set:currency=1", "set:billno=SZ-9", "op:save", "op:submit");
        // After a save and a submit, the stored bill has status B.
        assertEquals("B", bill(form.getModel().getId()).getString("billstatus"));
    }

    @Test
    void copiedBillStartsAsManualBillWithoutEntries() {
        host.openList("fpm_inoutcollect");
        act("select:802", "item:toolbarap.bar_copy");
        DynamicObject copy = host.active().getModel().getDataEntity();
        // The copy keeps bill 802's amount of 500 but has no entries and datasource "0", the value
        // a manual bill carries.
        assertEquals(0, copy.getDynamicObjectCollection("entryentity").size());
        assertEquals("0", copy.getString("datasource"));
        assertEquals(500, copy.getBigDecimal("expectcashamount").intValue());
        assertEquals(null, host.forms().get(0).getPageCache().get("FROM_COPY"));
    }

    @Test
    void abandonTakesAReasonAndSkipsBillsNotAudited() {
        host.openList("fpm_inoutcollect");
        act("select:803", "item:toolbarap.bar_abandon");
        // Bill SZ-003 alone is refused, since it is not audited.
        assertTrue(shown().contains("【SZ-003】废弃失败"));
        // With 801 and 803 selected, only 801 takes the reason given in the child dialog, and 803
        // fails again with the same message.
        act("select:801,803", "item:toolbarap.bar_abandon", "child:set:abandonreason=重复", "child:click:btnok");
        assertTrue(bill(801L).getBoolean("abandonstatus"));
        assertEquals("重复", bill(801L).getString("abandonreason"));
        assertFalse(bill(803L).getBoolean("abandonstatus"));
        assertTrue(shown().contains("【SZ-003】废弃失败"));
    }

    @Test
    void pushedApprovalRefusesABillAlreadyInItsEntriesAndAuditMarksBillsApproved() {
        host.openList("fpm_inoutcollect");
        act("select:801,802", "item:toolbarap.bar_approval");
        FormView approval = host.active();
        assertEquals("fpm_approvaldispose", approval.getFormId());
        // The approval form opens with 801 in its first entry row and prints the flow-in count on
        // its label.
        assertEquals(801L, approval.getModel().getValue("entry_applyinfoid", 0));
        assertTrue(shown().contains("label flowin: 1"));
        act("set:billno=SP-1", "item:toolbarap.bar_adddetailplan", "select:801", "op:returndata");
        // Adding 801 again through the detail-plan picker is refused by name, so the entry count
        // stays at 2.
        assertTrue(shown().contains("单据【SZ-001】已存在分录里"));
        assertEquals(2, approval.getModel().getEntryRowCount("entryentity"));
        act("op:save", "op:submit", "op:audit");
        // The audit writes approval status "1" and the approval bill's own id back onto each
        // source bill.
        assertEquals("1", bill(802L).getString("approvalstatus"));
        assertEquals(approval.getModel().getId(), bill(802L).getLong("approvalbillid"));
    }

    @Test
    void approvalLeavesOutAbandonedAndAlreadyApprovedBills() {
        DynamicObject abandoned = bill(801L);
        abandoned.set("abandonstatus", true);
        Store.save(abandoned);
        host.openList("fpm_inoutcollect");
        act("select:801,802", "item:toolbarap.bar_approval");
        FormView first = host.active();
        // Bill 801 was abandoned above, so this first approval holds only 802; it is saved but
        // left unsubmitted.
        assertEquals(1, first.getModel().getEntryRowCount("entryentity"));
        // A second approval for 802 is saved, submitted and audited, which leaves 802 approved
        // while the first approval still lists it.
        act("set:billno=SP-1", "op:save", "close", "item:toolbarap.bar_approval", "set:billno=SP-2", "op:save", "op:submit", "op:audit", "close");
        Object secondId = bill(802L).getLong("approvalbillid");
        act("item:toolbarap.bar_approval");
        // A third push finds no bill that meets the rule, because 802 is now approved.
        assertTrue(shown().contains("SZ-002 does not meet the rule's condition"));
        host.openForm("fpm_approvaldispose", first.getModel().getId());
        act("op:submit", "op:audit");
        // Auditing the older approval is refused for SZ-002, and 802 keeps the id of the approval
        // that was audited.
        assertTrue(shown().contains("收支计划采集单【SZ-002】已废弃或已报批"));
        assertEquals(secondId, bill(802L).getLong("approvalbillid"));
    }

    @Test
    void cronTemplateGeneratesPlannedBillsOnceAndShowsNextDates() {
        host.openList("fpm_cronplanmaintain");
        // Templates 901 and 902 are selected with a 60-day window, but every bill produced points
        // to template 901 and body system 100.
        act("select:901,902", "item:toolbarap.bar_generatecollbill", "child:set:futuredays=60", "child:click:btnok");
        List<DynamicObject> generated = collected("2");
        assertFalse(generated.isEmpty());
        assertTrue(generated.stream().allMatch(b -> b.getLong("crontemplateid") == 901L && b.getLong("bodysys.id") == 100L));
        assertTrue(shown().contains("成功生成" + generated.size() + "张收支计划采集单"));
        // A second run over the same window creates nothing and reports that, so the count of
        // bills with datasource "2" is unchanged.
        act("item:toolbarap.bar_generatecollbill", "child:set:futuredays=60", "child:click:btnok");
        assertTrue(shown().contains("未来60天内没有需要生成的收支计划采集单"));
        assertEquals(generated.size(), collected("2").size());
    }

    @Test
    void cronTemplateFormShowsTheThreeDatesAfterTheFirst() {
        host.openForm("fpm_cronplanmaintain", null);
        act("set:firstexpectdate=2030-01-31", "set:inoutcycle=3", "set:repeatcycle=1");
        // From 2030-01-31 with cycle 3 and repeat 1, each date is moved to the last day of a month
        // that has no 31st, giving 02-28, 03-31 and 04-30.
        assertEquals("2030-02-28,2030-03-31,2030-04-30", host.active().getModel().getValue("futurethreeexpectdate"));
        act("set:expiredate=2030-04-01");
        // An expiry date of 2030-04-01 drops 04-30, so only the two dates before it remain.
        assertEquals("2030-02-28,2030-03-31", host.active().getModel().getValue("futurethreeexpectdate"));
    }

    @Test
    void cycleDaysStepByRepeatAndResumeAfterTheLastDate() {
        Date start = DateUtils.stringToDate("2030-01-06", "yyyy-MM-dd");
        Calendar deadline = Calendar.getInstance();
        deadline.setTime(start);
        AtomicReference<Date> ref = new AtomicReference<>(DateUtils.stringToDate("2030-01-20", "yyyy-MM-dd"));
        // With repeat 2, the first call returns the date held in ref, 2030-01-20, and the next
        // call from there steps 14 days to 2030-02-03.
        InoutCycleEnum.InoutCycleDay twoWeeks = new InoutCycleEnum.InoutCycleDay(InoutCycleEnum.WEEK, 6, 2);
        Date first = twoWeeks.getExpectDate(start, ref, deadline);
        Date second = twoWeeks.getExpectDate(first, ref, deadline);
        assertEquals("2030-01-20", DateUtils.formatString(first, "yyyy-MM-dd"));
        assertEquals("2030-02-03", DateUtils.formatString(second, "yyyy-MM-dd"));
    }

    @Test
    void smartPlanSaveNeedsExpressionsForRequiredFields() {
        host.openForm("fpm_smartcollect", null);
        act("set:number=ZN-9", "set:name=Plan", "set:org=1");
        // Picking an org before a source bill type brings a prompt to choose one.
        assertTrue(shown().contains("请先选择来源业务单据"));
        act("set:sourcebill=src_paybill", "op:save");
        assertTrue(shown().contains("存在必录字段没有设置表达式"));
        // The save is refused because required fields lack expressions, so the store still holds
        // only its one seeded plan.
        assertEquals(1, Store.all("fpm_smartcollect").size());
    }

    @Test
    void smartCollectionCreatesBillsThenUpdatesThemAndLeavesLogs() {
        host.openList("fpm_smartcollect");
        act("select:950", "item:toolbarap.bar_genbill", "child:set:orgrange=4");
        // The picker rejects org 4 in orgrange before anything is generated.
        assertTrue(shown().contains("cannot pick 4 for orgrange"));
        act("child:set:orgrange=1,2", "child:click:btnok", "close");
        List<DynamicObject> bills = collected("1");
        assertEquals(2, bills.size());
        // Source bill 971, with its amount of 800, becomes an outflow bill.
        assertTrue(bills.stream().anyMatch(b -> b.getLong("sourcebillid") == 971L && b.getBigDecimal("expectcashamount").intValue() == 800
                && "out".equals(b.getString("inoutdirection"))));
        act("item:toolbarap.bar_genbill", "child:click:btnok", "close");
        // The second run updates the same two bills instead of adding more; it writes a second log
        // entry with an update count of 2.
        assertEquals(2, collected("1").size());
        List<DynamicObject> logs = Store.all("fpm_collectlog");
        assertEquals(2, logs.size());
        assertEquals(2, logs.get(1).getInt("updatecount"));
        act("item:toolbarap.bar_collectlog");
        String linked = shown();
        assertTrue(linked.contains("opened list fpm_collectlog from fpm_linksubreport"));
        // The log list opens one time from the link report and is not shown a second time.
        assertFalse(linked.contains("shows fpm_collectlog again"));
    }

    @Test
    void smartCollectionTakesTheBillsOfThePlanConditionAndOrgsAndComputesFormulas() {
        DynamicObject plan = Store.load("fpm_smartcollect", 950L);
        plan.set("enable", false);
        Store.save(plan);
        host.openForm("fpm_smartcollect", 950L);
        // The condition payamount > 500 leaves only bill 971, and field row 3 switches to a
        // formula, so its amount becomes 800 * 2 - (50 + 50) = 1500.
        act("set:org=1", "click:applycondition", "child:set:fexpression=payamount > 500", "child:click:btnok",
                "set:entry_fieldmapping[3].valtype=3", "click:getvaluedesc", "child:set:expression=payamount * 2 - (50 + 50)", "child:click:btnok",
                "op:save", "op:enable", "close");
        host.openList("fpm_smartcollect");
        act("select:950", "item:toolbarap.bar_genbill", "child:set:orgrange=1,2", "child:click:btnok");
        List<DynamicObject> bills = collected("1");
        assertEquals(1, bills.size());
        assertEquals(971L, bills.get(0).getLong("sourcebillid"));
        assertEquals(1500, bills.get(0).getBigDecimal("expectcashamount").intValue());
    }

    @Test
    void collectionLogLinksToItsPlanAndSourceBill() {
        host.openList("fpm_smartcollect");
        act("select:950", "item:toolbarap.bar_genbill", "child:click:btnok", "close", "close");
        Object logId = Store.all("fpm_collectlog").get(0).getPkValue();
        host.openList("fpm_collectlog");
        // The log's collectcase link opens the smart plan, and its entry's sourcebillid link opens
        // the source payment bill 971.
        act("select:" + logId, "link:collectcase");
        assertEquals("fpm_smartcollect", host.active().getFormId());
        host.openForm("fpm_collectlog", logId);
        act("link:entryentity[0].sourcebillid");
        assertEquals("src_paybill", host.active().getFormId());
        assertEquals(971L, host.active().getModel().getId());
    }

    @Test
    void downSearchOpensTheLinkedReportSheetWithItsAmounts() {
        host.openList("fpm_inoutcollect");
        act("select:803", "item:toolbarap.bar_downsearch");
        // Bill 803 has no linked plan data, so the report is refused; 802 instead lists two rows
        // in a child list.
        assertTrue(shown().contains("无关联的计划编制数据"));
        act("select:802", "item:toolbarap.bar_downsearch");
        assertTrue(shown().contains("list rows: 2"));
        act("child:open:500");
        Spread sheet = (Spread) host.active().getControl("spreadap");
        assertEquals("fpm_reportplan", host.active().getFormId());
        assertEquals("经营流出", sheet.getValue(3, 0));
        // Row 3 of the opened report sheet holds the outflow label in column 0 and the amount 500
        // in column 1.
        assertEquals(0, new java.math.BigDecimal(sheet.getValue(3, 1).toString()).compareTo(new java.math.BigDecimal(500)));
    }
}
