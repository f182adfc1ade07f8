/*
 * Opens report plan pages in write mode through open() and drives their spreadsheet with
 * "cell:row,col=value", "range:", "menu:", "lookup:" and "pick:" actions, using zero-based rows
 * and columns. Cell values are read from the spreadap Spread control, as numbers through cell() or
 * as text through shownAt(). Saved amounts come from the report's stored rows through stored() and
 * detailRow(). Tests leave their pages open, and closeForms() shuts them all afterwards.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.spread.Spread;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

/**
 * Filling in a report (fpm_reportplan): report 9001 (template 402: subjects 经营流入 = 销售回款 + 其他流入, 期初余额,
 * 可用资金 = [41]+[43]; columns CNY, USD) and report 9002 (template 403: currency as page dimension, companies as columns).
 */
class ReportSheetJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/reportsheet.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    @AfterEach
    void closeForms() {
        // a closed page gives back the report's lock, so the next test opens it for writing again
        java.util.List<FormView> forms = new java.util.ArrayList<>(host.forms());
        java.util.Collections.reverse(forms);
        forms.forEach(FormView::close);
    }

    /**
     * Passes report_id and pageType "write", then drains the opening messages so tests see only
     * what their own actions produce.
     */
    private FormView open(long reportId) {
        Map<String, Object> params = new HashMap<>();
        params.put("report_id", reportId);
        params.put("pageType", "write");
        FormView view = host.openForm("fpm_reportplan", null, params);
        host.drain();
        return view;
    }

    private String shown() {
        return String.join("\n", host.drain());
    }

    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    private static String cell(FormView view, int row, int col) {
        Object value = ((Spread) view.getControl("spreadap")).getValue(row, col);
        // Normalises amounts so that "500.00" and "5E+2" both read "500", and an empty cell reads
        // "". A non-numeric value would throw, so text cells use shownAt() instead.
        return value == null ? "" : new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * Returns planamt of the maindimentry row matching both member ids, or null when no such row
     * is stored yet.
     */
    private static BigDecimal stored(long reportId, long subject, long currency) {
        for (DynamicObject row : Store.load("fpm_report", reportId).getDynamicObjectCollection("maindimentry")) {
            if (Long.valueOf(subject).equals(row.getDynamicObject("subjectmem").getPkValue())
                    && Long.valueOf(currency).equals(row.getDynamicObject("currencymem").getPkValue())) {
                return row.getBigDecimal("planamt");
            }
        }
        return null;
    }

    @Test
    void sheetShowsTheTemplateWithStoredAmountsSumsAndFormulas() {
        FormView view = open(9001L);
        assertEquals("经营流入", ((Spread) view.getControl("spreadap")).getValue(2, 0));
        // Row 3 holds 500 and row 4 nothing, so sum row 2 shows 500; row 6 is the formula row at
        // 1300.
        assertEquals("500", cell(view, 3, 1));
        assertEquals("500", cell(view, 2, 1));
        assertEquals("1300", cell(view, 6, 1));
    }

    @Test
    void typedAmountUpdatesSumsAndIsSaved() {
        FormView view = open(9001L);
        // Typing 120 into row 4 raises the sum from 500 to 620 and the formula row from 1300 to
        // 1420; the save stores it under subject 44, currency 23.
        act("cell:4,1=120");
        assertEquals("620", cell(view, 2, 1));
        assertEquals("1420", cell(view, 6, 1));
        act("op:save");
        assertTrue(shown().contains("保存成功"));
        assertEquals(0, new BigDecimal("120").compareTo(stored(9001L, 44, 23)));
    }

    @Test
    void wrongEntriesAreRefused() {
        FormView view = open(9001L);
        // A non-number and an over-long amount are both refused and leave their cells empty.
        act("cell:3,2=abc");
        assertTrue(shown().contains("只能录入数值"));
        assertEquals("", cell(view, 3, 2));
        act("cell:4,2=99999999999999");
        assertTrue(shown().contains("超出范围"));
        assertEquals("", cell(view, 4, 2));
        // Row 2 is a sum row, so typing into it throws.
        assertThrows(IllegalStateException.class, () -> act("cell:2,1=7"));
    }

    @Test
    void submitIsStoppedByAFailedRuleThenPassesAndLocksTheSheet() {
        FormView view = open(9001L);
        // A value of 400 in row 5 fails a check rule and keeps the report in A; 900 passes, moves
        // it to B and is stored under subject 43.
        act("cell:5,1=400", "op:submit");
        assertEquals("fpm_reportrulechecknotify", host.active().getFormId());
        assertEquals("A", Store.load("fpm_report", 9001L).getString("billstatus"));
        act("close", "cell:5,1=900", "op:submit");
        assertEquals("B", Store.load("fpm_report", 9001L).getString("billstatus"));
        assertEquals(0, new BigDecimal("900").compareTo(stored(9001L, 43, 23)));
        assertThrows(IllegalStateException.class, () -> act("cell:3,1=1"));
        act("op:audit");
        assertEquals("C", Store.load("fpm_report", 9001L).getString("billstatus"));
        assertEquals("900", cell(view, 5, 1));
        // Unaudit returns the report to A and unlocks the sheet: 1 in row 3 plus nothing in row 4
        // makes sum row 2 read 1.
        act("op:unaudit", "cell:3,1=1");
        assertEquals("A", Store.load("fpm_report", 9001L).getString("billstatus"));
        assertEquals("1", cell(view, 2, 1));
    }

    @Test
    void pageDimensionSwitchesThePageAndKeepsEdits() {
        FormView view = open(9002L);
        // Report 9002 shows 900 on its first page and 30 on page 24. An edit there survives
        // switching to 23 and back, and page 61 is not offered.
        assertEquals("900", cell(view, 1, 1));
        act("set:pagedim1=24");
        assertEquals("30", cell(view, 1, 2));
        act("cell:1,2=45", "set:pagedim1=23", "set:pagedim1=24");
        assertEquals("45", cell(view, 1, 2));
        act("set:pagedim1=61");
        assertTrue(shown().contains("cannot pick 61"));
    }

    @Test
    void smartGetValuesFillsThePlanFromTheCollectionBills() {
        FormView view = open(9001L);
        // Fetching fills the sheet after confirmation but stores nothing until the save.
        act("op:smartplangetval", "confirm:yes");
        assertEquals("450", cell(view, 3, 1));
        assertEquals("50", cell(view, 4, 2));
        assertNull(stored(9001L, 44, 24));
        act("op:save");
        assertEquals(0, new BigDecimal("50").compareTo(stored(9001L, 44, 24)));
    }

    @Test
    void dataVerifyAndRowFilter() {
        FormView view = open(9001L);
        act("op:dataverify");
        assertTrue(shown().contains("数据校验通过"));
        // Filtering on subjects 42 and 43 keeps rows 3 and 5 and hides rows 2, 4 and 6.
        act("cell:5,1=300", "op:dataverify");
        assertEquals("fpm_reportrulechecknotify", host.active().getFormId());
        act("close", "set:filter_row_01=42,43", "op:queryreport");
        assertEquals("[2, 4, 6]", ((Spread) view.getControl("spreadap")).getHiddenRows().toString());
    }

    @Test
    void linkSearchOfExecutionRecordsTakesTheSelectedCell() {
        open(9001L);
        // "range:" selects the cell the context menu acts on; row 3 is subject 42, which is passed
        // on as the first subject.
        act("range:3,1", "menu:linksearchexecrecord");
        FormView link = host.active();
        assertEquals("fpm_linkexecrecord", link.getFormId());
        assertEquals(42L, ((DynamicObject) ((java.util.List<?>) link.getModel().getValue("subjects")).get(0)).getDynamicObject("fbasedataid").getPkValue());
    }

    @Test
    void linkSearchOfCollectionBillsAndTheFetchedVersion() {
        FormView view = open(9001L);
        // Sum cells are refused for the collection search; a plain cell opens the collection form.
        act("range:2,1", "menu:linksearchinoutcollect");
        assertTrue(shown().contains("请选择非小计行/列"));
        act("range:3,1", "menu:linksearchinoutcollect");
        assertTrue(shown().contains("opened form fpm_inoutcollect"));
        act("close", "op:showsmartgetversion");
        assertTrue(shown().contains("无关联数据"));
        // The fetch is saved, then overwritten with 1 and saved again.
        act("op:smartplangetval", "confirm:yes", "op:save", "cell:3,1=1", "op:save");
        Map<String, Object> params = new HashMap<>();
        params.put("report_id", 9001L);
        params.put("ISSMARTVER", true);
        params.put("pageType", "view");
        // ISSMARTVER opens the fetched version read-only, and it still shows 450 while the write
        // page shows 1.
        FormView fetched = host.openForm("fpm_reportplan", null, params);
        assertEquals("450", cell(fetched, 3, 1));
        assertEquals("1", cell(view, 3, 1));
    }

    /**
     * Returns the cell's raw text, for labels and names that cell() cannot parse; an empty cell
     * gives "".
     */
    private static String shownAt(FormView view, int row, int col) {
        Object value = ((Spread) view.getControl("spreadap")).getValue(row, col);
        return value == null ? "" : value.toString();
    }

    /**
     * Finds a detail row of report 9010 by id, or null once the row is gone.
     */
    private static DynamicObject detailRow(long id) {
        for (DynamicObject row : Store.load("fpm_report", 9010L).getDynamicObjectCollection("detailentry")) {
            if (Long.valueOf(id).equals(row.getPkValue())) {
                return row;
            }
        }
        return null;
    }

    @Test
    void detailTemplateShowsItsDetailRows() {
        FormView view = open(9010L);
        // Row 0 is the header, row 1 the only detail row with 300 in column 4, and row 2 is empty.
        assertEquals("往来单位类型", shownAt(view, 0, 2));
        assertEquals("销售回款|人民币|供应商|华信材料", shownAt(view, 1, 0) + "|" + shownAt(view, 1, 1) + "|" + shownAt(view, 1, 2) + "|" + shownAt(view, 1, 3));
        assertEquals("300", cell(view, 1, 4));
        assertEquals("", shownAt(view, 2, 0));
    }

    @Test
    void detailDropDownsOfferTheirChoicesAndTakeThePick() {
        FormView view = open(9010L);
        // Picking bos_user as the type fills column 2 and clears the counterparty in column 3. Its
        // lookup then offers two choices, and picking 12, which is not among them, throws.
        act("lookup:1,2=", "pick:1,2=bos_user");
        assertEquals("用户", shownAt(view, 1, 2));
        assertEquals("", shownAt(view, 1, 3));
        act("lookup:1,3=");
        assertEquals(2, ((Spread) view.getControl("spreadap")).getChoices(1, 3).size());
        assertThrows(IllegalStateException.class, () -> act("pick:1,3=12"));
        act("pick:1,3=11");
        assertEquals("李四", shownAt(view, 1, 3));
    }

    @Test
    void copiedValuesMakeANewDetailRowThatIsSavedWithItsSum() {
        FormView view = open(9010L);
        // Typing into the empty row 2 adds a detail row; the code SUP02 is shown as its name and
        // saved as "302".
        act("cell:2,0=其他流入", "cell:2,1=美元", "cell:2,2=供应商", "cell:2,3=SUP02", "cell:2,4=200");
        assertEquals("东方物流", shownAt(view, 2, 3));
        act("op:save");
        assertTrue(shown().contains("保存成功"));
        DynamicObject added = Store.load("fpm_report", 9010L).getDynamicObjectCollection("detailentry").get(1);
        assertEquals("302", added.getString("d_counterpartyname"));
        // The 200 is stored under subject 44, currency 24, and the new detail row's maindataid
        // points at that second main row.
        assertEquals(0, new BigDecimal("200").compareTo(stored(9010L, 44, 24)));
        assertEquals(added.get("maindataid"), Store.load("fpm_report", 9010L).getDynamicObjectCollection("maindimentry").get(1).getPkValue());
    }

    @Test
    void detailValuesThatMatchNothingAreRefused() {
        FormView view = open(9010L);
        // A value that matches nothing is refused and the cell stays empty, so the save leaves the
        // counterparty null.
        act("cell:1,3=不存在");
        assertTrue(shown().contains("没有可选的“不存在”"));
        assertEquals("", shownAt(view, 1, 3));
        act("cell:1,4=abc");
        assertTrue(shown().contains("只能录入数值"));
        act("op:save");
        assertNull(detailRow(90102L).getString("d_counterpartyname"));
    }

    @Test
    void deletedDetailRowsGoAndSubmitLocksTheSheet() {
        FormView view = open(9010L);
        // Deleting detail row 1 after confirmation removes it and drops the subject 42, currency
        // 23 amount to zero; the submit then locks the sheet.
        act("range:1,0", "menu:deleterows", "confirm:yes", "op:submit");
        assertEquals("", shownAt(view, 1, 0));
        assertNull(detailRow(90102L));
        assertEquals(0, BigDecimal.ZERO.compareTo(stored(9010L, 42, 23)));
        assertEquals("B", Store.load("fpm_report", 9010L).getString("billstatus"));
        assertThrows(IllegalStateException.class, () -> act("cell:1,4=5"));
    }
}
