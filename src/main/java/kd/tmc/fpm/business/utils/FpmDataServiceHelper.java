/*
 * Finds the first record matching the filters with two reads: the first fetches only ids, the
 * second loads that one record in full.
 */
package kd.tmc.fpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按条件读取完整的业务数据
 */
public class FpmDataServiceHelper {

    /**
     * 满足条件的第一条完整数据（所有字段），没有时为 null
     */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        // No sort is given, so with several matches, "first" is whatever order load returns.
        DynamicObject[] found = BusinessDataServiceHelper.load(entityName, "id", filters);
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entityName);
    }
}
