// Stand-in for the host platform: a filter grid bound to an entity; its columns are the entity's
// fields, each with the entry it belongs to.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/**
 * Rebuilds the filter columns from the entity's metadata on each setEntityNumber call, naming
 * fields of entries other than the main entity as entry.field.
 */
public class FilterGrid extends Control {
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<Map<String, Object>> filterColumns = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        beforeF7SelectListeners.clear();
    }

    public void setEntityNumber(String entityNumber) {
        filterColumns.clear();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (EntityType entity : type.getAllEntities().values()) {
            for (String field : entity.getFields().keySet()) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", entity == type ? field : entity.getName() + "." + field);
                column.put("entryEntity", entity.getName());
                filterColumns.add(column);
            }
        }
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }
}
