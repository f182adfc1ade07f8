// Stand-in for the host platform: reads the rows a list shows from the store, under the filters the
// list's plug-ins set; a plug-in may hand a subclass that changes the rows read.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    /** The host's part: the entity and filters of the list about to be read. */
    public void setQuery(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<kd.bos.dataentity.entity.DynamicObject> all = Store.query(entityId, filters);
        for (int i = start; i < all.size() && i - start < limit; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
