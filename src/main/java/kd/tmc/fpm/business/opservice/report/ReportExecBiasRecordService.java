/*
 * Looks up each report's existing execution-bias analysis through ReportExecBiasService.find and
 * records the analysis id in the result's bill numbers, keyed by report id. The first report
 * without an analysis fails the whole operation with a message and ends the loop, so later reports
 * are not looked at.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/** 编报单“执行偏差记录”（execbiasrecord）：联查编报单已有的执行偏差分析单。 */
public class ReportExecBiasRecordService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject report : dataEntities) {
            DynamicObject analysis = ReportExecBiasService.find(report);
            if (analysis == null) {
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(String.format(ResManager.loadKDString("编报单%s没有执行偏差分析记录。",
                        "ReportExecBiasRecordService_0", "tmc-fpm-business"), report.getString("billno")));
                return;
            }
            getOperationResult().getBillNos().put(report.getPkValue(), String.valueOf(analysis.getPkValue()));
        }
        getOperationResult().setSuccess(true);
    }
}
