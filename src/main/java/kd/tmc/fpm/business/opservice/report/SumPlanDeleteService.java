/*
 * For each deleted summary plan, deletes every summary plan with the same system, report type,
 * period and org, a set that includes the input plan itself. It makes one delete call per input
 * plan. The four values are read through the id paths of the references.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/** 汇总计划删除（deletesumplan）：联动删除同一体系、编报类型、期间与编报主体下的主子表关联汇总计划。 */
public class SumPlanDeleteService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject sumPlan : dataEntities) {
            QFilter filter = new QFilter("bodysys", "=", sumPlan.getLong("bodysys.id"))
                    .and("reporttype", "=", sumPlan.getLong("reporttype.id"))
                    .and("reportperiod", "=", sumPlan.getLong("reportperiod.id"))
                    .and("reportorg", "=", sumPlan.getLong("reportorg.id"));
            DeleteServiceHelper.delete("fpm_reportplansum", new QFilter[]{filter});
        }
    }
}
