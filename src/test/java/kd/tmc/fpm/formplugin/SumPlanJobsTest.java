package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.FormView;
import kd.bos.host.Host;

/** The summary plans' jobs, driven as a person drives them through the host's runner. */
class SumPlanJobsTest {
    private static final String EVAL_PARAM = "kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam";
    private Host host;

    @BeforeEach
    void start() {
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/sumplan.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    private String shown() {
        return String.join("\n", host.drain());
    }

    private static Map<String, Object> evalParams(String from) {
        Map<String, Object> params = new HashMap<>();
        params.put(EVAL_PARAM, "{\"sumRecordId\":7001,\"systemId\":100}");
        if (from != null) {
            params.put("from", from);
        }
        return params;
    }

    @Test
    void evaluationLocksTheSummaryPlanForOneApproverAtATime() {
        FormView first = host.openForm("fpm_fixamtevaluate", null, evalParams(null));
        shown();
        host.openForm("fpm_fixamtevaluate", null, evalParams(null));
        assertTrue(shown().contains("当前汇总编制单据有单元格正在进行金额核定"));
        host.act("confirm:yes");
        host.openForm("fpm_fixamtevaluate", null, evalParams("linkSearch"));
        assertFalse(shown().contains("正在进行金额核定"));
        first.close();
        host.openForm("fpm_fixamtevaluate", null, evalParams(null));
        assertFalse(shown().contains("正在进行金额核定"));
    }
}
