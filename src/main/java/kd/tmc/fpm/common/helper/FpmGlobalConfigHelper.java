/*
 * Reads switch-style global parameters from fpm_global_config, one row per key. A missing row
 * counts as off.
 */
package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 全局参数（fpm_global_config）的读取：每行一个参数键与其值
 */
public class FpmGlobalConfigHelper {

    /**
     * 开关类参数：值为 true 或 1 时为开，未设置时为关
     */
    public static boolean getBooleanConfigByKey(String configKey) {
        DynamicObject config = QueryServiceHelper.queryOne("fpm_global_config", "configvalue",
                new QFilter[]{new QFilter("configkey", "=", configKey)});
        if (config == null) {
            return false;
        }
        String value = config.getString("configvalue");
        // Only "true" in any letter case, or exactly "1", counts as on. For example "yes", "0",
        // blank and a null value all give false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
