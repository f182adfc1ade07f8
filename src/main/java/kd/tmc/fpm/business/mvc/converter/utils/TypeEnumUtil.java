package kd.tmc.fpm.business.mvc.converter.utils;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;

/**
 * 领域枚举与表单编码之间的转换
 */
public class TypeEnumUtil {

    /** The number a form stores for the constant; an empty number when none is set. */
    public static String getNumberOrDefault(ITypeEnum type) {
        // Callers never get null back from here.
        return type == null ? "" : type.getNumber();
    }
}
