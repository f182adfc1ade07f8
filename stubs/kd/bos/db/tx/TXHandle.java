// Stand-in for the host platform: a database transaction. The store is in memory and each write
// lands at once, so a transaction marked for rollback is only reported.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final String name;
    /**
     * Starts marked for rollback, so an unmarked requiresNew(name) handle is reported as rolled
     * back; the platform's handle commits unless markRollback is called.
     */
    private boolean rollback = true;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            System.out.println("  (transaction " + name + " ended marked for rollback)");
        }
    }
}
