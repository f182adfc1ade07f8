// Replacement for the platform's base library: the fields of an entity offered in expression and
// field pickers, by field name with their captions.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class ExpressionFromHelper {
    /**
     * The fields of the bill head, and of its entries when includeEntry is set, less the excluded
     * names; onlyHead keeps the head's fields only.
     */
    public static Map<String, LocaleString> getFieldColumn(String entityNumber, boolean onlyHead, boolean includeEntry, String[] excludes) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> excluded = Arrays.asList(excludes);
        Map<String, LocaleString> out = new LinkedHashMap<>();
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type && (onlyHead || !includeEntry)) {
                continue;
            }
            for (IDataEntityProperty field : entity.getFields().values()) {
                if (!excluded.contains(field.getName())) {
                    out.put(field.getName(), field.getDisplayName());
                }
            }
        }
        return out;
    }
}
