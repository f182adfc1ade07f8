// Stand-in for the host platform: the one in-memory store of entity rows. It is loaded from a JSON
// data file ({"entity": [rows...], "_context": {...}}) and written back to it. Rows keep references
// as ids and entries as lists of rows; loading turns them into data objects of the entity's type.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final int REFERENCE_DEPTH = 3;
    private static final Map<String, List<Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Object> CONTEXT = new LinkedHashMap<>();
    private static Map<String, DynamicObject> loaded;
    /**
     * New ids come from this single counter, which starts at 100000 and is raised past every
     * numeric id found on load, including ids in entry rows.
     */
    private static long nextId = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        CONTEXT.clear();
        nextId = 100000L;
    }

    public static synchronized void loadJson(String json) {
        clear();
        JSONObject data = JSON.parseObject(json);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if ("_context".equals(e.getKey())) {
                CONTEXT.putAll((Map<String, Object>) e.getValue());
                continue;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : (Collection<?>) e.getValue()) {
                rows.add((Map<String, Object>) row);
                bumpIds(row);
            }
            TABLES.put(e.getKey(), rows);
        }
    }

    private static void bumpIds(Object row) {
        if (row instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet()) {
                if ("id".equals(e.getKey()) && e.getValue() instanceof Number) {
                    nextId = Math.max(nextId, ((Number) e.getValue()).longValue() + 1);
                } else if (e.getValue() instanceof Collection) {
                    for (Object child : (Collection<?>) e.getValue()) {
                        bumpIds(child);
                    }
                }
            }
        }
    }

    public static void loadFile(Path file) throws IOException {
        loadJson(Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "{}");
    }

    public static synchronized String toJson() {
        Map<String, Object> data = new LinkedHashMap<>();
        if (!CONTEXT.isEmpty()) {
            data.put("_context", CONTEXT);
        }
        data.putAll(TABLES);
        return JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static void saveFile(Path file) throws IOException {
        Files.write(file, toJson().getBytes(StandardCharsets.UTF_8));
    }

    /** The entities the store holds rows of. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static Map<String, Object> context() {
        return CONTEXT;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        // the rows of one load share one object for each referenced record, as the platform's loads do
        boolean outer = loaded == null;
        loaded = outer ? new java.util.HashMap<>() : loaded;
        try {
            for (Map<String, Object> row : rows(entity)) {
                out.add(materialize(type, row, 0));
            }
        } finally {
            loaded = outer ? null : loaded;
        }
        return out;
    }

    public static List<DynamicObject> query(String entity, Collection<QFilter> filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : all(entity)) {
            if (QFilter.testAll(row, filters)) {
                out.add(row);
            }
        }
        return out;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> row = find(entity, pk);
        return row == null ? null : materialize(EntityMetadataCache.getDataEntityType(entity), row, 0);
    }

    /** The referenced row, or an object that holds only the id where the store has none. */
    public static DynamicObject reference(String entity, Object pk) {
        return reference(entity, pk, 0);
    }

    private static DynamicObject reference(String entity, Object pk, int depth) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> row = find(entity, pk);
        if (row == null) {
            DynamicObject stub = new DynamicObject(type);
            stub.set("id", Values.pk(pk));
            return stub;
        }
        String key = entity + "#" + Values.pk(pk) + "#" + depth;
        if (loaded != null && !loaded.containsKey(key)) {
            loaded.put(key, materialize(type, row, depth));
        }
        if (loaded != null) {
            return loaded.get(key);
        }
        return materialize(type, row, depth);
    }

    /** The rows of the entity: those of the table it shares that match its metadata's "rowsWhere" (a member entity of one dimension). */
    private static List<Map<String, Object>> rows(String entity) {
        Map<String, String> where = Metadata.map(Metadata.raw(entity), "rowsWhere");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : TABLES.getOrDefault(Metadata.rowsOf(entity), new ArrayList<>())) {
            if (where.entrySet().stream().allMatch(e -> e.getValue().equals(String.valueOf(row.get(e.getKey()))))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, Object> find(String entity, Object pk) {
        for (Map<String, Object> row : rows(entity)) {
            if (Values.same(row.get("id"), pk)) {
                return row;
            }
        }
        return null;
    }

    private static DynamicObject materialize(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            IDataEntityProperty property = type.getProperty(name);
            if (property instanceof kd.bos.entity.property.ItemClassProp) {
                // the type field first: the row's fields come in no fixed order
                String typeField = ((kd.bos.entity.property.ItemClassProp) property).getTypeField();
                obj.set(typeField, row.get(typeField));
                obj.set(name, value);
            } else if (property instanceof BasedataProp) {
                // A stored reference of null or 0 reads as an empty field.
                if (value == null || Values.same(value, 0L)) {
                    obj.set(name, null);
                } else if (depth >= REFERENCE_DEPTH) {
                    DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()));
                    stub.set("id", Values.pk(value));
                    obj.set(name, stub);
                } else {
                    obj.set(name, reference(((BasedataProp) property).getBaseEntityId(), value, depth + 1));
                }
            } else if (property instanceof MulBasedataProp) {
                MulBasedataProp mul = (MulBasedataProp) property;
                DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(mul.getDynamicCollectionItemPropertyType(), obj);
                for (Object id : (Collection<?>) value) {
                    DynamicObject item = new DynamicObject(mul.getDynamicCollectionItemPropertyType());
                    item.set("fbasedataid", depth >= REFERENCE_DEPTH ? null : reference(mul.getBaseEntityId(), id, depth + 1));
                    item.set("fbasedataid_id", Values.pk(id));
                    rows.add(item);
                }
                obj.set(name, rows);
            } else if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
                for (Object child : (Collection<?>) value) {
                    rows.add(materialize(itemType, (Map<String, Object>) child, depth));
                }
                obj.set(name, rows);
            } else if ("id".equals(name) && value != null) {
                obj.set(name, property != null && property.getPropertyType() == String.class ? value : Values.pk(value));
            } else if (value instanceof Collection) {
                obj.set(name, new ArrayList<>((Collection<?>) value));
            } else {
                // A whole number in a field the type does not declare is turned from Integer into
                // Long, the form JSON parsing gives for small numbers.
                obj.set(name, value instanceof Integer && property == null ? Long.valueOf((Integer) value) : value);
            }
        }
        return obj;
    }

    /** Writes the object (new ones get ids, their entry rows too) and returns its id. */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        Map<String, Object> row = dematerialize(obj);
        List<Map<String, Object>> rows = TABLES.computeIfAbsent(Metadata.rowsOf(entity), k -> new ArrayList<>());
        for (int i = 0; i < rows.size(); i++) {
            if (Values.same(rows.get(i).get("id"), row.get("id"))) {
                // Saving merges the object's fields over the stored row, so stored fields that the
                // object lacks keep their old values.
                Map<String, Object> merged = new LinkedHashMap<>(rows.get(i));
                merged.putAll(row);
                rows.set(i, merged);
                return row.get("id");
            }
        }
        rows.add(row);
        return row.get("id");
    }

    /** The stored rows of the entity themselves (for SQL that writes to them). */
    static synchronized List<Map<String, Object>> rawRows(String entity) {
        return TABLES.getOrDefault(Metadata.rowsOf(entity), new ArrayList<>());
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Iterator<Map<String, Object>> it = TABLES.getOrDefault(Metadata.rowsOf(entity), new ArrayList<>()).iterator();
        while (it.hasNext()) {
            if (Values.same(it.next().get("id"), pk)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> dematerialize(DynamicObject obj) {
        // An object whose id is null or 0 gets the next counter value, for example 100000 in an
        // empty store, before it is written.
        if (obj.getPkValue() == null || Values.same(obj.getPkValue(), 0L)) {
            obj.set("id", newId());
        }
        Map<String, Object> row = new LinkedHashMap<>();
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            // A field such as customer_id is skipped when customer itself is present, because the
            // reference's id is already stored under customer.
            if (name.endsWith("_id") && obj.values().containsKey(name.substring(0, name.length() - 3))) {
                continue;
            }
            IDataEntityProperty property = type.getProperty(name);
            if (value instanceof DynamicObject) {
                row.put(name, ((DynamicObject) value).getPkValue());
            } else if (property instanceof MulBasedataProp && value instanceof DynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    Object ref = item.get("fbasedataid");
                    ids.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : item.get("fbasedataid_id"));
                }
                row.put(name, ids);
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> children = new ArrayList<>();
                int seq = 1;
                for (DynamicObject child : (DynamicObjectCollection) value) {
                    if (child.getDataEntityType().getProperty("seq") != null) {
                        // Entry rows are renumbered 1, 2, 3 in their current order, so the stored
                        // seq always follows the collection's order.
                        child.set("seq", seq++);
                    }
                    children.add(dematerialize(child));
                }
                row.put(name, children);
            } else if (value instanceof Date) {
                // Dates are stored as text through Values.formatDate, so they come back on the
                // next load in that text form.
                row.put(name, Values.formatDate((Date) value));
            } else if (value instanceof kd.bos.dataentity.entity.LocaleString) {
                // a multi-language text is stored as the text of the locale the store runs in
                row.put(name, value.toString());
            } else if (value instanceof BigDecimal || value instanceof Number || value instanceof Boolean
                    || value instanceof String || value == null || value instanceof Collection || value instanceof Map) {
                row.put(name, value);
            } else {
                row.put(name, value.toString());
            }
        }
        return row;
    }


    /** The table an entity's rows are kept in: its own, or the one its metadata names ("storedIn"). */
    private static String table(String entity) {
        String storedIn = Metadata.raw(entity).getString("storedIn");
        return storedIn == null ? entity : storedIn;
    }
}
