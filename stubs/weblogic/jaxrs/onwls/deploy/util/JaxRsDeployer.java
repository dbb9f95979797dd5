package weblogic.jaxrs.onwls.deploy.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.HandlesTypes;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import weblogic.jaxrs.server.portable.servlet.JerseyServletContainerInitializer;
import weblogic.jaxrs.server.portable.servlet.ServletContainer;
import weblogic.jaxrs.server.portable.util.AbstractJaxRsDeployer;
import weblogic.jaxrs.server.portable.util.JaxRsDeployerUtil;
import weblogic.servlet.internal.WebAppServletContext;

// Stand-in for the application server's JAX-RS deployer of one web application, on a Jetty
// context (plain, or wrapped in the WebAppServletContext stand-in).
public class JaxRsDeployer extends AbstractJaxRsDeployer {
	private static final String SERVICES = "META-INF/services/"
			+ ServletContainerInitializer.class.getName();

	private static final String JERSEY_INITIALIZER = "com.sun.jersey.server.impl.container.servlet.JerseyServletContainerInitializer";

	private static final String SYSTEM_SERVLET_NAME = "JaxRsSystemServlet";

	public JaxRsDeployer(ServletContext servletContext) {
		super(servletContext);
	}

	private ServletContext host() {
		return servletContext instanceof WebAppServletContext ? ((WebAppServletContext) servletContext)
				.getHostContext() : servletContext;
	}

	private ClassLoader loader() {
		ClassLoader loader = servletContext.getClassLoader();
		return loader != null ? loader : Thread.currentThread()
				.getContextClassLoader();
	}

	// The first initializer listed in the application's service resources that handles JAX-RS
	// types and is neither the project's nor Jersey's own.
	public ServletContainerInitializer getJaxRsInitializerFromUserApp() {
		List<Class<?>> jaxrsTypes = Arrays.<Class<?>> asList(Path.class,
				Provider.class, Application.class);
		for (URL url : Collections.list(getAllServletContainerInitializersLocation())) {
			for (String name : readNames(url)) {
				if (name.equals(JERSEY_INITIALIZER)
						|| name.equals(JerseyServletContainerInitializer.class
								.getName())) {
					continue;
				}
				try {
					Class<?> c = Class.forName(name, true, loader());
					HandlesTypes types = c.getAnnotation(HandlesTypes.class);
					if (types != null
							&& !Collections.disjoint(jaxrsTypes,
									Arrays.asList(types.value()))) {
						return (ServletContainerInitializer) c.newInstance();
					}
				} catch (Exception e) {
					throw new IllegalStateException(
							"Cannot load the initializer " + name, e);
				}
			}
		}
		return null;
	}

	private static List<String> readNames(URL url) {
		List<String> names = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				url.openStream(), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				String name = line.replaceAll("#.*", "").trim();
				if (!name.isEmpty()) {
					names.add(name);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + url, e);
		}
		return names;
	}

	public Enumeration<URL> getAllServletContainerInitializersLocation() {
		try {
			return loader().getResources(SERVICES);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot list " + SERVICES, e);
		}
	}

	// Jetty's servlet holders of Jersey's own servlet class are given the project's class.
	public void replaceAllJerseyServlets() {
		ServletContextHandler handler = (ServletContextHandler) ContextHandler
				.getContextHandler(host());
		for (ServletHolder holder : handler.getServletHandler().getServlets()) {
			if (JaxRsDeployerUtil.JERSEY_SERVLET_CLASS.equals(holder
					.getClassName())) {
				holder.setHeldClass(ServletContainer.class);
			}
		}
	}

	public boolean isJerseyServletRegistered() {
		return !JaxRsDeployerUtil.getAllJaxRsServletNames(servletContext)
				.isEmpty();
	}

	public ServletRegistration findRegistrationWithDefault() {
		for (ServletRegistration reg : servletContext.getServletRegistrations()
				.values()) {
			if (reg.getMappings().contains("/resources/*")) {
				return reg;
			}
		}
		return null;
	}

	public String findSuitableNameForSystemJerseyServlet() {
		String name = SYSTEM_SERVLET_NAME;
		for (int i = 1; servletContext.getServletRegistration(name) != null; i++) {
			name = SYSTEM_SERVLET_NAME + "_" + i;
		}
		return name;
	}
}
