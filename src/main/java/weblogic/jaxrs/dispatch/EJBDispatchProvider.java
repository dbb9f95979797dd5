package weblogic.jaxrs.dispatch;

import com.sun.jersey.server.impl.ejb.EJBRequestDispatcherProvider;

// Dispatch provider added to every application so that resource methods of session beans are
// invoked through the bean's business interface; Jersey's own EJB dispatcher does the work.
public class EJBDispatchProvider extends EJBRequestDispatcherProvider {
}
