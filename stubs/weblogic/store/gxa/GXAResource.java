package weblogic.store.gxa;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import com.arjuna.ats.jta.common.jtaPropertyManager;

import weblogic.transaction.TransactionHelper;

/*
 * Stand-in for the server store's XA resource. Each JTA transaction that uses the store gets a
 * GXATransaction, enlisted through an XAResource of its own, so that the transaction manager's
 * prepare, commit and rollback run its operations. Operations recovered from the store wait,
 * grouped by branch id, until whoever recovers them ends them through getXAResource; nothing
 * registers that resource with the transaction manager's recovery.
 */
public class GXAResource {

    private final Map<Xid, GXATransaction> _recovered = new LinkedHashMap<Xid, GXATransaction>();
    private final XAResource _recoveryResource = new Branch(null);

    /**
     * The GXATransaction of the thread's JTA transaction, enlisted on first use, or null when the
     * thread has none.
     */
    public GXATransaction enlist() throws GXAException {
        try {
            Transaction tx = TransactionHelper.getTransactionHelper().getTransaction();
            if (tx == null) {
                return null;
            }
            int status = tx.getStatus();
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                throw new RollbackException("transaction marked for rollback: " + tx);
            }
            if (status != Status.STATUS_ACTIVE) {
                throw new IllegalStateException("transaction not active: " + tx);
            }
            TransactionSynchronizationRegistry reg =
                jtaPropertyManager.getJTAEnvironmentBean().getTransactionSynchronizationRegistry();
            GXATransaction gtx = (GXATransaction) reg.getResource(this);
            if (gtx == null) {
                gtx = new GXATransaction(null);
                tx.enlistResource(new Branch(gtx));
                reg.putResource(this, gtx);
            }
            return gtx;
        }
        catch (Exception e) {
            throw new GXAException("cannot enlist the store: " + e, e);
        }
    }

    public void addNewOperation(GXATransaction tx, GXAOperation op) throws GXAException {
        tx.add(op);
        op.added(tx);
    }

    /**
     * Keeps an operation read back from the store until recovery commits or rolls back its
     * branch.
     */
    public synchronized void addRecoveredOperation(GXAOperation op) {
        GXATransaction tx = _recovered.get(op.getGXid());
        if (tx == null) {
            tx = new GXATransaction(op.getGXid());
            _recovered.put(op.getGXid(), tx);
        }
        tx.add(op);
    }

    /**
     * The XAResource of the recovered branches, for whoever recovers them (the tests call it).
     */
    public XAResource getXAResource() {
        return _recoveryResource;
    }

    private synchronized GXATransaction recovered(Xid xid, boolean remove) throws XAException {
        GXATransaction tx = remove ? _recovered.remove(xid) : _recovered.get(xid);
        if (tx == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        return tx;
    }

    /*
     * The XAResource of one GXATransaction, or with none the recovery resource, which works on
     * the recovered branches by id.
     */
    private class Branch implements XAResource {

        private final GXATransaction _tx;

        Branch(GXATransaction tx) {
            _tx = tx;
        }

        public void start(Xid xid, int flags) {
            if (_tx != null) {
                _tx.setXid(xid);
            }
        }

        public void end(Xid xid, int flags) {
        }

        public int prepare(Xid xid) throws XAException {
            (_tx != null ? _tx : recovered(xid, false)).prepare();
            return XA_OK;
        }

        public void commit(Xid xid, boolean onePhase) throws XAException {
            GXATransaction tx = branch(xid);
            if (onePhase) {
                // Without a prepare call the prepare work is this commit's: a failure rolls back.
                try {
                    tx.prepare();
                }
                catch (XAException e) {
                    tx.complete(false);
                    XAException rb = new XAException(XAException.XA_RBROLLBACK);
                    rb.initCause(e);
                    throw rb;
                }
            }
            tx.complete(true);
        }

        public void rollback(Xid xid) throws XAException {
            branch(xid).complete(false);
        }

        /** The branch to end; a live one settles the copy of it read back from the store meanwhile. */
        private GXATransaction branch(Xid xid) throws XAException {
            if (_tx == null) {
                return recovered(xid, true);
            }
            synchronized (GXAResource.this) {
                _recovered.remove(xid);
            }
            return _tx;
        }

        public void forget(Xid xid) throws XAException {
            if (_tx == null) {
                recovered(xid, true);
            }
        }

        public Xid[] recover(int flag) {
            synchronized (GXAResource.this) {
                return _tx != null ? new Xid[0] : _recovered.keySet().toArray(new Xid[0]);
            }
        }

        public boolean isSameRM(XAResource other) {
            return other == this;
        }

        public int getTransactionTimeout() {
            return 0;
        }

        public boolean setTransactionTimeout(int seconds) {
            return false;
        }
    }
}
