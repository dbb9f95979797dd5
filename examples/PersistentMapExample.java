import java.io.Serializable;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import weblogic.store.internal.PersistentStoreImpl;
import weblogic.wsee.persistence.Storable;
import weblogic.wsee.persistence.xa.LocalWLSStoreValuesMapXA;

/*
 * The transactional persistent map on the in-memory store stand-in: single operations each in a
 * transaction of their own, then a user transaction whose put is seen only inside it and is
 * rolled back, then a second map on the same store that reads back what was committed.
 */
public class PersistentMapExample {

    public static void main(String[] args) throws Exception {
        PersistentStoreImpl store = new PersistentStoreImpl();
        final LocalWLSStoreValuesMapXA<String, Order> map =
            new LocalWLSStoreValuesMapXA<String, Order>(store, "orders");

        // After these three puts and the remove, o2 and o3 are committed.
        map.put("o1", new Order("o1", "3 apples"));
        map.put("o2", new Order("o2", "2 pears"));
        map.put("o3", new Order("o3", "1 melon"));
        System.out.println("get o2: " + map.get("o2"));
        System.out.println("remove o1: " + map.remove("o1"));

        UserTransaction ut = (UserTransaction) new InitialContext().lookup("javax.transaction.UserTransaction");
        ut.begin();
        map.put("o4", new Order("o4", "5 plums"));
        // Inside the transaction o4 is visible too, so the size should be 3.
        System.out.println("size inside the transaction: " + map.size());
        final int[] outside = new int[1];
        // The lambda cannot assign a captured local, so the result comes back through the array.
        Thread other = new Thread(() -> outside[0] = map.size());
        other.start();
        // Joining before reading makes the other thread's write visible here.
        other.join();
        // A UserTransaction is bound to the thread that began it, so this thread sees only the
        // committed 2.
        System.out.println("size from another thread: " + outside[0]);
        ut.rollback();
        System.out.println("size after rollback: " + map.size());

        // This map uses the same store and name, so it should list only the committed o2 and o3.
        LocalWLSStoreValuesMapXA<String, Order> reopened =
            new LocalWLSStoreValuesMapXA<String, Order>(store, "orders");
        for (String key : reopened.keySet()) {
            System.out.println("recovered " + key + ": " + reopened.get(key));
        }
    }
}

/*
 * A value of the map: an order, stored under its id.
 */
class Order implements Storable {

    private static final long serialVersionUID = 1L;

    private final String _id;
    private final String _items;

    Order(String id, String items) {
        _id = id;
        _items = items;
    }

    public Serializable getObjectId() {
        return _id;
    }

    @Override
    public String toString() {
        return "Order " + _id + " (" + _items + ")";
    }
}
