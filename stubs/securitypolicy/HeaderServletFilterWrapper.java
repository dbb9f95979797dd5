package securitypolicy;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import weblogic.jaxrs.server.portable.MonitoringController;
import weblogic.jaxrs.server.portable.internal.ServletFilterWrapper;

// Stand-in for the security-policy manager's server side: its filters add the response header
// "X-Filter-<type>" naming the servlet they guard ("*" for the tenant filter, shared by all), and
// the wrapper keeps the life-cycle state it is told.
public class HeaderServletFilterWrapper implements ServletFilterWrapper {
	private volatile boolean initialized;

	private volatile boolean destroyed;

	private volatile MonitoringController monitoringController;

	public Filter create(ServletFilterType type, Map<String, Object> config) {
		Object servlet = config.get(SERVLET_NAME);
		return new HeaderFilter("X-Filter-" + type.name(),
				servlet == null ? "*" : servlet.toString());
	}

	public void initFilter() {
		initialized = true;
	}

	public void destroyFilter() {
		destroyed = true;
	}

	public void monitoringInitialized(MonitoringController controller) {
		monitoringController = controller;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public MonitoringController getMonitoringController() {
		return monitoringController;
	}

	static class HeaderFilter implements Filter {
		private final String header;

		private final String value;

		HeaderFilter(String header, String value) {
			this.header = header;
			this.value = value;
		}

		public void init(FilterConfig filterConfig) {
		}

		public void doFilter(ServletRequest request, ServletResponse response,
				FilterChain chain) throws IOException, ServletException {
			((HttpServletResponse) response).addHeader(header, value);
			chain.doFilter(request, response);
		}

		public void destroy() {
		}
	}
}
