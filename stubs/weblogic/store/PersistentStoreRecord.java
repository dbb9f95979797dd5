package weblogic.store;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/*
 * Stand-in for a record of the server's persistent store: its handle and its serialized data.
 */
public class PersistentStoreRecord {

    private final Long _handle;
    private final byte[] _data;

    PersistentStoreRecord(Long handle, byte[] data) {
        _handle = handle;
        _data = data;
    }

    public Long getHandle() {
        return _handle;
    }

    /**
     * A fresh copy of the stored object.
     */
    public Object getData() throws PersistentStoreException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(_data))) {
            return in.readObject();
        }
        catch (Exception e) {
            throw new PersistentStoreException("cannot read record " + _handle + ": " + e, e);
        }
    }
}
