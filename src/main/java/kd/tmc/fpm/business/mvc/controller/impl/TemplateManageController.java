/*
 * Drives the template designer: each action builds or changes a ReportTemplate, pushes it to the
 * view and regenerates the spreadsheet preview for the template's first report type. A new
 * template gets a default layout built from its planning system's dimensions. Copies and loads
 * come from the repository. Layout and base-info changes rewrite the passed template in place
 * before the view refreshes. Save and release share one validation, and release adds an
 * already-released check and a summary-relation check. On any error the messages are shown and
 * nothing is stored. The controller holds no template between calls, so callers pass the template
 * back into every action except new, copy and load.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.controller.ITemplateManageController;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.business.mvc.view.ITemplateManageView;
import kd.tmc.fpm.business.spread.generator.TemplateBookGenerator;

/**
 * 模板设计的控制器：新建、复制、加载、布局与基础信息变更、保存与发布，并刷新界面与预览
 */
public class TemplateManageController implements ITemplateManageController {
    /**
     * The view is only written to: every result, preview and message goes out through it, and
     * nothing is read back.
     */
    private final ITemplateManageView view;
    /**
     * These repositories belong to this instance; the static checkRelease cannot reach them and
     * creates its own.
     */
    private final TemplateRepository templateRepository = new TemplateRepository();
    private final DimensionRepository dimensionRepository = new DimensionRepository();

    public TemplateManageController(ITemplateManageView view) {
        this.view = view;
    }

    /**
     * A new template lays out the system's dimensions by default: subjects on the rows (columns on
     * a detail template), metric on the columns, the others on the page.
     */
    @Override
    public void newTemplate(TemplateBaseInfo baseInfo) {
        ReportTemplate template = new ReportTemplate();
        copyBaseInfo(baseInfo, template);
        // This runs after copyBaseInfo, which copies the enable flag from the base info, so a new
        // template always starts enabled.
        template.setEnable(true);
        FundPlanSystem system = dimensionRepository.loadSystem(baseInfo.getSystemId());
        TemplateLayout layout = new TemplateLayout();
        // The layout carries the template type here because applyLayout only fills it in when it
        // is null.
        layout.setTemplateType(template.getTemplateType());
        for (Dimension dimension : system.getDimList()) {
            TemplateLayout.LayoutInfo info = new TemplateLayout.LayoutInfo();
            info.setDimensionId(dimension.getId());
            info.setDimensionName(dimension.getName());
            // The page is the default location. For example, on a detail template both the
            // subjects and the metric dimension land on the columns, so such a template starts
            // with no row dimension.
            DimLocation location = DimLocation.PAGE;
            if (dimension.getDimType() == DimensionType.SUBJECTS) {
                location = template.getTemplateType() == TemplateType.DETAIL ? DimLocation.COL : DimLocation.ROW;
            } else if (dimension.getDimType() == DimensionType.METRIC) {
                location = DimLocation.COL;
            }
            info.setDimLocation(location);
            // Row and column dimensions start as fixed-member. A new fixed template therefore
            // fails validate until members are picked for its subjects and metric dimensions,
            // while page dimensions are chosen when the report is viewed.
            info.setScopeType(location == DimLocation.PAGE ? TemplateDimMemScopeType.SELECT_WHEN_VIEWING : TemplateDimMemScopeType.FIXED_MEMBER);
            layout.getDimLayoutInfoList().add(info);
        }
        // applyLayout fills the page, row and column lists. It runs one query per dimension it has
        // to create, to fetch the dimension number.
        applyLayout(template, layout);
        show(template);
    }

    /** A copy is a new, unreleased and unassigned template with the next number. */
    @Override
    public void copyTemplate(Long templateId) {
        ReportTemplate template = templateRepository.load(templateId);
        // Clearing the id, release flag and users makes the copy a separate, unreleased,
        // unassigned template. Its dimensions, settings and members are kept as loaded.
        template.setId(null);
        template.setRelease(false);
        template.setUserIdList(new ArrayList<>());
        // The number comes from the code rule of the fpm_template entity, with no data object, org
        // or extra parameter passed.
        template.setNumber(CodeRuleHelper.generateNumber("fpm_template", null, null, null));
        show(template);
    }

    @Override
    public void loadTemplate(Long templateId) {
        show(templateRepository.load(templateId));
    }

    @Override
    public void refreshReport(ReportTemplate template, Long reportTypeId) {
        // Every refresh inside this controller goes through this form, so the preview is always
        // generated with a summary org id of 0.
        refreshReport(template, reportTypeId, 0L);
    }

    @Override
    public void refreshReport(ReportTemplate template, Long reportTypeId, Long sumOrgId) {
        // A new generator is built for each refresh. reportTypeId is null when the template lists
        // no report types.
        view.updateReport(new TemplateBookGenerator().generate(template, reportTypeId, sumOrgId));
    }

    @Override
    public void updateDimLayout(ReportTemplate template, TemplateLayout layout) {
        // The layout must be applied first, so that the layout panels and the preview read the
        // rebuilt page, row and column lists.
        applyLayout(template, layout);
        showLayout(template);
        refreshReport(template, firstReportType(template));
    }

    @Override
    public void updateBaseInfo(ReportTemplate template, TemplateBaseInfo baseInfo) {
        // Only base fields change here, and the dimension placement stays as it was. The preview
        // then uses the first report type of the possibly new list.
        copyBaseInfo(baseInfo, template);
        view.updateBaseInfo(template);
        refreshReport(template, firstReportType(template));
    }

    @Override
    public void updateAccountSetting(ReportTemplate template) {
        view.updateAccountSetting(template);
    }

    @Override
    public void saveTemplate(ReportTemplate template) {
        // Validation comes before anything else. When it fails, the template is neither stored nor
        // redisplayed, and only the error list is shown.
        List<String> errors = validate(template);
        if (!errors.isEmpty()) {
            view.showErrMessage(errors);
            return;
        }
        // The repository returns the id, and it is written back so the view and any later save or
        // release carry it.
        template.setId(templateRepository.save(template));
        view.updateBaseInfo(template);
        refreshReport(template, firstReportType(template));
        view.showSuccessMessage(ResManager.loadKDString("保存成功。", "TemplateManageController_0", "tmc-fpm-business"));
    }

    /** Release saves the template released, after the checks of a save and of the summary relations. */
    @Override
    public void releaseTemplate(ReportTemplate template) {
        // checkRelease already includes every save check, so release does not call validate again.
        List<String> errors = checkRelease(template);
        if (!errors.isEmpty()) {
            view.showErrMessage(errors);
            return;
        }
        // The flag is set before the save so the stored template is released. Once it is set, a
        // later checkRelease on this object reports it as already released. Unlike a save, the
        // preview is not regenerated.
        template.setRelease(true);
        template.setId(templateRepository.save(template));
        view.updateBaseInfo(template);
        view.showSuccessMessage(ResManager.loadKDString("发布成功。", "TemplateManageController_2", "tmc-fpm-business"));
    }

    /** The checks of a release (the designer's and the release operation's): those of a save, not released yet, the summary relations. */
    public static List<String> checkRelease(ReportTemplate template) {
        // Starts from the save checks' mutable list and appends to it.
        List<String> errors = validate(template);
        if (template.isRelease()) {
            errors.add(ResManager.loadKDString("模板已发布。", "TemplateManageController_1", "tmc-fpm-business"));
        }
        // The relation check runs only if every earlier check passed and a system is set.
        // Otherwise the errors are returned without loading the system or any other template.
        if (errors.isEmpty() && template.getSystemId() != null) {
            FundPlanSystem system = new DimensionRepository().loadSystem(template.getSystemId());
            TemplateRepository templateRepository = new TemplateRepository();
            List<ReportTemplate> subTemplates = new ArrayList<>();
            // Each distinct child template named by a subject setting is loaded once. For example,
            // settings pointing to 7, 7, none and 9 load templates 7 and 9.
            template.getAccountSettings().stream().map(setting -> setting.getChildTemplateId()).filter(Objects::nonNull).distinct()
                    .forEach(id -> subTemplates.add(templateRepository.load(id)));
            // Upper relation templates are fetched with true and lower ones with false, under the
            // release operation key. An empty message means the check passed.
            String message = new TemplateService().checkForReleaseOrAssign(TemplateParamDTO.builder().template(template).subTemplateList(subTemplates)
                    .upperRelationTemplates(SumPlanRelationHelper.getRelationTemplate(template, system, true))
                    .downRelationTemplates(SumPlanRelationHelper.getRelationTemplate(template, system, false))
                    .system(system).opKey("releaseop").build());
            if (!message.isEmpty()) {
                errors.add(message);
            }
        }
        return errors;
    }

    /**
     * A template needs a number, a name and a report type; a fixed template needs a row and a
     * column dimension, and each of its fixed-member row and column dimensions needs members.
     */
    private static List<String> validate(ReportTemplate template) {
        // Every failing rule adds its own message, so the user sees all problems at once instead
        // of only the first.
        List<String> errors = new ArrayList<>();
        // A missing or empty number or name produces a single combined message.
        if (template.getNumber() == null || template.getNumber().isEmpty() || template.getName() == null || template.getName().isEmpty()) {
            errors.add(ResManager.loadKDString("模板编码和名称必填。", "TemplateManageController_3", "tmc-fpm-business"));
        }
        // The list is never null after copyBaseInfo, which replaces null with an empty list.
        if (template.getReportTypeList().isEmpty()) {
            errors.add(ResManager.loadKDString("适用编报类型必填。", "TemplateManageController_4", "tmc-fpm-business"));
        }
        if (template.getTemplateType() == TemplateType.FIXED) {
            if (template.getRowDimList().isEmpty() || template.getColDimList().isEmpty()) {
                errors.add(ResManager.loadKDString("固定模板的行维度和列维度都不能为空。", "TemplateManageController_5", "tmc-fpm-business"));
            }
            // Layout entries are indexed by dimension id, so that each row or column dimension can
            // find its scope type. If two entries share an id, the later one wins.
            Map<Long, TemplateLayout.LayoutInfo> layouts = new HashMap<>();
            template.getDimLayout().getDimLayoutInfoList().forEach(info -> layouts.put(info.getDimensionId(), info));
            List<TemplateDim> rowCol = new ArrayList<>(template.getRowDimList());
            rowCol.addAll(template.getColDimList());
            for (TemplateDim dim : rowCol) {
                TemplateLayout.LayoutInfo info = layouts.get(dim.getDimensionId());
                // A dimension with no layout entry, or no scope type, counts as fixed-member. Only
                // a scope type other than fixed-member lets a row or column dimension have no
                // members. For example, a column dimension set to select-when-viewing with no
                // members passes, while one with no layout entry fails.
                boolean fixed = info == null || info.getScopeType() == null || info.getScopeType() == TemplateDimMemScopeType.FIXED_MEMBER;
                if (fixed && dim.getMemberScope().isEmpty()) {
                    errors.add(String.format(ResManager.loadKDString("维度【%s】请选择维度成员。", "TemplateManageController_6", "tmc-fpm-business"),
                            dim.getDimensionName()));
                }
            }
        }
        return errors;
    }

    /** Places the template's dimensions as the layout says, keeping the members each already had. */
    private void applyLayout(ReportTemplate template, TemplateLayout layout) {
        // Existing dimensions are keyed by id, so a dimension moved between page, row and column
        // keeps its member scope and any other fields the layout does not set.
        Map<Long, TemplateDim> old = new HashMap<>();
        template.getAllTemplateDim().forEach(dim -> old.put(dim.getDimensionId(), dim));
        // The lists are emptied before refilling, so a dimension missing from the layout is
        // dropped from the template.
        template.getPageDimList().clear();
        template.getRowDimList().clear();
        template.getColDimList().clear();
        // The sequence runs across all locations in layout order. For example, entries A on the
        // page, B on a row and C on a column get 0, 1 and 2.
        int sequence = 0;
        for (TemplateLayout.LayoutInfo info : layout.getDimLayoutInfoList()) {
            TemplateDim dim = old.containsKey(info.getDimensionId()) ? old.get(info.getDimensionId()) : new TemplateDim();
            dim.setDimensionId(info.getDimensionId());
            dim.setDimensionName(info.getDimensionName());
            // The number is only queried when absent, so kept dimensions cost no query.
            if (dim.getDimensionNumber() == null) {
                dim.setDimensionNumber(dimensionNumber(info.getDimensionId()));
            }
            dim.setLocation(info.getDimLocation());
            dim.setLevel(info.getLevel());
            dim.setExpand(info.isExpand());
            dim.setIncludeSum(info.isIncludeSum());
            dim.setVisible(info.isVisible());
            dim.setSequence(sequence++);
            if (info.getDimLocation() == DimLocation.ROW) {
                template.getRowDimList().add(dim);
            } else if (info.getDimLocation() == DimLocation.COL) {
                template.getColDimList().add(dim);
            } else {
                template.getPageDimList().add(dim);
            }
        }
        // A layout without a type takes the template's type before it is attached.
        if (layout.getTemplateType() == null) {
            layout.setTemplateType(template.getTemplateType());
        }
        template.setDimLayout(layout);
    }

    private static String dimensionNumber(Long dimensionId) {
        // Fetches the basedata field of the fpm_dimension row with this id, one query per call.
        return QueryServiceHelper.queryOne("fpm_dimension", "basedata", new QFilter[]{new QFilter("id", "=", dimensionId)}).getString("basedata");
    }

    /**
     * The base info, layout, account settings and preview are refreshed in that order, in one full
     * redisplay.
     */
    private void show(ReportTemplate template) {
        view.updateBaseInfo(template);
        showLayout(template);
        view.updateAccountSetting(template);
        refreshReport(template, firstReportType(template));
    }

    private void showLayout(ReportTemplate template) {
        List<TemplateLayout.LayoutInfo> infos = template.getDimLayout().getDimLayoutInfoList();
        view.updateDimLayout(infos, template);
        // The page panel gets only the page entries of the layout, while the row and column panels
        // get the full entry list.
        view.updatePageDim(template.getDimLayout().getDimLayoutInfoList().stream().filter(info -> info.getDimLocation() == DimLocation.PAGE)
                .collect(java.util.stream.Collectors.toList()), template.getPageDimList());
        view.updateRowDim(infos, template.getRowDimList());
        view.updateColDim(infos, template.getColDimList());
    }

    private static Long firstReportType(ReportTemplate template) {
        // Returns null when the template has no report types. The id of the first entry may itself
        // be null.
        return template.getReportTypeList().isEmpty() ? null : template.getReportTypeList().get(0).getReportTypeId();
    }

    private static void copyBaseInfo(TemplateBaseInfo from, ReportTemplate to) {
        to.setSystemId(from.getSystemId());
        to.setNumber(from.getNumber());
        to.setName(from.getName());
        to.setTemplateType(from.getTemplateType());
        to.setMainTable(from.isMainTable());
        to.setStartLocation(from.getStartLocation());
        to.setMaxLineCount(from.getMaxLineCount());
        to.setAmountUnit(from.getAmountUnit());
        to.setEnable(from.isEnable());
        to.setDescription(from.getDescription());
        to.setDetailIncludeSum(from.isDetailIncludeSum());
        to.setEffectiveDate(from.getEffectiveDate());
        to.setTemplateUses(from.getTemplateUses());
        to.setSmartGetValSetType(from.getSmartGetValSetType());
        to.setStatAnalysisTemplateList(from.getStatAnalysisTemplateList());
        List<TemplateReportType> reportTypes = from.getReportTypeList();
        // A null report type list becomes an empty list, so validate and firstReportType can call
        // isEmpty on it.
        to.setReportTypeList(reportTypes == null ? new ArrayList<>() : reportTypes);
    }
}
