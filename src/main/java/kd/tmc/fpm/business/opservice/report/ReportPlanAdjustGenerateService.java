/*
 * Checks that exactly one report is selected, that it is audited and that no unaudited adjustment
 * already names it. It then gathers the ids of the audited non-main-table reports with the same
 * org and period, builds a staged adjustment from the report's header fields and saves it. Each
 * failed check sets an unsuccessful result with a message and returns before anything is saved.
 * The saved id is passed back through the interaction context's custom show parameters.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.BillStatus;

/**
 * 编报单“调整”：为一张已审核的编报单生成暂存的计划调整单，原单为其主表及同组织同期间的附表；
 * 新单的 id 经交互参数 planchangeid 交给列表打开。一张编报单同时只能有一张未审核的调整单。
 */
public class ReportPlanAdjustGenerateService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        // Both an empty selection and a selection of several reports fail here.
        if (dataEntities.length != 1) {
            fail(ResManager.loadKDString("请选择一张编报单调整。", "ReportPlanAdjustGenerateService_0", "tmc-fpm-business"));
            return;
        }
        DynamicObject report = dataEntities[0];
        if (!BillStatus.AUDITED.getNumber().equals(report.getString("billstatus"))) {
            fail(String.format(ResManager.loadKDString("编报单%s未审核，不能调整。", "ReportPlanAdjustGenerateService_1", "tmc-fpm-business"),
                    report.getString("billno")));
            return;
        }
        // Open adjustments are found by matching the report id as a substring of the comma-joined
        // original ids, limited to bills not yet audited.
        QFilter open = new QFilter("originalreportids", "like", "%" + report.getPkValue() + "%")
                .and(new QFilter("billstatus", "!=", BillStatus.AUDITED.getNumber()));
        DynamicObject[] pending = TmcDataServiceHelper.load("fpm_reportplan_adjust", "id,billno", open.toArray());
        if (pending.length > 0) {
            fail(String.format(ResManager.loadKDString("编报单%1$s已有未审核的调整单%2$s。", "ReportPlanAdjustGenerateService_2", "tmc-fpm-business"),
                    report.getString("billno"), pending[0].getString("billno")));
            return;
        }
        // The selected report comes first in the list, followed by the attached reports.
        List<Object> reportIds = new ArrayList<>();
        reportIds.add(report.getPkValue());
        // Attached reports share the org and period, are audited, use a template that is not a
        // main table, and exclude the selected report itself.
        QFilter attached = new QFilter("reportorg", "=", report.getDynamicObject("reportorg").getPkValue())
                .and(new QFilter("reportperiod", "=", report.getDynamicObject("reportperiod").getPkValue()))
                .and(new QFilter("billstatus", "=", BillStatus.AUDITED.getNumber()))
                .and(new QFilter("template.ismaintable", "=", false))
                .and(new QFilter("id", "!=", report.getPkValue()));
        for (DynamicObject other : TmcDataServiceHelper.load("fpm_report", "id", attached.toArray())) {
            reportIds.add(other.getPkValue());
        }
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("fpm_reportplan_adjust");
        // Counts all earlier adjustments of this report, whatever their status, to number the new
        // one; with two already made, the number is the report number plus -TZ03.
        int made = TmcDataServiceHelper.load("fpm_reportplan_adjust", "id", new QFilter("mainreportid", "=", report.getPkValue()).toArray()).length;
        adjust.set("billno", String.format("%s-TZ%02d", report.getString("billno"), made + 1));
        adjust.set("billstatus", BillStatus.STAGE.getNumber());
        adjust.set("bodysys", report.getDynamicObject("bodysys"));
        adjust.set("reportorg", report.getDynamicObject("reportorg"));
        adjust.set("reportperiod", report.getDynamicObject("reportperiod"));
        // The report type is taken from the period member, not from the report.
        adjust.set("reporttype", report.getDynamicObject("reportperiod").getDynamicObject("reporttype"));
        adjust.set("template", report.getDynamicObject("template"));
        // The amount unit is null when the report has no template.
        adjust.set("amountunit", report.getDynamicObject("template") == null ? null : report.getDynamicObject("template").getString("amountunit"));
        adjust.set("adjusttype", AdjustType.INCREASE.getNumber());
        adjust.set("applydate", new Date());
        adjust.set("mainreportid", report.getPkValue());
        // Stored as ids joined by commas, such as 10,11,12, which is the text the open-adjustment
        // check searches.
        adjust.set("originalreportids", reportIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        // The first element returned by save is passed on as the new adjustment's id.
        Object id = TmcDataServiceHelper.save(new DynamicObject[]{adjust})[0];
        getOperationResult().getInteractionContext().getCustShowParameter().put("planchangeid", String.valueOf(id));
        getOperationResult().setSuccess(true);
        getOperationResult().setMessage(String.format(ResManager.loadKDString("已生成调整单%s", "ReportPlanAdjustGenerateService_3", "tmc-fpm-business"),
                adjust.getString("billno")));
    }

    /**
     * Marks the result as failed with the message; each caller returns right after.
     */
    private void fail(String message) {
        getOperationResult().setSuccess(false);
        getOperationResult().setMessage(message);
    }
}
