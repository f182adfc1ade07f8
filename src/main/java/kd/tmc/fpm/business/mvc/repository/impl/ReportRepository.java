package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;

/**
 * 编制单（fpm_report）的读取：主表与其子表同期间、同编报主体，子表以 parenttemplate 指向主表的模板
 */
public class ReportRepository implements IReportRepository {

    @Override
    public List<Long> querySubReportId(Long reportId) {
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "template.id,reportperiod.id,reportorg.id",
                new QFilter[] {new QFilter("id", "=", reportId)});
        List<Long> ids = new ArrayList<>();
        if (report == null) {
            return ids;
        }
        QFilter filter = new QFilter("parenttemplate.id", "=", report.getLong("template.id"))
                .and(new QFilter("reportperiod.id", "=", report.getLong("reportperiod.id")))
                .and(new QFilter("reportorg.id", "=", report.getLong("reportorg.id")))
                .and(new QFilter("id", "!=", reportId));
        for (DynamicObject sub : QueryServiceHelper.query("fpm_report", "id", new QFilter[] {filter})) {
            ids.add(sub.getLong("id"));
        }
        return ids;
    }
}
