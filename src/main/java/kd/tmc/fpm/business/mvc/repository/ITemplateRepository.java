package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 模板的读取
 */
public interface ITemplateRepository {

    /**
     * One template by id, as a domain model.
     */
    ReportTemplate load(Long templateId);

    /** The templates as the reports use them, in the order of the ids given; unknown ids are left out. */
    List<ReportTemplate> loadTemplateBak(List<Long> templateIds);
}
