package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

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
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/dimensions.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    private String shown() {
        return String.join("\n", host.drain());
    }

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
    void memberNumberMustBeUniqueInItsDimension() {
        newMember("fpm_member_default", "Subjects", 203L);
        host.act("set:number=S01");
        host.act("set:name=Again");
        host.act("set:flow=1");
        host.act("set:ways=1");
        host.act("op:save");
        assertTrue(shown().contains("已存在相同编码的成员信息"));
        assertEquals(8, Store.all("fpm_member").size());
    }

    @Test
    void renamingASubjectRewritesTheFormulasThatUseIt() {
        host.openForm("fpm_member_default", 311L);
        host.act("set:name=Sales");
        host.act("op:save");
        assertEquals("[Sales]+[期初余额]", Store.load("fpm_member", 314L).getString("formula"));
    }

    @Test
    void leavingTheFormulaWayClearsTheFormula() {
        FormView form = host.openForm("fpm_member_default", 314L);
        host.act("set:ways=1");
        assertNull(form.getModel().getValue("formulavalue"));
        assertNull(form.getModel().getValue("formula"));
    }

    @Test
    void metricTypeNarrowsUseAndDataTypes() {
        FormView form = host.openForm("fpm_metricmember", null);
        host.act("set:metrictype=1");
        assertTrue(shown().contains("combo metricuse items: 2=分析"));
        assertEquals("1", form.getModel().getValue("metricdatatype"));
    }
}
