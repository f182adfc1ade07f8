/*
 * These tests drive the plan module's rule forms through the Host runner: matching, offset,
 * verification and formula rules. Before each test a new host is built from the /rules.json
 * fixture. Each test then opens a list or form, feeds it ordered action strings through act, and
 * checks four things: the messages collected by shown, model values, records in Store after a
 * save, and the data a dialog returns when it closes. Actions run strictly in sequence, so each
 * one applies to whatever state the earlier ones left. The child: prefix is used only right after
 * a click that opens a dialog.
 */
package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** Matching, offset, verification and formula rules, driven as a person drives them through the host's runner. */
class RulesJobsTest {
    /**
     * Reassigned in start before every test, so no form, message or stored record carries over
     * from one test to the next.
     */
    private Host host;

    @BeforeEach
    void start() {
        // The \A delimiter makes the Scanner return the whole resource as one token, and
        // try-with-resources closes the stream. If the resource is missing, getResourceAsStream
        // gives null and the Scanner constructor throws, so every test in the class fails at
        // setup.
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/rules.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    private String shown() {
        // Joins every string drain returns with newlines, so an assertion's contains check matches
        // a message wherever it falls among them.
        return String.join("\n", host.drain());
    }

    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    /**
     * Builds the custom parameters a dialog receives when its caller opens it, passing null where
     * other calls give a record id.
     */
    private FormView open(String formId, String... params) {
        Map<String, Object> custom = new LinkedHashMap<>();
        for (String param : params) {
            // Splits each "key=value" at its first '=', so "express=" maps express to an empty
            // string. A parameter with no '=' makes substring throw. A repeated key keeps its last
            // value, and LinkedHashMap keeps the given order.
            custom.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        return host.openForm(formId, null, custom);
    }

    @Test
    void subjectFormulaIsBuiltFromTheMemberTreeAndReturned() {
        FormView form = open("fpm_subjectformula", "model=100", "id=204", "express=", "expressDesc=");
        act("node:accounttreeviewap.202", "node:accounttreeviewap.203");
        assertTrue(shown().contains("没有填写算数符号"));
        act("node:calcctreeviewap.+", "node:accounttreeviewap.203");
        assertEquals("[销售回款]+[其他流入]", form.getModel().getValue("expressiondesc"));
        act("click:btnok");
        assertTrue(form.isClosed());
        assertEquals("[202]+[203]", ((Map<?, ?>) form.getReturnData()).get("expression"));
    }

    @Test
    void subjectFormulaRefusesACycleAnUnknownMemberAndTheSubjectItself() {
        FormView form = open("fpm_subjectformula", "model=100", "id=204", "express=", "expressDesc=");
        act("node:accounttreeviewap.205", "click:btnok");
        assertTrue(shown().contains("循环公式校验不通过"));
        assertFalse(form.isClosed());
        act("set:expression=[999]", "click:btnok");
        assertTrue(shown().contains("id:[999] 不存在对应的科目数据"));
        assertFalse(form.isClosed());
        act("set:expression=[204]", "click:btnok");
        assertTrue(shown().contains("循环公式校验不通过"));
        assertFalse(form.isClosed());
    }

    @Test
    void metricFormulaChecksOperatorsAndBracketsBeforeReturning() {
        FormView form = open("fpm_valueformulaconfig", "model=100", "expression=", "expressiondesc=");
        act("node:accounttreeviewap.PLANAMT", "node:calcctreeviewap.-", "click:btnok");
        assertTrue(shown().contains("operation confirm cancelled"));
        act("set:expression=(PLANAMT-LOCKAMT", "click:btnok");
        assertFalse(form.isClosed());
        act("set:expression=(PLANAMT-LOCKAMT)*2", "click:btnok");
        assertEquals("(计划额度-占用额)*2", ((Map<?, ?>) form.getReturnData()).get("expressiondesc"));
    }

    @Test
    void verifyRuleListShowsTheFirstAuthorisedSystemAndItsLinkOpensTheRule() {
        FormView list = host.openList("fpm_reportcheckrule");
        assertEquals(2, list.rows().size());
        act("link:number[1]");
        FormView rule = host.active();
        assertEquals("fpm_reportcheckrule", rule.getFormId());
        assertEquals(602L, rule.getModel().getDataEntity().getPkValue());
    }

    @Test
    void verifyRuleIsBuiltFromItsDimensionsFormulasAndRelationAndSaved() {
        host.openList("fpm_reportcheckrule");
        act("op:new", "set:number=RC09", "set:name=科目校验", "set:checktype=1", "op:save");
        assertTrue(shown().contains("\u201creporttype\u201d is required"));
        act("set:reporttype=3");
        assertTrue(shown().contains("cannot pick 3 for reporttype"));
        act("set:reporttype=1", "click:checkdimension", "child:set:entryentity[0].mulmembers=202,203",
                "child:addrow:entryentity", "child:set:entryentity[1].dimension=301");
        assertTrue(shown().contains("cannot pick 301 for dimension"));
        act("child:set:entryentity[1].dimension=306", "child:set:entryentity[1].mulmembers=441", "click:btnok",
                "click:valueformula", "child:node:calcctreeviewap.-", "child:node:accounttreeviewap.ACTAMT", "click:btnok",
                "set:dataverifyrel=3", "op:save");
        // The record is found by number rather than by position because Store also holds fixture
        // rules. If the save did not happen, get() throws and the test fails.
        DynamicObject saved = Store.all("fpm_reportcheckrule").stream().filter(r -> "RC09".equals(r.getString("number"))).findFirst().get();
        assertEquals("(月报|(销售回款+其他流入|现金))|计划额度-实际执行额>=(月报|)|计划额度", saved.getString("expression"));
        assertEquals("PLANAMT-ACTAMT", saved.getString("valueformulavalue_tag"));
    }

    @Test
    void reminderListShowsEachFailedCheckAndHandsTheResultBack() {
        String result = "[{\"reportNumber\":\"RP001\",\"orgName\":\"总部\",\"ruleId\":601,\"checkResult\":\"false\",\"checkEffect\":\"DISABLE\","
                + "\"leftExpressResult\":100,\"rightExpressResult\":80,\"subjectDimensionId\":[\"202\",\"203\"]},"
                + "{\"reportNumber\":\"RP002\",\"orgName\":\"总部\",\"ruleId\":601,\"checkResult\":\"false\",\"checkEffect\":\"DISABLE\"}]";
        FormView form = open("fpm_reportrulechecknotify", "fromCommit=true", "batchCommit=false", "dataVerifyResult=" + result);
        assertTrue(shown().contains("提交失败！【总部】的编制单据其数据校验检查结果未全部通过，不通过记录共计2条"));
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        assertEquals("不通过", form.getModel().getValue("result", 0));
        act("link:rulecheck[1]");
        assertEquals(601L, host.active().getModel().getDataEntity().getPkValue());
        // Closing the opened rule returns focus to the reminder, and confirming hands back the
        // same JSON string that was passed in.
        act("close", "click:btnconfirm");
        assertTrue(form.isClosed());
        assertEquals(result, ((Map<?, ?>) form.getReturnData()).get("dataVerifyResult"));
    }

    @Test
    void internalCancelRuleTakesAnAccurateMatchSchemeAndKeepsSummaryChildren() {
        host.openList("fpm_internalcancelrule");
        act("op:new", "set:number=IC01", "set:name=内部抵消", "set:applyreporttype=3");
        assertTrue(shown().contains("cannot pick 3 for applyreporttype"));
        act("set:applyreporttype=1", "addrow:apply_entryentity", "set:apply_entryentity[0].apply_reportorg=403");
        assertTrue(shown().contains("cannot pick 403 for apply_reportorg"));
        act("set:apply_entryentity[0].apply_reportorg=401", "addrow:apply_entryentity", "set:apply_entryentity[1].apply_reportorg=402",
                "select:apply_entryentity=0", "op:sumdeleteentry");
        assertTrue(shown().contains("存在汇总编报主体【总部】的子级汇总节点【子公司】，不允许删除"));
        act("set:entryentity[0].entry_accurate_match_mode=true", "click:entry_offset_scheme",
                "child:set:entryentity[0].entry_match_attr=number", "click:btnok");
        assertTrue(shown().contains("“匹配属性”不允许配置通过“编码”匹配"));
        act("child:set:entryentity[0].entry_match_attr=name", "child:set:entryentity[0].entry_match_relation=equals", "click:btnok");
        assertTrue(shown().contains("需设置唯一的一组匹配字段记录作为往来组织标识"));
        act("child:set:entryentity[0].entry_correspondence_org=true", "click:btnok", "op:save");
        DynamicObject saved = Store.all("fpm_internalcancelrule").get(0);
        assertEquals("'组织' 等于 '往来对象名称'", saved.getDynamicObjectCollection("entryentity").get(0).getString("entry_offset_scheme"));
        assertEquals(2, saved.getDynamicObjectCollection("apply_entryentity").size());
        act("set:entryentity[0].entry_accurate_match_mode=false");
        assertEquals("", host.active().getModel().getValue("entry_offset_scheme_save_tag", 0));
    }

    @Test
    void internalOffsetRecordShowsOnlyTheOptionalDimensionsItHolds() {
        // Record 801 is opened by primary key. The first optional dimension caption comes from the
        // record's data. Only the first optional dimension column and the first entry
        // other-dimension column are shown; the numbered ones stay hidden.
        FormView form = host.openForm("fpm_internaloffsetrecord", 801L);
        assertTrue(shown().contains("caption applyoptionaldim: 结算方式"));
        assertTrue(form.isVisible("applyoptionaldim"));
        assertFalse(form.isVisible("applyoptionaldim1"));
        assertTrue(form.isVisible("entryotherdimid"));
        assertFalse(form.isVisible("entryotherdimid2"));
    }

    @Test
    void matchRuleListNeedsASystemAndItsExecuteTimeFormAdmitsOneEditor() {
        FormView list = host.openList("fpm_matchrule");
        act("item:tbl_controlconfig");
        assertTrue(shown().contains("请先选择体系过滤条件。"));
        act("filter:bodysys.id=100");
        assertEquals(1, list.rows().size());
        BillShowParameter first = new BillShowParameter();
        first.setFormId("fpm_executetime");
        list.showForm(first);
        BillShowParameter second = new BillShowParameter();
        second.setFormId("fpm_executetime");
        list.showForm(second);
        assertTrue(shown().contains("当前体系有用户正在新建执行时机配置"));
        FormView late = host.active();
        act("confirm:ok");
        assertTrue(late.isClosed());
    }

    @Test
    void matchRuleMapsBillFieldsToTheSystemsDimensionsWithItsCondition() {
        host.openList("fpm_matchrule");
        act("filter:bodysys.id=100", "op:new", "set:number=MR09", "set:name=付款取数", "click:abnormalcondition");
        assertTrue(shown().contains("请选择业务单据"));
        FormView rule = host.active();
        assertEquals(8, rule.getModel().getEntryRowCount("entryentity"));
        act("set:fetchpurpose=2", "set:businessbill=bd_supplier");
        assertTrue(shown().contains("cannot pick bd_supplier for businessbill"));
        act("set:businessbill=cas_paybill", "set:linkentity=entry", "set:entryentity[0].entry_businessbillfield=org",
                "set:entryentity[4].entry_businessbillfield=settletype", "set:entryentity[4].entry_dimensionmembermap=961",
                "set:entryentity[5].entry_businessbillfield=settletype");
        assertTrue(shown().contains("维度与业务单据映射关系不允许出现多对一"));
        act("set:entryentity[4].entry_businessbillfield=payeename");
        assertTrue(shown().contains("重新选择业务基础资料会清除当前的所选维度成员映射关系"));
        act("confirm:yes", "click:abnormalcondition", "child:node:tv_fields.payeetype", "child:node:tv_fields.payeename", "click:btnok");
        assertNull(rule.getModel().getValue("entry_dimensionmembermap", 4));
        assertEquals("payeename", rule.getModel().getValue("abnormalcondition"));
    }

    @Test
    void clearingTheMatchRulesBillEmptiesThePeriodRow() {
        host.openList("fpm_matchrule");
        act("filter:bodysys.id=100", "op:new", "set:fetchpurpose=2", "set:businessbill=cas_paybill", "set:linkentity=entry",
                "set:entryentity[1].entry_businessbillfield=bizdate", "select:entryentity=1", "set:businessbill=");
        assertEquals("", host.active().getModel().getValue("entry_businessbillfield", 1));
    }

    @Test
    void aSecondEnabledMatchRuleForTheSameBillIsSavedDisabledAfterConfirming() {
        host.openList("fpm_matchrule");
        act("filter:bodysys.id=100", "op:new", "set:number=MR09", "set:name=付款取数", "set:fetchpurpose=2",
                "set:businessbill=cas_paybill", "set:enable=1", "op:save");
        assertTrue(shown().contains("本体系已存在可用状态下的【付款单】所对应的执行取数规则记录【MR01 付款单匹配】"));
        act("confirm:yes");
        DynamicObject saved = Store.all("fpm_matchrule").stream().filter(r -> "MR09".equals(r.getString("number"))).findFirst().get();
        assertEquals("0", saved.getString("enable"));
        assertEquals(8, saved.getDynamicObjectCollection("entryentity").size());
    }
}
