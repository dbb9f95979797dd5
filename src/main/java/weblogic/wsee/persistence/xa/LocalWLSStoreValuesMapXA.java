/*
 * Keeps a key-to-value map in a WebLogic XA persistent store, where each put, remove and locking
 * read becomes a TxEntry operation added to the store's GXA resource under a GXA transaction,
 * often one held by a GXATransactionWrapper made for the call. Construction runs open, which scans
 * the stored records once. It rebuilds _handlesMap from plain values and from committed TxEntry
 * chains, and it hands chains tied to a type-4 entry back to the GXA resource as recovered
 * operations. Key locks come from a LockManager, with the GXA transaction or a short-lived local
 * store transaction as owner. size and keySet merge the committed map with the current
 * transaction's pending operations through TxEntry helpers. lockKey and unlockKey keep a
 * per-thread, nestable wrapper, so only the outermost pair takes and releases a lock and ends its
 * transaction.
 */
package weblogic.wsee.persistence.xa;

import com.oracle.state.provider.common.CommonStateManager;
import com.oracle.webservices.impl.util.WsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.RollbackException;

import weblogic.common.CompletionRequest;
import weblogic.store.PersistentStoreConnection;
import weblogic.store.PersistentStoreException;
import weblogic.store.PersistentStoreRecord;
import weblogic.store.PersistentStoreRuntimeException;
import weblogic.store.gxa.GXAException;
import weblogic.store.gxa.GXAResource;
import weblogic.store.gxa.GXATransaction;
import weblogic.store.internal.LockManager;
import weblogic.store.internal.PersistentStoreImpl;
import weblogic.store.internal.PersistentStoreTransactionImpl;
import weblogic.store.xa.PersistentStoreXA;
import weblogic.utils.collections.NumericKeyHashMap;
import weblogic.wsee.WseePersistLogger;
import weblogic.wsee.persistence.Storable;
import weblogic.wsee.persistence.StoreException;
import weblogic.wsee.persistence.WLSStoreValuesMap;

/**
 * During recovery a stored plain value is keyed by its getObjectId result, not by the key it was
 * put under.
 */
public final class LocalWLSStoreValuesMapXA<K extends Serializable, V extends Storable>
	extends WLSStoreValuesMap<K,V>
{
    private static final Logger LOGGER = Logger.getLogger(LocalWLSStoreValuesMapXA.class.getName());

    private static final int NO_FLAGS = 0;

    /**
     * Key to its committed TxEntry, which holds the value or the store handle of its record; the
     * map is synchronized, but compound reads in this class also hold this object's monitor.
     */
    private Map<K,TxEntry<K,V>> _handlesMap;
    private PersistentStoreXA _xaStore;
    /**
     * Source of TxEntry sequence numbers; recovery raises it past the largest seqNo read, so
     * numbers handed out later are larger than any recovered one.
     */
    private long _nextSeqNo = 1L;
    private LockManager _lockManager;
    private PersistentStoreConnection _storeConnection;
    /**
     * Per-thread wrapper owned by lockKey and unlockKey; null while the thread holds no lock
     * through them.
     */
    private ThreadLocal<GXATransactionWrapper> _lockTxWrapper;

    public LocalWLSStoreValuesMapXA(PersistentStoreXA store, String connectionName)
        throws StoreException
    {
        super(store, connectionName);
        _xaStore = store;
        _lockTxWrapper = new ThreadLocal<GXATransactionWrapper>();
        _lockManager = new LockManagerImpl(getName());
        try {
            // open throws the store's checked exception, which is rewrapped so constructor callers
            // deal only with StoreException.
            open();
        }
	catch (PersistentStoreException e) {
            throw new StoreException(e.toString(), e);
        }
    }

    public PersistentStoreConnection getStoreConnection() {
        return _storeConnection;
    }

    private void open()
        throws PersistentStoreException
    {
        // Created before the cursor scan because recoverValue and the committed-chain loop below
        // fill it.
        _handlesMap = Collections.synchronizedMap(new HashMap<K,TxEntry<K,V>>());
        _storeConnection = _xaStore.createConnection(_connectionName);

        // create a bunch of internal reference maps to store
        // values from the Txrecovered records until they can be resolved
        NumericKeyHashMap preparedEntries = new NumericKeyHashMap();
        NumericKeyHashMap committedEntries = new NumericKeyHashMap();

        // Each record on this connection is read once; a record whose data cannot be read is
        // logged and skipped, so it does not fail the whole open.
        PersistentStoreConnection.Cursor cursor = _storeConnection.createCursor(NO_FLAGS);
        for(PersistentStoreRecord rec = cursor.next(); rec != null; rec = cursor.next()) {
            Object data = null;
            try {
                data = rec.getData();
            }
            catch (Exception e) {
                WseePersistLogger.logUnexpectedException(e.toString(), e);
                continue;
            }

            // TxEntry records carry transactional operations, and any other record is taken as a
            // committed value.
            if(data instanceof TxEntry) {
                TxEntry<K,V> entry = (TxEntry) data;
                recoverTxEntry(rec, entry, preparedEntries, committedEntries);
            }
            else {
                recoverValue(rec, (V) data);
            }
        }

        // What remains in committedEntries are groups never tied to a type-4 entry; each chain is
        // unlinked and its entries put by key, so when one chain holds a key twice the later chain
        // member, which the cursor read earlier, overwrites the other.
        for(Iterator<TxEntry<K,V>> i = committedEntries.values().iterator(); i.hasNext();) {
            TxEntry<K,V> e = i.next();
            while(e != null) {
                TxEntry<K,V> nextEntry = e.getNext();
                e.setNext(null);
                // Only type 1 or type 2 entries can be rebuilt as committed state; any other type
                // in a committed chain makes open throw and the constructor fail.
                if(e.getType() == 2 || e.getType() == 1) {
                    synchronized (this) {
                        _handlesMap.put(e.getKey(), e);
                    }
                }
                else {
                    throw new PersistentStoreException("failed recovery");
                }
                e = nextEntry;
            }
        }

        // Prepared groups are unlinked, given this map and passed to the GXA resource, each
        // carrying the GXid copied from its type-4 entry in recoverTxEntry.
        for (Iterator<TxEntry<K,V>> i = preparedEntries.values().iterator(); i.hasNext();) {
            TxEntry<K,V> e = i.next();
            while(e != null) {
                TxEntry<K,V> nextEntry = e.getNext();
                e.setNext(null);
                e.setPMap(this);
                getGXAResourceFromStore().addRecoveredOperation(e);
                e = nextEntry;
            }
        }
    }

    /**
     * A plain value record becomes a type-2 entry holding only the record handle; the raw Map cast
     * lets the value's object id serve as key.
     */
    private void recoverValue(PersistentStoreRecord rec,V value) {
    	if(LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(this + ": **Recovering** Value: " + value);
        }
        TxEntry<K,V> txEntry = new TxEntry<K,V>(this, 2, value.getObjectId(), rec.getHandle());
        ((Map) _handlesMap).put(value.getObjectId(), txEntry);
    }

    /**
     * Groups TxEntry records by seqNo in whatever order the cursor yields them. A type-4 entry
     * takes over any committed chain for its seqNo, stamps its GXid on each member and files the
     * group as prepared. Any other entry joins an existing prepared group, taking its GXid, or
     * else becomes the head of the committed chain. Example: a type-2 entry then a type-4 entry
     * for seqNo 7 leave preparedEntries[7] as type-4 -> type-2, both with the type-4 GXid; in the
     * opposite order the type-2 entry heads the group instead.
     */
    private void recoverTxEntry(PersistentStoreRecord rec, TxEntry<K,V> entry,
                                NumericKeyHashMap preparedEntries,
                                NumericKeyHashMap committedEntries)
    {
        // The entry keeps its own record's handle so it can be found in the store again.
        entry.setValueHandle(rec.getHandle());
        long seqNo = entry.getSeqNo();

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(this + ": **Recovering** TxEntry: " + entry);
        }

        if(seqNo >= _nextSeqNo) {
            _nextSeqNo = seqNo + 1;
        }

        if (entry.getType() == 4) {
            TxEntry<K,V> cur = (TxEntry) committedEntries.remove(seqNo);
            if (cur != null) {
                entry.setNext(cur);
                do {
                    cur.setGXid(entry.getGXid());
                }
                while((cur = cur.getNext()) != null);
            }
            preparedEntries.put(seqNo, entry);
        }
        else {
            TxEntry<K,V> tx = (TxEntry) preparedEntries.remove(seqNo);
            if(tx != null) {
                entry.setNext(tx);
                entry.setGXid(tx.getGXid());
                preparedEntries.put(seqNo, entry);
            }
            else {
                TxEntry<K,V> first = (TxEntry<K,V>)committedEntries.remove(seqNo);
                if(first != null) {
                    entry.setNext(first);
                }
                committedEntries.put(seqNo, entry);
            }
        }
    }

    /**
     * Any failure from the store surfaces as an unchecked RuntimeException holding only the
     * failure's message text.
     */
    private GXAResource getGXAResourceFromStore() {
        try {
            return _xaStore.getGXAResource();
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public V put(K key, V val) {
        try {
            return localPut(key, val);
        }
        catch (PersistentStoreException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Runs one put in the transaction of a wrapper built with both flags true, committing it after
     * a normal return and rolling it back on any throw; a rollback failure is only logged so the
     * original exception still propagates.
     */
    private V localPut(K key, V val)
        throws PersistentStoreException
    {
        GXATransactionWrapper txWrapper = new GXATransactionWrapper(this, true, true);
        // success is set only after the work returns, letting the finally block tell a normal
        // return from an exception without catching it.
        boolean success = false;
        try {
            V ret = localPutXA(key, val, txWrapper._gxatran);
            success = true;
            return ret;
        }
        finally {
            if(success) {
                txWrapper.commit();
            }
            else {
                try {
                    txWrapper.rollback();
                }
                catch(Exception e) {
                    WseePersistLogger.logUnexpectedException(e.toString(), e);
                }
            }
        }
    }

    /**
     * Locks the key with the GXA transaction as owner, then adds a type-2 operation to that
     * transaction. The previous value comes from an earlier update to the key in the same
     * transaction, which addNewOperation links as the previous update entry, or else from the
     * committed map.
     */
    private V localPutXA(K key, V val, GXATransaction gxaTran)
	throws PersistentStoreException
    {
        TxEntry<K,V> txpe = new TxEntry<K,V>(this, 2, key, val);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(this + ": putting key '" + key + "' and locking it. Value=" + val);
        }
        obtainLock("localPutXA", gxaTran, key);
        try {
            getGXAResourceFromStore().addNewOperation(gxaTran, txpe);
        }
        catch (PersistentStoreException pse) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(this + ": Encountered error '" + pse.toString()
                            + "' Putting key '" + key + "'. Unlocking it.");
            }
            // The lock is dropped here only when the operation could not be added; once it is
            // added, this method leaves the lock held.
            releaseLock("localPutXA-exception", gxaTran, key);
            throw pse;
        }

        TxEntry<K,V> prevUpdateEntry = txpe.getPrevUpdateEntry();
        if (prevUpdateEntry != null) {
            V prev = prevUpdateEntry.getValue();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(this + ": Found previous update for key '" + key
                            + "'. Returning it's value=" + val);
            }
            return prev;
        }
        else {
            V prev;
            // Holding the monitor makes both _handlesMap.get calls see the same entry.
            synchronized (this) {
                prev = (_handlesMap.get(key) != null) ? _handlesMap.get(key).getValue() :
                    null;
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(this + ": Done with put for key '" + key
                                + "'. Returning previous value=" + prev);
                }
            }
            return prev;
        }
    }

    public V get(Object key) {
        try {
            // get takes the for-update path, so even a read adds a type-5 operation and locks the
            // key whenever a GXA transaction is present.
            return localGetForUpdate((K)key, true);
        }
        catch (PersistentStoreException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Reads without locking: a put or remove this transaction already made to the key wins,
     * otherwise the committed map is read through localGetDirect.
     */
    private V localGet(K key, boolean doRead)
        throws PersistentStoreException
    {
        GXATransactionWrapper txWrapper = new GXATransactionWrapper(this, false, false);
        boolean success = false;
        try {
            // With no GXA transaction there can be no pending operation, so the pending lookup is
            // skipped.
            TxEntry<K,V> removeOrPut =
                (txWrapper._gxatran != null)
                ? localGetXAPendingRemoveOrPut(key, txWrapper._gxatran)
                : null;
            if(removeOrPut != null) {
                V ret = removeOrPut.getValue();
                success = true;
                return ret;
            }
            else {
                V ret = localGetDirect(key, doRead, txWrapper._gxatran);
                success = true;
                return ret;
            }
        }
        finally {
            if(success) {
                txWrapper.commit();
            }
            else {
                try {
                    txWrapper.rollback();
                }
                catch(Exception e) {
                    WseePersistLogger.logUnexpectedException(e.toString(), e);
                }
            }
        }
    }

    /**
     * Same flow as localGet, but the wrapper comes from its one-argument constructor and the
     * pending lookup first adds a locked type-5 operation to the transaction.
     */
    private V localGetForUpdate(K key, boolean doRead)
        throws PersistentStoreException
    {
        GXATransactionWrapper txWrapper = new GXATransactionWrapper(this);
        boolean success = false;
        try {
            TxEntry<K,V> removeOrPut =
                (txWrapper._gxatran != null)
                ? localGetForUpdateXAPendingRemoveOrPut(key, txWrapper._gxatran)
                : null;
            if (removeOrPut != null) {
                V ret = removeOrPut.getValue();
                success = true;
                return ret;
            }
            else {
                V ret = localGetDirect(key, doRead, txWrapper._gxatran);
                success = true;
                return ret;
            }
        }
        finally {
            if (success) {
                txWrapper.commit();
            }
            else {
                try {
                    txWrapper.rollback();
                }
                catch(Exception e) {
                    WseePersistLogger.logUnexpectedException(e.toString(), e);
                }
            }
        }
    }

    /**
     * Returns the committed value for a key. With no GXA transaction, a new local store
     * transaction owns the key lock for this read only. Returns null when the entry is missing or
     * removed, when its record handle is null, or when the store read throws
     * PersistentStoreRuntimeException.
     */
    private V localGetDirect(K key, boolean doRead, GXATransaction gxaTran)
	throws PersistentStoreException
    {
        TxEntry<K,V> entry;

        // The read is issued inside the monitor, but getResult is called after it is left, so this
        // map's monitor is not held while the result is taken.
        CompletionRequest cr = new CompletionRequest();
	PersistentStoreTransactionImpl ptx =
	    new PersistentStoreTransactionImpl((PersistentStoreImpl)_store);

	if (gxaTran == null) {
            obtainLock("localGetDirect-noTran", ptx, key);
	}

        Storable data;
        
	try {
	    synchronized (this) {
		entry = _handlesMap.get(key);
		if(entry == null || entry.isRemoved()) {
		    return null;
		}
		// Without doRead the entry's in-memory value is returned and the store is not read.
		if(!doRead) {
		    return entry.getValue();
		}
		if(entry.getValueHandle()==null) {
		    if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(this + ": record for key '" + entry.getKey()
				    + "' is in the process of being deleted, returning null from localGetDirect.");
		    }
		    // cannot do anything, so return null.
		    return null;
		}             
		try {
		    _storeConnection.read(ptx, entry.getValueHandle(), cr);
		}
		catch(PersistentStoreRuntimeException e) {
		    if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.fine(this + ": cannot read record for key '" + entry.getKey()
				    + "' with valueHandle '" + entry.getValueHandle()
				    + "', it may have already been deleted: " + e.toString());
		    }
		    if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, e.toString(), e);
		    }
		    return null;
		}
	    }
	    // Store exceptions, errors and runtime exceptions from getResult pass through unchanged;
	    // any other throwable is wrapped in AssertionError.
	    try {
		data = (Storable) ((PersistentStoreRecord)cr.getResult()).getData();
	    }
	    catch (PersistentStoreException pse) {
		throw pse;
	    }
	    catch (Error err) {
		throw err;
	    }
	    catch (RuntimeException re) {
		throw re;
	    }
	    catch (Throwable thr) {
		throw new AssertionError(thr);
	    }
        }
        finally {
            // Released only in the case where this method took the lock itself.
            if (gxaTran == null) {
                releaseLock("localGetDirect-noTran", ptx, key);
            }
        }
        
        
	return (V)data;
    }

    /**
     * Returns this transaction's own pending put or remove for the key, or null, without taking
     * any lock.
     */
    private TxEntry<K,V> localGetXAPendingRemoveOrPut(K key, GXATransaction gxaTran) {
        return TxEntry.getPendingTxEntryFromTx(key, this, gxaTran);
    }

    /**
     * Adds a type-5 operation with no value under the key's lock; as in localPutXA, the lock is
     * released here only if the operation could not be added. Returns the transaction's earlier
     * update to the key, or null.
     */
    private TxEntry<K,V> localGetForUpdateXAPendingRemoveOrPut(K key, GXATransaction gxaTran)
        throws PersistentStoreException
    {
        TxEntry<K,V> gfu = new TxEntry<K,V>(this, 5, key, (Storable) null);
        obtainLock("localGetForUpdate", gxaTran, key);
        try {
            getGXAResourceFromStore().addNewOperation(gxaTran, gfu);
        }
        catch (PersistentStoreException pse) {
            releaseLock("localGetForUpdate-exception", gxaTran, key);
            throw pse;
        }
        return gfu.getPrevUpdateEntry();
    }

    public V remove(Object key) {
        try {
            return localRemove((K) key);
        }
        catch (PersistentStoreException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Same commit-or-rollback wrapper pattern as localPut, around localRemoveXA.
     */
    public V localRemove(K key)
        throws PersistentStoreException
    {
        GXATransactionWrapper txWrapper = new GXATransactionWrapper(this, true, true);
        boolean success = false;
        try {
            V ret = localRemoveXA(key, txWrapper._gxatran);
            success = true;
            return ret;
        }
        finally {
            if(success) {
                txWrapper.commit();
            }
            else {
                try {
                    txWrapper.rollback();
                }
                catch(Exception e) {
                    WseePersistLogger.logUnexpectedException(e.toString(), e);
                }
            }
        }
    }

    /**
     * Locks the key and adds a type-3 operation to the transaction, then returns the value the key
     * had: this transaction's earlier update if there is one, else the committed entry's value.
     * _handlesMap is not changed by this method.
     */
    private V localRemoveXA(K key, GXATransaction gxaTran)
        throws GXAException
    {
        TxEntry<K,V> re = new TxEntry<K,V>(this, 3, key, (Storable) null);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(this + ": Removing key '" + key + "' and locking it.");
        }
        obtainLock("localRemoveXA", gxaTran, key);
        try {
            getGXAResourceFromStore().addNewOperation(gxaTran, re);
        }
        catch (GXAException gxa) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(this + ": Encountered error '" + gxa.toString()
                            + "' removing key '" + key + "'. Unlocking it.");
            }
            releaseLock("localRemoveXA-exception", gxaTran, key);
            throw gxa;
        }

        TxEntry<K,V> removeOrPut = re.getPrevUpdateEntry();
        if (removeOrPut != null) {
            V prev = removeOrPut.getValue();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(this + ": Found previous update for key '" + key
                            + "'. Returning previous value=" + prev);
            }
            return prev;
        }
        else {
            V prev;
            synchronized (this) {
                prev = (_handlesMap.get(key) != null)
                    ? _handlesMap.get(key).getValue()
                    : null;
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(this + ": Done with remove for key '" + key
                                + "'. Returning previous value=" + prev);
                }
            }
            return prev;
        }
    }

    public void putAll(Map<? extends K,? extends V> m) {
        // Each pair goes through put, which commits or rolls back its own wrapper, so a failure
        // partway ends the loop after the earlier puts have completed.
        for(K key : m.keySet()) {
            V val = m.get(key);
            put(key, val);
        }
    }

    public void clear() {
        // One remove per key; keySet already returns a fresh set, so removing while iterating does
        // not disturb it.
        Set<K> keys = new HashSet(keySet());
        for(K key : keys) {
            remove(key);
        }
    }
    /**
     * The owner is a GXA transaction or a local store transaction, and releaseLock must be passed
     * that same owner to undo it.
     */
    void obtainLock(String caller, Object owner, Object key) {
	if (LOGGER.isLoggable(Level.FINER)) {
	    LOGGER.finer(getName() + ": Locking key '" + key
			+ "' with caller " + caller
			+ " and owner: " + owner);
	}
        _lockManager.lock(owner, key);
    }

    void releaseLock(String caller, Object owner, Object key) {
	if(LOGGER.isLoggable(Level.FINER)) {
	    LOGGER.finer(getName() + ": Un-locking key '" + key
			+ "' with caller " + caller
			+ " and owner: " + owner);
	}
        _lockManager.unlock(owner, key);
    }

    /**
     * Returns the live map, not a copy; compound steps on it in this class are done while holding
     * this object's monitor.
     */
    Map<K,TxEntry<K,V>> getHandlesMap() {
        return _handlesMap;
    }

    GXAResource getGXAResource() {
        return getGXAResourceFromStore();
    }

    // gets next sequence number
    synchronized long nextSequenceNo() {
        // Post-increment under the monitor gives each caller its own number; after recovering a
        // largest seqNo of 9, the first call returns 10.
        return _nextSeqNo++;
    }

    public boolean containsKey(Object key) {
        try {
            return localContainsKey((K) key);
        }
        catch (PersistentStoreException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    private boolean localContainsKey(K key)
        throws PersistentStoreException
    {
        // Goes through the locking read, so the check also locks the key when a GXA transaction is
        // present; a key whose record cannot be read counts as absent.
        return (localGetForUpdate(key, true) != null);
    }

    public boolean containsValue(Object value) {
        // Values are not indexed, so this lookup is not offered.
        throw new UnsupportedOperationException();
    }

    public void delete()
            throws PersistentStoreException
    {
        // no op
    }

    public int size() {
        try {
            return localSize();
        }
        catch (PersistentStoreException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * With no GXA transaction the committed map's size is returned; with one, TxEntry.localizeSize
     * counts for that transaction, both while holding the monitor.
     */
    private int localSize()
        throws PersistentStoreException
    {
        // Enlists the store in the thread's current transaction, if any, as a side effect of
        // sizing.
        GXATransaction gxaTran = enlistInCurrentTransactionIfAny();
         synchronized (this) {
            return (gxaTran == null)
                ? _handlesMap.size()
                : TxEntry.localizeSize(this, gxaTran);
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Set<K> keySet() {
        try {
            return localKeySet();
        }
	catch (PersistentStoreException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Committed keys are copied under the monitor and localizeKeySet applies the transaction's
     * view to the copy, so the returned set is detached from the map.
     */
    private Set<K> localKeySet()
        throws PersistentStoreException
    {
        // for this algorithm to be correct, the underlying key set in the main map
        // must be consistent with the tx operations in this method.  all
        // modifications to the map must occur within tx operations.
        GXATransaction gxaTran = enlistInCurrentTransactionIfAny();
	HashSet<K> hs;
         synchronized (this) {
            hs = new HashSet<K>(_handlesMap.keySet());
            if (gxaTran != null) {
                TxEntry.localizeKeySet(this, gxaTran, hs);
            }
        }
        return hs;
    }

    public Collection<V> values() {
        // copy out all the values each time
        ArrayList<V> list = new ArrayList(size());
        for(K key : keySet()) {
            list.add(get(key));
        }
        return list;
    }

    public Set<Map.Entry<K,V>> entrySet() {
	throw new UnsupportedOperationException();
    }


    /**
     * Converts the checked RollbackException for the unchecked callers in this class.
     */
    GXATransaction enlistInCurrentTransactionIfAny() {
        try {
            return enlistInCurrentTransactionIfAny(false);
        }
        catch (RollbackException e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Returns the GXA transaction from enlisting the store's resource. A GXAException wrapping a
     * RollbackException rethrows that nested exception, any other GXAException yields null, and
     * any other failure becomes a RuntimeException.
     */
    GXATransaction enlistInCurrentTransactionIfAny(boolean checkForRollback)
        throws RollbackException
    {
        try {
            return getGXAResourceFromStore().enlist();
        }
        catch (GXAException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                e.printStackTrace();
                LOGGER.fine(this + ": Failed to enlist store '" + this + "': " + e.toString());
            }
            List<Class<? extends Throwable>> exceptionClasses = WsUtil.findNestedThrowableClasses(e);
            if (exceptionClasses.contains(RollbackException.class)) {
                throw WsUtil.getNestedThrowable(e, RollbackException.class);
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    // obtains a transactional lock on the key; nests if this thread already holds one
    protected boolean lockKey(K key, CommonStateManager.LockOptions options) {
    	// A wrapper already on this thread means an outer lockKey is active: the new wrapper nests
    	// on it, no lock is taken, and the key is not compared with the outer one.
    	GXATransactionWrapper txWrapper = _lockTxWrapper.get();
        if (txWrapper != null) {
            txWrapper = new GXATransactionWrapper(this, txWrapper);
            _lockTxWrapper.set(txWrapper);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(getName() + " in lockKey with nested (level " + txWrapper.getNestLevel()
                            + ") tx '" + txWrapper + "' and key: " + key + " with options: " + options);
            }
            return true;
        }

        try {
            // Outermost call: starts a wrapper transaction, stores it for unlockKey, then locks
            // the key with its GXA transaction as owner. If the wrapper constructor throws,
            // txWrapper is still null and nothing is rolled back.
            txWrapper = new GXATransactionWrapper(this, true, true);
            _lockTxWrapper.set(txWrapper);

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.finer(getName() + " in lockKey with tx '" + txWrapper + "' and key: " + key
                             + " with options: " + options);
            }
            obtainLock("lockKey", txWrapper._gxatran, key);
            return true;
        }
        catch (Exception e) {
            if(LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning(getName() + " unable to lockKey: " + key + " due to: " + e.toString());
            }
            // A wrapper that could not lock its key leaves the thread, and a transaction that it
            // began ends; a rollback failure is logged so the lock failure is the one reported.
            if (txWrapper != null) {
                _lockTxWrapper.set(null);
                try {
                    txWrapper.rollback();
                }
                catch (Exception re) {
                    WseePersistLogger.logUnexpectedException(re.toString(), re);
                }
            }
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Undoes one lockKey. A nested wrapper is replaced by the one getNested returns, leaving the
     * lock and transaction untouched. The outermost wrapper releases the key lock, then commits
     * when doUpdate is true or rolls back otherwise. Returns false, doing nothing, when the thread
     * holds no wrapper.
     */
    protected boolean unlockKey(K key, boolean doUpdate) {
        GXATransactionWrapper txWrapper = _lockTxWrapper.get();

        if(txWrapper != null) {
            if (txWrapper.isNested()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(getName() + " in unlockKey with nested (level "
                                + txWrapper.getNestLevel() + ") tx '"
                                + txWrapper + "' and key: " + key);
                }
                txWrapper = txWrapper.getNested();
                _lockTxWrapper.set(txWrapper);
                return true;
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.finer(getName() + " in unlockKey with tx '" + txWrapper + "' and key: " + key);
            }

            // The lock is released before commit or rollback, using the GXA transaction that
            // lockKey locked with as owner.
            releaseLock("unlockKey", txWrapper._gxatran, key);

            try {
                if(doUpdate) {
                    if(LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.finer(getName() + " in unlockKey with tx '" + txWrapper +
                                "' and committing! with key: " + key);
                    }
                    txWrapper.commit();
                }
                else {
                    if(LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.finer(getName() + " in unlockKey with tx '" + txWrapper +
                                "' and rolling back with key: " + key);
                    }
                    txWrapper.rollback();
                }
            }
            catch (Exception e) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, getName() + " in unlockKey with tx '" + txWrapper
                               + "' and key '" + key + "' got exception: " + e, e);
                }
                throw new RuntimeException(e.toString(), e);
            }
            finally {
                // Cleared in finally so a failed commit or rollback leaves no stale wrapper that
                // would make the next lockKey nest instead of locking.
                _lockTxWrapper.set(null);
            }
            return true;
        }
        else {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning(getName() + " in unlockKey with NULL tx and key '"
                               + key + "' unlock will be a no-op");
            }
            return false;
        }
    }
}
