package weblogic.wsee.persistence.xa;

import com.oracle.webservices.impl.util.WsUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import weblogic.store.gxa.GXAException;
import weblogic.store.gxa.GXATransaction;
import weblogic.transaction.Transaction;
import weblogic.transaction.TransactionHelper;

/*
 * This class is used to create and access a GXATransaction instance.
 * A nested wrapper shares the GXATransaction of the wrapper it nests in.
 */
public class GXATransactionWrapper {

    private static final Logger LOGGER = Logger.getLogger(GXATransactionWrapper.class.getName());

    // Thread local to track the thread GXATransaction
    static ThreadLocal<GXATransaction> _threadGXATran = new ThreadLocal<GXATransaction>();

    LocalWLSStoreValuesMapXA _valuesMap;

    UserTransaction _userTran;
    GXATransaction _gxatran;
    boolean _owned;

    GXATransactionWrapper _nested;
    int _nestlevel = 0;

    /*
     * Uses an existing transaction if any, otherwise starts one.
     * A transaction is not strictly required.
     */
    GXATransactionWrapper(LocalWLSStoreValuesMapXA valuesMap)
        throws GXAException {

        this(valuesMap, false, true);
    }

    /**
     * Construct a wrapper that nests inside another wrapper
     * @param valuesMap
     * @param nested
     */
    GXATransactionWrapper(LocalWLSStoreValuesMapXA valuesMap, GXATransactionWrapper nested) {
        _valuesMap = valuesMap;
        _nested = nested;
        // Shares the outer GXATransaction and never touches the thread binding. commit and
        // rollback do nothing here, so only the outermost wrapper finishes the transaction.
        // Example: an outer level of 0 gives this wrapper level 1.
        _gxatran = nested._gxatran;
        _nestlevel = nested._nestlevel + 1;
    }

    /**
     * This constructor...
     * - Finds any active WLS UserTransaction (and GXATransaction)
     * - Enlists this store in that context
     * - If no active user TX is found and startTranIfNeeded is set, begins one
    */
    GXATransactionWrapper(
            LocalWLSStoreValuesMapXA valuesMap,
            boolean gxaTranRequired,
            boolean startTranIfNeeded)
        throws GXAException {

        _valuesMap = valuesMap;

        // Enlist in current user TX (if one is present)
        Transaction tx = (Transaction)
        TransactionHelper.getTransactionHelper().getTransaction();

        if (tx != null) {
            try {
                if (LOGGER.isLoggable(Level.FINER)) {
                    StringBuilder statusStr = new StringBuilder();
                    boolean coordinatorAssigned = tx.isCoordinatorAssigned();
                    boolean coordinatorLocal =
                        coordinatorAssigned && tx.isCoordinatorLocal();

                    statusStr.append("status: ")
                        .append(tx.getStatusAsString())
                        .append(" timedOut=")
                        .append(tx.isTimedOut())
                        .append(" coordinatorLocal=")
                        .append(coordinatorLocal)
                        .append(" coordinatorAssigned=")
                        .append(coordinatorAssigned);

                    LOGGER.finer(this + ": TxWrapper - Found TX "
                        + tx + " on thread with " + "status: "
                        + statusStr.toString());
                }
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    // The trace and message print only at FINER. Failing to read the status never
                    // stops enlistment.
                    e.printStackTrace();
                    LOGGER.fine(this + ": Couldn't get current status for tx: "
                        + tx + ": " + e.toString());
                }
            }
        }

        // either we have a JTS TX from the TxHelper, or an active
        // GXATransaction on this thread
        if (tx != null) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer(this + ": TxWrapper - Found active WLS TX '" + tx
                    + "'. Attempting to enlist store '" + this + "' in that TX.");
            }

            try {
                _gxatran = valuesMap.enlistInCurrentTransactionIfAny(true);

                if (_gxatran == null) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.fine(this + ": TxWrapper - Failed to enlist "
                            + "(null GXATransaction returned) in active WLS TX '"
                            + tx + "' for store '" + this + "' in that TX");
                    }
                    // Enlisting gave nothing but a WLS transaction is active, so fall back to the
                    // thread's GXATransaction if one exists. _gxatran otherwise stays null, which
                    // only fails below when gxaTranRequired is set.
                    if (_threadGXATran.get() != null) {
                        // We are in a WLS tx that we could not enlist into,
                        // so fall back to the GXATransaction of this thread
                        _gxatran = _threadGXATran.get();
                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER.fine(this + " TxWrapper - couldn't get gxaTran"
                                + " by enlisting in active TX, so found an"
                                + " active _lockTxWrapper for this thread: "
                                + _gxatran);
                        }
                    }
                }
            } catch (RollbackException e) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    e.printStackTrace();
                    LOGGER.fine(this + ": TxWrapper - Failed to enlist in "
                        + "active WLS TX '" + tx + "' for store '" + this
                        + "' in that TX: " + e.toString());
                }

                // Error enlisting in WLS TX
                _gxatran = null;
                _userTran = null;
                _owned = false;
            }
        } else if (_threadGXATran.get() != null) {
            if (LOGGER.isLoggable(Level.FINER)){
                LOGGER.fine(this + ": TxWrapper - reusing existing GXATransaction "
                    + "for thread: " + _threadGXATran.get());
            }
            //we are NOT in a transaction, but the thread already has a
            //GXATransaction; associate it with this GXATransactionWrapper
            _gxatran = _threadGXATran.get();
        } else if (startTranIfNeeded) {
            // No WLS TX currently in progress,
            // start a new UserTransaction
            _owned = true;

            try {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer(this + ": TxWrapper - No active WLS TX '" + tx
                        + "' found. Starting one in order to enlist store '"
                        + this + "' in that TX");
                }

                InitialContext ctx = new InitialContext();
                _userTran = (UserTransaction) ctx.lookup(
                    "javax.transaction.UserTransaction");

                _userTran.begin();
                // Re-read after begin() so the Synchronization below is registered on the
                // transaction we just started. Otherwise tx is still null.
                tx = (Transaction)
                    TransactionHelper.getTransactionHelper().getTransaction();

                //if begin worked, then we OWN it.
                _owned = true;

                try {
                    _gxatran = valuesMap.enlistInCurrentTransactionIfAny();
                } catch (Exception e) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        e.printStackTrace();
                        LOGGER.fine(this + ": TxWrapper - Failed to enlist "
                            + "in newly started UserTransaction '" + _userTran
                            + "' for store '" + this + "': " + e.toString());
                    }

                    // Log when it looks like our GXAResource was marked dead
                    List<Class<? extends Throwable>> exceptionClasses =
                        WsUtil.findNestedThrowableClasses(e);

                    // Only logged here. The null _gxatran check that follows still turns this
                    // failure into an exception.
                    if ((exceptionClasses.contains(SystemException.class)
                            || exceptionClasses.contains(GXAException.class))) {

                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER.fine(this + ": TxWrapper - Attempting to reset "
                                + "GXAResource from store '" + this + "'");
                        }
                    }
                }

                if (_gxatran == null) {
                    // Can't get a transaction - give up
                    throw new IllegalStateException(this + ": TxWrapper - Didn't begin a "
                        + "GXATransaction when beginning a UserTransaction");
                }
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    e.printStackTrace();
                    LOGGER.fine(this + ": TxWrapper - Failed to start "
                        + "and enlist in new UserTransaction: " + e.toString());
                }

                // A transaction begun above (tx is set only once begin() worked) is rolled back,
                // so it is not left open on this thread; the failure to start or enlist is the
                // one reported.
                if (tx != null) {
                    try {
                        _userTran.rollback();
                    } catch (Exception re) {
                    }
                }
                // Every failure while starting or enlisting, including the IllegalStateException
                // above, reaches the caller wrapped in a RuntimeException, not as a GXAException.
                throw new RuntimeException(e.toString(), e);
            }
        }

        // This is reached without any transaction only when startTranIfNeeded is false, or when
        // enlisting in an existing WLS transaction gave nothing.
        if (gxaTranRequired && _gxatran == null) {
            // Don't have (and couldn't start) a transaction but one
            // was required
            throw new IllegalStateException(this + ": TxWrapper - Don't have (and "
                + "couldn't start) a transaction, but one was required");
        }

        // finally, associate the GXATransaction with the thread
        if (_gxatran != null) {
            if (_threadGXATran.get() == null) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.fine(this + ": TxWrapper - Setting threadGXATran to: " + _gxatran);
                }
                _threadGXATran.set(_gxatran);
            } else if (_threadGXATran.get() != _gxatran) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.fine(this + ": TxWrapper - Had different GXATransaction "
                        + "on thread than we just identified. Old on thread '"
                        + _threadGXATran.get() + "' new gxaTran '" + _gxatran + "'");
                }
                _threadGXATran.set(_gxatran);
            }
            // Registered only when a WLS transaction exists. When it completes, the thread's
            // GXATransaction is cleared even if this wrapper did not own it, so a later wrapper on
            // this thread does not reuse a finished GXATransaction.
            if (tx != null) {
                try {
                    tx.registerSynchronization(new Synchronization() {

                        @Override
                        public void beforeCompletion() {
                            // Listener events raised while the transaction completes are held
                            // back. afterCompletion releases them once the thread binding is gone.
                            valuesMap.getListenerSupport().setDeferDelivery(true);
                        }

                        @Override
                        public void afterCompletion(int status) {
                            if (LOGGER.isLoggable(Level.FINER)) {
                                LOGGER.fine(this + ": TxWrapper - Clearing "
                                        + "threadGXATran after main TX completion");
                            }
                            // This runs when the transaction completes, whatever the status.
                            // Without it, a borrowed (non-owned) GXATransaction would stay bound
                            // to the thread, because commit and rollback only clear the binding
                            // for owned wrappers.
                            _threadGXATran.set(null);
                            valuesMap.getListenerSupport().setDeferDelivery(false);
                            valuesMap.getListenerSupport().deliverDeferredEvents();
                        }
                    });
                } catch (Exception e) {
                    if (LOGGER.isLoggable(Level.WARNING)) {
                        LOGGER.warning(this
                                + ": TxWrapper - unable to register Synchronization for tx: "
                                + tx);
                    }
                    // Nothing would clear a borrowed binding when that transaction completes.
                    if (!_owned) {
                        _threadGXATran.set(null);
                    }
                }
            }
        }
    }

    public void commit() {
        // Nested wrappers never commit. The outermost wrapper owns completion.
        if (_nested != null) {
            return;
        }
        // A wrapper that joined an existing transaction leaves commit to whoever began it.
        if (_owned) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer(this + ": TxWrapper - **Committing** UserTransaction we started");
            }
            try {
                _userTran.commit();
            } catch (Throwable t) {
                // Commit failures of any kind, including Errors, come back unchecked. The finally
                // block still runs.
                throw new RuntimeException(t.toString(), t);
            } finally {
                //If "we" started the tx and the gxaTRans then clear it.
                //if gxaTran was reset or cleared, don't overwrite the new gxaTran on the thread
                if (_threadGXATran.get() == _gxatran) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.fine(this + ": TxWrapper - Clearing threadGXATran after commit");
                    }
                    _threadGXATran.set(null);
                }
                else {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.fine(this + ": TxWrapper - threadGXATran was reset or "
                            + "cleared during our call to commit. Not clearing threadGXATrans");
                    }
                }
            }
        }
    }

    public void rollback() {
        if (_nested != null) {
            return;
        }
        if (_owned) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer(this + ": TxWrapper - ##Rolling Back## UserTransaction we started");
            }
            try {
                _userTran.rollback();
            } catch (Throwable t) {
                throw new RuntimeException(t.toString(), t);
            } finally {
                //If "we" started the tx and the gxaTRans then clear it.
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.fine(this + ": TxWrapper - Clearing threadGXATran after rollback");
                }
                // Unlike commit, this clears the binding whatever the thread now holds, so a
                // GXATransaction set by someone else during rollback is dropped as well.
                _threadGXATran.set(null);
            }
        }
    }

    public boolean isNested() {
        // True for wrappers built with the nesting constructor.
        return (_nested == null ? false : true);
    }

    public int getNestLevel() {
        return _nestlevel;
    }

    public GXATransactionWrapper getNested() {
        return _nested;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());
        // A nested wrapper prints its chain of outer wrappers, not its own fields.
        if (_nested != null) {
            buf.append(" nested=").append(_nested.toString());
        } else {
            buf.append(" owned=").append(_owned).append(" : ");
            buf.append(_valuesMap.toString()).append(" : ");
            buf.append("GXATransaction=").append(_gxatran);
        }
        return buf.toString();
    }
}
