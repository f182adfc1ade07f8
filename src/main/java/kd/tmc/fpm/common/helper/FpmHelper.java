package kd.tmc.fpm.common.helper;

import java.util.List;
import java.util.Objects;

import kd.bos.orm.query.QFilter;

/**
 * 资金计划的通用工具
 */
public class FpmHelper {

    /**
     * The filter on the given property among a list's filters, e.g. the model a person picked in
     * the list's filter panel; null when none filters on it.
     */
    public static QFilter getQFilterByKey(List<QFilter> qFilters, String key) {
        if (qFilters == null) {
            return null;
        }
        for (QFilter qFilter : qFilters) {
            if (qFilter != null && Objects.equals(qFilter.getProperty(), key)) {
                return qFilter;
            }
        }
        return null;
    }
}
