/*
 * Runs the shared status pass with audit() false, so bills return to ineffective.
 */
package kd.tmc.fpm.business.opservice.report;

/**
 * 编报单、汇总编制单反审核：计划状态回到未生效（顶层汇总编制单的下级回到编报中）。
 */
public class ReportPlanStatusUnAuditService extends ReportPlanStatusAuditService {

    @Override
    protected boolean audit() {
        return false;
    }
}
