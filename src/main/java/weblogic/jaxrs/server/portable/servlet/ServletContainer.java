/*
 * Extends the Jersey servlet with a per-servlet filter wrapper, EJB integration, monitoring and an
 * on/off switch for requests. init reads the monitoring init parameter, takes this servlet's
 * filter wrapper from the map left in the context by JerseyServletContainerInitializer, and
 * creates a deployer only when ON_WLS is true. It then hands over to Jersey's init. configure
 * works only on its first call: it disables WADL, adds the EJB dispatch provider and exception
 * mapper and, when a deployer exists, the EJB provider factory, interceptor register and
 * monitoring controller. service answers 503 while the application is disabled, and destroy shuts
 * down the filter wrapper and monitoring before Jersey's own teardown.
 */
package weblogic.jaxrs.server.portable.servlet;

import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.server.impl.ejb.EJBExceptionMapper;
import com.sun.jersey.server.wadl.WadlApplicationContext;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.WebConfig;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;

import weblogic.jaxrs.dispatch.EJBDispatchProvider;
import weblogic.jaxrs.internal.common.ReflectionUtil;
import weblogic.jaxrs.server.portable.JaxRsMonitoringProviderAdapter;
import weblogic.jaxrs.server.portable.MonitoringController;
import weblogic.jaxrs.server.portable.MonitoringControllerLoadListener;
import weblogic.jaxrs.server.portable.MonitoringEventReceiverFactory;
import weblogic.jaxrs.server.portable.ejb.EJBInterceptorRegister;
import weblogic.jaxrs.server.portable.internal.ServletFilterWrapper;
import weblogic.jaxrs.server.portable.util.AbstractJaxRsDeployer;

// Jersey servlet with EJB, monitoring and servlet filter integration.
// WADL generation is disabled.
public class ServletContainer extends
		com.sun.jersey.spi.container.servlet.ServletContainer implements
		MonitoringControllerLoadListener {

	private static final Logger LOGGER = Logger
			.getLogger(ServletContainer.class.getName());

	/**
	 * Set in init before setServletFilterWrapper, which reads the filter map attribute from it.
	 */
	private ServletContext servletContext = null;

	/**
	 * Null when ON_WLS is false; configure then skips the EJB and monitoring setup.
	 */
	private AbstractJaxRsDeployer deployer;

	/**
	 * Captured in configure; getResourceConfig returns null until then.
	 */
	private ResourceConfig resourceConfig;

	public static final String EJBComponentProviderFactory_Class = "weblogic.jaxrs.onwls.deploy.ejb.provider.EJBComponentProviderFactory";

	/**
	 * Each factory is instantiated by name in setEventReceiverFactories; a class that cannot be
	 * created is logged and skipped.
	 */
	public static final String[] MONITORING_EVENT_RECEIVER_FACTORY_NAMES = new String[] {
			"weblogic.jaxrs.monitoring.data.MBeanEventReceiverFactory",
			"oracle.j2ee.ws.server.jaxrs.dms.JaxRsDMSMonitoringEventReceiverFactory" };

	private boolean disableSysMonitoringResource = false;

	// Singleton for EJB integration
	private Object ejbProviderFactory = null;

	/**
	 * Set only at the end of configure, so any later configure call returns at once.
	 */
	private boolean configuredOnce = false;

	private MonitoringController monitoringController = null;

	public static final String INIT_PARAM_DISABLE_SYS_MONITORING_RESOURCE = "weblogic.jaxrs.monitoring.resource.Disabled";

	private ServletFilterWrapper servletFilterWrapper;

	/**
	 * While false, service answers every request with 503.
	 */
	private boolean applicationEnabled = true;

	public ServletContainer() {
	}

	public ServletContainer(Class<? extends Application> appClass) {
		super(appClass);
	}

	public ServletContainer(Application app) {
		super(app);
	}

	private void setServletFilterWrapper(String servletName) {
		// tenant filter and OWSM server security filters
		@SuppressWarnings("unchecked")
		Map<String, ServletFilterWrapper> map = (Map<String, ServletFilterWrapper>) servletContext
				.getAttribute("weblogic.jaxrs.server.portable.servlet.filterMapAttribute");
		if (map != null) {
			// Removing the entry hands each wrapper to a single servlet; the attribute is dropped
			// once the map is empty.
			servletFilterWrapper = map.remove(servletName);
			if (map.isEmpty()) {
				servletContext
						.removeAttribute("weblogic.jaxrs.server.portable.servlet.filterMapAttribute");
			}
			if (servletFilterWrapper != null) {
				// initialize the servlet filter
				servletFilterWrapper.initFilter();
			}
		}
	}

	/**
	 * Filter and monitoring shutdown happen before Jersey's teardown in super.destroy.
	 */
	public void destroy() {
		if (servletFilterWrapper != null) {
			servletFilterWrapper.destroyFilter();
		}
		if (monitoringController != null) {
			monitoringController.onUnload();
		}
		super.destroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		try {
			// True only when the init parameter is "true", in any case; absent or any other value lets
			// the shared monitoring resource be added.
			disableSysMonitoringResource = Boolean
					.valueOf(config
							.getInitParameter(INIT_PARAM_DISABLE_SYS_MONITORING_RESOURCE));

			servletContext = config.getServletContext();

			// Set the tenant filter, OWSM server security filter, etc
			setServletFilterWrapper(config.getServletName());

			deployer = null;
			// ON_WLS is the static flag set by the initializer's onStartup.
			if (JerseyServletContainerInitializer.ON_WLS) {
				// The deployer is only available on WebLogic
				deployer = (AbstractJaxRsDeployer) ReflectionUtil
						.instantiate(
								"weblogic.jaxrs.onwls.deploy.util.JaxRsDeployer",
								new Class[] { ServletContext.class },
								new Object[] { servletContext });
			}

			// configure reads deployer and disableSysMonitoringResource, so both are set before
			// Jersey's own init.
			super.init(config);
		} catch (Throwable t) {
			// Any throwable, errors included, is reported as a ServletException.
			throw new ServletException("Servlet initialization failed.", t);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sun.jersey.spi.container.servlet.ServletContainer#configure(com.sun
	 * .jersey.spi.container.servlet.WebConfig,
	 * com.sun.jersey.api.core.ResourceConfig,
	 * com.sun.jersey.spi.container.WebApplication)
	 */
	protected void configure(WebConfig wc, ResourceConfig rc,
			WebApplication wa) {
		if (configuredOnce)
			return;
		super.configure(wc, rc, wa);
		// WADL is disabled after super.configure has run.
		rc.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);

		resourceConfig = rc; // Provide access to the upper layers

		rc.getClasses().add(EJBDispatchProvider.class);

		// Add EJBExceptionMapper for handling exceptions from EJBs
		rc.getClasses().add(EJBExceptionMapper.class);

		try {
			// EJB component provider and interceptor registration
			if (deployer != null) {
				// EJB setup and monitoring setup sit in separate try blocks, so a failure in one
				// only logs a warning and the other still runs.
				ejbProviderFactory = ReflectionUtil
						.instantiate(EJBComponentProviderFactory_Class);
				resourceConfig.getSingletons().add(ejbProviderFactory);
				resourceConfig.getSingletons().add(
						new EJBInterceptorRegister(deployer, ejbProviderFactory));
			}
		} catch (Throwable e) {
			LOGGER.warning("JAX-RS EJB injections will not work:"
					+ e.getMessage());
			LOGGER.throwing(ServletContainer.class.getName(), "configure", e);
		}

		try {
			// The deployer is only available on WebLogic
			if (deployer != null) {
				// JAX-RS monitoring registration
				initializeMonitoringController();
				// add singleton instance of MonitoringController
				rc.getSingletons().add(monitoringController);

				if (!disableSysMonitoringResource) // the shared monitoring
													// resource is added only once
				{
					Object obj = monitoringController
							.getSingletonMonitoringResource();
					// The contains check keeps the shared monitoring resource from being added
					// twice to this configuration's singletons.
					if (!rc.getSingletons().contains(obj)) {
						rc.getSingletons().add(obj);
					}
				}
				LOGGER
						.fine("Monitoring provider registered for the application:"
								+ getServletName());
			}
		} catch (Throwable e) {
			LOGGER.warning("JAX-RS monitoring will not work:" + e.getMessage());
			LOGGER.throwing(ServletContainer.class.getName(), "configure", e);
		}

		configuredOnce = true;
	}

	private void initializeMonitoringController() {
		// create MonitoringController instance
		monitoringController = new JaxRsMonitoringProviderAdapter(this);

		setEventReceiverFactories();

		// Listener registration follows the factory setup; the load callback arrives in
		// monitoringControllerLoaded.
		monitoringController.addOnLoadedListener(this);
	}

	private void setEventReceiverFactories() {
		if (monitoringController == null) {
			LOGGER
					.warning("Cannot set event receiver factories on null monitoring controller");
		}
		// Each factory is tried on its own, and failures are logged instead of thrown.
		for (String factoryClassName : MONITORING_EVENT_RECEIVER_FACTORY_NAMES) {
			try {
				MonitoringEventReceiverFactory fac = (MonitoringEventReceiverFactory) ReflectionUtil
						.instantiate(factoryClassName);
				if (fac != null) {
					monitoringController.addMonitoringEventReceiverFactory(fac);
				} else {
					LOGGER.warning("Null monitoring factory created: "
							+ factoryClassName);
				}
			} catch (Throwable t) {
				LOGGER.warning("Failed to create monitoring factory: "
						+ factoryClassName + ": " + t.getMessage());
			}
		}
	}

	public void service(final HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// While disabled, requests never reach Jersey.
		if (isApplicationEnabled()) {
			super.service(request, response);
		} else {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}

	public ResourceConfig getResourceConfig() {
		return resourceConfig;
	}

	public void monitoringControllerLoaded(MonitoringController controller) {
		// Only servlets that received a filter wrapper in init forward the loaded controller to
		// it.
		if (servletFilterWrapper != null)
			servletFilterWrapper.monitoringInitialized(controller);
	}

	public void setApplicationEnabled(boolean applicationEnabled) {
		this.applicationEnabled = applicationEnabled;
	}

	public boolean isApplicationEnabled() {
		return applicationEnabled;
	}

	/**
	 * Returning null together with the WADL feature set in configure keeps WADL off; the setter
	 * ignores its argument.
	 */
	public WadlApplicationContext getWadlApplicationContext() {
		// return null to disable WADL
		return null;
	}

	public void setWadlApplicationContext(
			WadlApplicationContext wadlApplicationContext) {
	}

}
