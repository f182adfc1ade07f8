/*
 * These tests drive the plan-settings forms through the Host runner, loading /settings.json into a
 * new host before each test so every test starts from the same fixture data. Each test opens a
 * list or form, feeds it ordered action strings through act, and checks the drained messages,
 * whether controls are enabled or visible, entry rows of the active model, records in Store, or a
 * dialog's return data. Some tests change Store or the page cache directly between actions. The
 * forms read that state only after the change, so the order of these steps is part of what is
 * tested.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** The plan settings' jobs, driven as a person drives them through the host's runner. */
class SettingsJobsTest {
    /**
     * Reassigned in start before every test, so each test works on its own host and fixture copy.
     */
    private Host host;

    @BeforeEach
    void start() {
        // The \A delimiter yields the whole resource as one token, and the stream is closed when
        // the block ends. A missing resource makes the Scanner constructor throw during setup.
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/settings.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    private String shown() {
        // Joins every drained message with newlines so a single contains check can find any one of
        // them.
        return String.join("\n", host.drain());
    }

    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    private List<Object> ids(FormView list) {
        // Keeps the list's row order, so a comparison such as asList(501L) checks both order and
        // count, and matches only when the primary keys are Long values.
        return list.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void listFiltersFollowTheCurrentModel() {
        FormView list = host.openList("fpm_dimensionmember");
        String filters = shown();
        assertTrue(filters.contains("filter bodysysmanage.id = 100  offers [100=体系一, 300=体系三]"));
        assertTrue(filters.contains("15=项目") && !filters.contains("12=期间"));
        act("filter:bodysysmanage.id=300");
        assertTrue(shown().contains("filter dimension.id =   offers [19=组织三]"));
        act("filter:bodysysmanage.id=");
        assertTrue(shown().contains("filter dimension.id =   offers []"));
        act("op:new");
        assertTrue(shown().contains("请先选择体系过滤条件"));
        assertEquals(1, host.forms().size());
        assertEquals(list, host.active());
    }

    @Test
    void auxiliaryFieldsListShowsAuthorisedSystemsAndNewRecordTakesTheFilteredSystem() {
        FormView list = host.openList("fpm_auxiliaryfields");
        assertEquals(Arrays.asList(501L), ids(list));
        act("op:new", "set:number=AF03", "set:name=结算方式", "op:save");
        assertEquals(100L, host.active().getModel().getDataEntity().getLong("bodysys.id"));
        FormView edit = host.openForm("fpm_auxiliaryfields", 501L);
        assertFalse(edit.isEnabled("number"));
        assertFalse(edit.isEnabled("name"));
    }

    @Test
    void controlWayConfigBuildsTheSubjectTreeAndTakesTheBatchSetChoice() {
        host.openList("fpm_controlwayconfig");
        act("op:new", "item:toolbarap.batchset");
        assertTrue(shown().contains("请选择一条或多条记录进行批量设置"));
        FormView form = host.active();
        DynamicObjectCollection rows = form.getModel().getEntryEntity("treeentryentity");
        assertEquals(Arrays.asList("S01", "S0101", "S02"),
                rows.stream().map(r -> r.getString("entry_subjectnumber.number")).collect(Collectors.toList()));
        assertFalse(form.isEnabled("entry_controlintensity[1]"));
        act("select:treeentryentity=0,2", "item:toolbarap.batchset");
        assertTrue(shown().contains("combo detailcontrolbasis items: Custom#15=项目, counterpartytype#301=交易对手类型"));
        act("set:controlintensity=rigid", "set:detailcontrolbasis=Custom#15", "click:btnok");
        assertEquals("rigid", rows.get(0).getString("entry_controlintensity"));
        assertEquals("Custom#15", rows.get(0).getString("entry_detailcontrolbasis"));
        assertTrue(StringUtils.isEmpty(rows.get(2).getString("entry_controlintensity")));
    }

    @Test
    void controlWayConfigCopyOpensAfterTheSystemGainedASubject() {
        host.openList("fpm_controlwayconfig");
        // Saves and closes a config first, then adds subject 34 to system 100 straight into Store.
        // The copy made afterwards therefore carries the name "管控" and four tree rows.
        act("op:new", "set:number=CW1", "set:name=管控", "op:save", "close");
        Object source = Store.all("fpm_controlwayconfig").get(0).getPkValue();
        DynamicObject subject = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("fpm_membersubject"));
        subject.set("id", 34L);
        subject.set("number", "S03");
        subject.set("name", "投资流出");
        subject.set("dimtype", "Subjects");
        subject.set("enable", "1");
        subject.set("bodysysmanage", 100L);
        Store.save(subject);
        act("select:" + source, "item:toolbarap.copy");
        assertEquals("管控", host.active().getModel().getValue("name"));
        assertEquals(4, host.active().getModel().getEntryEntity("treeentryentity").size());
    }

    @Test
    void batchSettingOffersOnlyTablesThatCoverTheMainTable() {
        Map<String, Object> params = new HashMap<>();
        params.put("acctIds", "[31]");
        params.put("reportTemplate", "{\"systemId\":100,\"templateUse\":\"PLANING\",\"allTemplateDim\":[{\"id\":11}],"
                + "\"dimLayout\":{\"dimLayoutInfoList\":[{\"dimensionId\":11}]},\"reportPeriods\":[1],\"currencyMemberIdList\":[23]}");
        FormView form = host.openForm("fpm_batchsetting", null, params);
        act("set:ways=3", "set:linksontemplate=403");
        assertTrue(shown().contains("cannot pick 403"));
        act("set:linksontemplate=402", "click:btnok");
        assertEquals(402L, ((Map<?, ?>) form.getReturnData()).get("templateId"));
    }

    @Test
    void detailPlanFieldsListEnabledFieldsAndGuardFieldsTemplatesUse() {
        FormView form = host.openForm("fpm_detailplanfieldset", null);
        DynamicObjectCollection rows = form.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("counterpartytype", "plandate", "counterpartyname"),
                rows.stream().map(r -> r.getString("fieldname")).collect(Collectors.toList()));
        act("set:entryentity[0].isshow=false");
        assertTrue(shown().contains("此字段已被模板引用"));
        assertTrue(rows.get(0).getBoolean("isshow"));
        act("set:entryentity[0].datatype=date");
        assertEquals("enum", rows.get(0).getString("datatype"));
        act("set:entryentity[2].datatype=mulbasedata");
        assertTrue(shown().contains("自定义字段暂不支持多列表基础资料类型"));
        assertEquals("text", rows.get(2).getString("datatype"));
        act("set:entryentity[2].datatype=enum", "set:entryentity[2].option=A,B", "item:toolbarap.bar_save");
        assertEquals("A,B", Store.load("fpm_detailplanfields", 303L).getString("option"));
        assertEquals("enum", form.getModel().getEntryEntity("entryentity").get(2).getString("datatype"));
    }

    @Test
    void detailPlanFieldRefusedMultiBasedataTypeKeepsItsOptions() {
        FormView form = host.openForm("fpm_detailplanfieldset", null);
        act("set:entryentity[2].datatype=enum", "set:entryentity[2].option=A,B", "set:entryentity[2].datatype=mulbasedata");
        assertTrue(shown().contains("自定义字段暂不支持多列表基础资料类型"));
        DynamicObject row = form.getModel().getEntryEntity("entryentity").get(2);
        assertEquals("enum", row.getString("datatype"));
        assertEquals("A,B", row.getString("option"));
    }

    @Test
    void dimensionMemberMapsPickedBasedataAndClearsWhenTheDimensionChanges() {
        host.openList("fpm_dimensionmember");
        act("op:new", "set:dimension=15", "set:bizbasedata=bd_supplier", "addrow:entryentity", "select:entryentity=0",
                "click:bizbasedatadetail", "select:901", "op:returndata");
        DynamicObject row = host.active().getModel().getEntryEntity("entryentity").get(0);
        assertEquals(100L, host.active().getModel().getDataEntity().getLong("bodysysmanage.id"));
        assertEquals("SUP01", row.getString("bizbasedatadetailcode"));
        assertEquals("2", row.getString("bizbdrange"));
        act("set:dimension=13", "confirm:yes");
        assertNull(row.get("bizbasedatadetailcode"));
    }

    @Test
    void executionTimingFillsActualRowsWithDefaultsAndNumbersItsRecord() {
        FormView list = host.openList("fpm_executetime");
        act("op:new", "addrow:entryentity", "click:entry_preemptedtime");
        assertTrue(shown().contains("请先选择业务单据字段"));
        act("set:entryentity[0].entry_businessbill=cas_paybill", "click:entry_unpreempted");
        assertTrue(shown().contains("请先设置业务单据【付款单】的预占记录操作时机"));
        act("set:entryentity[0].entry_actualbusinessbill=cas_paybill");
        DynamicObject actual = host.active().getModel().getEntryEntity("entryentity_actual").get(0);
        assertEquals("pay", actual.getString("entry_acldeductioncode"));
        assertEquals("cancelpay", actual.getString("entry_unacldeductioncode"));
        act("select:entryentity_actual=0", "click:entry_releaseacltime", "select:entryentity=2", "click:btnok",
                "click:entry_factbackamountname", "select:entryentity=0", "click:btnok", "op:save", "close", "op:refresh");
        assertEquals("entry.e_actamt", actual.getString("entry_factbackamountfield"));
        assertEquals("ET-0001", list.rows().get(0).getString("number"));
        act("op:new");
        assertTrue(shown().contains("当前体系已存在控制执行时机配置记录"));
    }

    @Test
    void progressDialogFollowsTheParentsTaskAndClosesWhenItEnds() {
        host.openForm("fpm_bodysysmanage", null);
        act("cache:fpm_bodysysmanage.task_percent=40", "open:fpm_progressform", "tick:progressbarap", "close");
        assertTrue(shown().contains("stays open"));
        act("cache:fpm_bodysysmanage.task_percent=100", "tick:progressbarap");
        assertEquals("fpm_bodysysmanage", host.active().getFormId());
    }

    @Test
    void operationEditorReturnsTheSelectedOperations() {
        Map<String, Object> params = new HashMap<>();
        params.put("operator", Arrays.asList(op("pay", "付款"), op("cancelpay", "取消付款"), op("save", "保存")));
        params.put("operator_selected", Arrays.asList("save"));
        FormView form = host.openForm("fpm_billoperation", null, params);
        act("select:entryentity=", "click:btnok");
        assertTrue(shown().contains("请至少选择一条操作"));
        act("select:entryentity=0,1", "click:btnok");
        assertEquals("pay,cancelpay", ((Map<?, ?>) form.getReturnData()).get("key"));
        assertEquals("付款;取消付款", ((Map<?, ?>) form.getReturnData()).get("name"));
    }

    /**
     * Builds one operation entry whose type copies its key, kept in insertion order.
     */
    private static Map<String, Object> op(String key, String name) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("name", name);
        map.put("type", key);
        return map;
    }

    @Test
    void reportTypeOffersTheTypesOfItsCycleAndSavedTypeIsLocked() {
        host.openForm("fpm_bodysysmanage", null);
        act("open:fpm_orgreporttype", "set:orgreportcycle=month", "set:orgreporttype=quarter");
        assertTrue(shown().contains("cannot pick quarter"));
        act("set:orgreportcycle=year", "set:orgreporttype=quarter", "set:number=Q1", "set:name=季报", "op:save");
        assertTrue(shown().contains("[fpm_bodysysmanage] success: 保存成功。"));
        // get(3) takes the fourth record Store returns, which is the one checked for the locked
        // cycle.
        FormView saved = host.openForm("fpm_orgreporttype", Store.all("fpm_orgreporttype").get(3).getPkValue());
        assertFalse(saved.isEnabled("orgreportcycle"));
    }

    @Test
    void reportAttachmentDefaultsFromTheReportAndReturnsItsId() {
        Map<String, Object> params = new HashMap<>();
        params.put("linkreportid", 9001L);
        params.put("linkreportname", "总部1月计划");
        FormView form = host.openForm("fpm_reportattachment", null, params);
        assertEquals("总部1月计划_9001", form.getModel().getValue("number"));
        act("set:name=", "op:save");
        assertTrue(shown().contains("\u201cname\u201d is required"));
        act("set:name=附表", "op:save");
        assertEquals(form.getModel().getId().toString(), form.getReturnData());
    }

    @Test
    void reportPreparationDefaultsFromTheSystemAndSavesASecondEnabledOneDisabled() {
        host.openList("fpm_reportpreparation");
        act("item:toolbarap.tblnew");
        FormView form = host.active();
        assertEquals(1L, form.getModel().getDataEntity().getLong("orgreporttype.id"));
        assertEquals(1L, form.getModel().getDataEntity().getLong("convexratetable.id"));
        act("set:orgreporttype=3");
        assertTrue(shown().contains("cannot pick 3 for orgreporttype"));
        act("set:isaccreportsubdefine=true", "set:reportsublevel=1", "set:contrlevelstopreptime=90000");
        assertEquals(86399, form.getModel().getValue("contrlevelstopreptime"));
        act("set:number=RP02", "set:name=月报二", "item:toolbarap.bar_save");
        assertTrue(shown().contains("已存在可用状态下的月报所对应的编报准备记录RP01"));
        act("confirm:yes");
        assertEquals("0", Store.load("fpm_reportpreparation", form.getModel().getId()).getString("enable"));
    }

    @Test
    void summaryConfigTakesTheBatchCurrencyMapIntoNonLeafOrgs() {
        host.openList("fpm_summaryconfig");
        act("op:new", "select:treeentryentity=0,1", "item:toolbarap.batchset", "click:currencymapcase",
                "set:number=CM1", "set:name=映射", "addrow:entryentity", "set:entryentity[0].sumcurrencymemberid=26");
        assertTrue(shown().contains("cannot pick 26"));
        act("set:entryentity[0].sumcurrencymemberid=23", "set:entryentity[0].submainreportcurrencyid=23,24", "click:btnok", "click:btnok");
        DynamicObjectCollection rows = host.active().getModel().getEntryEntity("treeentryentity");
        assertEquals("CM1:映射", rows.get(0).getString("sum_currencymapcase"));
        assertTrue(rows.get(0).getString("sum_currencymapcasereal_tag").contains("\"subMainReportCurrencyId\":[23,24]"));
        assertEquals("", rows.get(1).getString("sum_currencymapcase"));
    }

    @Test
    void smallDialogsHandTheirChoiceBack() {
        Map<String, Object> params = new HashMap<>();
        params.put("customEnumVal", "[{\"A\":\"是\",\"B\":\"否\"}]");
        FormView enums = host.openForm("fpm_customenum", null, params);
        act("click:btnok");
        assertEquals(2, ((DynamicObjectCollection) enums.getReturnData()).size());
        params.clear();
        params.put("SUBJECT_CANCEL_CONFIG", "{\"bodySysId\":100,\"flow\":\"1\",\"subjectList\":[{\"id\":41}]}");
        FormView cancel = host.openForm("fpm_subjectcancelconfig", null, params);
        act("addrow:entryentity", "set:entryentity[1].subjectid=43");
        assertTrue(shown().contains("cannot pick 43"));
        act("set:entryentity[1].subjectid=42", "click:btnok");
        assertTrue(cancel.getReturnData().toString().contains("{\"id\":42,\"name\":\"销售回款\",\"number\":\"S0101\",\"parentId\":41,\"seq\":1}"));
    }
}
