/*
 * Finds the templates linked to a template through the org parent links in fpm_member. In the
 * upper direction it collects the parents of the template's orgs; otherwise it collects their
 * direct children. It then loads the enabled templates of the same system assigned to those orgs,
 * limited to summary-use templates when looking upward. It emits one relation per related org and
 * shared report type.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

/**
 * 汇总关系：编报主体的上级汇总到哪个模板，下级由哪个模板编报
 */
public class SumPlanRelationHelper {

    /**
     * The enabled summary templates of the system that share a report type with the template and
     * are assigned to the parent (upper) or a direct child (lower) of one of its organisations.
     */
    public static List<TemplateParamDTO.RelationTemplate> getRelationTemplate(ReportTemplate template, FundPlanSystem system, boolean upper) {
        List<TemplateParamDTO.RelationTemplate> result = new ArrayList<>();
        // A template with no assigned orgs has nothing to relate, so no query is run.
        if (template.getUserIdList() == null || template.getUserIdList().isEmpty()) {
            return result;
        }
        Set<Long> relatedOrgIds = new HashSet<>();
        if (upper) {
            // Orgs without a parent add nothing, so a template whose orgs are all at the top
            // yields an empty upper result.
            for (DynamicObject org : BusinessDataServiceHelper.load("fpm_member", "id,parent", new QFilter[]{new QFilter("id", "in", template.getUserIdList())})) {
                if (org.getDynamicObject("parent") != null) {
                    relatedOrgIds.add(org.getLong("parent.id"));
                }
            }
        } else {
            // Only members whose parent is one of the template's orgs are taken, i.e. one level
            // down.
            for (DynamicObject child : BusinessDataServiceHelper.load("fpm_member", "id", new QFilter[]{new QFilter("parent", "in", template.getUserIdList())})) {
                relatedOrgIds.add(child.getLong("id"));
            }
        }
        // With no related org, the template query is skipped.
        if (relatedOrgIds.isEmpty()) {
            return result;
        }
        // A related template counts only for report types also present in this set.
        Set<Long> reportTypeIds = template.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
        // The template itself is excluded. An unsaved template with a null id compares against 0L
        // instead. The enable flag is compared as the string "1".
        QFilter filter = new QFilter("model", "=", system.getId()).and("enable", "=", "1")
                .and("user.fbasedataid", "in", relatedOrgIds).and("id", "!=", template.getId() == null ? 0L : template.getId());
        // The summary-use condition is added only for the upper direction; lower lookups accept
        // templates of any use.
        if (upper) {
            filter.and("templateuses", "=", TemplateUsesEnum.SUMMARY.getValue());
        }
        for (DynamicObject related : BusinessDataServiceHelper.load("fpm_template", "id", new QFilter[]{filter})) {
            // Each hit is loaded again as a full template and converted, one load per related
            // template.
            ReportTemplate relatedTemplate = TemplatePOConverter.convertToTemplate(
                    BusinessDataServiceHelper.loadSingle(related.getPkValue(), "fpm_template"));
            for (TemplateReportType reportType : relatedTemplate.getReportTypeList()) {
                if (!reportTypeIds.contains(reportType.getReportTypeId())) {
                    continue;
                }
                // One relation is added per (template, shared report type, assigned org that is a
                // related org). For example, assigned orgs {A, B}, related orgs {A} and two shared
                // report types give two relations.
                relatedTemplate.getUserIdList().stream().filter(relatedOrgIds::contains).filter(Objects::nonNull)
                        .forEach(orgId -> result.add(new TemplateParamDTO.RelationTemplate(relatedTemplate, orgId, reportType.getReportTypeId())));
            }
        }
        return result;
    }
}
