package weblogic.store.internal;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for a transaction of the server's persistent store: the writes made through it take
 * effect together when it commits, and not at all when it is dropped.
 */
public class PersistentStoreTransactionImpl {

    private final PersistentStoreImpl _store;
    private final List<Runnable> _writes = new ArrayList<Runnable>();

    public PersistentStoreTransactionImpl(PersistentStoreImpl store) {
        _store = store;
    }

    public void addWrite(Runnable write) {
        _writes.add(write);
    }

    public void commit() {
        synchronized (_store) {
            for (Runnable w : _writes) {
                w.run();
            }
        }
        _writes.clear();
    }
}
