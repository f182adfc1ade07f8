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
}
