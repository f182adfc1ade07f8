/*
 * Adds up each adjustment row's amount by the report data row it targets, across all bills. It
 * then loads the reports holding those rows and adds the signed sum both to each row's plan amount
 * and to the first detail row pointing at it. direction() sets the sign, which lets the unaudit
 * subclass reuse the same pass to subtract. The message counts the reports that were loaded and
 * saved.
 */
package kd.tmc.fpm.business.opservice.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 计划调整单审核：调整额计入原编报单对应数据行的计划额（明细模板另计入该数据行的首条明细行），反审核的子类把它减回。
 */
public class ReportPlanAdjustAuditService extends AbstractTmcBizOppService {

    /** 1 adds the adjusted amounts to the reports, -1 takes them back. */
    protected int direction() {
        return 1;
    }

    @Override
    public void process(DynamicObject[] dataEntities) {
        // Keyed by report data row id. For example, two adjustment rows of 100 and -30 on the same
        // data row merge to 70 before any report is touched.
        Map<Long, BigDecimal> adjustByRow = new HashMap<>();
        for (DynamicObject bill : dataEntities) {
            for (DynamicObject row : bill.getDynamicObjectCollection("adjust_entryentity")) {
                BigDecimal amt = row.getBigDecimal("adjust_amt");
                // Null and zero amounts are dropped because they would not change a plan amount.
                if (amt != null && amt.signum() != 0) {
                    adjustByRow.merge(row.getLong("adjust_reportdataid"), amt, BigDecimal::add);
                }
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        if (!adjustByRow.isEmpty()) {
            for (DynamicObject report : TmcDataServiceHelper.load("fpm_report", "id,maindimentry,detailentry",
                    new QFilter[]{new QFilter("maindimentry.id", "in", new ArrayList<>(adjustByRow.keySet()))})) {
                for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                    // Rows of a loaded report that no adjustment names are left unchanged.
                    BigDecimal amt = adjustByRow.get((Long) row.getPkValue());
                    if (amt != null) {
                        BigDecimal signed = amt.multiply(BigDecimal.valueOf(direction()));
                        // A missing plan amount counts as zero, so null plus 70 becomes 70; with
                        // direction -1, the same row becomes -70.
                        BigDecimal plan = row.getBigDecimal("planamt") == null ? BigDecimal.ZERO : row.getBigDecimal("planamt");
                        row.set("planamt", plan.add(signed));
                        // a detail template's data row is the sum of its detail rows (maindataid): its first one takes the amount too
                        report.getDynamicObjectCollection("detailentry").stream().filter(d -> Objects.equals(d.getLong("maindataid"), row.getPkValue())).findFirst()
                                .ifPresent(d -> d.set("d_planamt", (d.getBigDecimal("d_planamt") == null ? BigDecimal.ZERO : d.getBigDecimal("d_planamt")).add(signed)));
                    }
                }
                // Every loaded report counts as changed, because the filter loads only reports
                // holding at least one adjusted row.
                changed.add(report);
            }
            TmcDataServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        getOperationResult().setSuccess(true);
        getOperationResult().setMessage(String.format(ResManager.loadKDString("已更新%s张编报单的计划额", "ReportPlanAdjustAuditService_0",
                "tmc-fpm-business"), changed.size()));
    }
}
