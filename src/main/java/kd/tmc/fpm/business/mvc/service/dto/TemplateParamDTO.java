/*
 * Bundles a template with its sub-templates, the linked templates above and below it (each with
 * the org and report type of the link), the system and an operation key. There are no setters:
 * values go in only through the nested Builder, which writes the private fields directly, and come
 * out through getters. The three lists start as empty ArrayLists, so a builder that skips them
 * yields empty lists, while passing null stores null.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 模板发布与分配校验的参数：模板、其子表模板、上下游汇总关系中的模板与体系
 */
public class TemplateParamDTO {
    private ReportTemplate template;
    private List<ReportTemplate> subTemplateList = new ArrayList<>();
    private List<RelationTemplate> downRelationTemplates = new ArrayList<>();
    private List<RelationTemplate> upperRelationTemplates = new ArrayList<>();
    private FundPlanSystem system;
    private String opKey;

    public static Builder builder() {
        return new Builder();
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public List<ReportTemplate> getSubTemplateList() {
        return subTemplateList;
    }

    public List<RelationTemplate> getDownRelationTemplates() {
        return downRelationTemplates;
    }

    public List<RelationTemplate> getUpperRelationTemplates() {
        return upperRelationTemplates;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public String getOpKey() {
        return opKey;
    }

    /**
     * 汇总关系中的一个模板：与本模板在哪个编报主体、哪个编报类型上相连
     */
    public static class RelationTemplate {
        private final ReportTemplate template;
        private final Long orgId;
        private final Long reportTypeId;

        public RelationTemplate(ReportTemplate template, Long orgId, Long reportTypeId) {
            this.template = template;
            this.orgId = orgId;
            this.reportTypeId = reportTypeId;
        }

        public ReportTemplate getTemplate() {
            return template;
        }

        public Long getOrgId() {
            return orgId;
        }

        public Long getReportTypeId() {
            return reportTypeId;
        }
    }

    public static class Builder {
        /**
         * Each Builder owns one DTO, and build returns that same object every time, so builder
         * calls made after build still change a DTO already handed out.
         */
        private final TemplateParamDTO dto = new TemplateParamDTO();

        public Builder template(ReportTemplate template) {
            dto.template = template;
            return this;
        }

        /**
         * Stores the caller's list itself in place of the empty default, so later changes to that
         * list show through getSubTemplateList.
         */
        public Builder subTemplateList(List<ReportTemplate> subTemplateList) {
            dto.subTemplateList = subTemplateList;
            return this;
        }

        public Builder downRelationTemplates(List<RelationTemplate> downRelationTemplates) {
            dto.downRelationTemplates = downRelationTemplates;
            return this;
        }

        public Builder upperRelationTemplates(List<RelationTemplate> upperRelationTemplates) {
            dto.upperRelationTemplates = upperRelationTemplates;
            return this;
        }

        public Builder system(FundPlanSystem system) {
            dto.system = system;
            return this;
        }

        public Builder opKey(String opKey) {
            dto.opKey = opKey;
            return this;
        }

        public TemplateParamDTO build() {
            return dto;
        }
    }
}
