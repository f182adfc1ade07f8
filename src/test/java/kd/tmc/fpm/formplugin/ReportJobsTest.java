/*
 * Drives the report-plan jobs through a Host started from report.json before every test. These are
 * generating draft reports from a preparation row, submitting and auditing from lists, and
 * changing the declare deadline from the tree list. They also cover exporting and re-importing a
 * template workbook, the report page's attachment and edit lock, and the process list's urge,
 * repulse and delete. Results are read back from Store through report() and reportsOfPeriod(), and
 * from the host's messages.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** The report plans' jobs, driven as a person drives them through the host's runner. */
class ReportJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/report.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    private String shown() {
        return String.join("\n", host.drain());
    }

    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    private static DynamicObject report(Object id) {
        return Store.load("fpm_report", id);
    }

    private static List<DynamicObject> reportsOfPeriod(long periodId) {
        // Reports are matched on their reportperiod field, in whatever order Store.query returns
        // them.
        return Store.query("fpm_report", Collections.singletonList(new QFilter("reportperiod", "=", periodId)));
    }

    @Test
    void generatingMakesOneDraftReportPerAssignedOrgOnce() {
        host.openList("fpm_reportpreparation");
        // Preparation 601 yields two draft (A) reports in period 51, each on template 401 with two
        // main-dimension rows.
        act("select:601", "item:toolbarap.genreportop");
        assertTrue(shown().contains("生成计划编制单成功"));
        List<DynamicObject> made = reportsOfPeriod(51L);
        assertEquals(2, made.size());
        for (DynamicObject report : made) {
            assertEquals("A", report.getString("billstatus"));
            assertEquals(401L, report.getLong("template.id"));
            assertEquals(2, report.getDynamicObjectCollection("maindimentry").size());
        }
        // The preparation row keeps the generated ids joined by ";", so the query order must match
        // the order in which they were stored.
        String ids = made.stream().map(r -> String.valueOf(r.getPkValue())).collect(Collectors.joining(";"));
        assertEquals(ids, Store.load("fpm_reportpreparation", 601L).getDynamicObjectCollection("entryentity").get(0).getString("planreportbillids_tag"));
        // 601 is still selected; generating again adds no reports.
        act("item:toolbarap.genreportop");
        assertEquals(2, reportsOfPeriod(51L).size());
    }

    @Test
    void generatingNeedsOneRowAndAKnownPeriod() {
        host.openList("fpm_reportpreparation");
        act("select:601,602", "item:toolbarap.genreportop");
        assertTrue(shown().contains("仅支持选择一条记录执行生成计划编制单"));
        act("select:602", "item:toolbarap.genreportop");
        // Preparation 602 names period 2027-13, which the system's period dimension lacks, so
        // nothing is generated and the three stored reports stay.
        assertTrue(shown().contains("编报期间【2027-13】在体系的期间维度中不存在"));
        assertEquals(3, Store.all("fpm_report").size());
    }

    @Test
    void listSubmitsAuditsAndAsksBeforeSubmittingAnUnfilledReport() {
        host.openList("fpm_reportpreparation");
        act("select:601", "item:toolbarap.genreportop", "close");
        Object fresh = reportsOfPeriod(51L).get(0).getPkValue();
        host.openList("fpm_report");
        act("select:" + fresh, "item:toolbarap.submit");
        // A freshly generated report has no amounts, so submit asks first: "no" leaves it in A,
        // "yes" moves it to B.
        assertTrue(shown().contains("尚未填报，请确定是否提交"));
        act("confirm:no");
        assertEquals("A", report(fresh).getString("billstatus"));
        act("item:toolbarap.submit", "confirm:yes");
        assertEquals("B", report(fresh).getString("billstatus"));
        // Report 9001 goes through submit and audit to C, and unaudit takes it back to A, not to
        // B.
        act("select:9001", "item:toolbarap.submit", "item:toolbarap.audit");
        assertEquals("C", report(9001L).getString("billstatus"));
        act("item:toolbarap.unaudit");
        assertEquals("A", report(9001L).getString("billstatus"));
    }

    @Test
    void aFailedCheckRuleStopsTheSubmitAndShowsTheAmounts() {
        host.openList("fpm_report");
        act("select:9002", "item:toolbarap.submit");
        String notice = shown();
        assertTrue(notice.contains("opened form fpm_reportrulechecknotify"));
        FormView dialog = host.active();
        // compareTo is used because BigDecimal.equals also compares scale; the dialog shows the
        // failed rule's left value 300 against its right value 900.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) dialog.getModel().getValue("leftvalue", 0)));
        assertEquals(0, new BigDecimal("900").compareTo((BigDecimal) dialog.getModel().getValue("rightvalue", 0)));
        // The failed rule cancels submitop, so the report stays in A.
        assertTrue(notice.contains("operation submitop cancelled"));
        assertEquals("A", report(9002L).getString("billstatus"));
    }

    @Test
    void treeListShowsTheNodesReportsAndChangesTheDeclareDeadline() {
        FormView tree = host.openList("fpm_reporttree");
        // Filters to body system 100, then expands the type node and the periodorg#9002 node below
        // it, which lists two reports.
        act("filter:bodysys.id=100", "node:treeview.root/type#1", "node:treeview.root/type#1/periodorg#9002");
        assertEquals(2, tree.rows().size());
        // A deadline in the past is refused; a future one is accepted and checked here on report
        // 9002.
        act("select:9001,9002", "item:toolbarap.changedeclaretime", "child:set:declaretime=2020-01-01", "child:click:btnok");
        assertTrue(shown().contains("不可小于当前系统时间"));
        act("child:set:declaretime=2030-03-01", "child:click:btnok");
        assertTrue(shown().contains("更新成功"));
        assertTrue(report(9002L).getDate("declaredeadline").toString().contains("2030"));
    }

    @Test
    void exportedTemplateComesBackAsImportedAmounts() throws Exception {
        host.openList("fpm_report");
        act("select:9001", "item:toolbarap.exporttpl");
        // The export names its file as "download: <path>", and the path is read from that message.
        Matcher download = Pattern.compile("download: (\\S+)").matcher(shown());
        assertTrue(download.find());
        File file = new File(download.group(1));
        try (InputStream in = new FileInputStream(file); Workbook book = WorkbookFactory.create(in)) {
            // POI indices start at zero, so this is the fourth cell of the sheet's second row; it
            // is set to 1200 and written back to the same file.
            book.getSheet("T01-2027-02-HQ").getRow(1).getCell(3).setCellValue(1200);
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        }
        act("item:toolbar.importdata");
        // Importing before a file is uploaded throws KDBizException.
        assertThrows(KDBizException.class, () -> act("child:click:btnimport"));
        act("child:upload:attachmentpanelap=" + file.getPath(), "child:click:btnimport");
        assertTrue(shown().contains("引入成功"));
        // The imported 1200 lands as planamt of the report's first main-dimension row.
        assertEquals(0, new BigDecimal("1200").compareTo(report(9001L).getDynamicObjectCollection("maindimentry").get(0).getBigDecimal("planamt")));
    }

    @Test
    void reportPageSavedAgainKeepsItsAttachment() {
        host.openForm("fpm_report", 9001L);
        // reportid ties the page to report 9001. The attachment is added and saved in a child form
        // before the page itself is saved.
        act("set:reportid=9001", "op:addattach", "child:set:number=ATT01", "child:set:name=附表一", "child:op:save", "op:save");
        Object attachment = report(9001L).getDynamicObject("attachinfo").getPkValue();
        host.active().close();
        host.openForm("fpm_report", 9001L);
        act("set:reportid=9001", "op:save");
        // Saving the reopened page must keep the same attachment rather than replace it.
        assertEquals(attachment, report(9001L).getDynamicObject("attachinfo").getPkValue());
    }

    @Test
    void reportPageLocksTheReportAndLinksItsAttachment() {
        host.openForm("fpm_report", 9001L);
        FormView page = host.active();
        // Opening an fpm_report record shows the fpm_reportplan page.
        assertEquals("fpm_reportplan", page.getFormId());
        act("set:reportid=9001", "op:addattach", "child:set:number=ATT01", "child:set:name=附表一", "child:op:save", "op:save");
        Object attachment = report(9001L).getDynamicObject("attachinfo").getPkValue();
        assertEquals("附表一", Store.load("fpm_reportattachment", attachment).getString("name"));
        java.util.Map<String, Object> edit = new java.util.HashMap<>();
        edit.put("report_id", 9001L);
        edit.put("pageType", "write");
        FormView first = host.openForm("fpm_reportplan", null, edit);
        shown();
        // A second write opening while the first is open comes up read-only with the occupied
        // message. Once both are closed, a third opening gets the lock without it.
        FormView second = host.openForm("fpm_reportplan", null, edit);
        assertTrue(shown().contains("当前单据已被占用，以查看的方式打开"));
        second.close();
        first.close();
        host.openForm("fpm_reportplan", null, edit).close();
        assertTrue(!shown().contains("当前单据已被占用"));
    }

    @Test
    void processListUrgesRepulsesAndDeletesAfterConfirmation() {
        host.openList("fpm_report_process");
        act("select:9001", "item:toolbarap.tblurge");
        // Urging names the report's period in its message.
        assertTrue(shown().contains("请尽快填写并报送2027年2月的计划编制表"));
        // Repulse takes its opinion from the dialog, stores it as returncomments and puts the
        // report back in A.
        act("select:9003", "item:toolbarap.repulse", "child:set:textareafield=金额偏大", "child:click:btnok");
        assertTrue(shown().contains("打回成功"));
        assertEquals("金额偏大", report(9003L).getString("returncomments"));
        assertEquals("A", report(9003L).getString("billstatus"));
        // Declining the confirmation keeps all three reports; accepting deletes 9002.
        act("select:9002", "item:toolbarap.tbldel", "confirm:no");
        assertEquals(3, Store.all("fpm_report").size());
        act("item:toolbarap.tbldel", "confirm:yes");
        assertEquals(2, Store.all("fpm_report").size());
    }
}
