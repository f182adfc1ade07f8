// Stand-in for the host platform: entity types, read from the metadata shipped with the application.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    /**
     * The operations of an entity: its metadata's "operations" (key to type), one map each, with its
     * name ("operationNames", else the key) per language.
     */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entityName) {
        java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> op : Metadata.map(Metadata.raw(entityName), "operations").entrySet()) {
            java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
            java.util.Map<String, String> name = new java.util.HashMap<>();
            name.put(kd.bos.lang.Lang.get().toString(), Metadata.map(Metadata.raw(entityName), "operationNames").getOrDefault(op.getKey(), op.getKey()));
            item.put("key", op.getKey());
            item.put("type", op.getValue());
            item.put("name", name);
            out.add(item);
        }
        return out;
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }
}
