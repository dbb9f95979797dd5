package weblogic.jaxrs.server.portable.servlet;

import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

// Registers a ServletContainer for each JAX-RS Application among the scanned classes, named after
// the application class and mapped from its @ApplicationPath. A servlet that the application
// already registered under that name is completed, not replaced.
public class BaseServletContainerInitializer implements
		ServletContainerInitializer {
	private static final Logger LOGGER = Logger
			.getLogger(BaseServletContainerInitializer.class.getName());

	public static final String APPLICATION_INIT_PARAM = "javax.ws.rs.Application";

	/**
	 * Application itself is skipped; every subclass found, however deep, gets its own servlet
	 * named after it.
	 */
	public void onStartup(Set<Class<?>> classes, ServletContext sc) {
		for (Class<?> c : classes) {
			if (Application.class.isAssignableFrom(c)
					&& Application.class != c) {
				addServlet(sc, c);
			}
		}
	}

	private void addServlet(ServletContext sc, Class<?> appClass) {
		String name = appClass.getName();
		ApplicationPath path = appClass.getAnnotation(ApplicationPath.class);
		// An existing registration under the class name, such as one from web.xml, lets an
		// application without @ApplicationPath still deploy.
		ServletRegistration reg = sc.getServletRegistration(name);
		if (reg == null && path == null) {
			LOGGER.warning("The application " + name
					+ " has no @ApplicationPath and no servlet mapping; it is not deployed.");
			return;
		}
		// addServlet returns null when the name is already taken; the existing registration is
		// then kept.
		ServletRegistration.Dynamic dynamic = sc.addServlet(name,
				ServletContainer.class);
		if (dynamic != null) {
			// Only a newly added servlet is set to load at startup.
			dynamic.setLoadOnStartup(1);
			reg = dynamic;
		}
		// On an existing registration this does not overwrite a value that the application already
		// set.
		reg.setInitParameter(APPLICATION_INIT_PARAM, name);
		// An existing mapping wins over @ApplicationPath.
		if (reg.getMappings().isEmpty() && path != null) {
			reg.addMapping(mapping(path.value()));
		}
	}

	// "/" + the path without a trailing "*" and its slashes at either end + "/*"
	private static String mapping(String path) {
		String p = path.replaceAll("\\*$", "").replaceAll("^/+|/+$", "");
		return p.isEmpty() ? "/*" : "/" + p + "/*";
	}
}
