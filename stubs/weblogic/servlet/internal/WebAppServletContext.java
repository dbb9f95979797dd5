package weblogic.servlet.internal;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

// Stand-in for the application server's web application context: a ServletContext that hands
// every call on to the context of the host container (here Jetty's). The initializer recognises
// the server by this class.
@SuppressWarnings("deprecation")
public class WebAppServletContext implements ServletContext {
	private final ServletContext host;

	public WebAppServletContext(ServletContext host) {
		this.host = host;
	}

	// The host container's context
	public ServletContext getHostContext() {
		return host;
	}

	public String getContextPath() { return host.getContextPath(); }
	public ServletContext getContext(String uripath) { return host.getContext(uripath); }
	public int getMajorVersion() { return host.getMajorVersion(); }
	public int getMinorVersion() { return host.getMinorVersion(); }
	public int getEffectiveMajorVersion() { return host.getEffectiveMajorVersion(); }
	public int getEffectiveMinorVersion() { return host.getEffectiveMinorVersion(); }
	public String getMimeType(String file) { return host.getMimeType(file); }
	public Set<String> getResourcePaths(String path) { return host.getResourcePaths(path); }
	public URL getResource(String path) throws MalformedURLException { return host.getResource(path); }
	public InputStream getResourceAsStream(String path) { return host.getResourceAsStream(path); }
	public RequestDispatcher getRequestDispatcher(String path) { return host.getRequestDispatcher(path); }
	public RequestDispatcher getNamedDispatcher(String name) { return host.getNamedDispatcher(name); }
	public Servlet getServlet(String name) throws ServletException { return host.getServlet(name); }
	public Enumeration<Servlet> getServlets() { return host.getServlets(); }
	public Enumeration<String> getServletNames() { return host.getServletNames(); }
	public void log(String msg) { host.log(msg); }
	public void log(Exception exception, String msg) { host.log(exception, msg); }
	public void log(String message, Throwable throwable) { host.log(message, throwable); }
	public String getRealPath(String path) { return host.getRealPath(path); }
	public String getServerInfo() { return host.getServerInfo(); }
	public String getInitParameter(String name) { return host.getInitParameter(name); }
	public Enumeration<String> getInitParameterNames() { return host.getInitParameterNames(); }
	public boolean setInitParameter(String name, String value) { return host.setInitParameter(name, value); }
	public Object getAttribute(String name) { return host.getAttribute(name); }
	public Enumeration<String> getAttributeNames() { return host.getAttributeNames(); }
	public void setAttribute(String name, Object object) { host.setAttribute(name, object); }
	public void removeAttribute(String name) { host.removeAttribute(name); }
	public String getServletContextName() { return host.getServletContextName(); }
	public ServletRegistration.Dynamic addServlet(String name, String className) { return host.addServlet(name, className); }
	public ServletRegistration.Dynamic addServlet(String name, Servlet servlet) { return host.addServlet(name, servlet); }
	public ServletRegistration.Dynamic addServlet(String name, Class<? extends Servlet> c) { return host.addServlet(name, c); }
	public <T extends Servlet> T createServlet(Class<T> c) throws ServletException { return host.createServlet(c); }
	public ServletRegistration getServletRegistration(String name) { return host.getServletRegistration(name); }
	public Map<String, ? extends ServletRegistration> getServletRegistrations() { return host.getServletRegistrations(); }
	public FilterRegistration.Dynamic addFilter(String name, String className) { return host.addFilter(name, className); }
	public FilterRegistration.Dynamic addFilter(String name, Filter filter) { return host.addFilter(name, filter); }
	public FilterRegistration.Dynamic addFilter(String name, Class<? extends Filter> c) { return host.addFilter(name, c); }
	public <T extends Filter> T createFilter(Class<T> c) throws ServletException { return host.createFilter(c); }
	public FilterRegistration getFilterRegistration(String name) { return host.getFilterRegistration(name); }
	public Map<String, ? extends FilterRegistration> getFilterRegistrations() { return host.getFilterRegistrations(); }
	public SessionCookieConfig getSessionCookieConfig() { return host.getSessionCookieConfig(); }
	public void setSessionTrackingModes(Set<SessionTrackingMode> modes) { host.setSessionTrackingModes(modes); }
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() { return host.getDefaultSessionTrackingModes(); }
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() { return host.getEffectiveSessionTrackingModes(); }
	public void addListener(String className) { host.addListener(className); }
	public <T extends EventListener> void addListener(T t) { host.addListener(t); }
	public void addListener(Class<? extends EventListener> c) { host.addListener(c); }
	public <T extends EventListener> T createListener(Class<T> c) throws ServletException { return host.createListener(c); }
	public JspConfigDescriptor getJspConfigDescriptor() { return host.getJspConfigDescriptor(); }
	public ClassLoader getClassLoader() { return host.getClassLoader(); }
	public void declareRoles(String... roleNames) { host.declareRoles(roleNames); }
	public String getVirtualServerName() { return host.getVirtualServerName(); }
}
