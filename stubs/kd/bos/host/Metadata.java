// Stand-in for the host platform: reads the application's form and entity metadata
// (src/main/resources/metadata/<id>.json) and builds entity types and form descriptions from it.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;

public final class Metadata {
    private static final Map<String, JSONObject> RAW = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    /** The metadata file of a form or entity; an empty description where none ships. */
    public static synchronized JSONObject raw(String id) {
        return RAW.computeIfAbsent(id, key -> {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + key + ".json")) {
                if (in == null) {
                    return new JSONObject();
                }
                byte[] bytes = new byte[in.available()];
                int n = 0;
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                while ((n = in.read(bytes)) > 0) {
                    out.write(bytes, 0, n);
                }
                return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata of " + key, e);
            }
        });
    }

    public static boolean exists(String id) {
        return !raw(id).isEmpty();
    }

    /** The entity a form edits: its own fields, or the entity it names. */
    /** The entity whose rows this entity shares ("rows" or "storedIn" in its metadata), else the entity itself. */
    public static String rowsOf(String entity) {
        String rows = raw(entity).containsKey("rows") ? raw(entity).getString("rows") : raw(entity).getString("storedIn");
        return rows == null ? entity : rows;
    }

    public static String entityOf(String formId) {
        String entity = raw(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    /** A copy of the entity type of its own, for one form: what its plug-ins change on it stays there. */
    public static synchronized MainEntityType freshEntityType(String id) {
        MainEntityType shared = TYPES.remove(id);
        MainEntityType fresh = entityType(id);
        TYPES.remove(id);
        if (shared != null) {
            TYPES.put(id, shared);
        }
        return fresh;
    }

    public static synchronized MainEntityType entityType(String id) {
        MainEntityType cached = TYPES.get(id);
        if (cached != null) {
            return cached;
        }
        JSONObject raw = raw(id);
        MainEntityType type = raw.getBooleanValue("bill") || "bill".equals(raw.getString("kind")) ? new kd.bos.entity.BillEntityType(id) : new MainEntityType(id);
        if ("basedata".equals(raw.getString("kind"))) {
            type = new kd.bos.entity.BasedataEntityType(id);
            ((kd.bos.entity.BasedataEntityType) type).setNameProperty(raw.containsKey("nameProperty") ? raw.getString("nameProperty") : "name");
        }
        TYPES.put(id, type);
        type.setMainOrg(raw.getString("mainOrg"));
        type.setAlias(raw.getString("table"));
        type.setDisplayName(raw.getString("caption"));
        // a member entity of one dimension has the fields of the entity whose rows it keeps ("fieldsOf")
        fill(type, raw.containsKey("fieldsOf") ? raw(raw.getString("fieldsOf")).getJSONObject("fields") : raw.getJSONObject("fields"));
        if (raw.getBooleanValue("stringId") || "text".equals(raw.getString("idType"))) {
            type.registerProperty(new DynamicProperty("id", String.class));
        }
        for (Map.Entry<String, String> caption : map(raw, "captions").entrySet()) {
            Object property = type.getProperty(caption.getKey());
            if (property == null) {
                for (kd.bos.dataentity.metadata.IDataEntityProperty entry : type.getProperties()) {
                    if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(caption.getKey()) != null) {
                        property = ((EntryProp) entry).getItemType().getProperty(caption.getKey());
                    }
                }
            }
            if (property instanceof EntryProp) {
                ((EntryProp) property).getItemType().setDisplayName(caption.getValue());
            }
            if (property instanceof DynamicProperty) {
                ((DynamicProperty) property).setDisplayName(caption.getValue());
            }
        }
        List<String> required = list(raw, "required");
        for (String name : required) {
            String[] path = name.split("\\.");
            DynamicObjectType owner = path.length > 1 ? type.getEntryType(path[0]) : type;
            DynamicProperty property = owner == null ? null : (DynamicProperty) owner.getProperty(path[path.length - 1]);
            if (property == null) {
                property = new DynamicProperty(path[path.length - 1], Object.class);
                owner.registerProperty(property);
            }
            property.setMustInput(true);
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        if (fields == null || !fields.containsKey("id")) {
            type.registerProperty(new DynamicProperty("id", Long.class));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object spec = field.getValue();
            if (spec instanceof JSONObject) {
                EntryType entryType = new EntryType(name);
                entryType.registerProperty(new DynamicProperty("seq", Integer.class));
                fill(entryType, (JSONObject) spec);
                type.registerProperty(new EntryProp(name, entryType));
                continue;
            }
            String text = spec.toString();
            String kind = text.contains(":") ? text.substring(0, text.indexOf(':')) : text;
            String arg = text.contains(":") ? text.substring(text.indexOf(':') + 1) : null;
            switch (kind) {
                case "basedata":
                    type.registerProperty(new BasedataProp(name, arg));
                    break;
                case "org":
                    type.registerProperty(new OrgProp(name, arg == null ? "bos_org" : arg));
                    break;
                case "itemclass":
                    type.registerProperty(new kd.bos.entity.property.ItemClassProp(name, arg));
                    break;
                case "amount":
                    type.registerProperty(new kd.bos.entity.property.AmountProp(name));
                    break;
                case "mainorg":
                    type.registerProperty(new kd.bos.entity.property.MainOrgProp(name, arg));
                    break;
                case "mulbasedata":
                    type.registerProperty(new MulBasedataProp(name, arg));
                    break;
                case "combo":
                    ComboProp combo = new ComboProp(name);
                    if (arg != null) {
                        for (String item : arg.split("\\|")) {
                            String[] pair = item.split("=", 2);
                            combo.getItems().put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
                        }
                    }
                    type.registerProperty(combo);
                    break;
                case "billstatus":
                    kd.bos.entity.property.BillStatusProp status = new kd.bos.entity.property.BillStatusProp(name);
                    for (String item : (arg == null ? "A=暂存|B=已提交|C=已审核" : arg).split("\\|")) {
                        String[] pair = item.split("=", 2);
                        status.getItems().put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
                    }
                    type.registerProperty(status);
                    break;
                case "boolean":
                    type.registerProperty(new FieldProp(name, Boolean.class));
                    break;
                case "decimal":
                    type.registerProperty(new FieldProp(name, BigDecimal.class));
                    break;
                case "date":
                    type.registerProperty(new FieldProp(name, Date.class));
                    break;
                case "long":
                    type.registerProperty(new FieldProp(name, Long.class));
                    break;
                case "int":
                    type.registerProperty(new FieldProp(name, Integer.class));
                    break;
                default:
                    type.registerProperty(new kd.bos.entity.property.TextProp(name));
            }
        }
    }

    public static List<String> list(JSONObject raw, String key) {
        List<String> out = new ArrayList<>();
        if (raw.getJSONArray(key) != null) {
            for (Object o : raw.getJSONArray(key)) {
                out.add(o.toString());
            }
        }
        return out;
    }

    public static Map<String, String> map(JSONObject raw, String key) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONObject o = raw.getJSONObject(key);
        if (o != null) {
            for (Map.Entry<String, Object> e : o.entrySet()) {
                out.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return out;
    }
}
