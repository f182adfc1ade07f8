/*
 * These tests drive the analysis lists and forms through a Host: execution bias analysis, plan
 * execution analysis, fund position, synthesis query and plan summary. The Host is started from
 * the analysis.json fixture. Each test opens a list or form and feeds it text actions such as
 * "set:field=value", "select:ids", "item:..." or "op:...". It then checks one of three things: the
 * messages the host has gathered, the text rows of the active view's "(sheet) spreadap" snapshot,
 * or records read back through Store. Because shown() drains the messages, several tests call it
 * once just to discard what opening the view printed, so later checks see only the effect of their
 * own actions.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

import kd.bos.host.Host;

/** The analyses' jobs, driven as a person drives them through the host's runner. */
class AnalysisJobsTest {
    /**
     * Reassigned by start() before every test, so each test runs against a Host built from the
     * fixture afresh.
     */
    private Host host;

    @BeforeEach
    void start() {
        // With the "\A" (start of input) delimiter, next() returns the whole resource as one
        // token. The try block closes both the scanner and the resource stream.
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/analysis.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Drained messages are joined with newlines, so one contains() call can check any message
     * emitted since the previous drain.
     */
    private String shown() {
        return String.join("\n", host.drain());
    }

    private String sheet() {
        // The sheet snapshot is text with cells separated by " | ". Assertions below match whole
        // rows, such as "销售回款 | 600 | 200 | 0".
        return host.active().snapshot().get("(sheet) spreadap");
    }

    /**
     * Actions run in the order given, and each one acts on the view left by the one before. The
     * form's state after one set decides what the next set is offered.
     */
    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    @Test
    void biasListShowsTheAuthorisedSystemAndExportsPlanAgainstExecution() throws Exception {
        host.openList("fpm_execbiasanalys");
        String list = shown();
        // The system filter offers only system 100. The list then holds two rows and leaves out
        // EB-003.
        assertTrue(list.contains("filter bodysys.id = 100  offers [100=体系一]"), list);
        assertTrue(list.contains("list rows: 2"), list);
        assertFalse(list.contains("EB-003"), list);
        act("select:9801,9802", "item:toolbarap.exportexcel");
        // The path is taken up to the first whitespace after "download: ", so it must not contain
        // spaces.
        Matcher download = Pattern.compile("download: (\\S+)").matcher(shown());
        assertTrue(download.find());
        // Each analysis gets its own sheet named by its bill number. Row 0 holds headers, so row 1
        // is the first subject. Column 5 is plan minus execution: 500 in column 2 less 300 in
        // column 3 gives 200, and the next row's bias is -100.
        try (Workbook book = WorkbookFactory.create(new File(download.group(1)))) {
            Sheet report = book.getSheet("EB-001");
            Row sales = report.getRow(1);
            assertEquals("销售回款", sales.getCell(0).getStringCellValue());
            assertEquals(500d, sales.getCell(2).getNumericCellValue());
            assertEquals(300d, sales.getCell(3).getNumericCellValue());
            assertEquals(200d, sales.getCell(5).getNumericCellValue());
            assertEquals(-100d, report.getRow(2).getCell(5).getNumericCellValue());
            // the summary plan's bias sums its original reports
            assertEquals(700d, book.getSheet("EB-002").getRow(1).getCell(2).getNumericCellValue());
        }
    }

    @Test
    void biasListRefusesADeclareRangeOverAYear() {
        host.openList("fpm_execbiasanalys");
        shown();
        // 2027-01-01 to 2028-03-01 spans 425 days (365 for the year plus 31 and 29, as 2028 is a
        // leap year), so the filter is refused and the list is emptied. The 27-day February range
        // that follows is accepted and keeps EB-001 alone.
        act("filter:declarestartdate=2027-01-01..2028-03-01");
        String refused = shown();
        assertTrue(refused.contains("申报开始日期自定义时间不能超过365天"), refused);
        assertTrue(refused.contains("list rows: 0"), refused);
        act("filter:declarestartdate=2027-02-01..2027-02-28");
        String narrowed = shown();
        assertTrue(narrowed.contains("list rows: 1") && narrowed.contains("EB-001"), narrowed);
    }

    @Test
    void biasFormDrawsTheChosenSourceReportAndSavesTheAnalysis() {
        host.openForm("fpm_execbiasanalys", null);
        shown();
        // Picking an org before a system only yields the prompt. That is why reportorg is set
        // again after bodysys on the next line.
        act("set:reportorg=21");
        assertTrue(shown().contains("请先选择资金计划体系"));
        act("set:bodysys=100", "set:reportorg=21", "set:reporttype=1", "set:reportperiod=53", "set:sourcebill=9001");
        // With these choices, report 9001 is not among the sourcebill options and is refused. 9003
        // is accepted, and it both fills the sheet and takes its name from the report.
        assertTrue(shown().contains("cannot pick 9001 for sourcebill"));
        act("set:sourcebill=9003");
        assertTrue(sheet().contains("销售回款 | 600 | 200 | 0"), sheet());
        assertEquals("总部3月计划", host.active().getModel().getValue("name"));
        act("set:billno=EB-004", "op:save");
        assertTrue(shown().contains("保存成功"));
        // Saving links the analysis to its source report and sets that report's isexecbiasanalys
        // flag to "1".
        DynamicObject saved = Store.query("fpm_execbiasanalys", Collections.singletonList(new QFilter("billno", "=", "EB-004"))).get(0);
        assertEquals(9003L, saved.getLong("sourcebill.id"));
        assertEquals("1", Store.load("fpm_report", 9003L).getString("isexecbiasanalys"));
    }

    @Test
    void notesTypedOnAFormerSourceAreNotSavedWithTheNewOne() {
        host.openForm("fpm_execbiasanalys", null);
        // A cell is typed while 9003 is the source, then the org and source change to 9004 before
        // the save. The save reports zero typed cells, so the earlier entry is dropped along with
        // the earlier source.
        act("set:bodysys=100", "set:reportorg=21", "set:reporttype=1", "set:reportperiod=53", "set:sourcebill=9003", "cell:3,2=950",
                "set:reportorg=22", "set:reportperiod=53", "set:sourcebill=9004", "set:billno=EB-9", "op:save");
        assertTrue(shown().contains("录入的单元格 0 个"));
    }

    @Test
    void biasOfASummaryPlanSumsItsOriginalReportsAndSubmits() {
        // Opens the stored analysis 9802 directly. Its first row is expected to show 700 | 400 |
        // 70, and submitting moves billstatus to "B".
        host.openForm("fpm_execbiasanalys", 9802L);
        assertTrue(sheet().contains("销售回款 | 700 | 400 | 70"), sheet());
        act("op:submit");
        assertTrue(shown().contains("提交成功"));
        assertEquals("B", Store.load("fpm_execbiasanalys", 9802L).getString("billstatus"));
    }

    @Test
    void planExecutionAnalysisShowsTheChosenMetricsPerOrgAndSubject() {
        host.openForm("fpm_planexecanalys", null);
        shown();
        // Refreshing with only a period set is refused as a required field left empty. Setting two
        // orgs then lets the refresh build one row per org and subject.
        act("set:period=52", "op:refresh");
        assertTrue(shown().contains("必录项不能为空"));
        act("set:org=21,22", "op:refresh");
        assertTrue(sheet().contains("编报主体 | 计划科目 | 实际金额 | 可用余额 | 执行率 | 占用金额 | 计划金额"), sheet());
        // The figures fit available = plan − actual − occupied and rate = actual ÷ plan. For 总部:
        // 500 − 300 − 50 = 150 and 300 ÷ 500 = 60%. For 子公司: 200 − 100 − 20 = 80 and 100 ÷ 200 =
        // 50%.
        assertTrue(sheet().contains("总部 | 销售回款 | 300.00 | 150.00 | 60.00% | 50.00 | 500.00"), sheet());
        assertTrue(sheet().contains("子公司 | 销售回款 | 100.00 | 80.00 | 50.00% | 20.00 | 200.00"), sheet());
        // Switching to thousands divides every amount by 1000 (300 becomes 0.30) and leaves the
        // rate at 60.00%.
        act("set:amountunit=thousand");
        assertTrue(sheet().contains("总部 | 销售回款 | 0.30 | 0.15 | 60.00% | 0.05 | 0.50"), sheet());
    }

    @Test
    void executionRecordsAreLinkedOnlyFromAmountCellsOfTheBaseMetrics() {
        host.openForm("fpm_planexecanalys", null);
        act("set:period=52", "set:org=21,22", "set:metricmember=61,62,63", "op:refresh");
        shown();
        // A single header-area cell is refused, and so is a range wider than the ten-cell limit. A
        // small range of amount cells opens fpm_linkexecrecord with the org of the chosen rows.
        act("range:1,1", "menu:linksearchexecrecord");
        assertTrue(shown().contains("联查失败，请选择"));
        act("range:1,2:4,4", "menu:linksearchexecrecord");
        assertTrue(shown().contains("一次最多可可支持选择10个单元格"));
        act("range:3,2:4,3", "menu:linksearchexecrecord");
        assertEquals("fpm_linkexecrecord", host.active().getFormId());
        assertEquals("[子公司 (SUB)]", host.active().snapshot().get("org"));
    }

    @Test
    void fundPositionCoversTheOrgsOfTheChosenAuthorisedAccounts() {
        host.openForm("fpm_fundpositiontable", null);
        // Account 803 is not offered. Account 802 alone covers only 子公司, so 总部 is absent until 801
        // is added.
        act("set:period=52", "set:fundpositionacct=803");
        assertTrue(shown().contains("cannot pick 803 for fundpositionacct"));
        act("set:fundpositionacct=802", "op:refresh");
        assertTrue(sheet().contains("子公司 | 销售回款 | 200.00 | 100.00 | 80.00"), sheet());
        assertFalse(sheet().contains("总部"), sheet());
        act("set:fundpositionacct=801,802", "op:refresh");
        // A second subject row under the same org leaves the org cell blank, hence the padded "\n
        // | 采购付款".
        assertTrue(sheet().contains("总部 | 销售回款 | 500.00 | 300.00 | 150.00\n     | 采购付款 | 800.00 | 900.00 | -100.00"), sheet());
    }

    @Test
    void synthesisQueryNeedsItsTemplateFirstAndFiltersByPlanStatus() {
        host.openForm("fpm_synthesisquery", null);
        // A period set before the template is met by a prompt, so the period is set again once
        // template 302 is chosen. The org is still required before a refresh.
        act("set:period=52");
        assertTrue(shown().contains("请先选择统计分析模板"));
        act("set:analysistemplate=302", "set:period=52", "op:refresh");
        assertTrue(shown().contains("必录项【编报主体】不能为空"));
        act("set:org=21", "op:refresh");
        assertTrue(sheet().contains("总部 | 销售回款 | 500.00 | 300.00\n     | 采购付款 | 800.00 | 900.00"), sheet());
        // Filtering by plan status D removes the 总部 rows that the unfiltered refresh showed.
        act("set:planstatus=D", "op:refresh");
        assertFalse(sheet().contains("总部"), sheet());
    }

    @Test
    void typedBiasCellsAreStoredWithTheAnalysisAndShownAgainUntilItIsDeleted() {
        host.openForm("fpm_execbiasanalys", 9801L);
        // The saved count of typed cells is 1. After closing and reopening, 950 appears in the
        // 采购付款 row in place of the drawn value.
        act("cell:3,2=950", "op:save");
        assertTrue(shown().contains("录入的单元格 1 个"));
        host.active().close();
        host.openForm("fpm_execbiasanalys", 9801L);
        assertTrue(sheet().contains("采购付款 | 800 | 950 | 0"), sheet());
        // Deleting the analysis removes the record and sets isexecbiasanalys back to "0" on report
        // 9001.
        act("op:deleteexec");
        assertEquals(null, Store.load("fpm_execbiasanalys", 9801L));
        assertEquals("0", Store.load("fpm_report", 9001L).getString("isexecbiasanalys"));
    }

    @Test
    void aReportGetsOneBiasAnalysisWhichTheProcessListLinksTo() {
        host.openList("fpm_report");
        // The report list's action opens a bias analysis whose reportid is the selected report.
        // Running it again for 9003 reopens the same id instead of creating a second one.
        act("select:9003", "item:toolbarap.execbiasanalys");
        Object made = host.active().getModel().getValue("id");
        assertEquals(9003L, host.active().getModel().getDataEntity().getLong("reportid"));
        act("close", "select:9003", "item:toolbarap.execbiasanalys");
        assertEquals(made, host.active().getModel().getValue("id"));
        act("close", "close");
        host.openList("fpm_report_process");
        // On the process list, report 9002 has no analysis and gets a message naming its bill.
        // Report 9001 opens analysis 9801.
        act("select:9002", "item:toolbarap.execbiasrecord");
        assertTrue(shown().contains("编报单R-SUB-02没有执行偏差分析记录"));
        act("select:9001", "item:toolbarap.execbiasrecord");
        assertEquals(9801L, host.active().getModel().getValue("id"));
    }
    @Test
    void planSummaryListsTheLinesOfTheChosenSummaryDimension() {
        host.openForm("fpm_plansummary", null);
        // The summary starts grouped by org. Switching dimtype to Company changes the first column
        // to counterparties, so 总部 no longer appears as a row label.
        act("set:period=53", "set:org=21,22", "set:reportcurrency=23", "op:refresh");
        assertTrue(sheet().contains("子公司 | 销售回款 | 650.00 | 0.00 | 150.00"), sheet());
        act("set:dimtype=Company", "op:refresh");
        assertTrue(sheet().contains("往来单位 | 计划科目 | 计划金额"), sheet());
        assertTrue(sheet().contains("甲公司 | 销售回款 | 400.00 | 0.00 | 100.00"), sheet());
        assertTrue(sheet().contains("乙公司 | 销售回款 | 250.00"), sheet());
        assertFalse(sheet().contains("总部"), sheet());
        shown();
        // An empty value clears org, and the refresh is then refused as a required field left
        // empty.
        act("set:org=", "op:refresh");
        assertTrue(shown().contains("必录项不能为空"));
    }
}
