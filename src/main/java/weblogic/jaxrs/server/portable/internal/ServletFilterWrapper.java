package weblogic.jaxrs.server.portable.internal;

import java.util.Map;

import javax.servlet.Filter;

import weblogic.jaxrs.server.portable.MonitoringController;

// The security-policy side of a Jersey servlet: makes the servlet filters that the initializer
// registers and follows the life of the servlet. The implementation is named in the server-side
// property resource (see JaxRsDeployerUtil.createNewOWSMServerFilter).
public interface ServletFilterWrapper {
	// Keys of the config map handed to create
	String SERVLET_NAME = "servlet.name";

	/**
	 * Keys are matched as plain strings, so the caller and the implementation must both use these
	 * constants.
	 */
	String APPLICATION_CLASS = "application.class";

	String SERVLET_CONTEXT = "servlet.context";

	/**
	 * The type selects which filter create builds, and each call yields at most one.
	 */
	enum ServletFilterType {
		OWSM_FILTER, TENANT_FILTER
	}

	// The filter of the given type, or null when there is nothing to register.
	Filter create(ServletFilterType type, Map<String, Object> config);

	// Called when the servlet that the filter guards is initialized.
	void initFilter();

	// Called when that servlet is destroyed.
	void destroyFilter();

	// Called once the servlet's application has been initialized with its monitoring controller.
	void monitoringInitialized(MonitoringController controller);
}
