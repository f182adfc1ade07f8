package kd.tmc.fpm.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 列表过滤条件的公共处理
 */
public class FpmHelper {

    /**
     * The first filter of the list on this property (as the list's filter panel sets it); null
     * when none filters on it.
     */
    public static QFilter getQFilterByKey(List<QFilter> qFilters, String key) {
        if (qFilters == null) {
            return null;
        }
        for (QFilter qFilter : qFilters) {
            if (qFilter != null && key.equals(qFilter.getProperty())) {
                return qFilter;
            }
        }
        return null;
    }
}
