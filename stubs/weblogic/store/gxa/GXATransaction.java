package weblogic.store.gxa;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/*
 * Stand-in for the server store's part of one JTA transaction: its branch id and the operations
 * added to it, which it prepares, commits or rolls back in order.
 */
public class GXATransaction {

    private final List<GXAOperation> _ops = new ArrayList<GXAOperation>();
    private Xid _xid;

    GXATransaction(Xid xid) {
        _xid = xid;
    }

    public Xid getXid() {
        return _xid;
    }

    void setXid(Xid xid) {
        _xid = xid;
    }

    /**
     * A copy of the operations, in the order they were added.
     */
    public synchronized List<GXAOperation> getOperations() {
        return new ArrayList<GXAOperation>(_ops);
    }

    synchronized void add(GXAOperation op) {
        _ops.add(op);
    }

    void prepare() throws XAException {
        for (GXAOperation op : getOperations()) {
            try {
                op.prepare(this);
            }
            catch (GXAException e) {
                XAException xe = new XAException(XAException.XAER_RMERR);
                xe.initCause(e);
                throw xe;
            }
        }
    }

    void complete(boolean commit) {
        for (GXAOperation op : getOperations()) {
            if (commit) {
                op.commit(this);
            }
            else {
                op.rollback(this);
            }
        }
    }

    @Override
    public String toString() {
        return "GXATransaction[" + _xid + "]";
    }
}
