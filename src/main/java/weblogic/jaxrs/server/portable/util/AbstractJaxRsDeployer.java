package weblogic.jaxrs.server.portable.util;

import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

// What the initializer asks of the server's web container about one application; the server
// provides the implementation, loaded by name.
public abstract class AbstractJaxRsDeployer {
	/**
	 * The context of the one application this deployer answers for, fixed at construction.
	 */
	protected final ServletContext servletContext;

	public AbstractJaxRsDeployer(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	// The JAX-RS initializer shipped inside the application, or null.
	public abstract ServletContainerInitializer getJaxRsInitializerFromUserApp();

	// The locations of the application's initializer service resources.
	public abstract Enumeration<URL> getAllServletContainerInitializersLocation();

	// Registrations of Jersey's own servlet are switched to the project's ServletContainer.
	public abstract void replaceAllJerseyServlets();

	public abstract boolean isJerseyServletRegistered();

	// The registration mapped to /resources/*, or null.
	public abstract ServletRegistration findRegistrationWithDefault();

	// A servlet name not yet taken in the application, for the system Jersey servlet.
	public abstract String findSuitableNameForSystemJerseyServlet();
}
