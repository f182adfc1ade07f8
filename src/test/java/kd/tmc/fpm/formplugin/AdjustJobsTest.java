/*
 * Tests plan adjustment against a host loaded from the adjust.json fixture. Each test opens a list
 * or form and drives it with host.act strings such as "select:801" or "confirm:yes". It then
 * checks the messages drained from the host and the records read back from Store. Bill status
 * moves from A to B on submit and to C on audit, and unaudit restores the plan amounts.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.spread.Spread;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.report.ReportList;

/** Plan adjustments and the execution-record link search, driven through the host's runner. */
class AdjustJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        // The \\A delimiter makes next() return the whole fixture stream as one string.
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/adjust.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    private String shown() {
        // Joins the drained messages with newlines so contains() can search all of them at once; a
        // call also clears them.
        return String.join("\n", host.drain());
    }

    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    private static String status(long adjustId) {
        return Store.load("fpm_reportplan_adjust", adjustId).getString("billstatus");
    }

    /**
     * Scans report 9003's maindimentry rows for the data row id. When the id is absent it returns
     * null, and the callers' compareTo then throws NullPointerException.
     */
    private static BigDecimal planAmt(long reportDataId) {
        for (DynamicObject row : Store.load("fpm_report", 9003L).getDynamicObjectCollection("maindimentry")) {
            if (row.getLong("id") == reportDataId) {
                return row.getBigDecimal("planamt");
            }
        }
        return null;
    }

    /**
     * Submit waits on a confirmation, so the status stays A until the answer is yes. Audit then
     * moves row 90032 to 150, and unaudit brings it back to 100.
     */
    @Test
    void adjustmentListSubmitsAfterConfirmAndAuditMovesThePlan() {
        host.openList("fpm_reportplan_adjust");
        act("select:801", "item:toolbarap.submit");
        assertTrue(shown().contains("是否继续提交"));
        assertEquals("A", status(801));
        act("confirm:yes");
        assertEquals("B", status(801));
        act("item:toolbarap.audit");
        assertEquals("C", status(801));
        // compareTo is used so that 150 and 150.00 count as equal, which BigDecimal.equals would
        // not do.
        assertEquals(0, planAmt(90032).compareTo(new BigDecimal("150")));
        act("item:toolbarap.unaudit");
        assertEquals(0, planAmt(90032).compareTo(new BigDecimal("100")));
    }

    /**
     * Bill 803's amounts fail a rule check, so the submit opens the rule notice form and the bill
     * stays at A.
     */
    @Test
    void submitIsRefusedWhenTheAdjustedAmountsBreakARule() {
        host.openList("fpm_reportplan_adjust");
        act("select:803", "item:toolbarap.submit", "confirm:yes");
        assertTrue(shown().contains("opened form fpm_reportrulechecknotify"));
        assertEquals("A", status(803));
    }

    /**
     * Auditing submitted bill 802 warns that its available amount becomes -15.00. Answering no
     * leaves it at B; a second audit answered yes moves it to C and sets row 90031 to 15.
     */
    @Test
    void auditAsksWhenTheAdjustedAvailableAmountTurnsNegative() {
        host.openList("fpm_reportplan_adjust");
        act("select:802", "item:toolbarap.audit");
        assertTrue(shown().contains("调整单ADJ-2科目销售回款调整后可用额-15.00小于0。是否继续？"));
        assertEquals("B", status(802));
        act("confirm:no");
        assertEquals("B", status(802));
        act("item:toolbarap.audit", "confirm:yes");
        assertEquals("C", status(802));
        assertEquals(0, planAmt(90031).compareTo(new BigDecimal("15")));
    }

    /**
     * The upsearch item on adjustment 801 opens its main report form.
     */
    @Test
    void trackingUpOpensTheMainReport() {
        host.openList("fpm_reportplan_adjust");
        act("select:801", "item:toolbarap.upsearch");
        assertTrue(shown().contains("opened form fpm_reportplan"));
    }

    /**
     * Org and period ids placed in the link-search parameters.
     */
    private static final long SUB = 1000000000022L;
    private static final long FEB = 1000000000052L;

    /** The link search as a report page opens it for the selected cells of org SUB in February. */
    private FormView openLinkSearch() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bodysystem", 100L);
        params.put("reporttype", 1L);
        params.put("org", new ArrayList<>(Arrays.asList(SUB)));
        params.put("period", new ArrayList<>(Arrays.asList(FEB)));
        params.put("selectedRowDimList", new ArrayList<>());
        params.put("selectedColDimList", new ArrayList<>());
        params.put("pageDimMemberIds", new ArrayList<>());
        return host.openLinkedForm("fpm_linkexecrecord", params);
    }

    private static List<String> column(FormView view, String grid, String field) {
        // Reads one field from every row of a report list control, in display order.
        ReportList list = view.getControl(grid);
        return list.getRows().stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /**
     * Expects two limits, with 70 used on the first, and the bills listed by their own code and by
     * associated code in different orders. Selecting the second limit narrows the list to its two
     * bills, and drilling into the second row shows execution record #883 with billno EP-003.
     */
    @Test
    void linkSearchShowsTheLimitsAndTheLiveRecordsByBill() {
        FormView view = openLinkSearch();
        assertEquals(2, view.getModel().getEntryRowCount("limit_entry"));
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) view.getModel().getValue("limit_useamt", 0)));
        assertEquals(Arrays.asList("PA-001", "PA-002", "FK-001", "FK-002"), column(view, "reportllistap", "exec_bizbillcode"));
        assertEquals(Arrays.asList("FK-001", "FK-002", "PA-001", "PA-002"), column(view, "reportllistap", "exec_assocbizbillcode"));
        // Entry row indexes start at 0, so 1 is the second limit, as index 0 above is the first.
        act("select:limit_entry=1");
        assertEquals(Arrays.asList("PA-002", "FK-002"), column(view, "reportllistap", "exec_bizbillcode"));
        act("select:reportllistap=1", "item:toolbarap.linkexecdetail");
        assertTrue(shown().contains("#883  billno=EP-003"));
    }

    /**
     * Showtype 2 fills the detail list and leaves the summary list empty; clearing the period then
     * blocks the refresh with a required-field message.
     */
    @Test
    void linkSearchDetailListsEachRecordAndNeedsPeriodAndOrg() {
        FormView view = openLinkSearch();
        act("set:showtype=2", "click:reportfilterap");
        assertEquals(Arrays.asList("EP-001", "EP-003", "EP-002", "EP-004"), column(view, "detaillistap", "detail_billno"));
        assertTrue(column(view, "reportllistap", "exec_bizbillcode").isEmpty());
        // Drains the earlier messages so the next check sees only what the second refresh
        // produced.
        shown();
        act("set:period=", "click:reportfilterap");
        assertTrue(shown().contains("必录项不能为空"));
    }

    /**
     * Sheet 801 shows the header at (2,2) and 150 at (4,3), with column 8 hidden. Typing -30 at
     * (3,2) makes (3,3) read 70. After save and submit the bill has two entry rows, and audit
     * writes 70 to row 90031 and 150 to row 90032.
     */
    @Test
    void adjustmentSheetTakesTheAdjustedAmountAndSubmitsIt() {
        FormView view = host.openForm("fpm_reportplan_adjust", 801L);
        Spread sheet = view.getControl("spreadap");
        assertEquals("调整额", String.valueOf(sheet.getValue(2, 2)));
        assertEquals(0, new BigDecimal("150").compareTo(new BigDecimal(String.valueOf(sheet.getValue(4, 3)))));
        assertTrue(sheet.getHiddenCols().contains(8));
        sheet.personEdits(3, 2, "-30");
        assertEquals("70", String.valueOf(sheet.getValue(3, 3)));
        act("item:toolbarap.saveadjustplan", "item:toolbarap.submit", "confirm:yes");
        assertEquals("B", status(801));
        List<DynamicObject> rows = Store.load("fpm_reportplan_adjust", 801L).getDynamicObjectCollection("adjust_entryentity");
        assertEquals(2, rows.size());
        act("item:toolbarap.audit");
        assertEquals(0, planAmt(90031).compareTo(new BigDecimal("70")));
        assertEquals(0, planAmt(90032).compareTo(new BigDecimal("150")));
    }

    /**
     * Report 9006 uses a detail template, with the period header at (0,2) and the opening balance
     * at (2,0). Typing -40 at (2,4) and saving gives 260 at (2,5). Audit then sets the detail row
     * of data row 90062 to 260, and unaudit restores 300.
     */
    @Test
    void detailTemplateReportIsAdjustedRowByRow() {
        host.openList("fpm_report");
        act("select:9006", "item:toolbarap.adjust");
        Spread sheet = host.active().getControl("spreadap");
        assertEquals("期间", String.valueOf(sheet.getValue(0, 2)));
        assertEquals("期初余额", String.valueOf(sheet.getValue(2, 0)));
        // "cell:r,c=v" types a value into the active form's sheet.
        act("cell:2,4=-40", "item:toolbarap.saveadjustplan");
        assertEquals("260", String.valueOf(sheet.getValue(2, 5)));
        assertTrue(shown().contains("保存成功"));
        // A reason is set before the submit.
        act("set:adjustreason=下调", "item:toolbarap.submit", "confirm:yes", "item:toolbarap.audit");
        assertEquals(0, detailPlanAmt().compareTo(new BigDecimal("260")));
        act("item:toolbarap.unaudit");
        assertEquals(0, detailPlanAmt().compareTo(new BigDecimal("300")));
    }

    /** The plan amount of report 9006's detail row of its data row 90062. */
    private static BigDecimal detailPlanAmt() {
        return Store.load("fpm_report", 9006L).getDynamicObjectCollection("detailentry").stream()
                .filter(row -> row.getLong("maindataid") == 90062L).findFirst().get().getBigDecimal("d_planamt");
    }

    /**
     * A submitted bill's cells are locked and tinted #DFE6FA. A draft whose reason is cleared is
     * refused at submit with a prompt to fill it in.
     */
    @Test
    void submittedSheetIsLockedAndReasonIsRequired() {
        FormView view = host.openForm("fpm_reportplan_adjust", 802L);
        Spread sheet = view.getControl("spreadap");
        // Styles are keyed by position as ExcelUtils.xy2Pos(2, 3) names it, "C4".
        assertEquals(Boolean.TRUE, sheet.getStyles().get("C4").get("locked"));
        assertEquals("#DFE6FA", sheet.getStyles().get("C4").get("backColor"));
        FormView draft = host.openForm("fpm_reportplan_adjust", 803L);
        draft.getModel().setValue("adjustreason", null);
        // Drains the messages from opening the forms, so the check below sees only the submit's
        // output.
        shown();
        act("item:toolbarap.submit");
        assertTrue(shown().contains("请填写调整原因"));
    }

    /**
     * Choosing AdjustedAvailableAmt and refreshing leaves the field holding LockAmt, RealAmt and
     * AdjustedAvailableAmt, shows column 8 and hides column 7. Selecting the second card switches
     * the sheet to that report, where (3,1) reads 60.
     */
    @Test
    void adjustmentSwitchesToTheAttachedReportAndShowsChosenReferences() {
        FormView view = host.openForm("fpm_reportplan_adjust", 803L);
        Spread sheet = view.getControl("spreadap");
        act("set:adjustreference=AdjustedAvailableAmt", "click:refreshreport");
        assertEquals("LockAmt,RealAmt,AdjustedAvailableAmt", view.getModel().getValue("adjustreference"));
        assertTrue(sheet.getHiddenCols().contains(7) && !sheet.getHiddenCols().contains(8));
        act("select:card_entryentity=1");
        assertEquals("60", String.valueOf(sheet.getValue(3, 1)));
    }

    /**
     * On the report page of report 9003, selecting cell (3,1) and then the linksearchexecrecord
     * menu item opens the link search with just that cell's one limit and its two bills. The
     * report view still holds the report form afterwards.
     */
    @Test
    void reportCellLinksToTheRecordsOfItsLimit() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("report_id", 9003L);
        FormView report = host.openForm("fpm_reportplan", null, params);
        // "range:r,c" selects a cell; "menu:" clicks a context-menu item by its key.
        act("range:3,1", "menu:linksearchexecrecord");
        // Looks for the link form among all open forms rather than taking host.active().
        FormView link = host.forms().stream().filter(f -> "fpm_linkexecrecord".equals(f.getFormId())).findFirst().get();
        assertEquals(1, link.getModel().getEntryRowCount("limit_entry"));
        assertEquals(Arrays.asList("PA-002", "FK-002"), column(link, "reportllistap", "exec_bizbillcode"));
        assertEquals("fpm_reportplan", report.getFormId());
    }

    /**
     * Report 9003 already has the open adjustment ADJ-1 and 9004 is unaudited, so both are
     * refused. Only 9005 gets exactly one new adjustment at status A, whose originalreportids
     * holds just 9005.
     */
    @Test
    void adjustingAnAuditedReportMakesADraftAdjustmentOnce() {
        host.openList("fpm_report");
        act("select:9003", "item:toolbarap.adjust");
        assertTrue(shown().contains("已有未审核的调整单ADJ-1"));
        act("select:9004", "item:toolbarap.adjust");
        assertTrue(shown().contains("未审核，不能调整"));
        act("select:9005", "item:toolbarap.adjust");
        assertTrue(shown().contains("opened form fpm_reportplan_adjust"));
        List<DynamicObject> made = Store.query("fpm_reportplan_adjust", Arrays.asList(new kd.bos.orm.query.QFilter("mainreportid", "=", 9005L)));
        assertEquals(1, made.size());
        assertEquals("A", made.get(0).getString("billstatus"));
        assertEquals("9005", made.get(0).getString("originalreportids"));
    }
}
