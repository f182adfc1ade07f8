/*
 * Form plugin for a plan execution record. After data is bound, it loads the record's model and
 * finds the extra detail dimensions whose members are base data. For each of these, it replaces
 * the stored value in the matching detailextN field with the base data record's name. In a linked
 * child view, it also hides the new and modify buttons.
 */
package kd.tmc.fpm.formplugin.planexecute;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * 资金计划执行表单插件
 *
 */
public class PlanExecutePlugin extends AbstractBasePlugIn {

    DimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Maps the eight extra detail dimension types to the form fields that hold their values. Only
     * dimensions whose type is a key here are converted.
     */
    private static final Map<DetailDimType, String> EXTRA_FIELD_MAP = new HashMap<>(8);

    static {
        EXTRA_FIELD_MAP.put(DetailDimType.EXTRA_1, "detailext1");
        EXTRA_FIELD_MAP.put(DetailDimType.EXTRA_2, "detailext2");
        EXTRA_FIELD_MAP.put(DetailDimType.EXTRA_3, "detailext3");
        EXTRA_FIELD_MAP.put(DetailDimType.EXTRA_4, "detailext4");
        EXTRA_FIELD_MAP.put(DetailDimType.EXTRA_5, "detailext5");
        EXTRA_FIELD_MAP.put(DetailDimType.EXTRA_6, "detailext6");
        EXTRA_FIELD_MAP.put(DetailDimType.EXTRA_7, "detailext7");
        EXTRA_FIELD_MAP.put(DetailDimType.EXTRA_8, "detailext8");
    }

    @Override
    public void afterBindData(EventObject e) {

        Object modelVal = this.getModel().getValue("bodysys");
        // With no model set, the method returns before super.afterBindData and before the buttons
        // are hidden.
        if (Objects.isNull(modelVal)) {
            return;
        }
        DynamicObject system = (DynamicObject) modelVal;
        Long primaryKey = (Long) system.getPkValue();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(primaryKey);
        transferExtraFieldValue(fundPlanSystem);
        super.afterBindData(e);
        disableFieldAfterLinkSearch(getView().getFormShowParameter());

    }

    private void transferExtraFieldValue(FundPlanSystem fundPlanSystem) {
        // Keeps the model's dimensions that have a detail type found in the map and whose members
        // are base data.
        List<Dimension> extraBaseDataDimList = fundPlanSystem.getDimList().stream()
                .filter(dimension -> dimension.getDetailDimType() != null)
                .filter(dimension -> EXTRA_FIELD_MAP.containsKey(dimension.getDetailDimType()))
                .filter(dimension -> dimension.getMemberType() == MemberType.BASE_DATA)
                .collect(Collectors.toList());

        for (Dimension dimension : extraBaseDataDimList) {
            String fieldName = EXTRA_FIELD_MAP.get(dimension.getDetailDimType());
            Object value = getModel().getValue(fieldName);
            // Only non-empty fields are converted. The value is read as a base data key, the
            // record is loaded with just its name property, and that name is written back into the
            // same field. For example, an id in detailext2 is replaced by that record's name.
            if (EmptyUtil.isNoEmpty(value)) {
                String baseDataType = dimension.getBaseDataType();
                BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataType);
                String nameProperty = basedataEntityType.getNameProperty();
                DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(value, baseDataType, nameProperty);
                getModel().setValue(fieldName, dynamicObject.getString(nameProperty));
            }
        }
    }

    public void disableFieldAfterLinkSearch(FormShowParameter formShowParameter) {
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if (isFormLinkSearchChild != null && isFormLinkSearchChild) {
            // Hides the new and modify buttons so a linked child view cannot create or edit
            // records.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_modify"});
            return;
        }
    }
}
