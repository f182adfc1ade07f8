package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** The summary plans' jobs, driven as a person drives them through the host's runner. */
class SumPlanJobsTest {
    private static final String EVAL_PARAM = "kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam";
    private static final String EVAL_JSON = "{\"sumRecordId\":7001,\"systemId\":100,\"sumReportOrgId\":21,\"reportTypeId\":1,"
            + "\"reportPeriodId\":52,\"number\":\"SUM-2027-02-HQ\",\"sumType\":\"1\",\"rateTableId\":1,\"rateDate\":\"2027-02-01\","
            + "\"amtUnit\":\"one\",\"reportDataIdList\":[91011,91012]}";
    private Host host;

    @BeforeEach
    void start() {
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/sumplan.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    /** Pages left open give back their locks. */
    @AfterEach
    void closeAll() {
        for (FormView form : new java.util.ArrayList<>(host.forms())) {
            form.close();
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

    private FormView openEvaluation(String from) {
        Map<String, Object> params = new HashMap<>();
        params.put(EVAL_PARAM, EVAL_JSON);
        if (from != null) {
            params.put("from", from);
        }
        return host.openForm("fpm_fixamtevaluate", null, params);
    }

    private static List<DynamicObject> records() {
        return Store.query("fpm_approvedplanquota", Collections.singletonList(new QFilter("sumplanrecordid", "=", 7001L)));
    }

    private static BigDecimal approved(DynamicObject record, long reportDataId) {
        return record.getDynamicObjectCollection("detailentry").stream().filter(row -> row.getLong("reportdataid") == reportDataId)
                .map(row -> row.getBigDecimal("approvedamt")).findFirst().orElse(null);
    }

    @Test
    void evaluatedAmountsOfTheLowerOrgsAreSummedAndSaved() {
        FormView page = openEvaluation(null);
        assertEquals(2, page.getModel().getEntryEntity("subentryentity").size());
        act("set:subentryentity[0].eval_evaluateamt=800", "op:save");
        assertTrue(shown().contains("保存成功"));
        assertEquals(0, new BigDecimal("1700").compareTo((BigDecimal) page.getModel().getValue("entry_evaluateamt", 0)));
        DynamicObject record = records().get(0);
        assertEquals(0, new BigDecimal("800").compareTo(approved(record, 91031L)));
        assertEquals(0, new BigDecimal("900").compareTo(approved(record, 91021L)));
    }

    @Test
    void detailEvaluationRollsUpIntoTheRowAndReloadsTheParent() {
        openEvaluation(null);
        act("item:toolbarap.bar_batchevaldetail");
        assertTrue(shown().contains("没有明细填报项"));
        act("select:entryentity=1", "item:toolbarap.bar_batchevaldetail");
        FormView detail = host.active();
        assertEquals("fpm_detailamtevaluate", detail.getFormId());
        assertEquals(2, detail.getModel().getEntryEntity("detail_entryentity").size());
        act("child:set:detail_entryentity[1].detail_evalamt=100", "child:op:save", "close");
        assertEquals(0, new BigDecimal("420").compareTo(records().get(0).getDynamicObjectCollection("amtentry").get(0).getBigDecimal("approvedamt")));
        assertEquals(0, new BigDecimal("100").compareTo(approved(records().get(0), 910222L)));
        assertEquals(0, new BigDecimal("220").compareTo(approved(records().get(0), 91022L)));
    }

    @Test
    void aNegativeApprovedAmountIsRefused() {
        openEvaluation(null);
        act("set:subentryentity[1].eval_evaluateamt=-5", "op:save");
        assertTrue(shown().contains("核定金额不能小于0"));
        assertTrue(records().isEmpty());
    }

    @Test
    void evaluationLocksTheSummaryPlanForOneApproverAtATime() {
        FormView first = openEvaluation(null);
        act("op:save");
        shown();
        openEvaluation(null);
        assertTrue(shown().contains("当前汇总编制单据有单元格正在进行金额核定"));
        act("confirm:yes");
        FormView search = openEvaluation("linkSearch");
        assertFalse(shown().contains("正在进行金额核定"));
        assertEquals("SUM-2027-02-HQ", search.getModel().getValue("billno"));
        first.close();
        openEvaluation(null);
        assertFalse(shown().contains("正在进行金额核定"));
    }
}
