/*
 * Tests LocalWLSStoreValuesMapXA, a Map whose values sit in a PersistentStoreImpl under the name
 * "test" and whose changes join JTA transactions. Outside a user transaction each call runs in,
 * and ends, a transaction of its own. Inside one, the calling thread sees its pending changes
 * while other threads see only committed state, and keys it holds make other transactions wait.
 * Further tests check that failures leave no transaction on the thread, that a map reopened over
 * the same store returns committed values and hands prepared branches to XA recovery, and that
 * listeners hear of changes after completion.
 */
package weblogic.wsee.persistence.xa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.naming.InitialContext;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.arjuna.ats.jta.utils.JTAHelper;
import com.oracle.state.provider.common.CommonStateManager;

import weblogic.store.gxa.GXAResource;
import weblogic.store.internal.PersistentStoreImpl;
import weblogic.transaction.Transaction;
import weblogic.transaction.TransactionHelper;
import weblogic.wsee.persistence.Storable;

public class LocalWLSStoreValuesMapXATest {

    private PersistentStoreImpl store;
    /**
     * A map built over the same store with the same name reads what this one committed, which the
     * recovery tests rely on.
     */
    private LocalWLSStoreValuesMapXA<String, Val> map;
    private UserTransaction ut;

    @Before
    public void setUp() throws Exception {
        store = new PersistentStoreImpl();
        map = new LocalWLSStoreValuesMapXA<String, Val>(store, "test");
        // The UserTransaction comes from JNDI; begin and commit on it drive the transaction that
        // the map's calls on this thread join.
        ut = (UserTransaction) new InitialContext().lookup("javax.transaction.UserTransaction");
    }

    @After
    public void tearDown() throws Exception {
        // A test that fails between begin and commit would otherwise leave its transaction on the
        // test thread for the next test.
        if (ut.getStatus() != Status.STATUS_NO_TRANSACTION) {
            ut.rollback();
        }
    }

    @Test
    public void eachOperationRunsInATransactionOfItsOwn() {
        Map<String, Val> two = new HashMap<String, Val>();
        two.put("a", new Val("a", "1"));
        two.put("b", new Val("b", "2"));
        map.putAll(two);
        // put returns the previous value, so overwriting "a" gives back the value with text 1.
        assertEquals(new Val("a", "1"), map.put("a", new Val("a", "1b")));
        assertNull(map.put("c", new Val("c", "3")));
        assertEquals(new Val("a", "1b"), map.get("a"));
        assertTrue(map.containsKey("b"));
        assertFalse(map.containsKey("z"));
        assertEquals(3, map.size());
        assertEquals(set("a", "b", "c"), map.keySet());
        assertEquals(new Val("b", "2"), map.remove("b"));
        assertNull(map.get("b"));
        // Values are compared as a set because the order of values() is not fixed.
        assertEquals(set(new Val("a", "1b"), new Val("c", "3")), new HashSet<Val>(map.values()));
        map.clear();
        assertTrue(map.isEmpty());
        // No transaction remains on the thread after all these calls.
        assertNull(TransactionHelper.getTransactionHelper().getTransaction());
    }

    @Test
    public void pendingChangesAreKeptOnCommit() throws Exception {
        pendingChanges(true);
        assertEquals(set("b", "c", "d"), map.keySet());
        assertEquals(new Val("c", "3"), map.get("c"));
    }

    @Test
    public void pendingChangesAreDroppedOnRollback() throws Exception {
        pendingChanges(false);
        assertEquals(set("a", "b"), map.keySet());
        assertEquals(new Val("a", "1"), map.get("a"));
    }

    private void pendingChanges(boolean commit) throws Exception {
        // These two puts run before begin, so each commits at once and becomes the state other
        // threads see.
        map.put("a", new Val("a", "1"));
        map.put("b", new Val("b", "2"));
        ut.begin();
        map.put("c", new Val("c", "3"));
        map.put("d", new Val("d", "4"));
        // Inside the transaction the thread sees its own changes: a removed, c and d added, so 3
        // keys.
        assertEquals(new Val("a", "1"), map.remove("a"));
        assertNull(map.get("a"));
        assertEquals(new Val("c", "3"), map.get("c"));
        assertEquals(3, map.size());
        assertEquals(set("b", "c", "d"), map.keySet());
        // A thread with no transaction sees only committed data, the 2 keys a and b, and its size
        // and keySet calls return rather than wait on keys this transaction changed.
        assertEquals(Integer.valueOf(2), fromOtherThread(() -> map.size()));
        assertEquals(set("a", "b"), fromOtherThread(() -> map.keySet()));
        if (commit) {
            ut.commit();
        }
        else {
            ut.rollback();
        }
    }

    @Test(timeout = 20000)
    @SuppressWarnings("unchecked")
    public void aValueTheStoreCannotWriteFailsThePutAndFreesTheKey() {
        // Its anonymous class keeps a reference to the enclosing test instance, which is not
        // Serializable; the put of it is expected to end in a RuntimeException.
        Storable unwritable = new Storable() {
            public Serializable getObjectId() {
                return "x";
            }
        };
        try {
            ((Map<String, Storable>) (Map<?, ?>) map).put("x", unwritable);
            fail("the store cannot write the value");
        }
        catch (RuntimeException expected) {
        }
        // The failed put left no value and no lock on "x", so this put returns null rather than
        // hanging until the timeout.
        assertNull(map.put("x", new Val("x", "1")));
        assertEquals(set("x"), map.keySet());
    }

    @Test(timeout = 20000)
    public void putOfAKeyLockedByAnotherTransactionWaitsForIt() throws Exception {
        ut.begin();
        map.put("k", new Val("k", "1"));
        // The transaction holds "k", so the other thread's put blocks until the commit; its value
        // 2 then replaces 1.
        Thread other = waitingPut("k", new Val("k", "2"));
        ut.commit();
        other.join();
        assertEquals(new Val("k", "2"), map.get("k"));
    }

    @Test
    public void aPutThatCannotEnlistTheStoreEndsTheTransactionItBegan() throws Exception {
        // The store throws when asked for its XA resource, so the put cannot enlist it.
        LocalWLSStoreValuesMapXA<String, Val> unenlistable = new LocalWLSStoreValuesMapXA<String, Val>(
            new PersistentStoreImpl() {
                @Override
                public GXAResource getGXAResource() {
                    throw new IllegalStateException("no XA resource");
                }
            }, "test");
        try {
            unenlistable.put("a", new Val("a", "1"));
            fail("the store cannot be enlisted");
        }
        catch (RuntimeException expected) {
        }
        // The put began a transaction of its own and must end it even though enlisting failed.
        assertNull(TransactionHelper.getTransactionHelper().getTransaction());
    }

    @Test(timeout = 20000)
    public void aLockKeyInterruptedWhileWaitingLeavesNoTransactionOnTheThread() throws Exception {
        final List<Object> afterFailure = new ArrayList<Object>();
        ut.begin();
        map.put("k", new Val("k", "1"));
        Thread other = waiting(() -> {
            try {
                // runLocked blocks on "k", held by the main thread's transaction, until the
                // interrupt below breaks the wait.
                map.runLocked("k", new CommonStateManager.LockOptions(), () -> null);
                fail("interrupted while waiting for the key");
            }
            catch (Exception expected) {
            }
            afterFailure.add(TransactionHelper.getTransactionHelper().getTransaction());
        });
        other.interrupt();
        other.join();
        // The cast to Object makes a one-element list holding null, the transaction the other
        // thread saw after failing; join makes its add visible here.
        assertEquals(Arrays.asList((Object) null), afterFailure);
    }

    /** A thread that puts the value, once it waits for the key's lock. */
    private Thread waitingPut(String key, Val value) throws InterruptedException {
        return waiting(() -> map.put(key, value));
    }

    /** A thread that runs the work, once it waits for a key's lock. */
    private Thread waiting(Runnable work) throws InterruptedException {
        Thread other = new Thread(work);
        other.start();
        // Polls every 10 ms; only the WAITING state counts, so a thread that is BLOCKED or in a
        // timed wait keeps this loop polling until it ends.
        while (other.isAlive() && other.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Alive means the thread stopped in a wait rather than finishing its work.
        assertTrue(other.isAlive());
        return other;
    }

    @Test
    public void reopenedMapHasCommittedValuesAndHandsPreparedOnesToRecovery() throws Exception {
        map.put("a", new Val("a", "1"));
        ut.begin();
        map.put("b", new Val("b", "2"));
        final List<LocalWLSStoreValuesMapXA<String, Val>> reopened =
            new ArrayList<LocalWLSStoreValuesMapXA<String, Val>>();
        final List<Xid> inDoubt = new ArrayList<Xid>();
        // The recovery resource is taken before commit so the voter's callback can scan it while
        // the map's branch is prepared.
        final XAResource recovery = store.getGXAResource().getXAResource();
        // Enlisting the store in the current transaction gives the Xid of the branch the map's put
        // already joined, which recovery should report.
        Xid branch = store.getGXAResource().enlist().getXid();
        commitWithAVoterThatRollsBack(() -> {
            // Opened during prepare, the new map sees only the committed "a", not the prepared
            // "b".
            reopened.add(new LocalWLSStoreValuesMapXA<String, Val>(store, "test"));
            // TMSTARTRSCAN with TMENDRSCAN does the whole recovery scan in one call; addAll's
            // boolean just gives the Callable a result.
            return inDoubt.addAll(Arrays.asList(recovery.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)));
        });
        LocalWLSStoreValuesMapXA<String, Val> again = reopened.get(0);
        assertEquals(set("a"), again.keySet());
        assertEquals(new Val("a", "1"), again.get("a"));
        assertEquals(Arrays.asList(branch), inDoubt);
        // the transaction manager's rollback of the live branch settled the recovered one
        assertEquals(0, recovery.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
        assertEquals(set("a"), new LocalWLSStoreValuesMapXA<String, Val>(store, "test").keySet());
    }

    @Test
    public void committingARecoveredBranchAppliesTheLastUpdateOfEachKey() throws Exception {
        map.put("k3", new Val("k3", "3"));
        ut.begin();
        // In the branch, k2 is written twice and k4 is written and then removed, so committing it
        // should leave k2=200 and no k4 beside the committed k3.
        map.put("k2", new Val("k2", "20"));
        map.put("k2", new Val("k2", "200"));
        map.put("k4", new Val("k4", "4"));
        map.remove("k4");
        final XAResource recovery = store.getGXAResource().getXAResource();
        final List<LocalWLSStoreValuesMapXA<String, Val>> reopened =
            new ArrayList<LocalWLSStoreValuesMapXA<String, Val>>();
        commitWithAVoterThatRollsBack(() -> {
            reopened.add(new LocalWLSStoreValuesMapXA<String, Val>(store, "test"));
            // Commits each prepared branch through recovery in two phases (onePhase false) while
            // the transaction manager still waits on the voter.
            for (Xid xid : recovery.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
                recovery.commit(xid, false);
            }
            return null;
        });
        // The map opened before that recovery commit shows its result, and the transaction
        // manager's rollback that follows does not undo it, as the third map confirms.
        assertEquals(set("k2", "k3"), reopened.get(0).keySet());
        assertEquals(new Val("k2", "200"), reopened.get(0).get("k2"));
        LocalWLSStoreValuesMapXA<String, Val> third = new LocalWLSStoreValuesMapXA<String, Val>(store, "test");
        assertEquals(set("k2", "k3"), third.keySet());
        assertEquals(new Val("k2", "200"), third.get("k2"));
    }

    /**
     * Commits the thread's transaction with a second participant that, while the map's part is
     * prepared, runs atPrepare and then votes to roll back.
     */
    private void commitWithAVoterThatRollsBack(Callable<?> atPrepare) throws Exception {
        XAResource voter = (XAResource) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {XAResource.class}, (proxy, m, args) -> {
                // isSameRM and equals by identity keep the voter a resource manager apart from the
                // store's branch; the timeout methods return their primitive types, and the
                // default null serves the void methods and toString.
                switch (m.getName()) {
                case "prepare":
                    atPrepare.call();
                    // XA_RBROLLBACK from prepare is a vote to roll back, so the transaction
                    // manager rolls back every branch and commit throws RollbackException.
                    throw new XAException(XAException.XA_RBROLLBACK);
                case "isSameRM":
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "getTransactionTimeout":
                    return 0;
                case "setTransactionTimeout":
                    return false;
                default:
                    return null;
                }
            });
        // Enlisted after the branch that the map's puts in this transaction already joined.
        TransactionHelper.getTransactionHelper().getTransaction().enlistResource(voter);
        try {
            ut.commit();
            fail("voted to roll back");
        }
        catch (RollbackException expected) {
        }
    }

    @Test(timeout = 20000)
    public void lockKeyNestsAndEndsAtTheOutermostLevel() throws Exception {
        final CommonStateManager.LockOptions options = new CommonStateManager.LockOptions();
        final Thread[] other = new Thread[1];
        // runLocked runs its work in a transaction and holds "a" until the outermost call returns.
        map.runLocked("a", options, () -> {
            // Started here, the other put waits for "a" for as long as the outer runLocked holds
            // it.
            other[0] = waitingPut("a", new Val("a", "1"));
            map.put("a", new Val("a", "1"));
            try {
                // The nested call on the same key from the same thread does not wait; its failure
                // does not end the outer transaction, so b is still committed below.
                map.runLocked("a", options, () -> {
                    map.put("b", new Val("b", "2"));
                    throw new IllegalStateException("inner");
                });
            }
            catch (IllegalStateException expected) {
            }
            // Nothing is committed yet, so a thread outside the transaction sees size 0, and the
            // other put is still waiting.
            assertEquals(Integer.valueOf(0), fromOtherThread(() -> map.size()));
            assertTrue(other[0].isAlive());
            return null;
        });
        other[0].join();
        // The outer put of a and the inner put of b committed when the outer call returned; then
        // the waiting put wrote a=1 again.
        assertEquals(set("a", "b"), map.keySet());
        try {
            // When the outermost work throws, its put of a=3 is rolled back and the exception
            // passes through.
            map.runLocked("a", options, () -> {
                map.put("a", new Val("a", "3"));
                throw new IllegalStateException("outer");
            });
            fail("outer work failed");
        }
        catch (IllegalStateException expected) {
        }
        assertEquals(new Val("a", "1"), map.get("a"));
        assertNull(TransactionHelper.getTransactionHelper().getTransaction());
    }

    @Test
    public void changeEventsAreDeliveredAfterTheTransactionCompletes() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // The listener records each change with the status of the transaction that is current when
        // it runs.
        map.getListenerSupport().addListener((key, value) -> {
            Transaction tx = TransactionHelper.getTransactionHelper().getTransaction();
            seen.add(key + "=" + value + " " + tx.getStatusAsString());
        });
        map.put("a", new Val("a", "1"));
        ut.begin();
        map.put("b", new Val("b", "2"));
        map.remove("a");
        ut.commit();
        String committed = JTAHelper.stringForm(Status.STATUS_COMMITTED);
        // The auto-committed put of a comes first, then b and the removal of a (value null) in
        // call order, all seen with committed status, so the listener runs after the commit while
        // the finished transaction is still on the thread.
        assertEquals(Arrays.asList("a=1 " + committed, "b=2 " + committed, "a=null " + committed), seen);
    }

    private static <T> T fromOtherThread(Callable<T> call) throws Exception {
        // The new thread has no transaction, and get rethrows any failure of the call wrapped in
        // an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        return task.get();
    }

    @SafeVarargs
    private static <T> Set<T> set(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    /**
     * Values compare by both id and text; toString gives only the text, which is why listener
     * entries read like "a=1".
     */
    static final class Val implements Storable {
        private static final long serialVersionUID = 1L;
        final String id;
        final String text;

        Val(String id, String text) {
            this.id = id;
            this.text = text;
        }

        public Serializable getObjectId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Val && ((Val) o).id.equals(id) && ((Val) o).text.equals(text);
        }

        @Override
        public int hashCode() {
            return id.hashCode() * 31 + text.hashCode();
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
