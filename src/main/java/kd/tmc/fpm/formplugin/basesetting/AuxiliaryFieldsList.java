/*
 * Filters the auxiliary-field list. It caches the value of any bodysys.id filter so the edit form
 * can preset the system, and it always limits rows to the models returned by
 * ModelHelper.getAuthModelId.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.List;
import java.util.Optional;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.ModelHelper;

public class AuxiliaryFieldsList extends FpmBaseFilterPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysys")).findFirst();
        QFilter systemFilter = first.orElse(null);
        if (systemFilter != null) {
            String property = systemFilter.getProperty();
            // 保存过滤条件，供新增使用
            if ("bodysys.id".equals(property)) {
                // The value is cached as text; for a multi-value filter this is bracketed list
                // text, which the edit form splits.
                this.getPageCache().put("AUXILIARY_LIST_MODEL_CASH_KEY", systemFilter.getValue().toString());
            }
        }
        // 权限模型过滤
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // Added after the cache step, so the model restriction never lands in the cached value.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
    }
}
