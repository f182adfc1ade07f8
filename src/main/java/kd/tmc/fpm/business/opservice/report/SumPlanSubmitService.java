/*
 * For each submitted summary plan, reloads the stored bill and asks SumPlanManageController.count
 * for its lower-level counts. It writes the sub plan, sub summary plan, reported and unreported
 * numbers onto the reloaded bill and saves it, one save per plan. The values are therefore set on
 * the stored copy, not on the passed-in entity.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController;

/** 汇总计划提交（submit）：记下提交时下级编制单与下级汇总单的数量，列表对已提交的单据显示记下的数量。 */
public class SumPlanSubmitService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject sumPlan : dataEntities) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(sumPlan.getPkValue(), "fpm_reportplansum");
            SumPlanRecordCount count = SumPlanManageController.count(stored);
            stored.set("subplannum", count.getSubPlanNum());
            stored.set("subsumplannum", count.getSubSumPlanNum());
            stored.set("reportedplannum", count.getReportedPlanNum());
            stored.set("unreportedplannum", count.getUnReportedPlanNum());
            SaveServiceHelper.save(new DynamicObject[]{stored});
        }
    }
}
