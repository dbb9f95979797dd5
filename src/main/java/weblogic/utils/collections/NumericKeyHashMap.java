package weblogic.utils.collections;

import java.util.Collection;
import java.util.HashMap;

/*
 * A hash map keyed by long numbers.
 */
public class NumericKeyHashMap {

    /**
     * Keys are boxed to Long. Null values are allowed, so a null from put or remove does not prove
     * the key was absent.
     */
    private final HashMap<Long, Object> _map = new HashMap<Long, Object>();

    /**
     * Maps key to value; returns the value it replaces, or null.
     */
    public Object put(long key, Object value) {
        return _map.put(key, value);
    }

    /**
     * Removes the key; returns the value it had, or null.
     */
    public Object remove(long key) {
        return _map.remove(key);
    }

    /**
     * A view of the values.
     */
    public Collection values() {
        // The view is backed by the map: removing from it removes the mapping.
        return _map.values();
    }
}
