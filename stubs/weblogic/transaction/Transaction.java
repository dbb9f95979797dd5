package weblogic.transaction;

/*
 * Stand-in for the server transaction manager's transaction: a JTA transaction that also tells
 * about its coordinator, its status by name and its timeout.
 */
public interface Transaction extends javax.transaction.Transaction {

    boolean isCoordinatorAssigned();

    boolean isCoordinatorLocal();

    String getStatusAsString();

    boolean isTimedOut();
}
