package kd.tmc.fpm.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * 资金计划对象与 JSON 文本的互转（页面参数、页面缓存、返回父页面的数据）
 */
public class FpmSerializeUtil {

    public static String serialize(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T deserialize(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
