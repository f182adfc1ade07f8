/*
 * Drives a form for editing analysis and statistic report templates. Once a fund plan system is
 * chosen in the "model" field, it fills the dimension-setting entry and the metric entry from that
 * system, keeps each row's editable fields consistent as values change, and checks the selected
 * members before saving. afterCreateNewData and afterBindData set the combo options, then either
 * generate rows from the system (new, non-copied forms) or reapply the locks implied by stored
 * rows. propertyChanged routes each field change to a handler that rewrites and locks dependent
 * fields of the same row or of sibling rows. All state lives in the form model, the per-row
 * enablement of the view and two parent page-cache keys; saving runs checkDimMember, release saves
 * first, and afterDoOperation toggles the release buttons.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.DimLevelEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.helper.TemplateHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AnalysisTemplateManagePlugin extends AbstractBasePlugIn {

    /**
     * Shared repository used by afterBindData and checkDimMember to load the fund plan system;
     * initEntry and resetDim create their own instances instead.
     */
    DimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * For a new form: fills the three combo lists, hides the release buttons, takes the system id
     * from the parent view's page cache when there is one, then sets the template use to analysis.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // resetDimLocationType reads templatetype, so the row-location options depend on the
        // template type already present in the new data.
        resetTemplateUses();
        resetDimMemberScope();
        resetDimLocationType();

        hideReleaseBtn();

        IFormView parentView = getView().getParentView();
        if (null != parentView) {
            // The cached id may be a bracketed list, and only its first element is used: "[12,
            // 34]" becomes "12, 34", splits into "12" and " 34", and "12" is kept after trimming.
            String modelId = parentView.getPageCache().get("TEMPLATE_CONFIG_MODEL_ID_KEY");
            // With a parent view but no cached id the method returns here, so templateuses is not
            // set below; without any parent view the code goes straight to that step.
            if(modelId == null) return;
            if (modelId.contains("[")) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("model", modelId);
            // Dimension rows are cleared right after the system is set; for a new form
            // afterBindData rebuilds them through doGetDim.
            getModel().deleteEntryData("dimsettingentry");
        }

        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "templateuses", TemplateUsesEnum.ANALYSIS.getValue());
    }

    /**
     * Hooks the clicks of both toolbars, where the reset and metric-delete buttons are handled,
     * and registers the F7 selection filters once for the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap", "advcontoolbarap4");
        initF7();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey){
            case "bar_reset":
                // Rebuilds the dimension rows from the current system while keeping the settings
                // of dimensions that are already configured; see resetDim.
                resetDim((DynamicObject) getModel().getValue("model"));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "deleteentryformetric":
                // The delete of a metric row is cancelled before it runs when that row is preset.
                if (!couldBeDeleted()) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks at the metric row that currently has focus, not at a selection. A preset row, such as
     * the PLANAMT row added by initMetric, produces an error notification and false.
     */
    private boolean couldBeDeleted() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("metricentry");
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("metricentry");
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        boolean isPreset = dynamicObject.getBoolean("preset");
        if (isPreset) {
            getView().showErrorNotification(ResManager.loadKDString("不允许删除预置指标，请确认。", "AnalysisTemplateManagePlugin_8", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * Reloads the chosen fund plan system and either builds the entries from it or, for stored or
     * copied templates, restores the locks that the row values imply. Without a system nothing
     * happens past hiding the buttons, and updateStatus is not reached.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        hideReleaseBtn();

        IDataModel model = this.getModel();
        Object modelVal = model.getValue("model");
        if (Objects.isNull(modelVal)) {
            return;
        }
        DynamicObject system = (DynamicObject)modelVal;
        Long primaryKey = (Long)system.getPkValue();
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem(primaryKey);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        IFormView parentView = this.getView().getParentView();
        String flag = null;
        if(parentView != null){
            // A value of "1" under TEMPLATE_COPY_FLAG in the parent's cache sends even an ADDNEW
            // form down the restore path, so copied rows are kept rather than regenerated.
            flag = parentView.getPageCache().get("TEMPLATE_COPY_FLAG");
        }

        // Only new forms that are not copies get their rows generated from the system.
        if (status == OperationStatus.ADDNEW && !"1".equals(flag)) {
            this.doGetDim(fundPlanSystem);
            this.initMetric(fundPlanSystem);
        } else {
            // For stored or copied templates, the combos are refilled and every stored row gets
            // its field locks recomputed from its own values.
            this.resetTemplateUses();
            this.resetDimMemberScope();
            this.resetDimLocationType();

            DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
            Map<String, Integer> mutexOptionMap = new HashMap<>();
            for (int i = 0; i < dimSets.size(); i++) {
                DynamicObject dynamicObject = dimSets.get(i);
                Dimension dimension = this.getDimension(dynamicObject);
                // Non-detail rows get dimnumber refreshed from the loaded dimension; detail rows
                // keep their stored value.
                if (dimension.getDimType() != DimensionType.DETAILDIM) {
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(), "dimnumber", dimension.getNumber(), i);
                }
                String dimLocation = dynamicObject.getString("type");
                boolean isOpen = dynamicObject.getBoolean("isopen");
                boolean isDefaultSortItem = dynamicObject.getBoolean("isdfsortitem");
                boolean isHide = dynamicObject.getBoolean("ishide");
                boolean isDimFilter = dynamicObject.getBoolean("dimfilterdim");
                String memberScope = dynamicObject.getString("dimmemberscope");
                String level = dynamicObject.getString("level");

                this.disableDimEntryField(dimension, i, dimLocation, isOpen, isHide, isDimFilter, memberScope, level);

                // Only the last row holding each flag is recorded. For example, if rows 1 and 3
                // both have isopen, 3 is stored and disableMutexOption then locks isopen on row 1.
                if (isDefaultSortItem){
                    mutexOptionMap.put("isdfsortitem", i);
                }

                if (isOpen){
                    mutexOptionMap.put("isopen", i);
                }
            }
            disableMutexOption(mutexOptionMap, dimSets);

            DynamicObjectCollection metricSets = model.getEntryEntity("metricentry");
            for (int i = 0; i < metricSets.size(); i++) {
                DynamicObject metricDO = metricSets.get(i);
                // The preset type comes from the chosen metric base data; disableMetricEntryField
                // only acts on PLANAMT rows.
                String metricType = metricDO.getString("newmetrictype.metricpresettype");
                this.disableMetricEntryField(metricType, i);
            }

            if(parentView != null) {
                // Resetting the flag keeps a later bind of this form from being treated as a copy
                // again.
                parentView.getPageCache().put("TEMPLATE_COPY_FLAG", "0");
            }
            // Use and type are locked on existing templates because changing either would
            // regenerate both entries through initEntry.
            this.getView().setEnable(false, "templateuses", "templatetype");
        }
        this.updateStatus();
    }

    /**
     * Locks each exclusive checkbox on every row except the one holding it, so at most one row
     * carries isdfsortitem and one carries isopen. Example: isopen on row 2 of four rows locks
     * isopen on rows 0, 1 and 3 and leaves row 2 as it is. An empty map means no row holds either
     * flag, and nothing is touched.
     */
    private void disableMutexOption(Map<String, Integer> mutexOptionMap, DynamicObjectCollection dimSets) {
        if (mutexOptionMap.isEmpty()) {
            return;
        }
        for (int i = 0; i < dimSets.size(); i++) {
            if (mutexOptionMap.containsKey("isdfsortitem") && mutexOptionMap.get("isdfsortitem") != i) {
                this.getView().setEnable(false, i, "isdfsortitem");
            }

            if (mutexOptionMap.containsKey("isopen") && mutexOptionMap.get("isopen") != i) {
                this.getView().setEnable(false, i, "isopen");
            }
        }
    }

    /**
     * Forces status to the AUDIT value and then restores the earlier dirty flag, so the forced
     * value alone does not mark the form as changed: a clean form stays clean and an edited one
     * stays edited.
     */
    private void updateStatus() {
        boolean isDataChange = getModel().getDataChanged();
        this.getModel().setValue("status", BillStatusEnum.AUDIT.getValue());
        getModel().setDataChanged(isDataChange);
    }

    /**
     * Replaces the metric entry with one preset row for the system's PLANAMT metric. A missing
     * metric dimension, or one with no members, leaves the entry empty.
     */
    private void initMetric(FundPlanSystem fundPlanSystem) {
        IDataModel model = this.getModel();
        model.deleteEntryData("metricentry");
        Dimension metricDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC);
        if (metricDim == null || CollectionUtils.isEmpty(metricDim.getAllDimMemberList())) {
            return;
        }
        int newEntryRow = model.createNewEntryRow("metricentry");
        // Every member of the metric dimension is cast to MetricMember, and the first one whose
        // template metric type is PLANAMT is chosen.
        Optional<MetricMember> planAmt = metricDim.getAllDimMemberList().stream().map((dimMember) -> {
            return (MetricMember)dimMember;
        }).filter((metricMember) -> {
            return metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT;
        }).findFirst();
        IFormView view = this.getView();
        if (planAmt.isPresent()) {
            MetricMember metricMember = planAmt.get();
            // Values are written without property-change events, so fillMetricMember does not run
            // for this row. The row is marked preset, which makes couldBeDeleted refuse its
            // deletion, and default filter, and then its fields are locked.
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "metrictype", metricMember.getTemplateMetricType().getCode(), newEntryRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "newmetrictype", metricMember.getId(), newEntryRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "preset", true, newEntryRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dffilter", true, newEntryRow);
            this.disableMetricEntryField(metricMember.getTemplateMetricType().getCode(), newEntryRow);
        }
    }

    /**
     * Runs when the system, template type or use changes. With no system both entries are emptied;
     * otherwise both are rebuilt from the reloaded system, and any row settings made by the user
     * are discarded.
     */
    private void initEntry() {
        IDataModel model = this.getModel();
        Object modelVal = model.getValue("model");
        if (Objects.isNull(modelVal)) {
            model.deleteEntryData("dimsettingentry");
            model.deleteEntryData("metricentry");
            return;
        }
        DynamicObject system = (DynamicObject)modelVal;
        Long primaryKey = (Long)system.getPkValue();
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(primaryKey);
        this.doGetDim(fundPlanSystem);
        this.initMetric(fundPlanSystem);
    }

    /**
     * Rebuilds the dimension entry from the system's dimensions other than METRIC, ordered by
     * getDimensionScore. A null system or an empty list only clears the entry. Stream sorting on
     * an ordered stream is stable, so dimensions with equal scores keep the system's order.
     */
    private void doGetDim(FundPlanSystem fundPlanSystem) {
        List<Dimension> dimensionList;
        if (fundPlanSystem == null || CollectionUtils.isEmpty(dimensionList = fundPlanSystem.getDimList())) {
            dimensionList = new ArrayList(2);
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("dimsettingentry");
         dimensionList.stream().filter((dimension) -> {
            return dimension.getDimType() != DimensionType.METRIC;
        }).sorted(Comparator.comparing(AnalysisTemplateManagePlugin::getDimensionScore)).forEach(this::settingUpField);
    }

    /**
     * Rebuilds the dimension entry while keeping the user's settings. Old rows whose dimbd matches
     * a dimension still in the system are copied back through copyAndSaveField, new system
     * dimensions get default rows, and rows for dimensions no longer in the system are dropped.
     * Both branches order rows by getDimensionScore, not by the previous row order.
     */
    private void resetDim(DynamicObject system) {
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem((Long)system.getPkValue());
        List<Dimension> dimensionList = fundPlanSystem.getDimList();
        // The old rows are copied into a separate list before the entry is cleared, so their
        // values can still be read while rows are recreated.
        List<DynamicObject> dimSets = new ArrayList<>(getModel().getEntryEntity("dimsettingentry"));
        getModel().deleteEntryData("dimsettingentry");

        // If the system has no dimensions, the entry stays empty.
        if (CollectionUtils.isEmpty(dimensionList)) {
            return;
        }

        // 重置前的维度是空的，以体系中维度为主
        if (CollectionUtils.isEmpty(dimSets)) {
            dimensionList.stream().filter((dimension) -> {
                return dimension.getDimType() != DimensionType.METRIC;
            }).sorted(Comparator.comparing(AnalysisTemplateManagePlugin::getDimensionScore))
                    .forEach(this::settingUpField);
        }
        // 重置前的维度不为空，合并场景中配置的维度与上游维度
        else {
            // Keyed by dimension id. Rows without a dimbd value are left out, and when two rows
            // share an id the later one wins.
            Map<Long, DynamicObject> dimTypeMap = new HashMap<>();
            dimSets.forEach(dimSet -> {
                DynamicObject dimSetDynamicObject = dimSet.getDynamicObject("dimbd");
                if (dimSetDynamicObject == null) {
                    return;
                }
                Long dimId = (Long) dimSetDynamicObject.getPkValue();
                dimTypeMap.put(dimId, dimSet);
            });

            dimensionList.stream().filter((dimension) -> {
                return dimension.getDimType() != DimensionType.METRIC;
            }).sorted(Comparator.comparing(AnalysisTemplateManagePlugin::getDimensionScore))
                    .forEach(dimension -> {
                        // 如果存在，则从原来的数据中复制
                        if (dimTypeMap.containsKey(dimension.getId())) {
                            // A matching old row is reproduced field by field, so its location,
                            // scope, members, filters and open and hide flags survive the reset.
                            DynamicObject dimDO = dimTypeMap.get(dimension.getId());
                            copyAndSaveField(dimDO);
                        } else {
                            // 不存在则初始化
                            settingUpField(dimension);
                        }
                    });
        }
    }

    /**
     * Recreates one dimension row from an old row's values, then recomputes the field locks from
     * the reloaded dimension. A row whose dimnumber equals the detail-dimension number is dropped
     * unless the template type is DETAIL. Fields not copied here, such as isdfsortitem and
     * containsubtotal, start from their defaults.
     */
    private void copyAndSaveField(DynamicObject dimDO){
        IDataModel model = getModel();
        String templateType = (String) model.getValue("templatetype");
        String dimType = dimDO.getString("dimnumber");
        boolean isDetail = TemplateTypeEnum.DETAIL.getValue().equals(templateType);

        if (DimensionType.DETAILDIM.getNumber().equals(dimType) && !isDetail) {
            return;
        }
        int newEntryRow = model.createNewEntryRow("dimsettingentry");
        IFormView view = this.getView();

        // 维度类型
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimbdtype", dimDO.getString("dimbdtype"), newEntryRow);
        // 维度
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimbd", dimDO.getDynamicObject("dimbd").getPkValue(), newEntryRow);
        // dimbd and dim both receive the same id.
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dim", dimDO.getDynamicObject("dimbd").getPkValue(), newEntryRow);
        // 层级
        String level = dimDO.getString("level");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "level", level, newEntryRow);
        // 维度编码
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimnumber", dimDO.getString("dimnumber"), newEntryRow);
        // 是否是明细维度
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "isdetaildim", dimDO.getBoolean("isdetaildim"), newEntryRow);
        // 维度位置
        String dimLocation = dimDO.getString("type");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "type", dimLocation, newEntryRow);
        // 成员范围
        String memberScope = dimDO.getString("dimmemberscope");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimmemberscope", memberScope, newEntryRow);
        // 是否为查询条件维度
        boolean isDimFilter = dimDO.getBoolean("dimfilterdim");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimfilterdim", isDimFilter, newEntryRow);
        // 方案报表成员
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "plantemplatemember", dimDO.getDynamicObjectCollection("plantemplatemember"), newEntryRow);
        // 默认过滤关键字
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "defaultfilter", dimDO.getDynamicObjectCollection("defaultfilter"), newEntryRow);
        // 是否敞开呈现
        boolean isOpen = dimDO.getBoolean("isopen");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "isopen", isOpen, newEntryRow);
        // 是否隐藏
        boolean isHide = dimDO.getBoolean("ishide");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "ishide", isHide, newEntryRow);
        this.disableDimEntryField(this.getDimension(dimDO), newEntryRow, dimLocation, isOpen, isHide, isDimFilter, memberScope, level);
    }

    /**
     * Appends one default dimension row for the current template type. Hidden detail fields (a
     * detail type with isVisible false) and, in non-DETAIL templates, all detail dimensions get no
     * row. Detail dimensions point at fpm_detailplanfields; all other dimensions point at
     * fpm_dimension.
     */
    private void settingUpField(Dimension dimension) {

        if (dimension == null) {
            return;
        }

        if (dimension.getDetailDimType() != null && !dimension.isVisible()) {
            return;
        }

        IDataModel model = this.getModel();
        String templateType = (String) model.getValue("templatetype");
        DimensionType dimType = dimension.getDimType();

        //如果不是明细模板 则不需要生成明细维度
        String dimBdType;
        boolean isDetail = TemplateTypeEnum.DETAIL.getValue().equals(templateType);
        if (dimType == DimensionType.DETAILDIM) {
            if (!isDetail) {
                return;
            }
            dimBdType = "fpm_detailplanfields";
        } else {
            dimBdType = "fpm_dimension";
        }
        int newEntryRow = model.createNewEntryRow("dimsettingentry");
        IFormView view = this.getView();

        // 维度类型
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimbdtype", dimBdType, newEntryRow);
        // 维度
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimbd", dimension.getId(), newEntryRow);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dim", dimension.getId(), newEntryRow);
        // 层级
        String level = isDetail ? "" : DimLevelEnum.ONE.getValue().toString();
        // Level is blank in DETAIL templates and DimLevelEnum.ONE otherwise.
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "level", level, newEntryRow);
        // 维度编码
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimnumber", dimType == DimensionType.DETAILDIM ? null : dimension.getNumber(), newEntryRow);
        // 是否是明细维度
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "isdetaildim", dimType == DimensionType.DETAILDIM, newEntryRow);
        // 维度位置
        String dimLocation = this.getDimLocation(dimension);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "type", dimLocation, newEntryRow);
        // 成员范围
        boolean isDimFilter = false;
        String memberScope;
        // Scope defaults to FIXED_MEMBER unless the row is on the page or is ORG or PERIOD, which
        // get SELECT_WHEN_VIEWING. In a non-DETAIL template, SUBJECTS goes to ROW with
        // FIXED_MEMBER, CURRENCY goes to PAGE with SELECT_WHEN_VIEWING, and PERIOD goes to COL but
        // still gets SELECT_WHEN_VIEWING.
        if (!(DimLocation.PAGE.getNumber().equals(dimLocation) || dimType == DimensionType.ORG || dimType == DimensionType.PERIOD)) {
            memberScope = DimensionMemberScopeEnum.FIXED_MEMBER.getValue();
        } else {
            memberScope = DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue();
        }
        // Detail dimensions get no scope and stay out of the query conditions; every other row
        // starts as a query-condition dimension.
        if (dimType != DimensionType.DETAILDIM) {
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimmemberscope", memberScope, newEntryRow);
            isDimFilter = true;
        }
        // 是否为查询条件维度
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "dimfilterdim", isDimFilter, newEntryRow);
        // 默认排序项
        if (isDetail && TemplateUsesEnum.STATISTIC.getValue().equals(model.getValue("templateuses"))) {
            // 明细统计模板默认以组织维度排序
            if (dimension.getDimType().isOrgDim()) {
                // In a DETAIL template used for STATISTIC, org dimensions become the default sort
                // item and all other rows have that checkbox locked.
                TmcViewInputHelper.setValWithoutPropChgEvt(view, model,"isdfsortitem", true, newEntryRow);
            } else {
                this.getView().setEnable(false, newEntryRow, "isdfsortitem");
            }
        }

        // 是否敞开呈现
        boolean isOpen = false;
        // 是否隐藏
        boolean isHide = false;
        // New rows start neither open nor hidden. Afterwards the dirty flag is cleared so
        // generated rows do not count as user edits, even if the form was already marked changed.
        this.disableDimEntryField(dimension, newEntryRow, dimLocation, isOpen, isHide, isDimFilter, memberScope, level);
        // 初始化不做修改留存
        model.setDataChanged(false);
    }

    /**
     * Picks a default location. In DETAIL templates every row goes to columns. Otherwise SUBJECTS
     * goes to rows, PERIOD to columns, and ORG, COMPANY, SETTLEMENT_TYPE, CUSTOM and CURRENCY to
     * the page filter. Any other type gets null, which the lock rules treat as neither page nor
     * column.
     */
    private String getDimLocation(Dimension dimension) {
        String templateType = (String) this.getModel().getValue("templatetype");
        DimensionType dimType = dimension.getDimType();
        String dimLocation;
        if (TemplateTypeEnum.DETAIL.getValue().equals(templateType)) {
            dimLocation = DimLocation.COL.getNumber();
        } else {
            switch (dimType) {
                case SUBJECTS:
                    dimLocation = DimLocation.ROW.getNumber();
                    break;
                case ORG:
                case COMPANY:
                case SETTLEMENT_TYPE:
                case CUSTOM:
                case CURRENCY:
                    dimLocation = DimLocation.PAGE.getNumber();
                    break;
                case PERIOD:
                    dimLocation = DimLocation.COL.getNumber();
                    break;
                default:
                    dimLocation = null;
            }
        }

        return dimLocation;
    }

    /**
     * 禁用字段
     */
    private void disableDimEntryField(Dimension dimension, int rowIndex, String dimLocation, boolean isOpen, boolean isHide, boolean isDimFilter, String memberScope, String level) {
        // Applies the locks implied by a row's values. It only ever disables fields, except
        // totalrow, which it may enable, so any field it leaves alone keeps its earlier
        // enablement. Traced together, the scope rules leave dimmemberscope untouched only for ORG
        // rows that are not on the page; every other row has it disabled somewhere in this method.
        DimensionType dimType = dimension.getDimType();
        if ((isOpen || !DimLocation.PAGE.getNumber().equals(dimLocation)) && dimType != DimensionType.ORG && dimType != DimensionType.PERIOD) {
            getView().setEnable(false, rowIndex, "dimmemberscope");
        }
        // Member selection stays available only for FIXED_MEMBER; a null or blank scope locks it
        // too.
        if (!DimensionMemberScopeEnum.FIXED_MEMBER.getValue().equals(memberScope)) {
            getView().setEnable(false, rowIndex, "plantemplatemember");
        }
        if (isHide) {
            getView().setEnable(false, rowIndex, "type");
            getView().setEnable(false, rowIndex, "dimfilterdim");
            getView().setEnable(false, rowIndex, "isdfsortitem");
        }
        // A row outside the query conditions cannot keep a default filter, so the value is cleared
        // as well as locked.
        if (!isDimFilter) {
            getView().setEnable(false, rowIndex, "defaultfilter");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "defaultfilter", null,rowIndex);
        }
        // 明细维度不允许修改
        String templateType = (String) getModel().getValue("templatetype");
        // Detail rows lose every setting here except ishide and isdfsortitem. PLAN_AMOUNT detail
        // rows lose those two as well, and triggerByIsOpen sets their ishide when a column is
        // opened or closed.
        if (dimType == DimensionType.DETAILDIM) {
            getView().setEnable(false, rowIndex, "type");
            getView().setEnable(false, rowIndex, "level");
            getView().setEnable(false, rowIndex, "plantemplatemember");
            getView().setEnable(false, rowIndex, "dimmemberscope");
            getView().setEnable(false, rowIndex, "dimfilterdim");
            getView().setEnable(false, rowIndex, "defaultfilter");
            getView().setEnable(false, rowIndex, "isopen");
            if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                getView().setEnable(false, rowIndex, "ishide");
                getView().setEnable(false, rowIndex, "isdfsortitem");
            }
        }
        // 固定不允许隐藏
        if(Arrays.asList(DimensionType.ORG,DimensionType.PERIOD,DimensionType.SUBJECTS,DimensionType.CURRENCY).contains(dimType)){
            // ORG, PERIOD, SUBJECTS and CURRENCY rows can never be hidden.
            getView().setEnable(false, rowIndex, "ishide");
        }
        // 科目维度、页面维度、明细时没有敞开或层级为1时，不可参与汇总
        boolean containSubtotalReadOnly = DimensionType.SUBJECTS == dimType || DimLocation.PAGE.getNumber().equals(dimLocation)
		        || (!isOpen && TemplateTypeEnum.DETAIL.getValue().equals(templateType)) || "1".equals(level);
        // Subtotal is locked for SUBJECTS rows, page rows, rows at level "1" and, in DETAIL
        // templates, rows that are not open. Example: an ORG row in a FIXED template on COL with
        // level "2" keeps containsubtotal as it was, while the same row at level "1" has it
        // locked.
        if (containSubtotalReadOnly) {
            getView().setEnable(false, rowIndex, "containsubtotal");
        }
        // 期间维度不参与选择成员范围
        if (DimensionType.PERIOD == dimType) {
            // Period rows never choose a scope or a default filter, whatever their location.
            getView().setEnable(false, rowIndex, "dimmemberscope");
            getView().setEnable(false, rowIndex, "defaultfilter");
        }

        // 维度在页时，层级、成员范围和默认排序项不可编辑，并清空层级
        if (DimLocation.PAGE.getNumber().equals(dimLocation)) {
            // Page rows also have their level cleared.
            getView().setEnable(false, rowIndex, "level");
            getView().setEnable(false, rowIndex, "dimmemberscope");
            getView().setEnable(false, rowIndex, "isdfsortitem");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "level", null, rowIndex);
        }

        // 维度不在列时，不可敞开呈现，也不可作为默认排序项
        if (!DimLocation.COL.getNumber().equals(dimLocation)) {
            // Only column rows may be opened or used as the default sort; a null location counts
            // as not being a column.
            getView().setEnable(false, rowIndex, "isopen");
            getView().setEnable(false, rowIndex, "isdfsortitem");
        }

        // The total-row flag is editable only for AMOUNT members; a dimension without a member
        // type has it locked.
        if (dimension.getMemberType() != null) {
            getView().setEnable(dimension.getMemberType() == MemberType.AMOUNT, rowIndex, "totalrow");
        } else {
            getView().setEnable(false, rowIndex, "totalrow");
        }
    }

    /**
     * Locks the formula, metric, preset and default-filter fields of PLANAMT rows; other metric
     * types are left untouched.
     */
    private void disableMetricEntryField(String type, int newEntryRow) {
        if (TemplateMetricType.PLANAMT.getCode().equals(type)) {
            getView().setEnable(false, newEntryRow, "computeformula");
            getView().setEnable(false, newEntryRow, "newmetrictype");
            getView().setEnable(false, newEntryRow, "preset");
            getView().setEnable(false, newEntryRow, "dffilter");
        }
    }

    /**
     * Sort key for dimension rows: unlisted types 0, ORG 1, CURRENCY 2, PERIOD 3, SUBJECTS 4, then
     * COMPANY, SETTLEMENT_TYPE, CUSTOM and ACCOUNTTYPE 5, and DETAILDIM 6. Lower keys come first,
     * so detail fields end the list.
     */
    private static int getDimensionScore(Dimension dimension) {
        DimensionType dimType = dimension.getDimType();
        switch (dimType) {
            case SUBJECTS:
                return 4;
            case ORG:
                return 1;
            case COMPANY:
            case SETTLEMENT_TYPE:
            case CUSTOM:
            case ACCOUNTTYPE:
                return 5;
            case CURRENCY:
                return 2;
            case PERIOD:
                return 3;
            case DETAILDIM:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Limits the template-use combo to ANALYSIS and STATISTIC.
     */
    private void resetTemplateUses() {
        ComboEdit templateUses = this.getControl("templateuses");
        List<ComboItem> comboItemList = new ArrayList<>();
        comboItemList.add(new ComboItem(new LocaleString(TemplateUsesEnum.ANALYSIS.getName()), TemplateUsesEnum.ANALYSIS.getValue()));
        comboItemList.add(new ComboItem(new LocaleString(TemplateUsesEnum.STATISTIC.getName()), TemplateUsesEnum.STATISTIC.getValue()));
        templateUses.setComboItems(comboItemList);
    }

    /**
     * Limits the scope combo to FIXED_MEMBER and SELECT_WHEN_VIEWING.
     */
    private void resetDimMemberScope() {
        ComboEdit dimMemberScope = this.getControl("dimmemberscope");
        List<ComboItem> comboItemList = new ArrayList<>();
        comboItemList.add(new ComboItem(new LocaleString(DimensionMemberScopeEnum.FIXED_MEMBER.getName()), DimensionMemberScopeEnum.FIXED_MEMBER.getValue()));
        comboItemList.add(new ComboItem(new LocaleString(DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getName()), DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue()));
        dimMemberScope.setComboItems(comboItemList);
    }

    /**
     * Rebuilds the location combo. Column and page are always offered; row is offered only when
     * the template type is not DETAIL, which matches getDimLocation putting every detail-template
     * row in columns.
     */
    private void resetDimLocationType() {
        ComboEdit dimType = this.getControl("type");
        List<ComboItem> comboItemList = new ArrayList<>();
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("列维", "AnalysisTemplateManagePlugin_3", "tmc-fpm-formplugin", new Object[0])), DimLocation.COL.getNumber()));
        String templateType = (String) this.getModel().getValue("templatetype");
        if (!TemplateTypeEnum.DETAIL.getValue().equals(templateType)) {
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("行维", "AnalysisTemplateManagePlugin_4", "tmc-fpm-formplugin", new Object[0])), DimLocation.ROW.getNumber()));
        }

        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("页面过滤条件", "AnalysisTemplateManagePlugin_5", "tmc-fpm-formplugin", new Object[0])), DimLocation.PAGE.getNumber()));
        dimType.setComboItems(comboItemList);
    }

    /**
     * Release and cancel-release are hidden on unsaved forms; afterDoOperation shows them after a
     * successful save or release.
     */
    private void hideReleaseBtn() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.ADDNEW) {
            this.getView().setVisible(false, "btnrelease");
            this.getView().setVisible(false, "cancelrelease");
        }

    }

    /**
     * Turns a dimension row back into a Dimension. Detail rows are built from their
     * fpm_detailplanfields record, and an ENUM data type's option string is split on commas, so
     * "A,B,C" gives three values. All other rows are converted from their fpm_dimension record
     * with an empty member list.
     */
    private Dimension getDimension(DynamicObject dynamicObject) {
        long dimensionId = (Long) dynamicObject.getDynamicObject("dimbd").getPkValue();
        String dimType = dynamicObject.getString("dimbdtype");
        DimensionType dimensionType = dimType.equals("fpm_detailplanfields") ? DimensionType.DETAILDIM : null;
        // 转换维度
        Dimension dimension;
        if (dimensionType == DimensionType.DETAILDIM) {
            // 明细维度，明细维度字段
            DynamicObject detailDim = this.getDynamicObject(dimensionId, "fpm_detailplanfields");
            dimension = new Dimension();
            dimension.setId(detailDim.getLong("id"));
            dimension.setSystemId(detailDim.getLong("bodysys.id"));
            dimension.setName(detailDim.getString("name"));
            // For detail fields the number holds the detail type code, not a dimension number.
            dimension.setNumber(detailDim.getString("detaildimtype"));
            dimension.setDimType(DimensionType.DETAILDIM);
            dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDim.getString("detaildimtype")));
            MemberType memberType = MemberType.getDimsionByNumber(detailDim.getString("datatype"));
            dimension.setMemberType(memberType);
            if (memberType == MemberType.ENUM) {
                String enumVal = detailDim.getString("option");
                dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
            }
            dimension.setMustInput(detailDim.getBoolean("ismustinput"));
            dimension.setVisible(detailDim.getBoolean("isshow"));
        } else {
            // 普通维度，维度
            DynamicObject mainDimension = this.getDynamicObject(dimensionId, "fpm_dimension");
            dimension = DimensionPOConverter.convertToMainDimension(mainDimension, Collections.EMPTY_LIST);
        }
        return dimension;

    }

    /**
     * Tries the cache first and falls back to a direct load when the cache returns null.
     */
    private DynamicObject getDynamicObject(Long id, String entityName) {
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(id, entityName);
        if (Objects.isNull(dynamicObject)) {
            dynamicObject = TmcDataServiceHelper.loadSingle(id, entityName);
        }
        return dynamicObject;
    }

    /**
     * Routes each changed field to its handler. The row handlers read only the first entry of the
     * change set and use its row index.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "model":
            case "templatetype":
            case "templateuses":
                // Changing the system, template type or use discards and regenerates both entries
                // and refreshes the combos that depend on them.
                initEntry();
                resetDimLocationType();
                // 更新可查询报告状态下拉
                changeBillStatusDownBox();
                break;
            case "ishide":
                triggerByIsHide(e);
                break;
            case "isopen":
                triggerByIsOpen(e);
                break;
            case "isdfsortitem":
                triggerByIsDefaultSortItem(e);
                break;
            case "type":
                triggerByDimType(e);
                break;
            case "dimmemberscope":
                triggerByMemberScope(e);
                break;
            case "dimfilterdim":
                triggerByDimFilter(e);
                break;
            case "plantemplatemember":
                triggerByTemplateMember(e);
                break;
            case "level":
                triggerByLevel(e);
                break;
            case "queryablerpts":
                // 可查询报告状态变化时，更新可查询单据状态下拉
                changeBillStatusDownBox();
                break;
            case "dfquerytpl":
                // 同一体系下只能有一个默认查询模板
                checkIfDefaultTemplateExist(e);
                break;
            case "newmetrictype":
                this.fillMetricMember(e);
                break;
            default:
                break;
        }
    }

    /**
     * When dfquerytpl is switched on, looks for another template of the same system, excluding
     * this one by id, that already has the flag on. If one exists, its number and name are shown
     * and the flag is set back to false. If that reset comes back through this handler, the false
     * value skips the lookup.
     */
    private void checkIfDefaultTemplateExist(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        Boolean newValue = (Boolean)changeData.getNewValue();
        if(newValue){
            Object id = getModel().getValue("id");
            DynamicObject system = (DynamicObject) this.getModel().getValue("model");
            DynamicObject defaultTemplateExist = TemplateHelper.getDefaultTemplateExist(system.getPkValue(), id);
            if(defaultTemplateExist != null){
                String existNumber = defaultTemplateExist.getString("number");
                String existName = defaultTemplateExist.getString("name");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("体系下的模板【%s】已开启作为默认查询模板，不允许有多个默认模板，请确认。",
                                "AnalysisTemplateManagePlugin_11", "tmc-fpm-formplugin", new Object[0]),
                        existNumber + " " + existName));
                this.getModel().setValue("dfquerytpl",false);
            }
        }
    }

    //选择指标后，该行指标不可再修改
    private void fillMetricMember(PropertyChangedArgs e){
        // Takes the row index from the first change and locks that row's metric once a value has
        // been chosen.
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        getView().setEnable(false,rowIndex,"newmetrictype");
    }

    /**
     * Level "1" forces containsubtotal off and locks it. Any other non-blank level unlocks it, but
     * only in STATISTIC templates and on rows whose dimnumber is neither SUBJECTS nor CURRENCY; a
     * blank level or an ANALYSIS template leaves the lock as it was.
     */
    private void triggerByLevel(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
		DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
		DynamicObject dynamicObject = dimSets.get(rowIndex);
		String dimType = dynamicObject.getString("dimnumber");
		String templateUses = (String) this.getModel().getValue("templateuses");
		if ("1".equals(changeData.getNewValue())) {
			// 如果层级选择的是1时，则不参与汇总不可选
			TmcViewInputHelper.setValWithoutDataChanged(model, "containsubtotal", false, rowIndex);
			getView().setEnable(false, rowIndex, "containsubtotal");
		} //统计分析时，非科目、非币种维度可参与汇总
		else if (StringUtils.isNotBlank((String) changeData.getNewValue()) && !DimensionType.SUBJECTS.getNumber().equals(dimType)
				&& !DimensionType.CURRENCY.getNumber().equals(dimType) && TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)) {
			getView().setEnable(true, rowIndex, "containsubtotal");
		}
    }

    /**
     * Keeps the default filter in step with the chosen members. When the row's scope is
     * FIXED_MEMBER and the row is a query-condition dimension, the new member set is copied into
     * defaultfilter.
     */
    private void triggerByTemplateMember(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        String memberScope = dynamicObject.getString("dimmemberscope");
        boolean dimFilter = dynamicObject.getBoolean("dimfilterdim");
        if (memberScope.equals(DimensionMemberScopeEnum.FIXED_MEMBER.getValue()) && dimFilter) {
            TmcViewInputHelper.setValWithoutDataChanged(model, "defaultfilter", changeData.getNewValue(),rowIndex);
        }
    }

    /**
     * Turning the query-condition flag on unlocks defaultfilter and, on FIXED_MEMBER rows,
     * prefills it with the row's chosen members. Turning it off locks defaultfilter and clears it.
     */
    private void triggerByDimFilter(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Boolean dimFilter = (Boolean) changeData.getNewValue();
        IDataModel model = this.getModel();
        DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        String memberScope = dynamicObject.getString("dimmemberscope");
        if (dimFilter) {
            if (memberScope.equals(DimensionMemberScopeEnum.FIXED_MEMBER.getValue())) {
                DynamicObjectCollection dimMemberDOC = dynamicObject.getDynamicObjectCollection("plantemplatemember");
                TmcViewInputHelper.setValWithoutDataChanged(model, "defaultfilter", dimMemberDOC,rowIndex);
            }
            getView().setEnable(true, rowIndex, "defaultfilter");
        }else {
            getView().setEnable(false,rowIndex,"defaultfilter");
        }
        if (memberScope.equals(DimensionMemberScopeEnum.FIXED_MEMBER.getValue()) && dimFilter) {
            DynamicObjectCollection dimMemberDOC = dynamicObject.getDynamicObjectCollection("plantemplatemember");
            TmcViewInputHelper.setValWithoutDataChanged(model, "defaultfilter", dimMemberDOC,rowIndex);
        }
        if (!dimFilter) {
            TmcViewInputHelper.setValWithoutDataChanged(model, "defaultfilter", null, rowIndex);
        }
    }

    /**
     * FIXED_MEMBER takes the row out of the query conditions and unlocks member selection.
     * SELECT_WHEN_VIEWING makes the row a query condition, clears its default filter and members,
     * and locks member selection. Any other value changes neither, but the defaultfilter F7
     * listener is registered again in every case.
     */
    private void triggerByMemberScope(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        String memberScope = (String) changeData.getNewValue();
        IFormView view = getView();
        IDataModel model = this.getModel();
        if (memberScope.equals(DimensionMemberScopeEnum.FIXED_MEMBER.getValue())){
            TmcViewInputHelper.setValWithoutDataChanged(model, "dimfilterdim", false, rowIndex);
            view.setEnable(true, rowIndex, "plantemplatemember");
        }else if (memberScope.equals(DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue())){
            TmcViewInputHelper.setValWithoutDataChanged(model, "dimfilterdim", true, rowIndex);
            TmcViewInputHelper.setValWithoutDataChanged(model, "defaultfilter",null,rowIndex);
            TmcViewInputHelper.setValWithoutDataChanged(model, "plantemplatemember",null,rowIndex);
            view.setEnable(false, rowIndex, "plantemplatemember");
        }
        // 重新注册默认过滤F7
        this.initDimFilterF7();
    }

    /**
     * Reapplies the location rules when a row is moved. On the page, the scope becomes
     * SELECT_WHEN_VIEWING unless the row is hidden, the scope and sort item are locked and sort is
     * cleared, and FIXED templates also clear and lock level and subtotal. Off the page, the scope
     * is unlocked on non-PERIOD rows, and FIXED templates unlock the level.
     */
    private void triggerByDimType(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        String dimLocation = (String)changeData.getNewValue();
        String templateType = (String)this.getModel().getValue("templatetype");
        String templateUses = (String)this.getModel().getValue("templateuses");
        DynamicObjectCollection dimSets = this.getModel().getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        String number = dynamicObject.getString("dimnumber");

        // 如果维度在页了，则成员范围默认为查询时选择，并且如果是固定模板，层级为空，不参与汇总
        if (DimLocation.PAGE.getNumber().equals(dimLocation)) {
            boolean isHide = dynamicObject.getBoolean("ishide");
            if (!isHide) {
                TmcViewInputHelper.setValWithoutDataChanged(model, "dimmemberscope",DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue(), rowIndex);
            }
            getView().setEnable(false, rowIndex, "dimmemberscope");
            if (TemplateTypeEnum.FIXED.getValue().equals(templateType)) {
                TmcViewInputHelper.setValWithoutDataChanged(model, "level","", rowIndex);
                TmcViewInputHelper.setValWithoutDataChanged(model, "containsubtotal",false, rowIndex);
                getView().setEnable(false, rowIndex, "level");
                getView().setEnable(false, rowIndex, "containsubtotal");
            }
            getView().setEnable(false, rowIndex, "isdfsortitem");
            TmcViewInputHelper.setValWithoutDataChanged(model, "isdfsortitem", false, rowIndex);
        } else {
            // 如果维度不在页
            if (!number.equals(DimensionType.PERIOD.getNumber())) {
                // 如果编码不是期间则可以编辑成员范围
                getView().setEnable(true, rowIndex, "dimmemberscope");
            }
            if (TemplateTypeEnum.FIXED.getValue().equals(templateType)) {
                // 可以填写层级
                getView().setEnable(true, rowIndex, "level");
                // Subtotal is unlocked for every row but SUBJECTS, and in STATISTIC use also for
                // every row but CURRENCY. Nothing is locked here, so an earlier lock on the
                // excluded rows stays in place.
                if (!number.equals(DimensionType.SUBJECTS.getNumber()) && !(TemplateUseType.STATISTIC.getNumber().equals(templateUses) && number.equals(DimensionType.CURRENCY.getNumber()))) {
                	// 不为科目维度，统计分析报表下，货币维度不允许设置
                    getView().setEnable(true, rowIndex, "containsubtotal");
                }
                // As a result, in FIXED templates only ORG rows end up with an editable scope off
                // the page: PERIOD rows are never unlocked, and all others are forced to
                // FIXED_MEMBER.
                if (!number.equals(DimensionType.PERIOD.getNumber()) && !number.equals(DimensionType.ORG.getNumber())) {
                    // 不为期间和组织
                    getView().setEnable(false, rowIndex, "dimmemberscope");
                    TmcViewInputHelper.setValWithoutDataChanged(model, "dimmemberscope", DimensionMemberScopeEnum.FIXED_MEMBER.getValue(), rowIndex);
                }
            }
        }

        // 如果维度在列，且没有维度开启敞开呈现，则可以开启敞开呈现
        if (DimLocation.COL.getNumber().equals(dimLocation)) {
            // isopen is offered on the moved row only when no row in the entry has it on, this row
            // included, which keeps the one-open-column rule. The row's own isopen is then reset
            // to false either way. Example: row 0 is open; moving row 2 to COL leaves row 2's
            // isopen locked.
            boolean switchOn = true;
            for (DynamicObject dimSet : dimSets) {
                boolean hasOn = dimSet.getBoolean("isopen");
                if (hasOn) {
                    switchOn = false;
                    break;
                }
            }
            getView().setEnable(switchOn, rowIndex, "isopen");
            TmcViewInputHelper.setValWithoutDataChanged(model, "isopen", false, rowIndex);
            getView().setEnable(true, rowIndex, "isdfsortitem");
        } else {
            // 维度不在列时，不可敞开呈现
            getView().setEnable(false, rowIndex, "isopen");
            // Leaving the column locks isopen and clears it.
            TmcViewInputHelper.setValWithoutDataChanged(model, "isopen", false, rowIndex);
        }
    }

    /**
	 * 维度隐藏后，成员范围，方案报表成员，是否为查询条件维度置为空，并禁用
	 * 
	 */
    private void triggerByIsHide(PropertyChangedArgs e) {
        // Hiding clears scope, members and the query-condition flag and locks them together with
        // the sort item; non-detail rows are also moved to the page, with their location locked.
        // Unhiding unlocks scope, location and query flag only for non-detail rows, and the sort
        // item only if the row is in a column; values cleared on hiding are not restored.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0){
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Boolean isHide = (Boolean)changeData.getNewValue();
        IDataModel model = this.getModel();
        DynamicObjectCollection dimSets = model.getEntryEntity("dimsettingentry");
        DynamicObject dynamicObject = dimSets.get(rowIndex);
        String dimBdType = dynamicObject.getString("dimbdtype");
        // Holds the row location from the "type" field, not a dimension type.
        String dimType = dynamicObject.getString("type");
        if(isHide){
            TmcViewInputHelper.setValWithoutDataChanged(model, "dimmemberscope","", rowIndex);
            TmcViewInputHelper.setValWithoutDataChanged(model, "plantemplatemember", "", rowIndex);
            TmcViewInputHelper.setValWithoutDataChanged(model, "dimfilterdim", false, rowIndex);
            getView().setEnable(false, rowIndex, "dimmemberscope");
            getView().setEnable(false, rowIndex, "plantemplatemember");
            getView().setEnable(false, rowIndex, "dimfilterdim");
            getView().setEnable(false, rowIndex, "isdfsortitem");
            if(!dimBdType.equals("fpm_detailplanfields")){
                //如果不是明细
                TmcViewInputHelper.setValWithoutDataChanged(model, "type", DimLocation.PAGE.getNumber(), rowIndex);
                getView().setEnable(false, rowIndex, "type");
            }
        }else {
            if(!dimBdType.equals("fpm_detailplanfields")){
                getView().setEnable(true, rowIndex, "dimmemberscope");
                getView().setEnable(true, rowIndex, "type");
                getView().setEnable(true, rowIndex, "dimfilterdim");
            }
            if(DimLocation.COL.getNumber().equals(dimType))getView().setEnable(true, rowIndex, "isdfsortitem");
        }
    }

    /**
     * Enforces one open column at a time and ties PLAN_AMOUNT detail rows to it. Closing a row
     * clears and locks its subtotal, unhides PLAN_AMOUNT rows, gives isopen back to the other
     * non-detail column rows, and sets non-ORG, non-PERIOD rows to SELECT_WHEN_VIEWING with the
     * scope unlocked. Opening a row hides PLAN_AMOUNT rows, locks isopen on every other row,
     * unlocks subtotal unless the row is SUBJECTS, and forces non-ORG, non-PERIOD rows to
     * FIXED_MEMBER with the scope locked.
     */
    private void triggerByIsOpen(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length != 0) {
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            Boolean isOpen = (Boolean)changeData.getNewValue();
            DynamicObjectCollection dimSets = getModel().getEntryEntity("dimsettingentry");
            String number = dimSets.get(rowIndex).getString("dimnumber");
            if (!isOpen) {
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "containsubtotal", false, rowIndex);
                getView().setEnable(false, rowIndex, "containsubtotal");

                for (int i = 0; i < dimSets.size(); ++i) {
                    DynamicObject dynamicObject = dimSets.get(i);
                    // getDimension loads each row's record, from the cache when possible, to find
                    // the PLAN_AMOUNT detail fields.
                    if(this.getDimension(dynamicObject).getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ishide", false, i);
                    }
                    if (i != rowIndex) {
                        String dimBdType = dynamicObject.getString("dimbdtype");
                        String dimType = dynamicObject.getString("type");
                        if (!dimBdType.equals("fpm_detailplanfields")
                            && DimLocation.COL.getNumber().equals(dimType)) {//非明细字段且放在列
                            getView().setEnable(true, i, "isopen");
                        }
                    }
                }

                if (!number.equals(DimensionType.ORG.getNumber()) && !number.equals(DimensionType.PERIOD.getNumber())) {//如果不是组织或者期间
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(), "dimmemberscope", DimensionMemberScopeEnum.SELECT_WHEN_VIEWING.getValue(), rowIndex);
                    getView().setEnable(true, rowIndex, "dimmemberscope");
                }
            } else {
                for (int i = 0; i < dimSets.size(); ++i) {
                    DynamicObject dynamicObject = dimSets.get(i);
                    if(this.getDimension(dynamicObject).getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ishide", true, i);
                    }
                    if (i != rowIndex) {
                        this.getView().setEnable(false, i, "isopen");//其他的维度字段都要禁用
                    }
                }

                if (!number.equals(DimensionType.SUBJECTS.getNumber())) { //如果是科目维度，不允许编辑汇总项。
                    getView().setEnable(true, rowIndex, "containsubtotal");
                }

                if (!number.equals(DimensionType.ORG.getNumber()) && !number.equals(DimensionType.PERIOD.getNumber())) {
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(), "dimmemberscope", DimensionMemberScopeEnum.FIXED_MEMBER.getValue(), rowIndex);
                    this.getView().setEnable(false, rowIndex, "dimmemberscope");
                }
            }
        }
    }

    /**
     * Keeps a single default sort row. Checking a row clears and locks the flag on all other rows;
     * unchecking unlocks it on every row that is neither a PLAN_AMOUNT detail field nor on the
     * page. Example with three ordinary column rows: checking row 1 clears and locks rows 0 and 2,
     * and unchecking row 1 unlocks all three.
     */
    private void triggerByIsDefaultSortItem(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length != 0) {
            ChangeData changeData = changeSet[0];
            int rowIndex = changeData.getRowIndex();
            Boolean isDefaultSortItem = (Boolean)changeData.getNewValue();
            DynamicObjectCollection dimSets = getModel().getEntryEntity("dimsettingentry");
            if (!isDefaultSortItem) {
                for (int i = 0; i < dimSets.size(); ++i) {
                    DynamicObject dynamicObject = dimSets.get(i);
                    if (getDimension(dynamicObject).getDetailDimType() != DetailDimType.PLAN_AMOUNT
                        && !dynamicObject.getString("type").equals(DimLocation.PAGE.getNumber())) {
                        getView().setEnable(true, i, "isdfsortitem");
                    }
                }
            } else {
                for (int i = 0; i < dimSets.size(); ++i) {
                    if (i != rowIndex) {
                        getView().setEnable(false, i, "isdfsortitem");
                        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "isdfsortitem", false, i);
                    }
                }
            }

        }
    }

    /**
     * A save is cancelled when checkDimMember reports a problem. A release first invokes the save
     * operation and is cancelled when that save does not succeed.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if("save".equals(operate.getOperateKey())) {
            if (!checkDimMember()) {
                args.setCancel(true);
            }
        }

        if("releaseop".equals(operate.getOperateKey())) {
            OperationResult operationResult = getView().invokeOperation("save");
            if(!operationResult.isSuccess()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Collects every problem into one message and returns false if there is any. FIXED_MEMBER rows
     * are checked member by member against the system's fpm_member records: a member missing from
     * those records counts as deleted, and a present member with enable off counts as disabled.
     * Rows with an empty dimnumber are matched by id against the system's dimensions and fail when
     * that dimension is not visible.
     */
    private boolean checkDimMember() {
        DynamicObject system = (DynamicObject) this.getModel().getValue("model");
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem((Long)system.getPkValue());
        DynamicObject[] memberDOs = TmcDataServiceHelper.load("fpm_member",
                "id,name,number,enable", new QFilter[]{new QFilter("bodysystem", "=", system.getPkValue())});
        // Indexed by primary key; for duplicate keys the first record is kept.
        Map<Object, DynamicObject> memberMap = Arrays.stream(memberDOs).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) ->
            a
        ));

        DynamicObjectCollection dimSets = getModel().getEntryEntity("dimsettingentry");
        StringBuilder errMsg = new StringBuilder();

        Map<Long,Dimension> dimMap = fundPlanSystem.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (k1,k2)->k1));
        for (DynamicObject dimSet : dimSets) {
            DynamicObject dimension = dimSet.getDynamicObject("dimbd");
            String memberScope = dimSet.getString("dimmemberscope");
            DynamicObjectCollection templateMembers = dimSet.getDynamicObjectCollection("plantemplatemember");
            if (DimensionMemberScopeEnum.FIXED_MEMBER.getValue().equals(memberScope)) {
                // 未填写过滤成员，则不必判断
                for (DynamicObject templateMember : templateMembers) {
                    DynamicObject dynamicObject = templateMember.getDynamicObject("fbasedataid");
                    // 未取到db维度成员，说明已被删除
                    if (dynamicObject != null && memberMap.containsKey(dynamicObject.getPkValue())) {
                        DynamicObject memberDO = memberMap.get(dynamicObject.getPkValue());
                        boolean enable = memberDO.getBoolean("enable");
                        if (!enable) {
                            errMsg.append(String.format(ResManager.loadKDString("保存失败，【%1$s】成员【%2$s】已被禁用"
                                    , "AnalysisTemplateManagePlugin_10", "tmc-fpm-formplugin", new Object[]{}),
                                    dimension.getString("name"), dynamicObject.getString("name")));
                        }
                    } else {
                        errMsg.append(String.format(ResManager.loadKDString("保存失败，【%1$s】已选维度成员存在已被删除项，请检查"
                                , "AnalysisTemplateManagePlugin_9", "tmc-fpm-formplugin", new Object[]{}),
                                dimension.getString("name")));
                    }
                }
            }
            // Detail rows built by settingUpField have no dimnumber, so this branch covers them;
            // ids not found among the system's dimensions are not reported.
            if(StringUtils.isEmpty(dimSet.getString("dimnumber"))){
                Long id = dimension.getLong("id");
                if (dimMap.containsKey(id) && !dimMap.get(id).isVisible()) {
                    errMsg.append(String.format(ResManager.loadKDString("明细计划字段【%1$s】已被设置为不可见，请确认。"
                            , "AnalysisTemplateManagePlugin_12", "tmc-fpm-formplugin", new Object[]{}),
                            dimension.getString("name")));
                }
            }
        }
        // Messages are joined without a separator. For example, one disabled member and one
        // deleted member give two messages back to back in a single notification.
        if (errMsg.length() > 0) {
            getView().showErrorNotification(errMsg.toString());
            return false;
        }
        return true;
    }

    /**
     * After a successful save, the release button appears and use and type are locked. After a
     * successful release, the cancel button appears and the form refreshes, and a successful
     * cancel also refreshes. Operations that fail change nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // 保存成功后，显示发布按钮，模板用途和模板类型设为只读
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && operationResult.isSuccess()) {
            this.getView().setVisible(true, "btnrelease");
            getView().setEnable(false, "templateuses", "templatetype");
        } else if ("releaseop".equals(afterDoOperationEventArgs.getOperateKey()) && operationResult.isSuccess()) {
            this.getView().setVisible(true, "cancelrelease");
            this.getView().invokeOperation("refresh");
        } else if ("cancelrelease".equals(afterDoOperationEventArgs.getOperateKey()) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Registers the F7 listeners once, during registerListener.
     */
    private void initF7(){
        this.initDimMemberF7();
        this.initDimFilterF7();
        this.bodySysF7Model();
        // 初始化自定义指标的qfilter
        this.initMetricMemberF7();
    }

    /**
     * Limits the metric picker to Metric members of the chosen system that are not yet used in the
     * metric entry, so each metric can be picked once. The system is read when this listener is
     * registered, not when the picker opens; if there is no system at that point, the picker is
     * cancelled with a tip.
     */
    private void initMetricMemberF7(){
        BasedataEdit control = this.getControl("newmetrictype");
        DynamicObject system = (DynamicObject) this.getModel().getValue("model");
        control.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            if (system == null) {
                this.showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
            } else {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("metricentry");
                // Ids of the metrics already chosen in any row; rows without a metric are skipped.
                List<Object> idList = entryEntity.stream().map((dynamicObject) -> {
                    return dynamicObject.getDynamicObject("newmetrictype");
                }).filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toList());

                QFilter filter = new QFilter("bodysystem", "=", system.getPkValue());
                filter.and(new QFilter("dimtype", "=", "Metric"));
                filter.and(new QFilter("id", "not in", idList));

                showParameter.getListFilterParameter();
                showParameter.setCaption(ResManager.loadKDString("统计分析指标", "AnalysisTemplateManagePlugin_7", "tmc-fpm-formplugin", new Object[0]));
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * Limits the default-filter picker of the focused dimension row to enabled members of that
     * dimension in the chosen system, narrowed to the row's chosen template members when it has
     * any. The system is read each time the picker opens.
     */
    private void initDimFilterF7(){
        MulBasedataEdit mulBasedataEdit = this.getControl("defaultfilter");
        mulBasedataEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject system = (DynamicObject) this.getModel().getValue("model");
            if(system == null){
                this.showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimsettingentry");
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimsettingentry");
            DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("plantemplatemember");
            Object pkValue = system.getPkValue();
            Object dimId = dynamicObject.getDynamicObject("dimbd").getPkValue();
            String dimType = dynamicObject.getDynamicObject("dimbd").getString("number");
            QFilter qFilter = (new QFilter("dimension", "=", dimId)).and("bodysystem", "=", pkValue).and("enable", "=", "1");
            if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                List<Long> idList = dynamicObjectCollection.stream().map((dynamicObject1) -> {
                    return dynamicObject1.getDynamicObject("fbasedataid");
                }).map((item) -> {
                    return (Long)item.getPkValue();
                }).collect(Collectors.toList());
                qFilter.and("id", "in", idList);
            }

            formShowParameter.getListFilterParameter().setFilter(qFilter);
            formShowParameter.setCaption(ResManager.loadKDString("默认过滤选项", "AnalysisTemplateManagePlugin_2", "tmc-fpm-formplugin", new Object[0]));
            // A currency dimension on the page allows only one default filter value.
            if(DimensionType.CURRENCY.getNumber().equals(dynamicObject.getString("dimnumber")) //如果货币维度
                    && DimLocation.PAGE.getNumber().equals(dynamicObject.getString("type")))//并且位置是页面展现
            formShowParameter.setMultiSelect(false);//设置单选
        });
    }

    /**
     * Limits the member-range picker of the focused row to enabled members of that dimension and
     * system whose dimtype matches the dimension's basedata value.
     */
    private void initDimMemberF7(){
        MulBasedataEdit mulBasedataEdit = this.getControl("plantemplatemember");
        mulBasedataEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject system = (DynamicObject) this.getModel().getValue("model");
            if(system == null){
                this.showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimsettingentry");
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimsettingentry");
            DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
            DynamicObject dimObj = dynamicObject.getDynamicObject("dimbd");
            Object dimId = dimObj.getPkValue();
            Object pkValue = system.getPkValue();
            String dimType = dimObj.getString("basedata");
            QFilter qFilter = (new QFilter("dimension", "=", dimId)).and("dimtype", "=", dimType).and("bodysystem", "=", pkValue).and("enable", "=", "1");
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            formShowParameter.setCaption(ResManager.loadKDString("维度成员范围选项", "AnalysisTemplateManagePlugin_0", "tmc-fpm-formplugin", new Object[0]));
        });
    }

    /**
     * The system picker lists only the systems that pass the authorization filter from
     * ModelHelper.
     */
    private void bodySysF7Model(){
        BasedataEdit modelBE = this.getControl("model");
        modelBE.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    /**
     * Shown when a picker is opened before any system has been chosen.
     */
    private void showBodySysNotification() {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-体系名称。", "AnalysisTemplateManagePlugin_1", "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * Rebuilds the queryable bill-state combo from the queryable report states, after first
     * resetting its value to AUDITED. No report state gives an empty list; report states
     * containing DISABLE or BEBACK offer STAGE, COMMITTED and AUDITED; any other value offers
     * AUDITED only.
     */
    private void changeBillStatusDownBox() {
        Object value = this.getModel().getValue("queryablerpts");
        List<ComboItem> comboItemList;
        // 可查询报告状态多选下拉
        MulComboEdit billStatus = this.getControl("queryablebs");
        // 重置报告状态为已审核
        this.getModel().setValue("queryablebs", BillState.AUDITED.getNumber());
        comboItemList = new ArrayList<>();
        if(value != null) {
            String strVal = (String) value;
            // 如果报告状态包含“禁用”、“被驳回”，则增加“暂存”、“已提交”可查询报告状态
            if (strVal.contains(ReportStatus.DISABLE.getVal()) || strVal.contains(ReportStatus.BEBACK.getVal())) {
                comboItemList.add(new ComboItem(new LocaleString(BillState.STAGE.getName()), BillState.STAGE.getNumber()));
                comboItemList.add(new ComboItem(new LocaleString(BillState.COMMITTED.getName()), BillState.COMMITTED.getNumber()));
            }
            comboItemList.add(new ComboItem(new LocaleString(BillState.AUDITED.getName()), BillState.AUDITED.getNumber()));
        }
        // 下拉重新赋值
        billStatus.setComboItems(comboItemList);
    }
}
