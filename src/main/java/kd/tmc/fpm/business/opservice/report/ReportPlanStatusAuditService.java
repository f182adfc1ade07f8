/*
 * apply reloads a bill and reads the system's summary configuration for its report type. It
 * decides whether the bill's org has an upper level by checking whether that org appears as a
 * child of any configuration node. It then sets the bill's plan status. For a top-level summary
 * plan, it also moves lower reports and summary plans of the same system and period from one
 * status to the other, saving everything in one call. audit() picks the direction, so the unaudit
 * subclass shares this code.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * 编报单、汇总编制单审核后的计划状态：汇总配置中其组织有上级节点的为编报中（已上报，待上级汇总），
 * 否则为已生效，顶层汇总编制单生效时其下级编报中的单据一并生效；反审核回到未生效，下级回到编报中。
 */
public class ReportPlanStatusAuditService extends AbstractTmcBizOppService {

    /** true on audit, false on unaudit (the unaudit service overrides it). */
    protected boolean audit() {
        return true;
    }

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            apply(bill.getDataEntityType().getName(), bill.getPkValue(), audit());
        }
        getOperationResult().setSuccess(true);
    }

    public static void apply(String entity, Object billId, boolean audit) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        List<SumPlanParamConfig> configs = new SumPlanRepository().loadSumConfigBySystem(bill.getLong("bodysys.id"),
                Collections.singleton(bill.getLong("reporttype.id")), true);
        // Only the first configuration is used; when there is none, every org counts as top level.
        List<SumPlanParamConfigInfo> infos = configs.isEmpty() ? Collections.emptyList() : configs.get(0).getConfigInfoList();
        Long orgId = bill.getLong("reportorg.id");
        // An org has an upper level when it is listed as a direct child of any configuration node.
        boolean hasUpper = infos.stream().anyMatch(info -> info.getChildren().stream().anyMatch(child -> orgId.equals(child.getOrgMemberId())));
        List<DynamicObject> changed = new ArrayList<>();
        // Unaudit always sets ineffective. Audit sets reporting for an org with an upper level and
        // effective for a top-level one.
        bill.set("planstatus", !audit ? ReportPlanStatusEnum.INEFFECTIVE.getValue()
                : hasUpper ? ReportPlanStatusEnum.REPORTING.getValue() : ReportPlanStatusEnum.EFFECTIVE.getValue());
        changed.add(bill);
        // Only a top-level summary plan cascades to lower bills.
        if ("fpm_reportplansum".equals(entity) && !hasUpper) {
            Set<Long> planOrgs = new HashSet<>();
            Set<Long> sumOrgs = new HashSet<>();
            for (SumPlanParamConfigInfo info : infos) {
                if (orgId.equals(info.getOrgMemberId())) {
                    // All descendants of the bill's org node are split: summary audit nodes go to
                    // the summary-plan orgs, and the rest go to the report orgs.
                    info.getAllChildren().forEach(child -> (child.isSumAuditNode() ? sumOrgs : planOrgs).add(child.getOrgMemberId()));
                }
            }
            // Audit moves lower bills from reporting to effective, and unaudit moves effective
            // ones back to reporting. Bills in any other status are left alone.
            String from = audit ? ReportPlanStatusEnum.REPORTING.getValue() : ReportPlanStatusEnum.EFFECTIVE.getValue();
            String to = audit ? ReportPlanStatusEnum.EFFECTIVE.getValue() : ReportPlanStatusEnum.REPORTING.getValue();
            changed.addAll(lower("fpm_report", bill, planOrgs, from, to));
            changed.addAll(lower("fpm_reportplansum", bill, sumOrgs, from, to));
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private static List<DynamicObject> lower(String entity, DynamicObject sumPlan, Set<Long> orgIds, String from, String to) {
        List<DynamicObject> bills = new ArrayList<>();
        // With no orgs there is nothing to move, so no query is run.
        if (orgIds.isEmpty()) {
            return bills;
        }
        QFilter filter = new QFilter("bodysys", "=", sumPlan.getLong("bodysys.id")).and("reportperiod", "=", sumPlan.getLong("reportperiod.id"))
                .and("reportorg", "in", orgIds).and("planstatus", "=", from);
        for (DynamicObject found : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter})) {
            // Each match is loaded in full before its status is set and it is queued for the
            // shared save.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(found.getPkValue(), entity);
            bill.set("planstatus", to);
            bills.add(bill);
        }
        return bills;
    }
}
