/*
 * For each report or summary plan, reuses the analysis that find returns. When there is none, it
 * builds a staged analysis from the source's header fields and saves it. Either way, the analysis
 * id goes into the result's bill numbers, keyed by source id. find is also called by
 * ReportExecBiasRecordService, which only looks up and never creates.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

/**
 * 编报单或汇总计划“执行偏差分析”（execbiasanalys）：为原单生成暂存的执行偏差分析单，已有的则沿用（一张原单只有一张分析单）；
 * 分析单 id 按原单 id 写入结果的单据编号，列表据此打开分析单。
 */
public class ReportExecBiasService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject report : dataEntities) {
            DynamicObject analysis = find(report);
            if (analysis == null) {
                analysis = BusinessDataServiceHelper.newDynamicObject("fpm_execbiasanalys");
                // The analysis number is the source number plus -PC; for example, source PL001
                // gives PL001-PC.
                analysis.set("billno", report.getString("billno") + "-PC");
                analysis.set("billstatus", BillStatus.STAGE.getNumber());
                SourceBillType type = typeOf(report);
                for (String field : new String[]{"bodysys", "reportorg", "reportperiod", "reporttype", "exratetable",
                        "exchangeratedate", "declaredeadline"}) {
                    analysis.set(field, report.get(field));
                }
                // Name and declaring start date are copied only when the source type is REPORT.
                if (type == SourceBillType.REPORT) {
                    analysis.set("name", report.get("name"));
                    analysis.set("declarestartdate", report.get("declarestartdate"));
                }
                analysis.set("sourcebilltype", type.getValue());
                analysis.set("sourcebill", report);
                analysis.set("reportid", report.getPkValue());
                TmcDataServiceHelper.save(new DynamicObject[]{analysis});
            }
            getOperationResult().getBillNos().put(report.getPkValue(), String.valueOf(analysis.getPkValue()));
        }
        getOperationResult().setSuccess(true);
    }

    /** The analysis made of the report or summary plan, or null. */
    static DynamicObject find(DynamicObject report) {
        // The match uses both source type and source id, so the same id stored in sourcebill is
        // tied to one entity kind.
        QFilter filter = new QFilter("sourcebilltype", "=", typeOf(report).getValue()).and("sourcebill", "=", report.getPkValue());
        DynamicObject[] found = TmcDataServiceHelper.load("fpm_execbiasanalys", "id", filter.toArray());
        // When several analyses match, only the first is returned.
        return found.length == 0 ? null : found[0];
    }

    private static SourceBillType typeOf(DynamicObject source) {
        // The source type is resolved by using the entity's name as the value key of
        // SourceBillType.
        return SourceBillType.getStatusByVal(source.getDataEntityType().getName());
    }
}
