// Stand-in for the host platform: runs a select over the in-memory store and returns flat rows whose
// property names are the selected field strings (or their aliases); a selected entry or multi-basedata
// field gives one row per entry row or value.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Queries {
    private Queries() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Map<String, String> selects = parseSelect(selectFields);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String entry = null;
        for (String expr : selects.values()) {
            String head = expr.contains(".") ? expr.substring(0, expr.indexOf('.')) : expr;
            if (type.getProperty(head) instanceof EntryProp || type.getProperty(head) instanceof kd.bos.entity.property.MulBasedataProp) {
                entry = head;
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String alias : selects.keySet()) {
            rowType.registerProperty(new DynamicProperty(alias, Object.class));
        }
        List<QFilter> filterList = filters == null ? new ArrayList<>() : Arrays.asList(filters);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject source : Store.all(entity)) {
            for (DynamicObject joined : join(source, entry)) {
                if (QFilter.testAll(joined, filterList)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (Map.Entry<String, String> select : selects.entrySet()) {
                        row.set(select.getKey(), flat(joined, select.getValue()));
                    }
                    rows.add(row);
                }
            }
        }
        sort(rows, orderBy);
        // A negative top keeps every row, and a top of 0 gives an empty result.
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return new DynamicObjectCollection(rowType, null, rows);
    }

    /** The object once per row of the entry (the object itself when the entry is empty or not named). */
    private static List<DynamicObject> join(DynamicObject source, String entry) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectCollection rows = entry == null ? null : source.getDynamicObjectCollection(entry);
        if (rows == null || rows.isEmpty()) {
            out.add(source);
            return out;
        }
        for (DynamicObject row : rows) {
            DynamicObject joined = new DynamicObject(source.getDataEntityType());
            // The copy shares the parent's field values; only the entry is replaced by a
            // collection that holds this single row.
            joined.values().putAll(source.values());
            DynamicObjectCollection single = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            single.add(row);
            joined.values().put(entry, single);
            out.add(joined);
        }
        return out;
    }

    private static Object flat(DynamicObject source, String path) {
        List<Object> found = new ArrayList<>();
        QFilter.collect(source, path, found);
        Object value = found.isEmpty() ? null : found.get(0);
        if (value == null && path.endsWith(".id") && path.indexOf('.') == path.length() - 3
                && source.getDataEntityType().getProperty(path.substring(0, path.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
            // an empty reference reads as id 0, as the platform's queries give it
            return 0L;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static Map<String, String> parseSelect(String selectFields) {
        Map<String, String> out = new LinkedHashMap<>();
        if (selectFields == null) {
            return out;
        }
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                out.put(words[words.length - 1], words[0]);
            } else if (words.length == 2) {
                out.put(words[1], words[0]);
            } else {
                out.put(words[0], words[0]);
            }
        }
        return out;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> {
                Integer c = Values.compare(flat(a, words[0]), flat(b, words[0]));
                return c == null ? (flat(a, words[0]) == null ? -1 : 1) : c;
            };
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }
}
