/*
 * Sets up Jersey for a web application at startup, given the classes the container found annotated
 * with Path or Provider, or extending Application. It checks whether the servlet context is
 * WebLogic's and, if so, creates a deployer reflectively. If the application bundles its own
 * initializer, it only logs where that initializer comes from and stops. Otherwise it collects the
 * packages of the found classes and lets the deployer replace Jersey servlets. It then runs the
 * base initializer and may register a system ServletContainer that scans those packages. Last, it
 * attaches tenant and OWSM filters to each JAX-RS servlet, leaving a per-servlet wrapper map in a
 * context attribute for ServletContainer.init to collect.
 */
package weblogic.jaxrs.server.portable.servlet;

import com.sun.jersey.api.core.PackagesResourceConfig;

import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.HandlesTypes;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import weblogic.jaxrs.internal.common.ReflectionUtil;
import weblogic.jaxrs.server.portable.internal.ServletFilterWrapper;
import weblogic.jaxrs.server.portable.util.AbstractJaxRsDeployer;
import weblogic.jaxrs.server.portable.util.JaxRsDeployerUtil;

@HandlesTypes({ Path.class, Provider.class, Application.class })
public class JerseyServletContainerInitializer extends BaseServletContainerInitializer {
	private static final Logger LOGGER = Logger
			.getLogger(JerseyServletContainerInitializer.class.getName());

	// Written by every onStartup call and read later by ServletContainer.init, so the most recent
	// onStartup decides whether servlets create a deployer.
	public static boolean ON_WLS = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletContainerInitializer#onStartup
	 */
	public void onStartup(Set<Class<?>> classes, ServletContext sc) {
		// A null set becomes an empty one so the loops further down need no null checks.
		if (classes == null) {
			classes = Collections.emptySet();
		}

		try {
			// Detection compares against a class name instead of a type, so no compile-time
			// dependency on WebLogic classes is needed.
			ON_WLS = JaxRsDeployerUtil
					.isAssignable(sc.getClass(),
							"weblogic.servlet.internal.WebAppServletContext");
			if (!ON_WLS) {
				LOGGER
						.warning("JAX-RS app runs on non WLS container. Application management will not be available.");
			}
			AbstractJaxRsDeployer deployer = null;
			if (ON_WLS) {
				// The deployer is only available on WebLogic
				deployer = (AbstractJaxRsDeployer) ReflectionUtil
						.instantiate(
								"weblogic.jaxrs.onwls.deploy.util.JaxRsDeployer",
								new Class[] { ServletContext.class },
								new Object[] { sc });
			}
			ServletContainerInitializer userProvided = null;
			if (deployer != null) {
				userProvided = deployer.getJaxRsInitializerFromUserApp();
			}

			// An initializer shipped by the application takes precedence: its class and code
			// location are logged, then each resource URL naming an initializer, and nothing else
			// is registered.
			if (userProvided != null) {
				LOGGER
						.warning("\n"
								+ "**********"
								+ "\n"
								+ "The application is using ServletContainerInitializer class "
								+ userProvided.getClass().getName()
								+ " that is loaded from:"
								+ userProvided
										.getClass()
										.getProtectionDomain()
										.getCodeSource()
										.getLocation()
										.toString()
								+ ". This initializer overrides the one available in the system."
								+ "\n" + "**********");
				Enumeration<URL> urls = deployer
						.getAllServletContainerInitializersLocation();
				int count = 0;
				if (urls != null) {
					while (urls.hasMoreElements()) {
						if (count == 0) {
							LOGGER.warning("The ServletContainerInitializer is pointed by the below set of resource path(s)");
						}
						URL url = urls.nextElement();
						// URLs are numbered from 1, e.g. "1-->:" then "2-->:".
						LOGGER.info((count + 1) + "-->:" + url.toString());
						count++;
					}
				}
				return;
			}

			boolean addServlet = false;
			Set<String> resourcePackages = new HashSet<String>();
			if (classes != null && !classes.isEmpty()) {
				LOGGER.info("Number of JAX-RS specific classes to be examined:"
						+ classes.size());
				// Stays false for an empty class set, so no system servlet is added when nothing
				// JAX-RS related was found.
				addServlet = true;

				// The package is the name before the last dot, e.g. "a.b.Foo" gives "a.b"; a name
				// with no dot gives index -1 and is skipped, and the set keeps each package once.
				for (Class c : classes) {
					int index = c.getName().lastIndexOf(".");
					if (index > 0) {
						String pkg = c.getName().substring(0, index);
						if (!resourcePackages.contains(pkg)) {
							resourcePackages.add(pkg);
						}
					}
				}
			}

			if (deployer != null) {
				// Replace the Jersey servlets registered by the application
				// before the base initializer runs
				deployer.replaceAllJerseyServlets();
			}

			// The base initializer receives the same (possibly emptied) class set.
			super.onStartup(classes, sc);

			// A system servlet is added only with found classes, a deployer, and no Jersey servlet
			// already registered.
			if (addServlet && (deployer != null)
					&& !deployer.isJerseyServletRegistered()) {
				ServletRegistration defaultRegistration = deployer
						.findRegistrationWithDefault();
				// A non-null registration only leads to the warning below telling the application
				// to register ServletContainer itself.
				if (defaultRegistration == null) {
					ServletRegistration.Dynamic dynamic = sc.addServlet(
							deployer.findSuitableNameForSystemJerseyServlet(),
							ServletContainer.class);
					if (dynamic != null) {
						// Load-on-startup 1 makes the container initialize the servlet at
						// deployment.
						dynamic.setLoadOnStartup(1);
						// The delimiter is a space.
						char delim = " ,;\n".charAt(0); // Pick the first
														// character from this
														// sequence
						StringBuffer pkfBuffer = new StringBuffer();
						int count = 0;
						// Packages are joined with no trailing delimiter, e.g. {"a.b", "c"} gives
						// "a.b c" or "c a.b", since HashSet order is unspecified.
						for (String pkg : resourcePackages) {
							pkfBuffer.append(pkg);
							if (count < (resourcePackages.size() - 1)) {
								pkfBuffer.append(delim);
							}
							count++;
						}
						dynamic.addMapping("/resources/*");
						// PackagesResourceConfig makes Jersey scan the packages given in the next
						// init parameter.
						dynamic
								.setInitParameter(
										"com.sun.jersey.config.property.resourceConfigClass",
										PackagesResourceConfig.class.getName());
						dynamic
								.setInitParameter(
										"com.sun.jersey.config.property.packages",
										pkfBuffer.toString());
						LOGGER.info("The list of resource packages:"
								+ pkfBuffer.toString());
					}
				} else {
					LOGGER
							.warning(new StringBuilder()
									.append("The servlet ")
									.append(defaultRegistration.getName())
									.append(" is registered for handling ")
									.append("/resources")
									.append(
											". In web.xml, the application must explicitly register servlet ")
									.append(
											ServletContainer.class.getName())
									.append(
											" in order to handle JAX-RS requests against a specific mapping uri. For e.g) you can register the above servlet with <url-pattern>/jersey/*</url-pattern>")
									.toString());
				}
			}

			// This runs after the servlet registration above, so the system servlet added there
			// can be among the names that get filters.
			List<String> jaxrsApps = JaxRsDeployerUtil
					.getAllJaxRsServletNames(sc);
			if (!jaxrsApps.isEmpty()) {
				addCustomServletFilters(sc, classes, jaxrsApps
						.toArray(new String[jaxrsApps.size()]));
			}
		} catch (Throwable t) {
			// Any failure, errors included, is wrapped so that deployment of the application
			// fails.
			throw new RuntimeException("Deployment failed", t);
		}

	}

	// The tenant filter is mapped before descriptor-declared filters and each OWSM filter after
	// them, so the tenant filter comes first in the chain.
	private void addCustomServletFilters(ServletContext servletContext,
			Set<Class<?>> classes, String... servletNames) {
		addTenantFilter(servletContext, servletNames);
		addOwsmFilter(servletContext, classes, servletNames);
	}

	private void addOwsmFilter(ServletContext servletContext,
			Set<Class<?>> classes, String... servletNames) {
		// The map is published before it is filled; each ServletContainer removes its own entry by
		// servlet name during init.
		Map<String, ServletFilterWrapper> map = new HashMap<String, ServletFilterWrapper>(
				servletNames.length);
		servletContext.setAttribute(
				"weblogic.jaxrs.server.portable.servlet.filterMapAttribute", map);

		// create a filter wrapper for each servlet
		for (String name : servletNames) {
			ServletFilterWrapper bridge = JaxRsDeployerUtil
					.createNewOWSMServerFilter();

			if (bridge != null) {
				// put bridge in our servlet context map
				map.put(name, bridge);

				// Null when no found class has the servlet's name and extends Application.
				Class<? extends Application> applicationClass = getApplicationClassFromName(
						classes, name);
				Map<String, Object> config = new HashMap<String, Object>();
				config.put(ServletFilterWrapper.SERVLET_NAME, name);
				config.put(ServletFilterWrapper.APPLICATION_CLASS,
						applicationClass);
				config.put(ServletFilterWrapper.SERVLET_CONTEXT, servletContext);
				// create the filter and register it for this servlet
				Filter owsmFilter = bridge.create(
						ServletFilterWrapper.ServletFilterType.OWSM_FILTER, config);
				if (owsmFilter != null) {
					// Appending the servlet name gives each servlet its own filter registration;
					// addFilter returns null when that name is already registered, and then no
					// mapping is added.
					FilterRegistration.Dynamic dynamic = servletContext.addFilter(
							owsmFilter.getClass().getName() + "." + name,
							owsmFilter);
					if (dynamic != null) {
						// true places this mapping after the filter mappings declared in the
						// descriptor, for every dispatcher type.
						dynamic.addMappingForServletNames(EnumSet
								.allOf(DispatcherType.class), true, name);
					}
				}
			}
		}
	}

	private void addTenantFilter(ServletContext servletContext,
			String... servletNames) {
		// A separate wrapper from the same factory builds the tenant filter with an empty
		// configuration.
		ServletFilterWrapper tenantBridge = JaxRsDeployerUtil
				.createNewOWSMServerFilter();
		if (tenantBridge != null) {
			Filter tenantFilter = (tenantBridge
					.create(ServletFilterWrapper.ServletFilterType.TENANT_FILTER, Collections
							.emptyMap()));

			if (tenantFilter != null) {
				// add tenant filter
				FilterRegistration.Dynamic dynamic = servletContext.addFilter(tenantFilter
						.getClass().getName(), tenantFilter);
				// A single registration covers all JAX-RS servlets; false places it ahead of
				// descriptor-declared mappings.
				dynamic.addMappingForServletNames(EnumSet
						.allOf(DispatcherType.class), false, servletNames);
			}
		}
	}

	// Linear scan that returns the first class whose name equals the servlet name and that extends
	// Application.
	private Class<? extends Application> getApplicationClassFromName(
			Set<Class<?>> classes, String name) {
		for (Class c : classes) {
			if (c.getName().equals(name)
					&& Application.class.isAssignableFrom(c)) {
				return c;
			}
		}
		return null;
	}

}
