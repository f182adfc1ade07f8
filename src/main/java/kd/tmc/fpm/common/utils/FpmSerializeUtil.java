package kd.tmc.fpm.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 配置对象与存储用 JSON 文本的互转
 */
public class FpmSerializeUtil {

    public static String serialize(Object value) {
        // a map keeps the classes of its values (read back with Map.class they would be plain JSON objects)
        return value instanceof java.util.Map ? JSON.toJSONString(value, SerializerFeature.WriteClassName, SerializerFeature.NotWriteRootClassName) : JSON.toJSONString(value);
    }

    /**
     * The object of the text; no text gives an empty object of a plain class (pages read managers
     * and settings from a cache that is still empty on their first request), and null for maps,
     * collections and types that cannot be made empty.
     */
    public static <T> T deserialize(String json, Class<T> type) {
        // Null or blank text builds an object through the no-argument constructor. A class without
        // an accessible one, or whose constructor throws a checked reflective error, gives null.
        if ((json == null || json.trim().isEmpty()) && !type.isInterface() && !java.util.Map.class.isAssignableFrom(type)
                && !java.util.Collection.class.isAssignableFrom(type) && !type.getName().startsWith("java.")) {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        // Only a map whose text carries an application class marker takes the rebuild path; other
        // maps are parsed plainly below.
        if (json != null && java.util.Map.class.isAssignableFrom(type) && json.contains("\"@type\":\"kd.tmc.fpm.")) {
            // a map whose values were written with their class: the application's own values are made again
            com.alibaba.fastjson.JSONObject map = JSON.parseObject(json);
            for (java.util.Map.Entry<String, Object> entry : map.entrySet()) {
                // Only top-level values are rebuilt; nested objects inside them are left to
                // toJavaObject.
                if (entry.getValue() instanceof com.alibaba.fastjson.JSONObject) {
                    com.alibaba.fastjson.JSONObject value = (com.alibaba.fastjson.JSONObject) entry.getValue();
                    String name = value.getString("@type");
                    if (name != null && name.startsWith("kd.tmc.fpm.")) {
                        // The @type key is removed first so it is not bound as a property of the
                        // rebuilt object.
                        value.remove("@type");
                        try {
                            entry.setValue(value.toJavaObject(Class.forName(name)));
                        } catch (ClassNotFoundException e) {
                            // A recorded class that no longer loads fails the whole read instead
                            // of leaving a raw JSON object in the map.
                            throw new IllegalArgumentException(name, e);
                        }
                    }
                }
            }
            return type.cast(map);
        }
        // Blank text for maps, collections and java.* types also reaches this parse.
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> deserializeList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
