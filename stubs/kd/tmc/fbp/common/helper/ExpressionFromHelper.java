// Replacement for the platform's base library: the fields of an entity offered in expression and
// field pickers, and the condition an expression form returned taken into the form that opened it.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Metadata;

public class ExpressionFromHelper {
    /**
     * The fields of the bill head, and of its entries when withEntries is set (an entry's fields as
     * "entry.field" when withEntryPrefix is set), with their captions ("captions", else the key).
     */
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

    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String descField, String saveField, AbstractFormPlugin plugin) {
        Object returnData = evt.getReturnData();
        if (returnData == null || returnData.toString().trim().isEmpty()) {
            return;
        }
        String json = returnData.toString();
        JSONObject condition = JSON.parseObject(json);
        String description = condition.getString("exprDesc");
        plugin.getModel().setValue(saveField, json);
        plugin.getModel().setValue(descField, description == null ? condition.getString("expression") : description);
    }
}
