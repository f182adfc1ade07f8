// Stand-in for the host platform: entity types, read from the metadata shipped with the application.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }

    /** The operations of an entity as its metadata lists them: key and name per language. */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entityName) {
        java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> operation : Metadata.map(Metadata.raw(entityName), "operations").entrySet()) {
            java.util.Map<String, Object> op = new java.util.HashMap<>();
            java.util.Map<String, String> name = new java.util.HashMap<>();
            name.put(kd.bos.lang.Lang.get().toString(), operation.getKey());
            op.put("key", operation.getKey());
            op.put("name", name);
            out.add(op);
        }
        return out;
    }
}
