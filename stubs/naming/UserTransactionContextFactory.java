package naming;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import weblogic.transaction.TransactionHelper;

/*
 * Stand-in for the server's naming service, named in jndi.properties: a read-only context that
 * binds javax.transaction.UserTransaction to the transaction manager's (Narayana's) one. Other
 * names are not found; other operations are not supported.
 */
public class UserTransactionContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable<?, ?> env) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {Context.class}, (proxy, m, args) -> {
                String op = m.getName();
                if (op.equals("close")) {
                    return null;
                }
                if (!op.equals("lookup")) {
                    throw new OperationNotSupportedException(op);
                }
                if ("javax.transaction.UserTransaction".equals(String.valueOf(args[0]))) {
                    return TransactionHelper.getUserTransaction();
                }
                throw new NameNotFoundException(String.valueOf(args[0]));
            });
    }
}
