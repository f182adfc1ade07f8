/*
 * Runs the audit pass with direction -1, subtracting the amounts that audit added.
 */
package kd.tmc.fpm.business.opservice.report;

/**
 * 计划调整单反审核：把审核时计入编报单的调整额减回。
 */
public class ReportPlanAdjustUnAuditService extends ReportPlanAdjustAuditService {

    @Override
    protected int direction() {
        return -1;
    }
}
