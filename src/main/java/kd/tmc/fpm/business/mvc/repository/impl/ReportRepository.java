package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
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

    @Override
    public List<Report> loadSimpleReport(Collection<Long> reportIds, Consumer<LoadParam> param) {
        LoadParam loadParam = new LoadParam();
        if (param != null) {
            param.accept(loadParam);
        }
        List<Report> reports = new ArrayList<>(reportIds.size());
        for (Long reportId : reportIds) {
            DynamicObject po = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
            if (po == null) {
                continue;
            }
            Report report = new Report();
            report.setId(reportId);
            report.setNumber(po.getString("billno"));
            DynamicObject template = po.getDynamicObject("template");
            if (loadParam.isNeedTemplate() && template != null) {
                report.setTemplate(new TemplateRepository().load((Long) template.getPkValue()));
            }
            DynamicObject period = po.getDynamicObject("reportperiod");
            if (loadParam.isNeedPeriodMember() && period != null) {
                report.setReportPeriod(member(period));
                QFilter children = new QFilter("parent", "=", period.getPkValue()).and("dimtype", "=", "Period");
                for (DynamicObject detail : BusinessDataServiceHelper.load("fpm_member", "id", new QFilter[] {children}, "number")) {
                    report.getPeriodDetails().add(member(BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "fpm_member")));
                }
            }
            reports.add(report);
        }
        return reports;
    }

    private static DimMember member(DynamicObject po) {
        DimMember member = new DimMember();
        member.setId((Long) po.getPkValue());
        member.setNumber(po.getString("number"));
        member.setName(po.getString("name"));
        return member;
    }
}
