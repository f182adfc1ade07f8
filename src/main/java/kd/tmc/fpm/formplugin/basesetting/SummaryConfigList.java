/*
 * Filters the summary configuration list to the body systems the user is authorised for, and
 * shares the current body system filter with forms opened from the list. setFilter stores the
 * filter value in the page cache, where SummaryConfigEdit reads it through its parent view, and
 * then restricts the query. initFilterItem takes the starting body system from a custom parameter
 * before the inherited filter setup runs.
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

public class SummaryConfigList extends FpmBaseFilterPlugin {
    private static final Log LOGGER = LogFactory.getLog(SummaryConfigList.class);
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        LOGGER.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        // With no body system filter, null is stored, and the edit form then leaves bodysys empty.
        this.getPageCache().put("SUMMARY_CONFIG_BODY_SYS_ID_KEY", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        LOGGER.info(String.format("getPageCache，%s", getPageCache().get("SUMMARY_CONFIG_BODY_SYS_ID_KEY")));

        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // The authorisation filter is added after caching, so the cached value reflects only the
        // user's own filter.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            String modelId = (String) formShowParameter.getCustomParam("SUMMARY_CONFIG_BODY_SYS_ID_KEY");
            if (StringUtils.isNotBlank(modelId)){
                // A list string such as "[101, 202]" is reduced to its first id, "101".
                if (modelId.indexOf("[") != -1) {
                    String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                    currModelId = modelIdArr[0].trim();
                } else {
                    currModelId = modelId;
                }
            }
        }
        super.initFilterItem(args);
    }
}
