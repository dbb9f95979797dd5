package weblogic.wsee.persistence;

/*
 * A persistent map could not be opened on, or work with, its store.
 */
public class StoreException extends Exception {

    /**
     * Fixed, so serialized forms stay compatible while the class keeps its shape.
     */
    private static final long serialVersionUID = 1L;

    public StoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
