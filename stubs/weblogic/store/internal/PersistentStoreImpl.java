package weblogic.store.internal;

import java.util.HashMap;
import java.util.Map;

import weblogic.store.PersistentStoreConnection;
import weblogic.store.gxa.GXAResource;
import weblogic.store.xa.PersistentStoreXA;

/*
 * Stand-in for the server's persistent store: an in-memory store of named connections, with one
 * XA resource. A connection opened again by name has the records written before.
 */
public class PersistentStoreImpl implements PersistentStoreXA {

    private final Map<String, PersistentStoreConnection> _connections =
        new HashMap<String, PersistentStoreConnection>();
    private final GXAResource _gxaResource = new GXAResource();
    private long _nextHandle = 1L;

    public synchronized PersistentStoreConnection createConnection(String name) {
        PersistentStoreConnection c = _connections.get(name);
        if (c == null) {
            c = new PersistentStoreConnection(this);
            _connections.put(name, c);
        }
        return c;
    }

    public GXAResource getGXAResource() {
        return _gxaResource;
    }

    public synchronized Long nextHandle() {
        return _nextHandle++;
    }
}
