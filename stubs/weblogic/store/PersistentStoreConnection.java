package weblogic.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import weblogic.common.CompletionRequest;
import weblogic.store.internal.PersistentStoreImpl;
import weblogic.store.internal.PersistentStoreTransactionImpl;

/*
 * Stand-in for a named connection of the server's persistent store: the records of one user of
 * the store, by handle, kept as serialized bytes. Writes go through a store transaction and
 * show when it commits.
 */
public class PersistentStoreConnection {

    private final PersistentStoreImpl _store;
    private final Map<Long, byte[]> _records = new TreeMap<Long, byte[]>();

    public PersistentStoreConnection(PersistentStoreImpl store) {
        _store = store;
    }

    public PersistentStoreImpl getStore() {
        return _store;
    }

    /**
     * A cursor over the records as they are now, in handle order. No flags are known.
     */
    public Cursor createCursor(int flags) {
        List<PersistentStoreRecord> recs = new ArrayList<PersistentStoreRecord>();
        synchronized (_store) {
            for (Map.Entry<Long, byte[]> e : _records.entrySet()) {
                recs.add(new PersistentStoreRecord(e.getKey(), e.getValue()));
            }
        }
        return new Cursor(recs.iterator());
    }

    /**
     * Reads a committed record into cr; a missing one throws PersistentStoreRuntimeException.
     */
    public void read(PersistentStoreTransactionImpl tx, Long handle, CompletionRequest cr) {
        byte[] data;
        synchronized (_store) {
            data = _records.get(handle);
        }
        if (data == null) {
            throw new PersistentStoreRuntimeException("no record " + handle + " in " + this, null);
        }
        cr.setResult(new PersistentStoreRecord(handle, data));
    }

    /**
     * Writes a new record when tx commits; returns its handle.
     */
    public Long create(PersistentStoreTransactionImpl tx, Object obj) throws PersistentStoreException {
        Long handle = _store.nextHandle();
        update(tx, handle, obj);
        return handle;
    }

    /**
     * Replaces the record's data when tx commits. The object is serialized now.
     */
    public void update(PersistentStoreTransactionImpl tx, final Long handle, Object obj)
        throws PersistentStoreException
    {
        final byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            data = bytes.toByteArray();
        }
        catch (IOException e) {
            throw new PersistentStoreException("cannot write " + obj + ": " + e, e);
        }
        tx.addWrite(new Runnable() {
            public void run() {
                _records.put(handle, data);
            }
        });
    }

    /**
     * Deletes the record when tx commits; a missing one is left as it is.
     */
    public void delete(PersistentStoreTransactionImpl tx, final Long handle) {
        tx.addWrite(new Runnable() {
            public void run() {
                _records.remove(handle);
            }
        });
    }

    /**
     * Walks the records that were there when it was made.
     */
    public static class Cursor {

        private final Iterator<PersistentStoreRecord> _recs;

        Cursor(Iterator<PersistentStoreRecord> recs) {
            _recs = recs;
        }

        /**
         * The next record, or null after the last.
         */
        public PersistentStoreRecord next() {
            return _recs.hasNext() ? _recs.next() : null;
        }
    }
}
