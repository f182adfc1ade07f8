/*
 * Searches a list of QFilter objects for the first condition on a given property, including the
 * nested conditions each filter returns from getNests(true).
 */
package kd.tmc.fpm.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import java.util.Objects;

/**
 * 列表过滤条件的查找
 */
public class FpmHelper {

    /**
     * 过滤条件中属性为 key 的第一个条件（含嵌套的条件），没有时为 null
     */
    public static QFilter getQFilterByKey(List<QFilter> filters, String key) {
        if (filters == null) {
            return null;
        }
        for (QFilter filter : filters) {
            // key is the receiver of equals, so it must not be null. A top-level match wins over a
            // nested one in the same filter, and earlier filters win over later ones.
            if (key.equals(filter.getProperty())) {
                return filter;
            }
            for (QFilter.QFilterNest nest : filter.getNests(true)) {
                if (key.equals(nest.getFilter().getProperty())) {
                    return nest.getFilter();
                }
            }
        }
        // This is also the result for an empty list.
        return null;
    }
}
