package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

/**
 * 模板的领域规则
 */
public class TemplateService {

    /**
     * Checks a template before release or assignment: the sub-templates its subjects link to must
     * be enabled, and every template it summarises into or from over the same organisation and
     * report type must lay out the same dimensions, or the summary could not map the data.
     * Returns the messages joined, or "" when the template passes.
     */
    public String checkForReleaseOrAssign(TemplateParamDTO param) {
        ReportTemplate template = param.getTemplate();
        List<String> errors = new ArrayList<>();
        for (ReportTemplate sub : param.getSubTemplateList()) {
            if (!sub.isEnable()) {
                errors.add(String.format(ResManager.loadKDString("模板【%1$s】关联的子表模板【%2$s】未启用。", "TemplateService_0", "tmc-fpm-business"),
                        template.getName(), sub.getName()));
            }
        }
        Set<Long> dims = dimensionIds(template);
        // Works on a copy so that adding the down relations leaves the parameter's upper list
        // unchanged.
        List<TemplateParamDTO.RelationTemplate> relations = new ArrayList<>(param.getUpperRelationTemplates());
        relations.addAll(param.getDownRelationTemplates());
        for (TemplateParamDTO.RelationTemplate relation : relations) {
            ReportTemplate related = relation.getTemplate();
            // Dimensions are compared as sets of ids, so order, location and level are ignored.
            // When either side has no dimension ids, the check is skipped and the pair passes.
            if (!dims.isEmpty() && !dimensionIds(related).isEmpty() && !dims.equals(dimensionIds(related))) {
                errors.add(String.format(ResManager.loadKDString("模板【%1$s】与汇总关系中的模板【%2$s】维度不一致，无法汇总。", "TemplateService_1", "tmc-fpm-business"),
                        template.getName(), related.getName()));
            }
        }
        // Duplicate messages are dropped, for example when the same template is both an upper and
        // a down relation. No errors gives "".
        return errors.stream().distinct().collect(Collectors.joining("\n"));
    }

    private static Set<Long> dimensionIds(ReportTemplate template) {
        return template.getAllTemplateDim().stream().map(TemplateDim::getDimensionId).filter(Objects::nonNull).collect(Collectors.toSet());
    }
}
