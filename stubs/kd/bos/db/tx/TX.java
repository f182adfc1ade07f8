// Stand-in for the host platform: opens transactions.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }

    /** A transaction with nothing marked yet: it ends committed unless marked for rollback. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle("requiresNew");
        handle.setRollback(false);
        return handle;
    }
}
