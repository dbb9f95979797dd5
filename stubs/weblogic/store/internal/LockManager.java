package weblogic.store.internal;

/*
 * Stand-in for the server store's lock manager type: locks on keys held by owners.
 */
public interface LockManager {

    /**
     * Locks key for owner, waiting while another owner holds it.
     */
    void lock(Object owner, Object key);

    void unlock(Object owner, Object key);
}
