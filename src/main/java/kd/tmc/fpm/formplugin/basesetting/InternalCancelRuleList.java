/*
 * Restricts the list to the body systems the user is authorized for, and remembers in the page
 * cache which body system the user filtered on. When the page is opened with a preset body-system
 * id, that id is stored in currModelId before the base class builds its filter items.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 撤销设置列表
 */
public class InternalCancelRuleList extends FpmBaseFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(InternalCancelRuleList.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        LOGGER.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));
        //缓存体系筛选框过滤的值
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        // Stores the filter value as text, or null when no bodysys.id filter is present, so later
        // readers of this key can tell that nothing was chosen.
        getPageCache().put("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        LOGGER.info(String.format("getPageCache，%s", getPageCache().get("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY")));

        //获取当前有权限的模型
        List<Long> modelIdList = ModelHelper.getAuthModelId();

        // The authorization filter is added after the cache write, so the cached value reflects
        // only the user's own choice.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            String modelId = (String) formShowParameter.getCustomParam("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY");
            if (StringUtils.isNotBlank(modelId)) {
                // The parameter may be a list rendered as text; "[12, 34]" becomes "12" after
                // stripping brackets, splitting on commas and trimming.
                if (modelId.indexOf("[") != -1) {
                    String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                    currModelId = modelIdArr[0].trim();
                } else {
                    currModelId = modelId;
                }
            }
        }
        // currModelId is set before delegating to the base initialization.
        super.initFilterItem(args);
    }
}
