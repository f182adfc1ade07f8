/*
 * Drives the data-inspection configuration list and form, the run dialog and the inspection log
 * form through a Host started from inspection.json before every test. inspect() is the usual way
 * in: it runs one configuration from its list, fills the run dialog through "child:" actions and
 * returns the newest stored log, or null when the run was refused. openLog() then opens that log.
 * Its repair buttons write results back to the log and to the records it names, which the tests
 * read back from Store.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** The data inspection jobs, driven as a person drives them through the host's runner. */
class InspectionJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/inspection.json"), "UTF-8")) {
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

    /** Runs the configuration from its list with the dialog actions given; the log it left. */
    private DynamicObject inspect(String config, String... dialog) {
        // The "child:" prefix sends each dialog action to the dialog that tblexec opens from the
        // list, and btnok is clicked last in every case.
        host.openList("fpm_inspection_config");
        act("select:" + config, "item:toolbarap.tblexec");
        for (String action : dialog) {
            act("child:" + action);
        }
        act("child:click:btnok");
        List<DynamicObject> logs = Store.all("fpm_inspection_log");
        // Null means no log was written, which the tests use to detect a refused run; otherwise
        // the last log in the list is taken as the new one.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1);
    }

    private FormView openLog(DynamicObject log) {
        // Discards earlier messages so checks on the log form see only its own.
        shown();
        return host.openForm("fpm_inspection_log", log.getPkValue());
    }

    @Test
    void newConfigurationTakesBillsFromExecuteTimeAndDuplicateSavesDisabled() {
        host.openList("fpm_inspection_config");
        act("item:toolbarap.tblnew");
        FormView form = host.active();
        DynamicObjectCollection pre = form.getModel().getEntryEntity("entry_preoccupation");
        // A new configuration comes with its pre-occupation row filled: cas_paybill with match
        // rule 701.
        assertEquals("cas_paybill", pre.get(0).getDynamicObject("entry_preocp_obj").getPkValue());
        assertEquals(701L, pre.get(0).getDynamicObject("entry_preocp_matchrule").getPkValue());
        shown();
        // Saving without a name is refused, and the message also warns that a newly saved record
        // is set to disabled.
        act("child:op:save");
        String refused = shown();
        assertTrue(refused.contains("\u201cname\u201d is required"));
        assertTrue(refused.contains("新增保存记录状态将更新为“禁用”"));
        // "child:child:" reaches the expression editor opened from the configuration form, and its
        // btnok writes the expression into the actual-occupation row.
        act("child:set:number=IC-009", "child:set:name=付款单实占巡检", "child:click:entry_actocp_inspectact",
                "child:child:set:fexpression=billstatus = 'C'", "child:child:click:btnok", "child:op:save");
        DynamicObject saved = Store.all("fpm_inspection_config").stream().filter(c -> "IC-009".equals(c.getString("number"))).findFirst().get();
        assertEquals("0", saved.getString("enable"));
        assertEquals("billstatus = 'C'", saved.getDynamicObjectCollection("entry_actualoccupation").get(0).getString("entry_actocp_inspectact"));
    }

    @Test
    void savingAConfigurationWithoutASystemAsksForTheSystem() {
        host.openForm("fpm_inspection_config", null);
        act("op:save");
        assertTrue(shown().contains("\u201cbodysys\u201d is required"));
    }

    @Test
    void runNowLogsBillsWithoutRecordAndRecordsWithoutCause() {
        // Runs configuration 901 over January 2027; bill 972 and execution record 882 come back as
        // errors and the result is EXCEPTION.
        DynamicObject log = inspect("901", "set:startdate=2027-01-01", "set:enddate=2027-01-31");
        assertEquals("EXCEPTION", log.getString("execresult"));
        assertEquals(972L, log.getDynamicObjectCollection("entry_error_bizinfo").get(0).getLong("a_bizbillid"));
        assertEquals(882L, log.getDynamicObjectCollection("entry_exec_chainerror").get(0).getLong("b_execrecordid"));
        List<?> sent = MessageCenterServiceHelper.sent();
        assertTrue(((kd.bos.workflow.engine.msg.info.MessageInfo) sent.get(sent.size() - 1)).getTitle().contains("发现异常2项"));
        shown();
        act("item:toolbarap.tbllog");
        // The log list message has the form "#id  billno=...", with two spaces before billno.
        assertTrue(shown().contains("#" + log.getPkValue() + "  billno=" + log.getString("billno")));
    }

    @Test
    void runNowTakesOneConfigurationAndAtMostThreeMonths() {
        host.openList("fpm_inspection_config");
        act("select:901,902", "item:toolbarap.tblexec");
        assertTrue(shown().contains("请选择一条记录执行巡检"));
        // Only the list is open, so the refused selection opened no dialog.
        assertEquals(1, host.forms().size());
        // Counting three months from the start day, 2027-01-15 allows an end of 2027-04-15 but not
        // 2027-04-16. The refused run leaves the dialog open, so the retry acts on it again.
        assertEquals(null, inspect("901", "set:startdate=2027-01-15", "set:enddate=2027-04-16"));
        assertTrue(shown().contains("数据巡检最多支持三个月"));
        act("child:set:enddate=2027-04-15", "child:click:btnok");
        assertEquals(1, Store.all("fpm_inspection_log").size());
    }

    @Test
    void deletedBillsNeedPeriodsAndTheirRecordsAreReleasedByRepair() {
        // Configuration 902 needs a period scope; once 501 is set, the still-open dialog runs and
        // logs record 883.
        assertEquals(null, inspect("902"));
        assertTrue(shown().contains("巡检期间范围不可为空"));
        act("child:set:exec_period_scope=501", "child:click:btnok");
        DynamicObject log = Store.all("fpm_inspection_log").get(0);
        assertEquals(883L, log.getDynamicObjectCollection("entry_exec_record").get(0).getLong("e_exec_record.id"));
        openLog(log);
        // Repair needs a selected record row first.
        act("item:bar_repairrecord");
        assertTrue(shown().contains("请选择需要执行修复的异常执行记录"));
        act("select:entry_exec_record=0", "item:bar_repairrecord");
        // Repair brings the record's realamt to zero and marks the log REPAIRED.
        assertEquals(0, Store.load("fpm_executeplan", 883L).getBigDecimal("realamt").signum());
        assertEquals("REPAIRED", Store.load("fpm_inspection_log", log.getPkValue()).getString("repairresult"));
        // The link on the repair row opens a form listing the repaired record 883; after it is
        // closed, a second repair finds nothing left to fix.
        act("link:repair_entry[0].repair_operator");
        assertEquals(883L, host.active().getModel().getEntryEntity("entryentity").get(0).getLong("execrecordid"));
        act("close", "item:bar_repairrecord");
        assertTrue(shown().contains("异常记录已全部修复完毕"));
    }

    @Test
    void errorBillsRepairOnlySelectedRowsAndListWhatFailed() {
        openLog(inspect("901", "set:startdate=2027-01-01", "set:enddate=2027-01-31"));
        // The error-bill button opens a form of the bills behind detail row 0, and a bill number
        // there links to the cas_paybill form.
        act("select:entry_result_detail=0", "click:e_detail_errorbizinfo");
        FormView bills = host.active();
        assertEquals("C", bills.getModel().getEntryEntity("entryentity").get(0).getString("billstatus"));
        act("child:link:entryentity[0].bizbillno");
        assertEquals("cas_paybill", host.active().getFormId());
        act("close", "child:item:btn_repair.bar_repair");
        assertTrue(shown().contains("请选择一条数据进行修复"));
        act("child:select:entryentity=0", "child:item:btn_repair.bar_repair");
        DynamicObject log = Store.all("fpm_inspection_log").get(0);
        // The repair of the selected bill ran but failed, and the failed-bills button then lists
        // FK-002.
        assertFalse(log.getDynamicObjectCollection("rdetail_entry").get(0).getBoolean("rdetail_successflag"));
        act("select:repair_entry=0", "click:repair_failedbills");
        assertEquals("FK-002", host.active().getModel().getEntryEntity("entryentity").get(0).getString("bizbillno"));
    }

    @Test
    void confirmedExecutionRecordsMarkTheirResultRepaired() {
        DynamicObject log = inspect("901", "set:startdate=2027-01-01", "set:enddate=2027-01-31");
        openLog(log);
        act("select:entry_result_detail=0", "click:e_detail_errorexecrecord", "child:item:btn_repair.bar_repair");
        // Chain errors cannot be repaired, only reconfirmed. Reconfirm needs at least one selected
        // row, and it marks both the chain-error row and the detail row REPAIRED.
        assertTrue(shown().contains("暂不支持链路异常修复"));
        act("child:item:btn_repair.bar_reconfirm");
        assertTrue(shown().contains("请至少选择一条数据"));
        act("child:select:entryentity=0", "child:item:btn_repair.bar_reconfirm");
        DynamicObject after = Store.load("fpm_inspection_log", log.getPkValue());
        assertEquals("REPAIRED", after.getDynamicObjectCollection("entry_exec_chainerror").get(0).getString("b_repairresult"));
        assertEquals("REPAIRED", after.getDynamicObjectCollection("entry_result_detail").get(0).getString("e_detail_repairreuslt"));
    }

    @Test
    void consistencyLogsReportsOffTheirRecordsAndRepairRewritesLeavesThenParents() {
        // Configuration 903 checks consistency for period 501 and flags report 951, which the log
        // form shows with plan number R-001.
        DynamicObject log = inspect("903", "set:exec_period_scope=501");
        assertEquals(951L, log.getDynamicObjectCollection("entry_consistency_error").get(0).getLong("e_cons_reportid"));
        FormView form = openLog(log);
        assertEquals("R-001", form.getModel().getEntryEntity("entry_consistency_error").get(0).getString("e_cons_reportplan_no"));
        // The repair asks for confirmation. It sets lockamt to 500 on row 1 and on its parent row
        // 0, after which a new run of 903 succeeds.
        act("item:bar_repaircons", "confirm:yes");
        DynamicObjectCollection rows = Store.load("fpm_report", 951L).getDynamicObjectCollection("maindimentry");
        assertEquals(500, rows.get(1).getBigDecimal("lockamt").intValue());
        assertEquals(500, rows.get(0).getBigDecimal("lockamt").intValue());
        assertEquals("SUCCESS", inspect("903", "set:exec_period_scope=501").getString("execresult"));
    }
}
