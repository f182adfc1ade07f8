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

    @Test
    void dimensionManagerShowsTheSystemsDimensionsAndTheClickedDimensionsMembers() {
        FormView form = host.openForm("fpm_dimmanager", null);
        assertTrue(shown().contains("tree dimtree: root [组织(Org), 期间(Period), 币种(Currency)"));
        assertEquals(301L, form.getModel().getEntryEntity("treeentryentity").get(0).getLong("id"));
        host.act("node:dimtree.206");
        assertEquals(330L, form.getModel().getEntryEntity("treeentryentity").get(0).getLong("id"));
        host.act("click:btn_addmember");
        host.act("child:set:number=T02");
        host.act("child:set:name=Draft");
        host.act("child:op:save");
        assertTrue(shown().contains("closed fpm_member, returned CLOSE_REFESHMEMBER"));
        assertEquals(1, Store.query("fpm_member", java.util.Arrays.asList(
                new kd.bos.orm.query.QFilter("dimension", "=", 206L), new kd.bos.orm.query.QFilter("number", "=", "T02"))).size());
    }

    @Test
    void customDimensionsTakeTheFreeColumnsAndAFourthIsRefused() {
        host.openForm("fpm_dimmanager", null);
        host.act("click:btn_adddim");
        host.act("child:set:memberfrom=CUSTOM");
        host.act("child:set:name=Project");
        host.act("child:op:save");
        assertTrue(shown().contains("\u201cnumber\u201d is required"));
        host.act("child:set:number=P1");
        host.act("child:op:save");
        for (String relation : new String[]{"bd_project", "bd_settlementtype"}) {
            host.act("click:btn_adddim");
            host.act("child:set:relbasedata=" + relation);
            host.act("child:op:save");
        }
        host.drain();
        host.act("click:btn_adddim");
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
        assertTrue(shown().contains("cannot pick 2 for reporttype"));
        host.act("child:set:reporttype=4");
        host.act("child:set:startyear=2027-01-01");
        host.act("child:click:btnok");
        host.act("child:close");
        host.act("node:dimtree.202");
        assertEquals(13, manager.getModel().getEntryEntity("treeentryentity").size());
        host.act("click:btn_batchadd");
        host.act("child:set:reporttype=4");
        host.act("child:set:startyear=2027-01-01");
        host.act("child:set:years=2");
        host.act("child:click:btnok");
        host.act("child:close");
        assertTrue(shown().contains("returned (false,2028期间成员新增成功；且跳过已存在的财年2027)"));
    }
}
