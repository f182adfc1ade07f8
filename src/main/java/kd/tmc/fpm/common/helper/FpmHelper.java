package kd.tmc.fpm.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 资金计划通用辅助方法
 */
public class FpmHelper {

    /**
     * 取列表过滤条件中属性为 key 的第一个条件，没有时为 null
     */
    public static QFilter getQFilterByKey(List<QFilter> qFilters, String key) {
        if (qFilters == null) {
            return null;
        }
        return qFilters.stream().filter(qFilter -> key.equals(qFilter.getProperty())).findFirst().orElse(null);
    }
}
