package weblogic.wsee.persistence;

import com.oracle.state.provider.common.CommonStateManager;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.store.PersistentStoreException;
import weblogic.store.xa.PersistentStoreXA;

/*
 * Base of the maps whose values live in a persistent store, on one named connection of it.
 * Committed changes are told to the listeners of its ListenerSupport.
 */
public abstract class WLSStoreValuesMap<K extends Serializable, V extends Storable>
    extends CommonStateManager<K> implements Map<K,V>
{
    protected final PersistentStoreXA _store;
    protected final String _connectionName;
    /**
     * One per map, shared by every thread that fires or defers events on it.
     */
    private final ListenerSupport<K,V> _listenerSupport = new ListenerSupport<K,V>();

    protected WLSStoreValuesMap(PersistentStoreXA store, String connectionName) {
        _store = store;
        _connectionName = connectionName;
    }

    public String getName() {
        return _connectionName;
    }

    /**
     * Deletes what the map keeps in the store.
     */
    public abstract void delete() throws PersistentStoreException;

    public ListenerSupport<K,V> getListenerSupport() {
        return _listenerSupport;
    }

    /**
     * Runs work with the key locked. The changes made under the lock are kept when work returns
     * and dropped when it throws; the exception is passed on.
     */
    public <T> T runLocked(K key, LockOptions options, Callable<T> work) throws Exception {
        // Locked before the try, so a failed lockKey never leads to unlockKey.
        lockKey(key, options);
        boolean done = false;
        try {
            T result = work.call();
            // Set only after work returns normally; a throw leaves it false, so the changes are
            // dropped.
            done = true;
            return result;
        }
        finally {
            // Runs on both return and throw; done tells unlockKey whether to keep the changes.
            unlockKey(key, done);
        }
    }

    /**
     * Told of each committed change: the new value, or null when the key was removed.
     */
    public interface ChangeListener<K, V> {
        void changed(K key, V value);
    }

    /**
     * The listeners of a map. A thread can hold its events back and deliver them later.
     */
    public static class ListenerSupport<K, V> {

        /**
         * Copy-on-write, so listeners can be added while deliver iterates. A listener added during
         * a delivery misses that event.
         */
        private final List<ChangeListener<K,V>> _listeners =
            new CopyOnWriteArrayList<ChangeListener<K,V>>();
        /**
         * Per thread: deferring on one thread leaves other threads' events delivered at once.
         */
        private final ThreadLocal<Boolean> _defer = new ThreadLocal<Boolean>();
        private final ThreadLocal<List<Map.Entry<K,V>>> _held =
            new ThreadLocal<List<Map.Entry<K,V>>>();

        public void addListener(ChangeListener<K,V> listener) {
            _listeners.add(listener);
        }

        /**
         * While set, events fired on this thread are held until deliverDeferredEvents.
         */
        public void setDeferDelivery(boolean defer) {
            // Setting it false does not deliver what is held; deliverDeferredEvents does that.
            _defer.set(defer);
        }

        public void deliverDeferredEvents() {
            List<Map.Entry<K,V>> held = _held.get();
            // Cleared before delivering, so a change fired by a listener starts a fresh list
            // instead of altering this one.
            _held.remove();
            if (held != null) {
                for (Map.Entry<K,V> e : held) {
                    deliver(e);
                }
            }
        }

        public void fireChange(K key, V value) {
            // Immutable, so a held event keeps the key and value it had when fired. A null value
            // means removal.
            Map.Entry<K,V> e = new AbstractMap.SimpleImmutableEntry<K,V>(key, value);
            // A flag never set on this thread is null and counts as not deferring.
            if (Boolean.TRUE.equals(_defer.get())) {
                if (_held.get() == null) {
                    _held.set(new ArrayList<Map.Entry<K,V>>());
                }
                _held.get().add(e);
            }
            else {
                deliver(e);
            }
        }

        private void deliver(Map.Entry<K,V> e) {
            for (ChangeListener<K,V> l : _listeners) {
                // An exception from a listener skips the listeners after it and any held events
                // not yet delivered.
                l.changed(e.getKey(), e.getValue());
            }
        }
    }
}
