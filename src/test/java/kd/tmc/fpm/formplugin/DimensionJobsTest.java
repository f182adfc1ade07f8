/*
 * These tests drive dimension and member maintenance through a Host started from the
 * dimensions.json fixture. They cover member forms (company, subject, metric), the dimension
 * manager, the member-management, metric and subject lists, system and file import, the formula
 * editor and the member picker list. Actions prefixed with "child:" go to the form opened from the
 * active one, such as an add-member or import dialog. Results are checked through drained
 * messages, the models of the open views, or records loaded through Store. newMember opens a
 * member form with the parameters a dimension view passes to it, and ids reads a list's row ids in
 * display order.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** The dimension and member jobs, driven as a person drives them through the host's runner. */
class DimensionJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        // Reads the fixture as one string, as in the other suites, and starts a new Host from it
        // for this test.
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/dimensions.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Messages gathered since the last drain, one per line. Tests call it, or host.drain(), to
     * clear output before the step they check.
     */
    private String shown() {
        return String.join("\n", host.drain());
    }

    /**
     * The form receives bodysystem 100 and the given dimension's number and id as open parameters.
     * Members made here therefore belong to system 100, and the company test checks exactly that
     * on save.
     */
    private FormView newMember(String formId, String dimensionNumber, long dimensionId) {
        Map<String, Object> params = new HashMap<>();
        params.put("bodysystem", 100L);
        params.put("dimensionNumber", dimensionNumber);
        params.put("dimensionId", dimensionId);
        return host.openForm(formId, null, params);
    }

    @Test
    void companyMemberTakesTheOpenersSystemNeedsItsOrgAndSavesAudited() {
        FormView form = newMember("fpm_companymember", "Company", 207L);
        host.act("set:number=C01");
        host.act("set:name=Customer");
        host.act("op:save");
        // Without relcaporg the save is refused. Once it is set, the stored member takes the
        // opener's system and the Company dimtype, and is saved with status "C" and sumtype "+".
        assertTrue(shown().contains("\u201crelcaporg\u201d is required"));
        host.act("set:relcaporg=1");
        host.act("op:save");
        DynamicObject saved = Store.load("fpm_member", form.getModel().getId());
        assertEquals(100L, saved.getLong("bodysystem.id"));
        assertEquals("Company", saved.getString("dimtype"));
        assertEquals("C", saved.getString("status"));
        assertEquals("+", saved.getString("sumtype"));
    }

    @Test
    void aMemberSavedUnderALeafTakesTheNextLevelAndItsParentStopsBeingALeaf() {
        // Member 311 is a leaf before this save. The new member under it is stored at level 3 as a
        // leaf, and 311's isleaf turns false.
        FormView form = newMember("fpm_member_default", "Subjects", 203L);
        host.act("set:number=S010101");
        host.act("set:name=Cash");
        host.act("set:flow=1");
        host.act("set:ways=1");
        host.act("set:parent=311");
        host.act("op:save");
        DynamicObject saved = Store.load("fpm_member", form.getModel().getId());
        assertEquals(3, saved.getInt("level"));
        assertTrue(saved.getBoolean("isleaf"));
        assertEquals(false, Store.load("fpm_member", 311L).getBoolean("isleaf"));
    }

    @Test
    void memberNumberMustBeUniqueInItsDimension() {
        newMember("fpm_member_default", "Subjects", 203L);
        host.act("set:number=S01");
        host.act("set:name=Again");
        host.act("set:flow=1");
        host.act("set:ways=1");
        // S01 already exists in the Subjects dimension, so the save is refused and the member
        // count stays at the fixture's 9.
        host.act("op:save");
        assertTrue(shown().contains("已存在相同编码的成员信息"));
        assertEquals(9, Store.all("fpm_member").size());
    }

    @Test
    void movingASubjectMakesItsFormerChildlessParentALeaf() {
        host.openForm("fpm_member_default", 311L);
        // Moving 311 under 312 leaves 310 with no children, and 310 is then stored as a leaf.
        host.act("set:parent=312");
        host.act("op:save");
        assertTrue(Store.load("fpm_member", 310L).getBoolean("isleaf"));
    }

    @Test
    void renamingASubjectRewritesTheFormulasThatUseIt() {
        host.openForm("fpm_member_default", 311L);
        // Formulas refer to subjects by name in brackets. Renaming 311 to Sales rewrites 314's
        // formula from its old name to "[Sales]+[期初余额]".
        host.act("set:name=Sales");
        host.act("op:save");
        assertEquals("[Sales]+[期初余额]", Store.load("fpm_member", 314L).getString("formula"));
    }

    @Test
    void leavingTheFormulaWayClearsTheFormula() {
        FormView form = host.openForm("fpm_member_default", 314L);
        // Setting ways to 1 clears both formula and formulavalue in the model at once, before any
        // save.
        host.act("set:ways=1");
        assertNull(form.getModel().getValue("formulavalue"));
        assertNull(form.getModel().getValue("formula"));
    }

    @Test
    void metricTypeNarrowsUseAndDataTypes() {
        FormView form = host.openForm("fpm_metricmember", null);
        // Choosing BASE cuts the metricuse combo down to the single item 2=分析 and sets
        // metricdatatype to "1".
        host.act("set:metrictype=BASE");
        assertTrue(shown().contains("combo metricuse items: 2=分析"));
        assertEquals("1", form.getModel().getValue("metricdatatype"));
    }

    @Test
    void dimensionManagerShowsTheSystemsDimensionsAndTheClickedDimensionsMembers() {
        FormView form = host.openForm("fpm_dimmanager", null);
        // The tree lists the system's dimensions, and the grid starts with the first dimension's
        // members (301 first). Clicking node 206 swaps the grid to that dimension's members,
        // starting at 330.
        assertTrue(shown().contains("tree dimtree: root [组织(Org), 期间(Period), 币种(Currency)"));
        assertEquals(301L, form.getModel().getEntryEntity("treeentryentity").get(0).getLong("id"));
        host.act("node:dimtree.206");
        assertEquals(330L, form.getModel().getEntryEntity("treeentryentity").get(0).getLong("id"));
        // Adding a member opens a child form. Its save closes it, returns CLOSE_REFESHMEMBER to
        // the manager, and stores T02 under dimension 206.
        host.act("click:btn_addmember");
        host.act("child:set:number=T02");
        host.act("child:set:name=Draft");
        host.act("child:op:save");
        assertTrue(shown().contains("closed fpm_member, returned CLOSE_REFESHMEMBER"));
        assertEquals(1, Store.query("fpm_member", java.util.Arrays.asList(
                new kd.bos.orm.query.QFilter("dimension", "=", 206L), new kd.bos.orm.query.QFilter("number", "=", "T02"))).size());
    }

    @Test
    void dimensionManagerImportsMovesAndDeletesMembersKeepingTheSystemsCurrency() {
        // Currencies 1 and 2 are set enabled in the Store before the manager opens, since the
        // import below picks both of them.
        for (long id : new long[]{1L, 2L}) {
            DynamicObject currency = Store.load("bd_currency", id);
            currency.set("enable", "1");
            Store.save(currency);
        }
        FormView manager = host.openForm("fpm_dimmanager", null);
        host.act("node:dimtree.204");
        host.act("click:btn_sysimport");
        host.act("child:node:treeleft.1");
        host.act("child:node:treeleft.2");
        host.act("child:click:btngo");
        host.act("child:click:btnok");
        // The test does not fix the order the two imported currencies land in. It reads the second
        // row's number, moves that row up, and expects it first.
        String second = manager.getModel().getEntryEntity("treeentryentity").get(1).getString("number");
        host.act("select:treeentryentity=1");
        host.act("click:btn_upmove");
        assertEquals(second, manager.getModel().getEntryEntity("treeentryentity").get(0).getString("number"));
        // After the move, CNY sits in row 0 if it was the one moved and in row 1 otherwise. The
        // deletes below pick by that index: CNY is refused as the system's preset currency, and
        // the other is removed, leaving ["CNY"].
        int cny = "CNY".equals(second) ? 0 : 1;
        host.act("select:treeentryentity=" + cny);
        // Clears messages from the import and move, so the next assertion sees only the delete's
        // reply.
        host.drain();
        host.act("click:btn_delmember");
        assertTrue(shown().contains("CNY为本体系责任组织预置本位币，不可进行移除处理"));
        host.act("select:treeentryentity=" + (1 - cny));
        host.act("click:btn_delmember");
        assertEquals(Arrays.asList("CNY"), manager.getModel().getEntryEntity("treeentryentity").stream()
                .map(row -> row.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void customDimensionsTakeTheFreeColumnsAndAFourthIsRefused() {
        host.openForm("fpm_dimmanager", null);
        host.act("click:btn_adddim");
        host.act("child:set:memberfrom=CUSTOM");
        host.act("child:set:name=Project");
        host.act("child:op:save");
        // A custom dimension saved with a name but no number is refused. Once it has a number, it
        // saves.
        assertTrue(shown().contains("\u201cnumber\u201d is required"));
        host.act("child:set:number=P1");
        host.act("child:op:save");
        // Two more dimensions are added from related base data without typing a number or name.
        // Both save, filling the three optional slots.
        for (String relation : new String[]{"bd_project", "bd_settlementtype"}) {
            host.act("click:btn_adddim");
            host.act("child:set:relbasedata=" + relation);
            host.act("child:op:save");
        }
        host.drain();
        host.act("click:btn_adddim");
        // A fourth add is refused outright. The stored relations, with fixed dimensions' nulls
        // filtered out, read custom1 to custom3 in the order the dimensions were made.
        assertTrue(shown().contains("体系内最多可新增3个可选维度"));
        assertEquals(Arrays.asList("custom1", "custom2", "custom3"), Store.all("fpm_dimension").stream()
                .map(dim -> dim.getString("dimensionrel")).filter(rel -> rel != null).collect(Collectors.toList()));
    }

    @Test
    void periodBatchAddOffersTheSystemsEnabledTypesBuildsYearsAndSkipsExistingOnes() {
        FormView manager = host.openForm("fpm_dimmanager", null);
        host.act("node:dimtree.202");
        host.act("click:btn_batchadd");
        host.act("child:set:reporttype=2");
        // Report type 2 is not among the system's enabled types and is refused, while type 4 is
        // accepted.
        assertTrue(shown().contains("cannot pick 2 for reporttype"));
        host.act("child:set:reporttype=4");
        host.act("child:set:startyear=2027-01-01");
        host.act("child:click:btnok");
        host.act("child:close");
        host.act("node:dimtree.202");
        // After one batch from 2027, reloading the period node shows 13 member rows.
        assertEquals(13, manager.getModel().getEntryEntity("treeentryentity").size());
        host.act("click:btn_batchadd");
        host.act("child:set:reporttype=4");
        host.act("child:set:startyear=2027-01-01");
        host.act("child:set:years=2");
        host.act("child:click:btnok");
        host.act("child:close");
        // A second batch of two years from 2027 adds 2028 and reports 2027 as skipped because it
        // exists. It returns that text paired with false.
        assertTrue(shown().contains("returned (false,2028期间成员新增成功；且跳过已存在的财年2027)"));
    }

    @Test
    void memberManagementListsTheClickedNodesMembersAndAddsASubjectUnderIt() {
        FormView list = host.openList("fpm_membermanage");
        // The tree root is labelled 维度成员管理 and lists the seven dimensions. Before a node is
        // clicked, the list shows the org members 301 and 302.
        assertTrue(shown().contains("tree treeview: 维度成员管理 [组织, 期间, 计划科目, 币种, 度量, 结算方式, 往来单位]"));
        assertEquals(Arrays.asList(301L, 302L), ids(list));
        host.act("select:301");
        // Node paths give dimension#id segments from the root. Clicking Subjects#310 narrows the
        // list to 310's child 311.
        host.act("node:treeview.root/Subjects#0/Subjects#310");
        assertEquals(Arrays.asList(311L), ids(list));
        host.act("item:toolbarap.btn_addmember");
        FormView member = host.active();
        // A member added from that node gets 310 as its parent and flow "1" filled in.
        assertEquals(310L, ((DynamicObject) member.getModel().getValue("parent")).getLong("id"));
        assertEquals("1", member.getModel().getValue("flow"));
    }

    /**
     * Row ids in the list's display order, compared against fixed lists of fixture ids.
     */
    private static java.util.List<Long> ids(FormView list) {
        return list.rows().stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void memberValidatorsRefuseAMemberInUseAndTheSystemsOwnOrg() {
        host.openList("fpm_membermanage");
        host.act("node:treeview.root/Subjects#0");
        host.act("select:312,313");
        host.act("item:toolbarap.btn_disable");
        // Disabling 312 and 313 together is refused for 312, because a template uses it, while 313
        // is still disabled. Re-enabling 313 sets enable back to "1".
        assertTrue(shown().contains("期初余额计划科目已被月度计划模板模板引用，请解除关联后方可禁用"));
        assertEquals("0", Store.load("fpm_member", 313L).getString("enable"));
        host.act("select:313");
        host.act("item:toolbarap.btn_enable");
        assertEquals("1", Store.load("fpm_member", 313L).getString("enable"));
        host.act("node:treeview.root/Org#0");
        host.act("select:301");
        host.act("item:toolbarap.btn_delmember");
        host.act("confirm:yes");
        // After the confirmation, deleting org member 301 is refused as the system's responsible
        // org, and the record stays.
        assertTrue(shown().contains("HQ为本体系的责任组织，不可删除"));
        assertTrue(Store.load("fpm_member", 301L) != null);
    }

    @Test
    void deletingACustomDimensionTakesItsMembersAndFixedDimensionsStay() {
        host.openList("fpm_membermanage");
        host.act("click:btnnew");
        host.act("child:set:memberfrom=CUSTOM");
        host.act("child:set:number=PRJ");
        host.act("child:set:name=Project");
        host.act("child:op:save");
        host.act("node:treeview.root/PRJ#0");
        host.act("item:toolbarap.btn_addmember");
        host.act("child:set:number=P01");
        host.act("child:set:name=One");
        host.act("child:op:save");
        // Adding P01 under the new PRJ dimension takes the member count from 9 to 10. Deleting PRJ
        // after confirming removes P01 too, bringing members back to 9 and dimensions back to the
        // 7 in the tree.
        assertEquals(10, Store.all("fpm_member").size());
        host.act("click:btndel");
        host.act("confirm:yes");
        assertEquals(9, Store.all("fpm_member").size());
        assertEquals(7, Store.all("fpm_dimension").size());
        host.act("node:treeview.root/Currency#0");
        host.act("click:btndel");
        host.act("confirm:yes");
        // Currency is a fixed dimension, and its delete is refused even after confirming.
        assertTrue(shown().contains("币种为固定维度，不可删除"));
    }

    @Test
    void summaryConfigSyncHangsNewOrgMembersUnderTheirParentsRow() {
        host.openList("fpm_membermanage");
        host.act("op:syncsumconfig");
        // The sync reports one new org. Its row in summary config 601 is entry 1, holding org 302
        // with pid 602.
        assertTrue(shown().contains("新增编报主体1个"));
        DynamicObject added = Store.load("fpm_summaryconfig", 601L).getDynamicObjectCollection("treeentryentity").get(1);
        assertEquals(302L, added.getLong("sum_reportorg.id"));
        assertEquals(602L, added.getLong("pid"));
    }

    @Test
    void metricListNumbersTheNewMetricAndRefusesToDisableAPresetOne() {
        host.openList("fpm_metricmember");
        host.act("item:toolbarap.btn_addmember");
        FormView metric = host.active();
        // The metric list numbers the new metric M002.
        assertEquals("M002", metric.getModel().getValue("number"));
        host.act("child:set:name=Forecast");
        host.act("child:set:metrictype=ANALYSE");
        host.act("child:op:save");
        // An ANALYSE metric cannot be saved until metricuse is set. The saved metric takes system
        // 100.
        assertTrue(shown().contains("\u201cmetricuse\u201d is required"));
        host.act("child:set:metricuse=1");
        host.act("child:op:save");
        assertEquals(100L, Store.load("fpm_member", metric.getModel().getId()).getLong("bodysystem.id"));
        host.act("child:close");
        host.act("select:320");
        host.act("item:toolbarap.btn_disable");
        // Preset metric 320 cannot be disabled and keeps enable "1".
        assertTrue(shown().contains("系统预置的度量及指标记录不允许禁用"));
        assertEquals("1", Store.load("fpm_member", 320L).getString("enable"));
    }

    @Test
    void systemImportAddsThePickedBaseDataAsMembers() {
        FormView list = host.openList("fpm_membermanage");
        host.act("node:treeview.root/SettleType#0");
        // Importing base data 802 under SettleType appends a list row numbered ST02 whose stored
        // sourceid is 802.
        host.act("item:toolbarap.btn_sysimport");
        host.act("child:node:treeleft.802");
        host.act("child:click:btngo");
        host.act("child:click:btnok");
        DynamicObject added = list.rows().get(1);
        assertEquals("ST02", added.getString("number"));
        assertEquals(802L, Store.load("fpm_member", added.getPkValue()).getLong("sourceid"));
    }

    @Test
    void orgImportRunsAsAJobAndOffersToSyncTheSummaryConfig() {
        host.openList("fpm_membermanage");
        host.act("item:toolbarap.btn_sysimport");
        host.act("child:node:treeleft.3");
        host.act("child:click:btngo");
        host.act("child:click:btnok");
        // Importing org 3 runs as a scheduled job. Confirming the follow-up offer adds two orgs to
        // summary config 601, which then holds three rows.
        assertTrue(shown().contains("job 系统引入调度任务 ran: COMPLETED"));
        host.act("confirm:yes");
        assertTrue(shown().contains("新增编报主体2个"));
        assertEquals(3, Store.load("fpm_summaryconfig", 601L).getDynamicObjectCollection("treeentryentity").size());
    }

    @Test
    void subjectTreeListNarrowsToTheNodeAndTheFormulaEditorBuildsTheNewSubjectsFormula() {
        FormView list = host.openList("fpm_subjectmember");
        // Clicking node 310 narrows the list to a single row. A subject added from there is built
        // in the formula editor.
        host.act("node:treeview.310");
        assertEquals(1, list.rows().size());
        host.act("item:toolbarap.tblnew");
        FormView subject = host.active();
        host.act("set:number=S0102");
        host.act("set:name=Net");
        host.act("click:formula");
        // Picking 311 and then "-" leaves an incomplete expression, so OK is refused. After adding
        // 312, OK is accepted.
        host.act("child:node:accounttreeviewap.311");
        host.act("child:node:calcctreeviewap.-");
        host.act("child:click:btnok");
        assertTrue(shown().contains("请检查表达式的正确性"));
        host.act("child:node:accounttreeviewap.312");
        host.act("child:click:btnok");
        // The formula is shown with subject names. After saving with ways 4, formulavalue is
        // stored with ids: "[311]-[312]".
        assertEquals("[销售回款]-[期初余额]", subject.getModel().getValue("formula"));
        host.act("set:ways=4");
        host.act("op:save");
        assertEquals("[311]-[312]", Store.load("fpm_member", subject.getModel().getId()).getString("formulavalue"));
    }

    /**
     * Rows are written as UTF-8 JSON to a temp file. Every single quote becomes a double quote, so
     * row values cannot contain an apostrophe. The options string follows the path, as
     * "|mode|keys".
     */
    private void importSubjects(String rows, String options) throws java.io.IOException {
        java.nio.file.Path file = java.nio.file.Files.createTempFile("subjects", ".json");
        java.nio.file.Files.write(file, rows.replace('\'', '"').getBytes(java.nio.charset.StandardCharsets.UTF_8));
        host.act("import:" + file + options);
    }

    @Test
    void subjectImportDefaultsTheRowsRefusesBadOnesAndMarksImportedParentsNonLeaf() throws java.io.IOException {
        FormView list = host.openList("fpm_membersubject");
        String system = "'bodysystem': {'importprop': 'number', 'number': 'FP01'}";
        // Of four rows, only S05 is added. S01 is a duplicate, the third row has no system, and
        // S07 marks an end balance without a linked opening subject. Failures are reported by
        // 1-based row number.
        importSubjects("[{" + system + ", 'number': 'S05', 'name': 'Invest'},"
                + " {" + system + ", 'number': 'S01', 'name': 'Again'},"
                + " {'number': 'S06', 'name': 'No system'},"
                + " {" + system + ", 'number': 'S07', 'name': 'Closing', 'flow': '3', 'beginorendmark': '2'}]", "");
        String log = shown();
        assertTrue(log.contains("row 2 failed: 引入失败，本次新增S01科目编码在体系内已存在"));
        assertTrue(log.contains("row 3 failed: 体系为必要字段"));
        assertTrue(log.contains("row 4 failed: 当选择选择期末时，需要填写关联期初科目"));
        // The newest list row is S05. It is stored with dimension 203 and defaults flow "3" and
        // ways "1".
        DynamicObject invest = list.rows().get(list.rows().size() - 1);
        assertEquals("S05", invest.getString("number"));
        DynamicObject stored = Store.load("fpm_member", invest.getPkValue());
        assertEquals(203L, stored.getLong("dimension.id"));
        assertEquals("3", stored.getString("flow"));
        assertEquals("1", stored.getString("ways"));
        // Overriding with only number as the key is refused, because the keys must include system,
        // dimension type and number. With bodysysmanage,number the override succeeds, and adding
        // S0501 under S05 turns S05's isleaf false.
        importSubjects("[{" + system + ", 'number': 'S05', 'name': 'Invest'}]", "|overridenew|number");
        assertTrue(shown().contains("row 1 failed: 数据替换规则的唯一值中应包含体系、维度类型、编码"));
        importSubjects("[{" + system + ", 'number': 'S05', 'name': 'Invest'},"
                + " {" + system + ", 'number': 'S0501', 'name': 'Funds', 'parent': {'importprop': 'number', 'number': 'S05'}}]",
                "|overridenew|bodysysmanage,number");
        assertEquals(Boolean.FALSE, Store.load("fpm_member", invest.getPkValue()).get("isleaf"));
    }

    @Test
    void subjectImportedBySystemNumberTakesTheSystemsOrg() throws java.io.IOException {
        FormView list = host.openList("fpm_membersubject");
        // A subject whose system is given by number FP01 is stored with org 1.
        importSubjects("[{'bodysystem': {'importprop': 'number', 'number': 'FP01'}, 'number': 'S05', 'name': 'Invest'}]", "");
        DynamicObject invest = list.rows().get(list.rows().size() - 1);
        assertEquals(1L, Store.load("fpm_member", invest.getPkValue()).getLong("org.id"));
    }

    @Test
    void memberPickerListShowsOnlyTheOpenersSystemAndDimensionType() {
        // The picker list is filtered by the dimtype and modelId parameters. It shows 5 rows,
        // every one a Subjects member.
        Map<String, Object> params = new HashMap<>();
        params.put("dimtype", "Subjects");
        params.put("modelId", 100L);
        FormView list = host.openList("fpm_membertemplete", params);
        assertEquals(5, list.rows().size());
        assertTrue(list.rows().stream().allMatch(row -> "Subjects".equals(Store.load("fpm_member", row.getPkValue()).getString("dimtype"))));
    }
}
