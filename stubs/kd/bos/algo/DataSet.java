// Stand-in for the host platform: an in-memory data set of rows (of a store query, of the SQL the
// code gives the database, or of a report data plug-in).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** The rows of a store query, each read by its selected field names. */
    public static DataSet of(List<DynamicObject> objects) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            rows.add(new Row(object.values()));
        }
        return new DataSet(rows);
    }

    public List<Row> getRows() {
        return rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** Whether reading row by row has a row left. */
    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public void close() {
        rows.clear();
    }

    /** A new data set of these rows sorted by the fields (nulls first); this one is left as it is. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Row> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> {
            for (String field : fields) {
                Comparable x = (Comparable) a.get(field);
                Comparable y = (Comparable) b.get(field);
                int cmp = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
                if (cmp != 0) {
                    return cmp;
                }
            }
            return 0;
        });
        return new DataSet(sorted);
    }

    /** A second data set over the rows not read yet; reading it leaves this one where it is. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(cursor, rows.size())));
    }
}
