/*
 * For each report being deleted, collects the ids of reports that share its reporting org and
 * period and belong to the same main/sub template family, then deletes every collected id in one
 * call after the loop. A report's main template is its parenttemplate when set, otherwise its own
 * template. Reports that have no such template, no org or no period are skipped and add nothing.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 编制进度的删除（deletereport）：联动删除同一编报主体、同一期间下的主子表关联单据：主表的子表，子表的主表与其他子表。
 */
public class ReportCascadeDeleteService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ReportCascadeDeleteService.class);

    @Override
    public void process(DynamicObject[] dataEntities) {
        // Ids are gathered across all input reports so that a single delete call covers them.
        List<Object> related = new ArrayList<>();
        for (DynamicObject report : dataEntities) {
            DynamicObject main = report.getDynamicObject("parenttemplate") != null ? report.getDynamicObject("parenttemplate") : report.getDynamicObject("template");
            if (main == null || report.getDynamicObject("reportorg") == null || report.getDynamicObject("reportperiod") == null) {
                continue;
            }
            // a main report takes its sub-reports with it, a sub-report its main report and the other sub-reports
            QFilter family = new QFilter("parenttemplate", "=", main.getPkValue());
            // For a sub-report, reports whose own template is the main template (that is, the main
            // report) are added. For a main report, main is its own template, so only reports
            // naming it as parenttemplate match.
            if (report.getDynamicObject("parenttemplate") != null) {
                family = family.or(new QFilter("template", "=", main.getPkValue()));
            }
            QFilter filter = new QFilter("reportorg", "=", report.getDynamicObject("reportorg").getPkValue())
                    .and(new QFilter("reportperiod", "=", report.getDynamicObject("reportperiod").getPkValue())).and(family);
            // Only ids are needed here, so only the id field is loaded.
            for (DynamicObject other : BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[] {filter})) {
                related.add(other.getPkValue());
            }
        }
        // Nothing is deleted when no related report was found, for example when every input lacked
        // a template, org or period.
        if (!related.isEmpty()) {
            logger.info(String.format("deleting the reports related to the deleted ones: %s", related));
            DeleteServiceHelper.delete("fpm_report", new QFilter[] {new QFilter("id", "in", related)});
        }
    }
}
