package kd.tmc.fpm.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * 配置对象与存储用 JSON 文本的互转
 */
public class FpmSerializeUtil {

    public static String serialize(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T deserialize(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> deserializeList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
