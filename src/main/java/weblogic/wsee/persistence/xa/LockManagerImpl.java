package weblogic.wsee.persistence.xa;

import java.util.HashMap;
import java.util.Map;

import weblogic.store.internal.LockManager;

/*
 * The key locks of one map. A key has one owner at a time (a transaction, or a store
 * transaction for a single read); the owner may lock it again and holds it until it has
 * unlocked as often as it locked. Other owners wait.
 */
public class LockManagerImpl implements LockManager {

    private final String _name;
    private final Map<Object, Held> _held = new HashMap<Object, Held>();

    public LockManagerImpl(String name) {
        _name = name;
    }

    public synchronized void lock(Object owner, Object key) {
        Held h;
        // Loops because notifyAll wakes every waiter: only one can take a freed key, and the
        // others wait again.
        while ((h = _held.get(key)) != null && h._owner != owner) {
            try {
                // Releases this manager's monitor while waiting; unlock's notifyAll wakes it.
                wait();
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag before failing; nothing has been locked or counted.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(_name + ": interrupted waiting for key '" + key + "'", e);
            }
        }
        if (h == null) {
            h = new Held(owner);
            _held.put(key, h);
        }
        // A repeat lock by the same owner only counts up. Owners compare by identity, keys by
        // equals.
        h._count++;
    }

    /**
     * Undoes one lock of the owner; an owner that does not hold the key changes nothing.
     */
    public synchronized void unlock(Object owner, Object key) {
        Held h = _held.get(key);
        // Only the release of the last count frees the key and wakes the waiters.
        if (h != null && h._owner == owner && --h._count == 0) {
            _held.remove(key);
            notifyAll();
        }
    }

    private static final class Held {
        final Object _owner;
        int _count;

        Held(Object owner) {
            _owner = owner;
        }
    }
}
