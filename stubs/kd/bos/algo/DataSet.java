// Stand-in for the host platform: the rows a query or a report data plug-in gives, in memory.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<DynamicObject> {
    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    @Override
    public Iterator<DynamicObject> iterator() {
        return rows.iterator();
    }
}
