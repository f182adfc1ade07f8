package kd.tmc.fpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 读取业务数据的公共方法
 */
public class FpmDataServiceHelper {

    /** The first record of the entity that passes the filters, with all its fields; null if none. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entityName, "id", filters);
        if (found == null || found.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entityName);
    }
}
