package weblogic.store;

/*
 * Stand-in for the server store's checked exception.
 */
public class PersistentStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistentStoreException(String msg) {
        super(msg);
    }

    public PersistentStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
