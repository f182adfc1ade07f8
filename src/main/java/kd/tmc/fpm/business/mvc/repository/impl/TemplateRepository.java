/*
 * Moves report templates between the fpm_template record and the ReportTemplate model. Loading
 * hands the whole record to TemplatePOConverter, while save writes every header field and rebuilds
 * the four entry tables from the model. loadTemplateBak loads a list of ids through load.
 * Enum-valued fields are written as their numbers through TypeEnumUtil.getNumberOrDefault, and
 * multi-valued references are written as id lists. save iterates every list on the template, so it
 * expects none of them to be null.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;

/**
 * 模板的读取与保存（fpm_template）
 */
public class TemplateRepository implements kd.tmc.fpm.business.mvc.repository.ITemplateRepository {

    @Override
    public List<ReportTemplate> loadTemplateBak(List<Long> templateIds) {
        // Capacity matches the input, but ids for which loadSingle returns no record are skipped,
        // so the result may be shorter; its order follows templateIds.
        List<ReportTemplate> templates = new ArrayList<>(templateIds.size());
        for (Long templateId : templateIds) {
            if (BusinessDataServiceHelper.loadSingle(templateId, "fpm_template") != null) {
                templates.add(load(templateId));
            }
        }
        return templates;
    }

    @Override
    public ReportTemplate load(Long templateId) {
        // Conversion is left entirely to the converter; this method only fetches the record by id.
        return TemplatePOConverter.convertToTemplate(BusinessDataServiceHelper.loadSingle(templateId, "fpm_template"));
    }

    /** Stores the template, a new record when it has no id yet; returns its id. */
    public Long save(ReportTemplate template) {
        // Both null and 0 count as unsaved, so a template with id 0 gets a brand-new record rather
        // than a lookup of key 0.
        boolean exists = template.getId() != null && template.getId() != 0L;
        DynamicObject po = exists ? BusinessDataServiceHelper.loadSingle(template.getId(), "fpm_template")
                : BusinessDataServiceHelper.newDynamicObject("fpm_template");
        po.set("model", template.getSystemId());
        po.set("number", template.getNumber());
        po.set("name", template.getName());
        po.set("templatetype", TypeEnumUtil.getNumberOrDefault(template.getTemplateType()));
        po.set("templateuses", TypeEnumUtil.getNumberOrDefault(template.getTemplateUse()));
        po.set("ismaintable", template.isMainTable());
        po.set("startcell", template.getStartLocation());
        po.set("maxnum", template.getMaxLineCount());
        po.set("amountunit", TypeEnumUtil.getNumberOrDefault(template.getAmountUnit()));
        // enable is stored as the string "1" or "0", while ismaintable, isincludesum and
        // releasestatus take booleans directly.
        po.set("enable", template.isEnable() ? "1" : "0");
        po.set("isincludesum", template.isDetailIncludeSum());
        po.set("comment", template.getDescription());
        po.set("creator", template.getCreatorId());
        po.set("releasestatus", template.isRelease());
        po.set("effectivedate", template.getEffectiveDate());
        po.set("smartgetvalset", TypeEnumUtil.getNumberOrDefault(template.getSmartGetValSetType()));
        // The id collections are copied into new ArrayLists, so the record does not hold the
        // model's own collections.
        po.set("user", new ArrayList<>(template.getUserIdList()));
        po.set("currencymember", new ArrayList<>(template.getCurrencyMemberIdList()));
        po.set("statanalysistemplate", template.getStatAnalysisTemplateList().stream().map(ReportTemplate::getId).collect(Collectors.toList()));
        // The reporttype header field repeats the ids of the report type entries written below, so
        // both are rewritten from the same list on each save.
        po.set("reporttype", template.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList()));
        DynamicObjectCollection reportTypes = po.getDynamicObjectCollection("reporttypeentry");
        // Each entry table is cleared before it is refilled, so rows absent from the model are
        // dropped from the record; layoutentry, dimsettingentry and subjecttentry follow the same
        // pattern.
        reportTypes.clear();
        for (TemplateReportType reportType : template.getReportTypeList()) {
            DynamicObject row = reportTypes.addNew();
            row.set("e_reporttype", reportType.getReportTypeId());
            row.set("e_refrenceorg", reportType.getReferenceReportTypeId());
            // Reference positions are stored as one comma-joined string of their numbers; for
            // example, two types with numbers x and y become "x,y".
            row.set("refrencepos", reportType.getReferencePosTypeS().stream().map(TypeEnumUtil::getNumberOrDefault).collect(Collectors.joining(",")));
            row.set("newreferencepos", new ArrayList<>(reportType.getReferencePosIds()));
            row.set("auxiliaryfield", new ArrayList<>(reportType.getAuxiliaryFieldIds()));
            row.set("consultseat", TypeEnumUtil.getNumberOrDefault(reportType.getConsultSeatType()));
            row.set("periodnum", reportType.getPeriodNum());
        }
        DynamicObjectCollection layouts = po.getDynamicObjectCollection("layoutentry");
        layouts.clear();
        for (TemplateLayout.LayoutInfo info : template.getDimLayout().getDimLayoutInfoList()) {
            DynamicObject row = layouts.addNew();
            row.set("layoutdim", info.getDimensionId());
            row.set("dimtype", TypeEnumUtil.getNumberOrDefault(info.getDimLocation()));
            row.set("dimlevel", info.getLevel());
            row.set("isopen", info.isExpand());
            row.set("iscontaintotal", info.isIncludeSum());
            row.set("expandmember", new ArrayList<>(info.getExpandMembers()));
            // The model stores visibility while the record stores hiding, so the flag is negated;
            // ishide below uses the same inversion.
            row.set("dimhide", !info.isVisible());
            row.set("memberscope", TypeEnumUtil.getNumberOrDefault(info.getScopeType()));
            row.set("filterdim", info.isFilterDim());
        }
        DynamicObjectCollection settings = po.getDynamicObjectCollection("dimsettingentry");
        settings.clear();
        List<Long> subjectMembers = new ArrayList<>();
        for (TemplateDim dim : template.getAllTemplateDim()) {
            DynamicObject row = settings.addNew();
            row.set("dim", dim.getDimensionId());
            // dim and dimbd both receive the dimension id.
            row.set("dimbd", dim.getDimensionId());
            // A dimension without a location is saved as a PAGE dimension.
            row.set("type", TypeEnumUtil.getNumberOrDefault(dim.getLocation() == null ? DimLocation.PAGE : dim.getLocation()));
            row.set("plantemplatemember", new ArrayList<>(dim.getMemberScope()));
            // Detail dimensions are tagged DETAILPLAN and all others DIM, stored as the enum's
            // value rather than its number.
            row.set("dimbdtype", (dim.isDetailDim() ? TemplateDimBDTypeEnum.DETAILPLAN : TemplateDimBDTypeEnum.DIM).getValue());
            row.set("ishide", !dim.isVisible());
            row.set("totalrow", dim.isTotalRow());
            // Member scopes are gathered only from rows whose dimbd reference has basedata equal
            // to the subject dimension number; a null reference fails the comparison. Dimension
            // order is kept, and duplicates across dimensions are not removed.
            if (DimsionEnums.SUBJECT.getNumber().equals(row.getDynamicObject("dimbd") == null ? null : row.getDynamicObject("dimbd").getString("basedata"))) {
                subjectMembers.addAll(dim.getMemberScope());
            }
        }
        // subjectmember is set after the loop because it needs every dimension row.
        po.set("subjectmember", subjectMembers);
        DynamicObjectCollection accounts = po.getDynamicObjectCollection("subjecttentry");
        accounts.clear();
        for (TemplateAccountSetting setting : template.getAccountSettings()) {
            DynamicObject row = accounts.addNew();
            row.set("subject", setting.getAccountMemId());
            row.set("reportways", TypeEnumUtil.getNumberOrDefault(setting.getInputType()));
            row.set("formula", setting.getFormula());
            row.set("subtemplate", setting.getChildTemplateId());
        }
        // The record is saved before the key is read, so a new template returns the key that po
        // holds after the save.
        SaveServiceHelper.save(new DynamicObject[]{po});
        return (Long) po.getPkValue();
    }
}
