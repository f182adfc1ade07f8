// Stand-in for the host platform: a query condition, evaluated for real against in-memory data objects.
// Dotted paths go through references and entries (a condition on an entry holds when any row matches).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object... values) {
        return new QFilter(property, cp, values.length == 1 ? values[0] : Arrays.asList(values));
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /** The conditions joined to this one with and/or (with the ones joined to them, when deep). */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> out = new ArrayList<>();
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            out.add(new QFilterNest(filter));
            if (deep) {
                out.addAll(filter.getNests(true));
            }
        }
        return out;
    }

    /** A condition joined to another with and/or. */
    public static class QFilterNest implements Serializable {
        private final QFilter filter;

        QFilterNest(QFilter filter) {
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the data object passes this condition and the ones joined to it, taken left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(DynamicObject row, Collection<QFilter> filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null || property.isEmpty()) {
            return true;
        }
        List<Object> found;
        if (property.matches("-?\\d+")) {
            found = Collections.singletonList(Long.valueOf(property));
        } else {
            found = new ArrayList<>();
            collect(row, property, found);
        }
        switch (cp) {
            case "is null":
                return found.isEmpty() || found.stream().anyMatch(v -> v == null || "".equals(v));
            case "is not null":
                return found.stream().anyMatch(v -> v != null && !"".equals(v));
            case "not in":
            case "!=":
            case "<>":
            case "not like":
                String positive = "not in".equals(cp) ? "in" : "not like".equals(cp) ? "like" : "=";
                if (found.isEmpty()) {
                    // the path joins no row (an empty entry or multi-basedata field): no row to hold for
                    return false;
                }
                if ("=".equals(positive)) {
                    // as the joined rows of a query: a row of an entry or a multi-basedata field that differs is enough
                    return found.stream().anyMatch(v -> !matches(v, positive));
                }
                return found.stream().allMatch(v -> !matches(v, positive));
            default:
                return found.stream().anyMatch(v -> matches(v, cp));
        }
    }

    private boolean matches(Object actual, String op) {
        switch (op) {
            case "=":
                if (value instanceof Collection || value instanceof Object[]) {
                    return matches(actual, "in");
                }
                return Values.same(actual, value);
            case ">":
            case ">=":
            case "<":
            case "<=":
                Integer c = Values.compare(actual, value);
                if (c == null) {
                    return false;
                }
                return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
            case "in":
                for (Object candidate : values()) {
                    if (Values.same(actual, candidate)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "ftlike":
                if (actual == null || value == null) {
                    return false;
                }
                String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(Values.canonical(actual).toString()).matches();
            default:
                throw new IllegalArgumentException("compare operator not supported: " + op);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> out = new ArrayList<>();
            for (long l : (long[]) value) {
                out.add(l);
            }
            return out;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** Every value the dotted path reaches: through references and through every row of an entry. */
    public static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            if (current != null || path.isEmpty()) {
                out.add(current);
            }
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (path.isEmpty()) {
            out.add(obj);
            return;
        }
        if (obj.values().containsKey(path)) {
            out.add(obj.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        Object next = obj.get(head);
        if (next instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) next;
            for (DynamicObject row : rows) {
                // a row of a multi-basedata field stands for the row it references: the path goes on from there
                Object target = row.get("fbasedataid") != null && !rest.startsWith("fbasedataid") ? row.get("fbasedataid") : row;
                if (rest.isEmpty()) {
                    out.add(target);
                } else {
                    collect(target, rest, out);
                }
            }
            return;
        }
        if (next == null && (rest.isEmpty() || "id".equals(rest))
                && obj.getDataEntityType().getProperty(head) instanceof kd.bos.entity.property.BasedataProp) {
            // an unset reference is stored as id 0
            out.add(0L);
            return;
        }
        if (rest.isEmpty()) {
            out.add(next);
        } else if (next instanceof DynamicObject) {
            collect(next, rest, out);
        } else {
            out.add(null);
        }
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("c", cp);
        json.put("v", value);
        List<Object> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(Arrays.asList(nest[0], JSON.parseObject(((QFilter) nest[1]).toSerializedString())));
        }
        json.put("n", list);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), json.get("v"));
        if (json.getJSONArray("n") != null) {
            for (Object o : json.getJSONArray("n")) {
                List<?> nest = (List<?>) o;
                filter.nests.add(new Object[]{nest.get(0), fromSerializedString(JSON.toJSONString(nest.get(1)))});
            }
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
