package weblogic.wsee.persistence.xa;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.Xid;

import weblogic.common.CompletionRequest;
import weblogic.store.PersistentStoreConnection;
import weblogic.store.PersistentStoreException;
import weblogic.store.PersistentStoreRecord;
import weblogic.store.PersistentStoreRuntimeException;
import weblogic.store.gxa.GXAException;
import weblogic.store.gxa.GXAOperation;
import weblogic.store.gxa.GXATransaction;
import weblogic.store.internal.PersistentStoreTransactionImpl;
import weblogic.wsee.persistence.Storable;

/*
 * One operation of a LocalWLSStoreValuesMapXA in a GXATransaction, and the entry under which the
 * map keeps a committed value. Types: 2 put, 3 remove, 5 get-for-update (only locks the key),
 * 4 the prepare record that heads the chain of a transaction's operations in the store; the
 * operations of one transaction on one map share the sequence number of the first of them.
 *
 * Prepare writes the operation (and, for the first, the prepare record) to the store, in place of
 * the record of the transaction's earlier update of the same key. Commit writes a put's value as
 * a plain record or deletes a removed one, updates the map's handles, releases the key lock and
 * fires a change event; rollback releases the lock. Both drop the records that prepare wrote.
 */
final class TxEntry<K extends Serializable, V extends Storable>
    implements GXAOperation, Serializable
{
    private static final long serialVersionUID = 1L;

    private final int _type;
    private final K _key;
    private final V _value;
    /**
     * Not final: added replaces it with the first operation's number, so one transaction's records
     * on a map share it.
     */
    private long _seqNo;
    private Xid _gxid;
    // the operation's own record once prepared or recovered; the value record once committed
    private Long _valueHandle;
    /**
     * The prepare record's handle; set only on the head operation.
     */
    private Long _prepareHandle;
    private TxEntry<K,V> _next;

    /**
     * Transient: after deserialization, setPMap must supply the map before getValue, prepare,
     * commit or rollback.
     */
    private transient LocalWLSStoreValuesMapXA<K,V> _map;
    /**
     * Set by added and not serialized, so an entry read back has no head flag and no earlier
     * update.
     */
    private transient boolean _head;
    private transient TxEntry<K,V> _prevUpdate;

    TxEntry(LocalWLSStoreValuesMapXA<K,V> map, int type, K key, Storable value) {
        _map = map;
        _type = type;
        _key = key;
        // Unchecked: any Storable is accepted here, and the caller must match it to V.
        _value = (V) value;
        // Takes a fresh number; added overrides it unless this is the transaction's first
        // operation on the map.
        _seqNo = map.nextSequenceNo();
    }

    /**
     * A committed value read back from the store; the value is read from its record when asked
     * for.
     */
    TxEntry(LocalWLSStoreValuesMapXA<K,V> map, int type, Serializable key, Long valueHandle) {
        // No sequence number is taken, so _seqNo stays 0.
        _map = map;
        _type = type;
        _key = (K) key;
        _value = null;
        _valueHandle = valueHandle;
    }

    K getKey() {
        return _key;
    }

    V getValue() {
        // Answers from memory when the value is held, nothing is stored, or the type carries no
        // value. Only types 1 and 2 read their record.
        if (_value != null || _valueHandle == null || (_type != 1 && _type != 2)) {
            return _value;
        }
        PersistentStoreConnection conn = _map.getStoreConnection();
        CompletionRequest cr = new CompletionRequest();
        try {
            // A store transaction of its own is made for this single read.
            conn.read(new PersistentStoreTransactionImpl(conn.getStore()), _valueHandle, cr);
            return (V) ((PersistentStoreRecord) cr.getResult()).getData();
        }
        catch (PersistentStoreRuntimeException e) {
            // deleted meanwhile
            return null;
        }
        catch (Throwable t) {
            // Other failures are passed on unchecked, wrapped with their text.
            throw new PersistentStoreRuntimeException(t.toString(), t);
        }
    }

    int getType() {
        return _type;
    }

    long getSeqNo() {
        return _seqNo;
    }

    Long getValueHandle() {
        return _valueHandle;
    }

    void setValueHandle(Long handle) {
        _valueHandle = handle;
    }

    TxEntry<K,V> getNext() {
        return _next;
    }

    void setNext(TxEntry<K,V> next) {
        _next = next;
    }

    public Xid getGXid() {
        return _gxid;
    }

    void setGXid(Xid gxid) {
        _gxid = gxid;
    }

    void setPMap(LocalWLSStoreValuesMapXA<K,V> map) {
        _map = map;
    }

    boolean isRemoved() {
        return _type == 3;
    }

    /**
     * The put or remove of the same key that the transaction made before this operation, or null.
     */
    TxEntry<K,V> getPrevUpdateEntry() {
        return _prevUpdate;
    }

    private boolean isUpdate() {
        return _type == 2 || _type == 3;
    }

    /**
     * Called as the operation joins tx; only the operations before this one are scanned.
     */
    public void added(GXATransaction tx) {
        TxEntry<K,V> first = null;
        for (Object op : tx.getOperations()) {
            if (op == this) {
                break;
            }
            // Counts only this same map's operations, compared by identity.
            if (op instanceof TxEntry && ((TxEntry) op)._map == _map) {
                TxEntry<K,V> e = (TxEntry<K,V>) op;
                if (first == null) {
                    first = e;
                }
                // Later matches overwrite earlier ones, leaving the last earlier put or remove of
                // the key. Get-for-update entries are never taken.
                if (e.isUpdate() && e._key.equals(_key)) {
                    _prevUpdate = e;
                }
            }
        }
        // The transaction's first operation on this map heads the chain and writes the prepare
        // record.
        _head = (first == null);
        if (first != null) {
            // Example: operations numbered 7, 8 and 9 on one map all end up as 7.
            _seqNo = first._seqNo;
        }
    }

    public void prepare(GXATransaction tx) throws GXAException {
        // Set before writing, because the records serialize _gxid.
        _gxid = tx.getXid();
        PersistentStoreConnection conn = _map.getStoreConnection();
        PersistentStoreTransactionImpl ptx = new PersistentStoreTransactionImpl(conn.getStore());
        try {
            if (_head) {
                // The type 4 record carries the shared sequence number and xid, and no value.
                TxEntry<K,V> rec = new TxEntry<K,V>(_map, 4, _key, (Storable) null);
                rec._seqNo = _seqNo;
                rec._gxid = _gxid;
                _prepareHandle = conn.create(ptx, rec);
            }
            // Get-for-update (5) writes no record; it only holds the key lock.
            if (_type != 5) {
                // Serializes this entry, including _seqNo, _gxid and _next.
                _valueHandle = conn.create(ptx, this);
                // Recovery applies every operation record it reads back, in no set order, so only
                // the transaction's last update of a key keeps one: this replaces the earlier's.
                if (_prevUpdate != null && _prevUpdate._valueHandle != null) {
                    conn.delete(ptx, _prevUpdate._valueHandle);
                    _prevUpdate._valueHandle = null;
                }
            }
        }
        catch (PersistentStoreException e) {
            // On a store failure ptx is never committed, so none of prepare's writes land.
            throw new GXAException(e.toString(), e);
        }
        // All of prepare's writes land together in this one store commit.
        ptx.commit();
    }

    public void commit(GXATransaction tx) {
        boolean changed = false;
        PersistentStoreConnection conn = _map.getStoreConnection();
        PersistentStoreTransactionImpl ptx = new PersistentStoreTransactionImpl(conn.getStore());
        // Holds the map's monitor, so two commits never interleave the handles lookup and update.
        synchronized (_map) {
            Map<K,TxEntry<K,V>> handles = _map.getHandlesMap();
            // Read before anything changes: the committed entry for the key, or null.
            TxEntry<K,V> old = handles.get(_key);
            // Drops the records written at prepare; the committed value is written afresh below.
            dropRecords(conn, ptx);
            // Cleared so that from here on the handle names only the value record.
            _valueHandle = null;
            try {
                if (_type == 2) {
                    if (old != null && old._valueHandle != null) {
                        // An existing value record is updated in place, so a key keeps one record.
                        _valueHandle = old._valueHandle;
                        conn.update(ptx, _valueHandle, _value);
                    }
                    else {
                        _valueHandle = conn.create(ptx, _value);
                    }
                    // This entry becomes the committed one, with _valueHandle naming its value
                    // record.
                    handles.put(_key, this);
                    changed = true;
                }
                else if (_type == 3 && old != null) {
                    if (old._valueHandle != null) {
                        conn.delete(ptx, old._valueHandle);
                    }
                    handles.remove(_key);
                    changed = true;
                }
            }
            catch (PersistentStoreException e) {
                // Passed on unchecked, because commit declares no checked exception.
                throw new PersistentStoreRuntimeException(e.toString(), e);
            }
            ptx.commit();
        }
        // Released only after the store commit and outside the map's monitor.
        _map.releaseLock("commit", tx, _key);
        if (changed) {
            // Fired after unlocking; listeners get the new value, or null for a remove.
            _map.getListenerSupport().fireChange(_key, _type == 2 ? _value : null);
        }
    }

    public void rollback(GXATransaction tx) {
        PersistentStoreConnection conn = _map.getStoreConnection();
        PersistentStoreTransactionImpl ptx = new PersistentStoreTransactionImpl(conn.getStore());
        // Deletes only the records this entry wrote; committed values are untouched.
        dropRecords(conn, ptx);
        ptx.commit();
        _map.releaseLock("rollback", tx, _key);
    }

    private void dropRecords(PersistentStoreConnection conn, PersistentStoreTransactionImpl ptx) {
        // A handle is non-null only while its record exists; an update replaced by a later one has
        // null here.
        if (_valueHandle != null) {
            conn.delete(ptx, _valueHandle);
        }
        if (_prepareHandle != null) {
            conn.delete(ptx, _prepareHandle);
        }
    }

    /**
     * The last put or remove of key in map by tx, or null.
     */
    static <K extends Serializable, V extends Storable> TxEntry<K,V> getPendingTxEntryFromTx(
            K key, LocalWLSStoreValuesMapXA<K,V> map, GXATransaction tx) {
        // "Last" means by position in tx's operation list.
        return pendingUpdates(map, tx).get(key);
    }

    /**
     * The size of map as tx sees it.
     */
    static <K extends Serializable, V extends Storable> int localizeSize(
            LocalWLSStoreValuesMapXA<K,V> map, GXATransaction tx) {
        // Copied, so the map's own key set is not changed.
        Set<K> keys = new HashSet<K>(map.getHandlesMap().keySet());
        localizeKeySet(map, tx, keys);
        return keys.size();
    }

    /**
     * Turns the committed keys of map into those that tx sees.
     */
    static <K extends Serializable, V extends Storable> void localizeKeySet(
            LocalWLSStoreValuesMapXA<K,V> map, GXATransaction tx, Set<K> keys) {
        for (TxEntry<K,V> e : pendingUpdates(map, tx).values()) {
            // A put adds the key; a remove drops it, whether or not it was ever committed.
            if (e._type == 2) {
                keys.add(e._key);
            }
            else {
                keys.remove(e._key);
            }
        }
    }

    private static <K extends Serializable, V extends Storable> Map<K,TxEntry<K,V>> pendingUpdates(
            LocalWLSStoreValuesMapXA<K,V> map, GXATransaction tx) {
        Map<K,TxEntry<K,V>> last = new HashMap<K,TxEntry<K,V>>();
        for (Object op : tx.getOperations()) {
            // Get-for-update entries are skipped; a later operation on a key replaces an earlier
            // one in the result.
            if (op instanceof TxEntry && ((TxEntry) op)._map == map && ((TxEntry) op).isUpdate()) {
                TxEntry<K,V> e = (TxEntry<K,V>) op;
                last.put(e._key, e);
            }
        }
        return last;
    }

    @Override
    public String toString() {
        return "TxEntry[type=" + _type + " key=" + _key + " seqNo=" + _seqNo + " gxid=" + _gxid + "]";
    }
}
