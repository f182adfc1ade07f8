// Stand-in for the host platform: the database entry point; ids come from the in-memory store.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    /** Runs the SQL unchanged on the store's rows (their tables as the metadata names them). */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return kd.bos.host.SqlTables.query(sql);
    }

    /** Runs the update once per parameter row on the store's rows; the rows each run changed. */
    public static int[] executeBatch(DBRoute route, String sql, java.util.List<Object[]> params) {
        return kd.bos.host.SqlTables.update(sql, params);
    }

    /** Runs the SQL unchanged on the store's rows and hands its result set to the handler. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return kd.bos.host.SqlTables.query(sql, handler);
    }
}
