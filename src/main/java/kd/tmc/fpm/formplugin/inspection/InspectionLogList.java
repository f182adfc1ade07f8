/*
 * List plugin for inspection logs that limits rows to authorised models and sets the first model
 * filter from the value InspectionConfigList passes in.
 */
package kd.tmc.fpm.formplugin.inspection;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

/**
 * 巡检日志列表插件
 */
public class InspectionLogList extends FpmBaseFilterPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Added on every filter call, as in the configuration list, so only authorised models
        // appear.
        qFilters.add(new QFilter("bodysys.id", "in", ModelHelper.getAuthModelId()));

    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        String modelId = (String) formShowParameter.getCustomParam("INSPECTION_CONFIG_MODEL_CACHE_KEY");
        if (StringUtils.isNotBlank(modelId)) {
            // A bracketed value such as "[1001, 1002]" loses its brackets, is split on commas and
            // yields only "1001"; a plain value is used unchanged.
            if (modelId.contains("[")) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                this.currModelId = modelIdArr[0].trim();
            } else {
                this.currModelId = modelId;
            }
        }
        // currModelId is set before the base method runs, so it is already in place when the base
        // builds the filter items.
        super.initFilterItem(args);
    }
}
