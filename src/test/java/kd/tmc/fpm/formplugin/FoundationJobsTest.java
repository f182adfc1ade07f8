/*
 * Drives the fund-plan foundation forms (the body-system form and list, the global configuration
 * form, and the urging and repulse dialogs) through a Host started from the foundation.json
 * resource before every test. Each test feeds host.act scripted strings such as "set:field=value",
 * "op:save" or "select:row" in order. It then checks the form model, the rows kept in Store, the
 * messages drained from the host and the message center's sent list. Earlier messages are drained
 * first so that shown() reads only what the following actions produced.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** The foundation's jobs, driven as a person drives them through the host's runner. */
class FoundationJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        // The "\A" delimiter makes next() return the whole resource as one token. A missing
        // resource fails in the Scanner constructor and an empty one makes next() throw
        // NoSuchElementException. The try block closes the stream.
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/foundation.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Joins the drained messages with newlines so one contains check can match any of them; tests
     * also call it only to discard messages they do not check.
     */
    private String shown() {
        return String.join("\n", host.drain());
    }

    /**
     * Opens a new, unsaved body-system form and applies the actions in order; the form opened here
     * is returned even if an action later opens another.
     */
    private FormView newSystem(String... actions) {
        FormView form = host.openForm("fpm_bodysysmanage", null);
        for (String action : actions) {
            host.act(action);
        }
        return form;
    }

    @Test
    void bodySystemFormFillsDefaultsAndOrgDerivedFieldsAndSaves() {
        FormView form = newSystem("set:number=FP1", "set:name=Plan", "set:org=1");
        DynamicObject data = form.getModel().getDataEntity();
        // With org 1 picked, creator and manager default to 10, manager type to "1", and currency
        // and rate type to 1, all filled from the org.
        assertEquals(10L, data.getLong("creatormanage.id"));
        assertEquals(10L, data.getLong("manager.id"));
        assertEquals("1", data.getString("managertype"));
        assertEquals(1L, data.getLong("currency.id"));
        assertEquals(1L, data.getLong("ratetype.id"));
        // Changing the org clears the org-derived currency and rate type instead of keeping org
        // 1's values.
        host.act("set:org=2");
        assertNull(form.getModel().getValue("currency"));
        assertNull(form.getModel().getValue("ratetype"));
        host.act("op:save");
        assertEquals(1, Store.all("fpm_bodysysmanage").size());
    }

    @Test
    void bodySystemOrgPickerOffersOnlyAuthorisedOrgsAndSaveNeedsOrg() {
        FormView form = newSystem("set:number=FP1", "set:name=Plan", "set:org=4");
        // The picker does not offer org 4, so the set is refused and org stays empty, which is why
        // the save below fails the required check.
        assertTrue(shown().contains("cannot pick 4 for org"));
        host.act("op:save");
        assertTrue(shown().contains("\u201corg\u201d is required"));
        assertTrue(Store.all("fpm_bodysysmanage").isEmpty());
        assertNull(form.getModel().getValue("org"));
    }

    @Test
    void reopenedBodySystemLocksOrgAndShowsSummaryText() {
        // Saves a system whose single report-type row was selected when issumreportopen ran, so
        // that row carries its summary text when reopened.
        newSystem("set:number=FP1", "set:name=Plan", "set:org=1", "addrow:applyrereportentry",
                "set:applyrereportentry[0].rerporttype=1", "select:applyrereportentry=0", "op:issumreportopen", "op:save");
        Object id = host.active().getModel().getId();
        FormView reopened = host.openForm("fpm_bodysysmanage", id);
        assertFalse(reopened.isEnabled("org"));
        assertEquals("是", reopened.getModel().getValue("issumreporttext", 0));
        // Filling the summary text while opening must not mark the model as changed.
        assertFalse(reopened.getModel().getDataChanged());
    }

    @Test
    void reportTypePickerSkipsTypesAlreadyInTheEntry() {
        newSystem("addrow:applyrereportentry", "set:applyrereportentry[0].rerporttype=1", "addrow:applyrereportentry",
                "set:applyrereportentry[1].rerporttype=1");
        // The second row may not take type 1 because the first row already holds it.
        assertTrue(shown().contains("cannot pick 1 for rerporttype"));
    }

    @Test
    void reportTypeDeleteIsRefusedWhileATemplateUsesIt() {
        FormView form = newSystem("set:number=FP1", "set:name=Plan", "set:org=1", "addrow:applyrereportentry",
                "set:applyrereportentry[0].rerporttype=1", "op:save");
        // A template stored directly against this system and report type 1 is what blocks the
        // delete below.
        DynamicObject template = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("fpm_template"));
        template.set("model", form.getModel().getId());
        template.set("reporttype", java.util.Collections.singletonList(1L));
        Store.save(template);
        host.drain();
        // No entry row is selected yet, so the delete is refused before any template check.
        host.act("op:rereporttypedelete");
        assertTrue(shown().contains("请选中一行再进行操作"));
        host.act("select:applyrereportentry=0");
        host.act("op:rereporttypedelete");
        assertTrue(shown().contains("体系中已存在资金计划模板引用"));
        assertEquals(1, form.getModel().getEntryRowCount("applyrereportentry"));
        Store.delete("fpm_template", template.getPkValue());
        // With the template gone, the still-selected row 0 can be deleted.
        host.act("op:rereporttypedelete");
        assertEquals(0, form.getModel().getEntryRowCount("applyrereportentry"));
    }

    @Test
    void enablingAReportTypeDisablesTheOthersOfItsCycleAndRefusesDisabledTypes() {
        // Row 0 holds enabled type 1 and row 1 type 2; enabling row 1 switches row 0 to disable,
        // as both fall in one cycle.
        FormView form = newSystem("addrow:applyrereportentry", "set:applyrereportentry[0].rerporttype=1",
                "set:applyrereportentry[0].rereporttypestatus=enable", "addrow:applyrereportentry",
                "set:applyrereportentry[1].rerporttype=2", "select:applyrereportentry=1", "op:rereporttypeenable");
        assertEquals("disable", form.getModel().getValue("rereporttypestatus", 0));
        assertEquals("enable", form.getModel().getValue("rereporttypestatus", 1));
        host.act("set:number=FP1");
        host.act("set:name=Plan");
        host.act("set:org=1");
        host.act("op:save");
        // Disables org report type 1 in Store behind the form's back, then reopens the saved
        // system so the form sees the change.
        DynamicObject monthly = Store.load("fpm_orgreporttype", 1L);
        monthly.set("enable", "0");
        Store.save(monthly);
        form = host.openForm("fpm_bodysysmanage", form.getModel().getId());
        host.drain();
        host.act("select:applyrereportentry=0");
        // Enabling row 0 is now refused because its type is disabled, and the row's status is left
        // as it was.
        host.act("op:rereporttypeenable");
        assertTrue(shown().contains("已禁用，不可启用"));
        assertEquals("disable", form.getModel().getValue("rereporttypestatus", 0));
    }

    @Test
    void bodySystemListShowsAuthorisedSystemsWithAnEnabledReportTypeAndCopiesOne() {
        newSystem("set:number=FP1", "set:name=Visible", "set:org=1", "addrow:applyrereportentry",
                "set:applyrereportentry[0].rerporttype=1", "set:applyrereportentry[0].rereporttypestatus=enable", "op:save");
        // This system has no report-type rows, so no enabled type, and must not appear in the
        // list.
        newSystem("set:number=FP2", "set:name=NoEnabledType", "set:org=2", "op:save");
        FormView list = host.openList("fpm_bodysysmanage");
        List<String> names = list.rows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList("Visible"), names);
        host.drain();
        host.act("item:toolbarap.bar_copy");
        assertTrue(shown().contains("请选择要备份的体系数据"));
        // A dimension and a member tied to the listed system, with the member pointing at the
        // dimension, give the copy something to duplicate.
        DynamicObject dimension = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
        dimension.set("bodysystem", list.rows().get(0));
        Store.save(dimension);
        DynamicObject member = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("fpm_member");
        member.set("bodysystem", list.rows().get(0));
        member.set("dimension", dimension);
        Store.save(member);
        host.act("select:" + list.rows().get(0).getPkValue());
        host.act("item:toolbarap.bar_copy");
        assertTrue(shown().contains("体系备份成功"));
        assertEquals(3, Store.all("fpm_bodysysmanage").size());
        // Index 1 is taken as the copied rows: the copied member must point at the copied
        // dimension, not at the original one.
        DynamicObject memberCopy = Store.all("fpm_member").get(1);
        assertEquals(Store.all("fpm_dimension").get(1).getPkValue(), memberCopy.getDynamicObject("dimension").getPkValue());
    }

    @Test
    void globalConfigWritesItsRowsBackAndShowsThemNextTime() {
        FormView form = host.openForm("fpm_global_config", null);
        // The query switch stays disabled until the sync switch is on.
        assertFalse(form.isEnabled("startmutilquery"));
        host.act("set:startmutilsync=true");
        assertTrue(form.isEnabled("startmutilquery"));
        host.act("set:startmutilquery=true");
        host.act("item:bar_save");
        // Saving writes two rows; the second save below must rewrite them, not add more.
        assertEquals(2, Store.all("fpm_global_config").size());
        host.act("set:startmutilsync=false");
        // Turning sync off also resets the query switch to false.
        assertEquals(Boolean.FALSE, form.getModel().getValue("startmutilquery"));
        host.act("item:bar_save");
        assertEquals(2, Store.all("fpm_global_config").size());
        FormView again = host.openForm("fpm_global_config", null);
        assertEquals(Boolean.FALSE, again.getModel().getValue("startmutilsync"));
        assertFalse(again.isEnabled("startmutilquery"));
    }

    @Test
    void reportUrgingSendsToTheUserOrTheGroupMembers() {
        // The sent list may already hold messages, so it is counted first and the check below
        // looks only at the new one.
        int before = MessageCenterServiceHelper.sent().size();
        FormView form = host.openForm("fpm_messageinform", null);
        host.act("click:btnok");
        assertTrue(shown().contains("请选择用户"));
        host.act("set:user=12");
        assertTrue(shown().contains("cannot pick 12 for user"));
        // Switching radiogroupfield to 1 moves the pick from a user to a user group; group 2 is
        // not offered, group 1 is.
        host.act("set:radiogroupfield=1");
        host.act("set:usergroup=2");
        assertTrue(shown().contains("cannot pick 2 for usergroup"));
        host.act("set:usergroup=1");
        host.act("click:btnok");
        assertEquals(before + 1, MessageCenterServiceHelper.sent().size());
        // One message goes out, addressed to the two users taken from group 1, and the dialog then
        // returns "true" and closes.
        assertEquals(2, MessageCenterServiceHelper.sent().get(before).getUserIds().size());
        assertEquals("true", form.getReturnData());
        assertTrue(form.isClosed());
    }

    @Test
    void repulseOpinionReturnsTheOpinionOrKeepsTheDialogOpen() {
        FormView form = host.openForm("fpm_repulseopinion", null);
        // An empty opinion keeps the dialog open; a filled one closes it and becomes its return
        // data.
        host.act("set:textareafield=");
        host.act("click:btnok");
        assertFalse(form.isClosed());
        host.act("set:textareafield=金额不对");
        host.act("click:btnok");
        assertTrue(form.isClosed());
        assertEquals("金额不对", form.getReturnData());
    }
}
