/*
 * Reads fpm_report records into domain objects. querySubReportId finds the reports that share a
 * report's period and org and whose parenttemplate is that report's template. loadSimpleReport
 * maps each requested report to a Report, adding the optional parts that a ReportLoadOption
 * callback switches on. Template loading is handed to TemplateRepository, and period members are
 * built by the two private helpers: member for each fpm_member row, and periodMember for the
 * period itself with its dates. No state is kept between calls, so every call queries the platform
 * service helpers afresh.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportLoadOption;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;

/**
 * 编制单（fpm_report）的读取：主表与其子表同期间、同编报主体，子表以 parenttemplate 指向主表的模板
 */
public class ReportRepository implements IReportRepository {

    @Override
    public List<Long> querySubReportId(Long reportId) {
        // Only the three reference ids are selected, since they are all the sibling filter needs;
        // queryOne yields null when no report has this id.
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "template.id,reportperiod.id,reportorg.id",
                new QFilter[] {new QFilter("id", "=", reportId)});
        List<Long> ids = new ArrayList<>();
        // An unknown id gives an empty list rather than null, so callers can iterate without a
        // check.
        if (report == null) {
            return ids;
        }
        // A sub report shares the report's period and org and names the report's template as its
        // parenttemplate; the id inequality means the result never contains reportId itself.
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
    public List<Report> loadSimpleReport(Collection<Long> reportIds, Consumer<ReportLoadOption> option) {
        ReportLoadOption loadOption = new ReportLoadOption();
        // The callback fills a fresh option object, so any flag it leaves untouched keeps
        // ReportLoadOption's default.
        option.accept(loadOption);
        List<Report> reports = new ArrayList<>();
        // The bulk load selects only id; the fields read below come from the loadSingle of each
        // returned key.
        for (DynamicObject po : BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[] {new QFilter("id", "in", reportIds)})) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(po.getPkValue(), "fpm_report");
            Report report = new Report();
            report.setId((Long) row.getPkValue());
            report.setNumber(row.getString("billno"));
            report.setName(row.getString("name"));
            report.setBillStatus(row.getString("billstatus"));
            // An unset reference maps to a null id instead of failing on getPkValue.
            report.setSystemId(row.getDynamicObject("bodysys") == null ? null : (Long) row.getDynamicObject("bodysys").getPkValue());
            report.setReportOrgId(row.getDynamicObject("reportorg") == null ? null : (Long) row.getDynamicObject("reportorg").getPkValue());
            DynamicObject period = row.getDynamicObject("reportperiod");
            report.setReportPeriodId(period == null ? null : (Long) period.getPkValue());
            // The report type id comes from the period's reporttype, so a report without a period,
            // or a period without a type, leaves it unset.
            if (period != null && period.getDynamicObject("reporttype") != null) {
                report.setReportTypeId((Long) period.getDynamicObject("reporttype").getPkValue());
            }
            // The templatebak copy takes precedence, and the live template is used only when no
            // backup is set.
            DynamicObject template = row.getDynamicObject("templatebak") != null ? row.getDynamicObject("templatebak") : row.getDynamicObject("template");
            if (loadOption.isNeedTemplate() && template != null) {
                report.setTemplate(new TemplateRepository().load((Long) template.getPkValue()));
            }
            // Children are the fpm_member rows whose parent is this period, ordered by startdate.
            // The same details list is shared by the DimMember set as the report period and by the
            // PeriodMember added to the period member list.
            if (loadOption.isNeedPeriodMember() && period != null) {
                DimMember member = member(period);
                List<DimMember> details = new ArrayList<>();
                for (DynamicObject child : BusinessDataServiceHelper.load("fpm_member", "id,number,name,parent,level,isleaf",
                        new QFilter[] {new QFilter("parent", "=", period.getPkValue())}, "startdate")) {
                    details.add(member(child));
                }
                member.setChildren(details);
                report.setReportPeriod(member);
                report.getPeriodMemberList().add(periodMember(period, details));
            }
            DynamicObject reportType = period == null ? null : period.getDynamicObject("reporttype");
            if (loadOption.isNeedReportPeriodType() && reportType != null) {
                ReportPeriodType periodType = new ReportPeriodType();
                periodType.setPeriodType(PeriodType.getByNumber(reportType.getString("orgreportcycle")));
                PeriodType detailType = PeriodType.getByNumber(reportType.getString("orgreporttype"));
                // The detail type is kept only when it differs from the cycle: cycle A with detail
                // A gives null, while cycle A with detail B keeps B.
                periodType.setDetailPeriodType(detailType == periodType.getPeriodType() ? null : detailType);
                report.setReportPeriodType(periodType);
            }
            reports.add(report);
        }
        return reports;
    }

    /** The period with its dates, the detail periods below it as its children. */
    private static PeriodMember periodMember(DynamicObject po, List<DimMember> details) {
        PeriodMember member = new PeriodMember();
        member.setId((Long) po.getPkValue());
        member.setNumber(po.getString("number"));
        member.setName(po.getString("name"));
        member.setStartDate(po.getDate("startdate"));
        member.setEndDate(po.getDate("enddate"));
        member.setChildren(details);
        return member;
    }

    /**
     * Maps a member row, or the period record, to a DimMember; a missing parent yields a null
     * parent id.
     */
    private static DimMember member(DynamicObject po) {
        DimMember member = new DimMember();
        member.setId((Long) po.getPkValue());
        member.setNumber(po.getString("number"));
        member.setName(po.getString("name"));
        member.setParentId(po.getDynamicObject("parent") == null ? null : (Long) po.getDynamicObject("parent").getPkValue());
        member.setLeaf(po.getBoolean("isleaf"));
        member.setLevel(po.getInt("level"));
        return member;
    }
}
