/*
 * Publishes templates, checking each one on its own so that one failure does not block the others.
 * Each entity is first converted into a ReportTemplate. Planning and summary templates go through
 * the controller's release checks. Any other template is only rejected if it is already published.
 * Templates that pass get the release flag and are saved together after the loop. Each failing
 * template gets an error entry keyed by its primary key, and the operation message is set at the
 * end from those entries.
 */
package kd.tmc.fpm.business.opservice.template;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.controller.impl.TemplateManageController;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;

/**
 * 模板发布（releaseop）：计划编制、汇总模板经过设计器发布时的校验（保存的校验、未发布、子表与汇总关系），
 * 分析模板只校验未发布（其保存校验由分析模板界面在发布前的保存完成），通过的模板保存为已发布。
 */
public class TemplateReleaseService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        List<DynamicObject> released = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            ReportTemplate template = TemplatePOConverter.convertToTemplate(data);
            boolean designed = template.getTemplateUse() == TemplateUseType.PLANING || template.getTemplateUse() == TemplateUseType.SUMMARY;
            // For templates that skip the controller checks, a fresh mutable list is used so the
            // "already published" message below can be added to it.
            List<String> errors = designed ? TemplateManageController.checkRelease(template) : new ArrayList<>();
            if (!designed && template.isRelease()) {
                errors.add(ResManager.loadKDString("模板已发布。", "TemplateReleaseService_0", "tmc-fpm-business"));
            }
            if (errors.isEmpty()) {
                data.set("releasestatus", true);
                released.add(data);
                continue;
            }
            OperateErrorInfo info = new OperateErrorInfo();
            // The message is the template number followed by its errors, one per line; for example
            // "T001 first\nsecond".
            info.setMessage(String.format("%s %s", data.getString("number"), String.join("\n", errors)));
            info.setPkValue(data.getPkValue());
            getOperationResult().addErrorInfo(info);
        }
        // This save runs even when no template passed, in which case it is given an empty array.
        SaveServiceHelper.save(released.toArray(new DynamicObject[0]));
        // The message is either the success text or every error message joined by "; ", so a
        // partly failed batch reports only its failures.
        if (getOperationResult().getAllErrorInfo().isEmpty()) {
            getOperationResult().setMessage(ResManager.loadKDString("发布成功。", "TemplateReleaseService_1", "tmc-fpm-business"));
        } else {
            getOperationResult().setMessage(getOperationResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage)
                    .collect(Collectors.joining("; ")));
        }
    }
}
