package weblogic.store;

/*
 * Stand-in for the server store's unchecked exception.
 */
public class PersistentStoreRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PersistentStoreRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
