// Stand-in for the host platform: gives a list its rows: the store's rows of the list's entity that pass its filters, one flat
// row per entry row when the list shows entry columns ("entryentity.id").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private String selectFields;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** The host's part: what the list shows and filters. */
    public void init(String entityName, String selectFields, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = Queries.query(entityName, selectFields, filters.toArray(new QFilter[0]), orderBy, -1);
        List<DynamicObject> page = new ArrayList<>();
        for (int i = start; i < rows.size() && page.size() < limit; i++) {
            page.add(rows.get(i));
        }
        // a base-data field the list shows by its own name comes as the referenced object, as the host's list rows carry it
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        for (DynamicObject row : page) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                Object value = row.get(property.getName());
                kd.bos.dataentity.metadata.IDataEntityProperty field = type.getProperty(property.getName());
                if (field instanceof kd.bos.entity.property.BasedataProp && value != null && !(value instanceof DynamicObject)) {
                    row.set(property.getName(), kd.bos.host.Store.load(((kd.bos.entity.property.BasedataProp) field).getBaseEntityId(), value));
                }
            }
        }
        return new DynamicObjectCollection(rows.getDynamicObjectType(), null, page);
    }
}
