package weblogic.transaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.ats.arjuna.common.arjPropertyManager;
import com.arjuna.ats.internal.arjuna.objectstore.VolatileStore;
import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionImple;
import com.arjuna.ats.jta.utils.JTAHelper;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;

/*
 * Stand-in for the server's transaction helper: the thread's JTA transaction, handed on to
 * Narayana. Narayana is set up here before its first use, with its object stores in memory.
 * The local transaction manager coordinates every transaction itself.
 */
public class TransactionHelper {

    private static final TransactionHelper HELPER = new TransactionHelper();

    static {
        // no listener for other processes' status queries: recovery is not run across processes
        arjPropertyManager.getCoordinatorEnvironmentBean().setTransactionStatusManagerEnable(false);
        arjPropertyManager.getObjectStoreEnvironmentBean().setObjectStoreType(VolatileStore.class.getName());
        for (String name : new String[] {"communicationStore", "stateStore"}) {
            BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, name)
                .setObjectStoreType(VolatileStore.class.getName());
        }
    }

    public static TransactionHelper getTransactionHelper() {
        return HELPER;
    }

    /**
     * The UserTransaction that the naming stand-in binds.
     */
    public static UserTransaction getUserTransaction() {
        return com.arjuna.ats.jta.UserTransaction.userTransaction();
    }

    /**
     * The thread's current transaction, or null.
     */
    public Transaction getTransaction() {
        TransactionManager tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
        final javax.transaction.Transaction tx;
        try {
            tx = tm.getTransaction();
        }
        catch (SystemException e) {
            throw new IllegalStateException(e.toString(), e);
        }
        if (tx == null) {
            return null;
        }
        return (Transaction) Proxy.newProxyInstance(Transaction.class.getClassLoader(),
            new Class<?>[] {Transaction.class}, (proxy, m, args) -> {
                switch (m.getName()) {
                case "isCoordinatorAssigned":
                case "isCoordinatorLocal":
                    return true;
                case "getStatusAsString":
                    return JTAHelper.stringForm(tx.getStatus());
                case "isTimedOut":
                    TransactionImple t = (TransactionImple) tx;
                    return t.getTimeout() > 0 && t.getRemainingTimeoutMills() <= 0;
                default:
                    return invoke(m, tx, args);
                }
            });
    }

    private static Object invoke(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
