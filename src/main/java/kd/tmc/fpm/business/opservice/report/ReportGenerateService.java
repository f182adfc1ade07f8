/*
 * Handles each preparation on its own. generate resolves the system and report type, picks the
 * matching templates and maps each sub-template to its main template. It then walks the
 * preparation's period entries and, for each template and each org member assigned to it, reuses
 * or creates a report. Report ids are written back to each entry, and the preparation is saved
 * before any missing-period reason is returned, so reports already made are kept even when some
 * period fails. process turns each returned reason into an error entry and joins all of them into
 * the result message.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * 生成计划编制单（genreportop / genreportopnonmq）：按编报准备的体系与编报类型，取体系下已发布、启用、用于计划编制且适用该编报类型的模板，
 * 为模板分配的每个编报主体、准备分录中的每个编报期间各生成一张暂存的编制单（已有的不重复生成）。
 * 作为某模板子表模板的模板，其编制单以 parenttemplate 指向主表模板。数据分录按模板的科目与币种成员各一行、金额为零。
 * 生成的单据 id 以分号记在分录的 planreportbillids_tag 上；无法生成的准备记为操作错误。
 */
public class ReportGenerateService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ReportGenerateService.class);

    @Override
    public void process(DynamicObject[] dataEntities) {
        // A preparation that fails does not stop the ones after it.
        for (DynamicObject preparation : dataEntities) {
            String error = generate(preparation);
            if (error != null) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setMessage(error);
                info.setPkValue(preparation.getPkValue());
                getOperationResult().addErrorInfo(info);
            }
        }
        // With no errors the success text is shown; otherwise the messages are joined with
        // semicolons, so two failures A and B read as "A; B".
        if (getOperationResult().getAllErrorInfo().isEmpty()) {
            getOperationResult().setMessage(ResManager.loadKDString("生成计划编制单成功。", "ReportGenerateService_0", "tmc-fpm-business"));
        } else {
            getOperationResult().setMessage(getOperationResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage)
                    .collect(Collectors.joining("; ")));
        }
    }

    /** Generates the reports of one preparation; the reason when none could be generated. */
    private String generate(DynamicObject preparation) {
        DynamicObject system = preparation.getDynamicObject("bodysysmanage");
        DynamicObject reportType = preparation.getDynamicObject("orgreporttype");
        if (system == null || reportType == null) {
            return ResManager.loadKDString("编报准备缺少体系或编报类型。", "ReportGenerateService_1", "tmc-fpm-business");
        }
        List<DynamicObject> templates = templates(system.getPkValue(), reportType.getPkValue());
        if (templates.isEmpty()) {
            return String.format(ResManager.loadKDString("体系【%1$s】下没有适用编报类型【%2$s】的已发布计划编制模板。", "ReportGenerateService_2",
                    "tmc-fpm-business"), system.getString("name"), reportType.getString("name"));
        }
        // Maps sub-template id to main template, built from every template's subject rows.
        // Templates are loaded in number order, so if two templates list the same sub-template,
        // the later one wins.
        Map<Object, DynamicObject> parentBySub = new HashMap<>();
        for (DynamicObject template : templates) {
            for (DynamicObject row : template.getDynamicObjectCollection("subjecttentry")) {
                if (row.getDynamicObject("subtemplate") != null) {
                    parentBySub.put(row.getDynamicObject("subtemplate").getPkValue(), template);
                }
            }
        }
        int generated = 0;
        List<String> missingPeriods = new ArrayList<>();
        for (DynamicObject entry : preparation.getDynamicObjectCollection("entryentity")) {
            // Unresolved period texts are collected and reported only after all entries have been
            // processed.
            DynamicObject period = period(system.getPkValue(), reportType.getPkValue(), entry.getString("reportperiod"));
            if (period == null) {
                missingPeriods.add(entry.getString("reportperiod"));
                continue;
            }
            // Ids are kept per entry, so each entry records only its own period's reports,
            // existing ones included.
            List<Object> ids = new ArrayList<>();
            for (DynamicObject template : templates) {
                for (DynamicObject user : template.getDynamicObjectCollection("user")) {
                    DynamicObject org = user.getDynamicObject("fbasedataid");
                    // Only assigned members whose dimension type is the org type get a report.
                    if (org == null || !DimsionEnums.ORG.getNumber().equals(org.getString("dimtype"))) {
                        continue;
                    }
                    // Reusing a report found by template, period and org keeps a repeated run from
                    // producing duplicates. Only new reports add to generated.
                    DynamicObject report = existing(template, period, org);
                    if (report == null) {
                        report = newReport(preparation, template, parentBySub.get(template.getPkValue()), period, org);
                        // Each new report is saved at once, so a later lookup of the same
                        // template, period and org in this run finds it.
                        SaveServiceHelper.save(new DynamicObject[] {report});
                        generated++;
                    }
                    ids.add(report.getPkValue());
                }
            }
            // For example, ids 101 and 102 are stored as 101;102, and an entry with no assigned
            // orgs gets an empty string.
            entry.set("planreportbillids_tag", ids.stream().map(String::valueOf).collect(Collectors.joining(";")));
        }
        // The preparation is saved even when a period was missing, so the entries that did resolve
        // keep their ids.
        SaveServiceHelper.save(new DynamicObject[] {preparation});
        logger.info(String.format("preparation %s generated %s reports", preparation.getString("number"), generated));
        if (!missingPeriods.isEmpty()) {
            return String.format(ResManager.loadKDString("编报期间【%s】在体系的期间维度中不存在。", "ReportGenerateService_3", "tmc-fpm-business"),
                    String.join(",", missingPeriods));
        }
        return null;
    }

    private List<DynamicObject> templates(Object systemId, Object reportTypeId) {
        // Selects the system's templates that are enabled, released and used for planning. Only
        // ids are loaded, sorted by number, and each template is then fully loaded so its report
        // type rows can be read.
        QFilter filter = new QFilter("model", "=", systemId).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("releasestatus", "=", true)).and(new QFilter("templateuses", "=", TemplateUseType.PLANING.getNumber()));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject template : BusinessDataServiceHelper.load("fpm_template", "id", new QFilter[] {filter}, "number")) {
            template = BusinessDataServiceHelper.loadSingle(template.getPkValue(), "fpm_template");
            // Ids are compared as strings, so a numeric key and its string form still match.
            boolean fits = template.getDynamicObjectCollection("reporttype").stream().map(row -> row.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).anyMatch(type -> Objects.equals(String.valueOf(type.getPkValue()), String.valueOf(reportTypeId)));
            if (fits) {
                out.add(template);
            }
        }
        return out;
    }

    /** The period member of the system and report type named (by number or name) as the entry's period. */
    private DynamicObject period(Object systemId, Object reportTypeId, String text) {
        // A null or empty period text resolves to nothing, and the caller then records it as
        // missing.
        if (text == null || text.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("bodysystem", "=", systemId).and(new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()))
                .and(new QFilter("reporttype", "=", reportTypeId))
                .and(new QFilter("number", "=", text).or(new QFilter("name", "=", text)));
        DynamicObject[] periods = BusinessDataServiceHelper.load("fpm_member", "id", new QFilter[] {filter});
        return periods.length == 0 ? null : BusinessDataServiceHelper.loadSingle(periods[0].getPkValue(), "fpm_member");
    }

    private DynamicObject existing(DynamicObject template, DynamicObject period, DynamicObject org) {
        QFilter filter = new QFilter("template", "=", template.getPkValue()).and(new QFilter("reportperiod", "=", period.getPkValue()))
                .and(new QFilter("reportorg", "=", org.getPkValue()));
        DynamicObject[] reports = BusinessDataServiceHelper.load("fpm_report", "id", new QFilter[] {filter});
        return reports.length == 0 ? null : reports[0];
    }

    /**
     * Builds an unsaved report. Its number joins the template, period and org numbers with
     * hyphens, so T01, P01 and ORG1 give T01-P01-ORG1. Its name joins the org, period and template
     * names with no separator.
     */
    private DynamicObject newReport(DynamicObject preparation, DynamicObject template, DynamicObject parent, DynamicObject period, DynamicObject org) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("fpm_report");
        // The id is assigned here so the report has its key before the caller saves it and records
        // it in the entry.
        report.set("id", DB.genGlobalLongId());
        report.set("billno", String.join("-", template.getString("number"), period.getString("number"), org.getString("number")));
        report.set("name", String.format("%s%s%s", org.getString("name"), period.getString("name"), template.getString("name")));
        report.set("bodysys", preparation.getDynamicObject("bodysysmanage").getPkValue());
        report.set("reporttype", preparation.getDynamicObject("orgreporttype").getPkValue());
        report.set("template", template.getPkValue());
        report.set("templatebak", template.getPkValue());
        // A zero templateid means the template has not been stamped yet. It is set to the
        // template's own id and saved, so later reports from this template skip this step.
        if (template.getLong("templateid") == 0L) {
            // the template is its own backup: the backup names the template it was taken from
            template.set("templateid", template.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {template});
        }
        // This is null for a template that is not a sub-template of any loaded template.
        report.set("parenttemplate", parent == null ? null : parent.getPkValue());
        report.set("reportperiod", period.getPkValue());
        report.getDynamicObjectCollection("periodlist").addNew().set("fbasedataid", period);
        report.set("reportorg", org.getPkValue());
        report.set("reportplantype", "reportplan");
        report.set("billstatus", ReportProcessStatus.SAVE.getVal());
        report.set("planstatus", ReportPlanStatusEnum.INEFFECTIVE.getValue());
        report.set("initflag", false);
        report.set("declaredeadline", deadline(period.getDate("enddate"), preparation.getInt("defaultstopreptime")));
        report.set("createtime", new Date());
        // declaring starts on the day the report is generated
        report.set("declarestartdate", DateUtils.truncate(new Date(), Calendar.DATE));
        // If the template has no currency members, a single null currency still yields one row per
        // subject.
        List<Object> currencies = template.getDynamicObjectCollection("currencymember").stream().map(row -> row.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toList());
        if (currencies.isEmpty()) {
            currencies.add(null);
        }
        // Creates one data row per subject and currency, each with a zero plan amount; for
        // example, 3 subjects and 2 currencies give 6 rows.
        for (DynamicObject subjectRow : template.getDynamicObjectCollection("subjecttentry")) {
            for (Object currency : currencies) {
                DynamicObject row = report.getDynamicObjectCollection("maindimentry").addNew();
                row.set("subjectmem", subjectRow.getDynamicObject("subject") == null ? null : subjectRow.getDynamicObject("subject").getPkValue());
                row.set("currencymem", currency);
                row.set("planamt", java.math.BigDecimal.ZERO);
            }
        }
        return report;
    }

    /** The end of the period plus the preparation's stop time (seconds into the day); null without an end date. */
    private static Date deadline(Date periodEnd, int stopSeconds) {
        // The multiplication is done in long, so a large stop time does not overflow int. For
        // example, an end date at midnight plus 64800 seconds gives 18:00 that day.
        return periodEnd == null ? null : new Date(periodEnd.getTime() + stopSeconds * 1000L);
    }
}
