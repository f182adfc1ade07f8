// Replacement for the platform's base library: the fields of an entity (header and entries) with
// their display names (metadata "captions", else the field key).
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.host.Metadata;

public class ExpressionFromHelper {
    public static Map<String, LocaleString> getFieldColumn(String entityName, boolean withEntryPrefix, boolean withEntries) {
        Map<String, String> captions = Metadata.map(Metadata.raw(entityName), "captions");
        Map<String, LocaleString> out = new LinkedHashMap<>();
        for (Map.Entry<String, EntityType> entity : EntityMetadataCache.getDataEntityType(entityName).getAllEntities().entrySet()) {
            if (!withEntries && !entity.getKey().equals(entityName)) {
                continue;
            }
            for (IDataEntityProperty property : entity.getValue().getProperties()) {
                String key = withEntryPrefix && !entity.getKey().equals(entityName) ? entity.getKey() + "." + property.getName() : property.getName();
                out.put(key, new LocaleString(captions.getOrDefault(property.getName(), property.getName())));
            }
        }
        return out;
    }
}
