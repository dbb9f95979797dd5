package weblogic.store.gxa;

import javax.transaction.xa.Xid;

/*
 * Stand-in for an operation of the server store's XA resource: the work a user of the store
 * does at prepare, commit and rollback of the transaction it was added to.
 */
public interface GXAOperation {

    /**
     * Called when the operation joins tx, behind the operations added before it.
     */
    void added(GXATransaction tx);

    /**
     * Makes the operation durable, so that it can be recovered until tx ends.
     */
    void prepare(GXATransaction tx) throws GXAException;

    void commit(GXATransaction tx);

    void rollback(GXATransaction tx);

    /**
     * The transaction branch the operation was prepared in; recovery groups operations by it.
     */
    Xid getGXid();
}
