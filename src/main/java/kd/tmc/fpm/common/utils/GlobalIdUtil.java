/*
 * Turns the long from DB.genGlobalLongId into decimal text, for ids that are typed as String.
 */
package kd.tmc.fpm.common.utils;

import kd.bos.db.DB;

/**
 * 全局唯一的标识
 */
public class GlobalIdUtil {

    /**
     * 新的全局唯一标识的文本形式
     */
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
