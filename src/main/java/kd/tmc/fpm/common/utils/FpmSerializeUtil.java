package kd.tmc.fpm.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * 配置对象与存储用 JSON 文本的互转
 */
public class FpmSerializeUtil {

    public static String serialize(Object value) {
        // a map of sets (the marked columns of a sheet and the like) keeps its sets when read back
        if (value instanceof java.util.Map && ((java.util.Map<?, ?>) value).values().stream().anyMatch(v -> v instanceof java.util.Set)) {
            return JSON.toJSONString(value, com.alibaba.fastjson.serializer.SerializerFeature.WriteClassName);
        }
        return JSON.toJSONString(value);
    }

    /**
     * The object of the text; no text gives an empty object of a plain class (pages read managers
     * and settings from a cache that is still empty on their first request), and null for maps,
     * collections and types that cannot be made empty.
     */
    public static <T> T deserialize(String json, Class<T> type) {
        if ((json == null || json.trim().isEmpty()) && !type.isInterface() && !java.util.Map.class.isAssignableFrom(type)
                && !java.util.Collection.class.isAssignableFrom(type) && !type.getName().startsWith("java.")) {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> deserializeList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
