package weblogic.store.gxa;

import weblogic.store.PersistentStoreException;

/*
 * Stand-in for the failure of the server store's XA resource.
 */
public class GXAException extends PersistentStoreException {

    private static final long serialVersionUID = 1L;

    public GXAException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
