/*
 * Builds a LinkSearchSubParam from a class name held as text, by reflection. A null or empty name
 * yields null instead of an error.
 */
package kd.tmc.fpm.common.factory;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.common.param.LinkSearchSubParam;

/**
 * 按类名创建联查参数对象（类名来自 LinkSearchSubTypeEnum 的类型）
 */
public class LinkSearchSubParamFactory {

    public static LinkSearchSubParam getLinkSearchSubReportParam(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            Class<?> type = Class.forName(className);
            // This is checked before the constructor runs, so an unrelated class fails with a
            // readable KDBizException rather than a ClassCastException.
            if (!LinkSearchSubParam.class.isAssignableFrom(type)) {
                throw new KDBizException(className + " is not a link search parameter");
            }
            return (LinkSearchSubParam) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot create link search parameter " + className);
        }
    }
}
