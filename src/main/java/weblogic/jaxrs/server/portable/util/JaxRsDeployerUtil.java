package weblogic.jaxrs.server.portable.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import weblogic.jaxrs.internal.common.PropertyHelper;
import weblogic.jaxrs.server.portable.internal.ServletFilterWrapper;

// Helpers of the JAX-RS deployment that need nothing of the server.
public class JaxRsDeployerUtil {
	public static final String JERSEY_SERVLET_CLASS = "com.sun.jersey.spi.container.servlet.ServletContainer";

	// Key of the server-side property resource that names the ServletFilterWrapper class
	public static final String SERVLET_FILTER_WRAPPER_KEY = "servlet.filter.wrapper";

	// Whether the class, one of its superclasses or one of their interfaces has that name.
	public static boolean isAssignable(Class<?> c, String className) {
		// Compares by name, so the named class never has to be loadable here; the walk ends at the
		// null superclass of Object and of interfaces.
		if (c == null) {
			return false;
		}
		if (c.getName().equals(className)
				|| isAssignable(c.getSuperclass(), className)) {
			return true;
		}
		// Superinterfaces are walked too, so a class whose interface extends the named one
		// matches.
		for (Class<?> i : c.getInterfaces()) {
			if (isAssignable(i, className)) {
				return true;
			}
		}
		return false;
	}

	// Names of the registrations whose servlet class is Jersey's servlet or a subclass of it.
	public static List<String> getAllJaxRsServletNames(ServletContext sc) {
		List<String> names = new ArrayList<String>();
		// A context may report no class loader; the thread's loader stands in.
		ClassLoader loader = sc.getClassLoader();
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		for (ServletRegistration reg : sc.getServletRegistrations().values()) {
			String className = reg.getClassName();
			// Registrations without a class name are skipped.
			if (className == null) {
				continue;
			}
			try {
				// With initialize false, no static initializer of an application servlet runs
				// here.
				if (isAssignable(Class.forName(className, false, loader),
						JERSEY_SERVLET_CLASS)) {
					names.add(reg.getName());
				}
			} catch (ClassNotFoundException e) {
				// a servlet whose class cannot be loaded is no Jersey servlet
			}
		}
		return names;
	}

	// A new instance of the ServletFilterWrapper class that the server-side property resource
	// names, or null when none is named.
	public static ServletFilterWrapper createNewOWSMServerFilter() {
		try {
			Class<?> c = PropertyHelper.getOWSMServerPropertyHelper()
					.getPropertyAsClass(SERVLET_FILTER_WRAPPER_KEY);
			// The class needs a public no-arg constructor; a class that is no ServletFilterWrapper
			// fails the cast, and that and any other failure become an IllegalStateException.
			return c == null ? null : (ServletFilterWrapper) c.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(
					"Cannot create the servlet filter wrapper", e);
		}
	}
}
