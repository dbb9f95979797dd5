package weblogic.store.xa;

import weblogic.store.PersistentStoreConnection;
import weblogic.store.PersistentStoreException;
import weblogic.store.gxa.GXAResource;

/*
 * Stand-in for the server's persistent store as seen by transactional users: named connections
 * and the store's XA resource.
 */
public interface PersistentStoreXA {

    /**
     * The connection of that name; it keeps its records while the store lives.
     */
    PersistentStoreConnection createConnection(String name) throws PersistentStoreException;

    GXAResource getGXAResource();
}
