// Stand-in for the host platform: JSON (fastjson) and Java serialization of values.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return JSON.toJSONString(plain(value));
        }
        return JSON.toJSONString(value);
    }

    /** A data entity as a plain map: references as their ids, entries as lists of maps. */
    private static Object plain(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            java.util.List<Object> rows = new java.util.ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                rows.add(row.values().containsKey("fbasedataid") ? row.get("fbasedataid_id") : plain(row));
            }
            return rows;
        }
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, Object> e : ((kd.bos.dataentity.entity.DynamicObject) value).values().entrySet()) {
            Object v = e.getValue();
            map.put(e.getKey(), v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue()
                    : v instanceof kd.bos.dataentity.entity.DynamicObjectCollection ? plain(v) : v);
        }
        return map;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String serializeToBase64(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
