/*
 * Drives template list, designer, assignment and release pages through scripted actions on a host
 * started from the template.json resource. It checks drained messages, list row ids, rendered
 * spreads and trees, and saved fpm_template records. list() opens a list and filters it to model
 * 100 before running the given actions. newTemplate() goes through the base info dialog so each
 * new-template test starts in a designer. sheet() renders the reportdata spread of whichever form
 * is active at the time.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.spread.Spread;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** The template jobs, driven as a person drives them through the host's runner. */
class TemplateJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/template.json"), "UTF-8")) {
            // The "\A" delimiter returns the whole resource as one string for Host.start.
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Drains and joins the host's messages, so each check sees only output since the previous
     * call.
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
     * The model.id=100 filter is applied before the caller's actions, so selections act on the
     * filtered rows.
     */
    private FormView list(String formId, String... actions) {
        FormView list = host.openList(formId);
        act("filter:model.id=100");
        act(actions);
        return list;
    }

    /**
     * Reads the primary keys of every row the list currently shows, in display order.
     */
    private List<Long> ids(FormView list) {
        return list.getCurrentListAllRowCollection().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    private String sheet() {
        return ((Spread) host.active().getControl("reportdata")).render();
    }

    /**
     * Lists the ids behind the template's user collection, where each row wraps its value in
     * fbasedataid. Tests compare these ids to see who a template is assigned to.
     */
    private List<Long> users(long templateId) {
        return Store.load("fpm_template", templateId).getDynamicObjectCollection("user").stream()
                .map(row -> (Long) row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    /** A new planning template through the base info dialog, ending in the designer. */
    private void newTemplate(String type) {
        // One report type row is required by the base info dialog, and btnok then opens the
        // designer that matches the type.
        list("fpm_template", "item:toolbarap.tbladd", "set:name=New", "set:templatetype=" + type,
                "addrow:reporttypeentry", "set:reporttypeentry[0].reporttype=1", "click:btnok");
    }

    @Test
    void templateListShowsAuthorisedPlanningTemplatesAndAssignsAnOrg() {
        FormView list = list("fpm_template");
        // Only templates 301 and 302 pass the model filter and the authorisation.
        assertEquals(java.util.Arrays.asList(301L, 302L), ids(list));
        act("select:301", "item:toolbarap.tblassign", "node:treeleft.202", "click:btngo", "click:btnok");
        assertTrue(shown().contains("分配成功"));
        // The assignment replaces the users, so 202 is the only id left.
        assertEquals(java.util.Collections.singletonList(202L), users(301));
    }

    @Test
    void assignmentWithoutAModelFilterTakesTheTemplatesSystem() {
        // No model filter is applied here, and the assignment still succeeds using the template's
        // own system.
        host.openList("fpm_template");
        act("select:301", "item:toolbarap.tblassign", "node:treeleft.202", "click:btngo", "click:btnok");
        assertTrue(shown().contains("分配成功"));
        assertEquals(java.util.Collections.singletonList(202L), users(301));
    }

    @Test
    void templateListChecksOneRowAndEnabledReportTypes() {
        // With two rows selected, copy and assign are both refused with their own messages.
        list("fpm_template", "select:301,302", "item:toolbarap.tblcopy", "item:toolbarap.tblassign");
        String out = shown();
        assertTrue(out.contains("仅可针对一条记录进行复制"));
        assertTrue(out.contains("暂不支持多个模板同时分配"));
        act("select:302", "item:toolbarap.tblassign", "node:treeleft.202", "click:btngo", "click:btnok");
        // Template 302's report types are all disabled, so assignment is refused and its users
        // stay at 201.
        assertTrue(shown().contains("模板引用的所有编报类型都被体系集团资金计划禁用"));
        assertEquals(java.util.Collections.singletonList(201L), users(302));
    }

    @Test
    void fixedDesignerDrawsPreviewAndRedrawsItForANewLayout() {
        list("fpm_template", "select:301", "link:number[0]");
        assertEquals("fpm_template_fixed", host.active().getFormId());
        // render() starts with rows x columns, then one line per row with cells separated by " |
        // ".
        assertTrue(sheet().startsWith("3x2\n    计划科目 | 计划金额\n    收入 | \n    支出 | "));
        // Moving dimension 0 to the rows and setting level 2 adds a leading org column. Its cell
        // spans A2:A3.
        act("item:toolbar.dimlayout", "set:entryentity[0].dimtype=row", "set:entryentity[1].dimlevel=2", "click:btnok");
        assertTrue(sheet().startsWith("3x3\n    编报主体 | 计划科目 | 计划金额\n    编报主体（编报时确认） | 收入 | "));
        assertTrue(sheet().contains("merged: A2:A3"));
    }

    @Test
    void baseInfoNeedsAnEnabledReportType() {
        // Without a report type row, the dialog refuses to close.
        list("fpm_template", "item:toolbarap.tbladd", "set:name=New", "click:btnok");
        assertTrue(shown().contains("适用编报类型及期间参考值设置必填"));
        act("addrow:reporttypeentry", "set:reporttypeentry[0].reporttype=2");
        // Report type 2 cannot be picked, and the dialog stays active.
        assertTrue(shown().contains("cannot pick 2 for reporttype"));
        assertEquals("fpm_templatebaseinfo", host.active().getFormId());
    }

    @Test
    void newFixedTemplateSavesOnlyWithMembersAndThenReleases() {
        newTemplate("FIX");
        assertEquals("fpm_template_fixed", host.active().getFormId());
        // Saving is refused while the subject dimension has no members.
        act("item:toolbar.saveandview");
        assertTrue(shown().contains("维度【计划科目】请选择维度成员"));
        // The first member pick goes through a child form, after which the column pick and release
        // follow.
        act("click:lv1rowdimmembertext", "child:node:treeleft.211", "click:btngo", "click:btnok",
                "click:lv1coldimmembertext", "node:treeleft.231", "click:btngo", "click:btnok", "item:toolbar.release");
        assertTrue(shown().contains("发布成功"));
        DynamicObject saved = Store.load("fpm_template", host.active().getModel().getValue("id"));
        assertTrue(saved.getBoolean("releasestatus"));
        assertEquals("MB000010", saved.getString("number"));
        // Releasing an already released template gives a message.
        act("item:toolbar.release");
        assertTrue(shown().contains("模板已发布"));
    }

    @Test
    void detailDesignerListsItsColumnDimensions() {
        // Type "2" opens the detail designer, and its saved templatetype is "2".
        newTemplate("2");
        assertEquals("fpm_template_detail", host.active().getFormId());
        assertTrue(sheet().startsWith("2x2\n    计划科目 | 度量"));
        act("item:toolbar.saveandview");
        assertTrue(shown().contains("保存成功"));
        assertEquals("2", Store.load("fpm_template", host.active().getModel().getValue("id")).getString("templatetype"));
    }

    @Test
    void detailDesignerKeepsAFieldsVisibilityAndTotalRowOnSaveAndReopen() {
        // Unticks field 1 and sets a total row on field 2, then saves, closes and reopens. Both
        // settings must read back from the reopened designer.
        list("fpm_template", "select:302", "link:number[1]", "set:colentry[1].colselect=false", "set:colentry[2].totalrow=true",
                "item:toolbar.saveandview", "close", "link:number[1]");
        assertEquals(false, host.active().getModel().getValue("colselect", 1));
        assertEquals(true, host.active().getModel().getValue("totalrow", 2));
    }

    @Test
    void listReleaseStoresTheReleaseAndTheDesignerCancelsIt() {
        // The list release confirms first, then stores releasestatus true.
        list("fpm_template", "select:301,302", "item:toolbarap.tblrelease", "confirm:yes");
        assertTrue(shown().contains("MB000002 模板已发布"));
        assertTrue(Store.load("fpm_template", 301L).getBoolean("releasestatus"));
        // Cancelling in 302's designer clears releasestatus in the store.
        act("select:302", "link:number[1]", "item:toolbar.cancelrelease");
        assertEquals(false, Store.load("fpm_template", 302L).getBoolean("releasestatus"));
    }

    @Test
    void accountSettingsReturnToTheDesigner() {
        list("fpm_template", "select:301", "link:number[0]", "item:toolbar.setsubjectprop");
        // Row 1's formula refers to the income subject.
        assertEquals("[收入]", host.active().getModel().getValue("formula", 1));
        // Setting ways 4 on the first account row and confirming writes reportways 4 to both
        // designer rows.
        act("set:entry[0].ways=4", "click:btnok");
        assertEquals("4", host.active().getModel().getValue("reportways", 0));
        assertEquals("4", host.active().getModel().getValue("reportways", 1));
    }

    @Test
    void analysisTemplatesKeepOneDefaultAndTheDesignerFillsTheSystemsDimensions() {
        // Enabling 305 while another template is the system's default is refused with a message,
        // so 305's enable stays "0".
        FormView list = list("fpm_template_analysis", "select:305", "item:toolbarap.tblenable");
        assertEquals(java.util.Arrays.asList(303L, 305L), ids(list));
        assertTrue(shown().contains("体系下的模板【MB000003 统计分析模板】已开启作为默认查询模板"));
        assertEquals("0", Store.load("fpm_template", 305L).getString("enable"));
        FormView form = host.openForm("fpm_template_analysis", null);
        // Choosing model 100 fills three dimension rows with planamt as the metric and sets
        // templateuses to "4".
        act("set:model=100");
        assertEquals(3, form.getModel().getEntryEntity("dimsettingentry").size());
        assertEquals("planamt", form.getModel().getValue("metrictype", 0));
        assertEquals("4", form.getModel().getValue("templateuses"));
    }

    @Test
    void analysisTemplateResetKeepsTheRowSettings() {
        FormView form = host.openForm("fpm_template_analysis", null);
        // Reset must not undo the column type set on row 2.
        act("set:model=100", "set:dimsettingentry[2].type=col", "item:advcontoolbarap.bar_reset");
        assertEquals("col", form.getModel().getValue("type", 2));
    }

    @Test
    void assignmentReportFiltersRowsByTheTreeNode() {
        // The org node 202 has no assigned rows, while 201 has one.
        list("fpm_template", "item:toolbarap.tblassignquery", "node:reporttreeap.type_org-202");
        assertTrue(shown().contains("report rows: 0"));
        act("node:reporttreeap.type_org-201");
        assertTrue(shown().contains("report rows: 1\n    org=总部 (HQ)  templatenumber=周报计划模板 (MB000002)"));
        // Switching the tree to templates lists 302 with its node key, and the row's link opens
        // the detail designer.
        act("set:type=type_template");
        assertTrue(((TreeView) host.active().getControl("reporttreeap")).render().contains("MB000002  周报计划模板 #type_template-302"));
        act("link:templatenumber[0]");
        assertEquals("fpm_template_detail", host.active().getFormId());
    }
}
