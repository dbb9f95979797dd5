/*
 * Starts an embedded Jetty server for each test and runs JerseyServletContainerInitializer from a
 * context listener, either on Jetty's own ServletContext or on that context wrapped in
 * WebAppServletContext, then checks the outcome over HTTP on 127.0.0.1. start takes the classes
 * handed to onStartup and a callback that runs after it, and a test may prepare context first to
 * add servlets or a class loader. The tests cover servlet registration and replacement, filter
 * headers, WADL and application switch-off, the monitoring resource and its counts, and how the
 * filter wrapper follows the server's life.
 */
package weblogic.jaxrs.server.portable.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.annotation.PreDestroy;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.annotation.HandlesTypes;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

import com.sun.jersey.spi.resource.Singleton;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import securitypolicy.HeaderServletFilterWrapper;
import weblogic.jaxrs.server.portable.internal.ServletFilterWrapper;
import weblogic.jaxrs.server.portable.util.JaxRsDeployerUtil;
import weblogic.servlet.internal.WebAppServletContext;

// The initializer called by Jetty on its own context (plain) and on the server's context stand-in.
public class JerseyServletContainerInitializerTest {
	@ApplicationPath("/app/*")
	public static class App extends Application {
		public Set<Class<?>> getClasses() {
			return new HashSet<Class<?>>(Arrays.asList(Hello.class, Life.class));
		}
	}

	@Path("life")
	@Singleton
	public static class Life {
		/**
		 * Static, so it counts calls across tests and must be reset before a test relies on it.
		 */
		static volatile int destroyed;

		@GET
		public String life() {
			return "life";
		}

		@PreDestroy
		public void destroy() {
			destroyed++;
		}
	}

	@Path("hello")
	public static class Hello {
		@GET
		public String hello() {
			return "hello";
		}

		/**
		 * Always throws, which gives the 500 response that the monitoring test counts as an error.
		 */
		@GET
		@Path("fail")
		public String fail() {
			throw new IllegalStateException("fails");
		}
	}

	/**
	 * Registers and serves nothing; one test names it in a services file on the application's
	 * class loader and expects the application to be left unregistered.
	 */
	@HandlesTypes(Path.class)
	public static class ShippedInitializer implements ServletContainerInitializer {
		public void onStartup(Set<Class<?>> classes, ServletContext sc) {
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server;

	private ServletContextHandler context;

	/**
	 * The context given to the initializer during the last start, either Jetty's own or the
	 * WebAppServletContext around it; tests read registrations from it afterwards.
	 */
	private ServletContext servletContext;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private void start(final boolean onServer, Consumer<ServletContext> afterStartup,
			Class<?>... classes) throws Exception {
		final JerseyServletContainerInitializer initializer = new JerseyServletContainerInitializer();
		ServletContainerInitializer sci = (c, sc) -> {
			// The tests expect ON_WLS to be false after a plain start and true after a start on
			// the wrapped context.
			servletContext = onServer ? new WebAppServletContext(sc) : sc;
			initializer.onStartup(c, servletContext);
		};
		server = new Server();
		// No port is set, so the connector binds a free one, which request reads back as the local
		// port.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// A test may create context before start to add servlets or set a class loader; otherwise
		// a new one is made here.
		if (context == null) {
			context = new ServletContextHandler();
		}
		// Jetty calls sci with the given classes as the handled types and then passes its own
		// ServletContext to afterStartup, so a test can change a registration right after
		// onStartup.
		context.addEventListener(ContainerInitializer.asContextListener(sci)
				.addClasses(classes).afterStartup(afterStartup));
		server.setHandler(context);
		server.start();
	}

	private HttpURLConnection get(String path) throws IOException {
		return request("GET", path);
	}

	private HttpURLConnection request(String method, String path) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path)
				.openConnection();
		c.setRequestMethod(method);
		// Reading the status sends the request at once, so the returned connection already holds
		// the status, headers and body.
		c.getResponseCode();
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		// A status of 400 or more makes getInputStream throw, so the error stream is read instead.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			// The \A delimiter matches only at the start of input, so next returns the whole body
			// as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void plainContextServesThroughFiltersAndDisablesApplication() throws Exception {
		// Collects SEVERE messages from the root logger while the application starts, in a list
		// that allows concurrent adds; startup must log none.
		final List<String> severe = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.SEVERE) {
					severe.add(record.getMessage());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("").addHandler(handler);
		try {
			start(false, sc -> {
			}, App.class, Hello.class);
		} finally {
			// Removed in finally so the handler does not stay on the root logger for later tests.
			Logger.getLogger("").removeHandler(handler);
		}
		assertEquals(Collections.emptyList(), severe);
		assertFalse(JerseyServletContainerInitializer.ON_WLS);
		HttpURLConnection c = get("/app/hello");
		assertEquals("hello", body(c));
		// The filters the initializer put in front of the servlet write these headers: "*" from
		// the tenant filter and the Application class name from the filter named OWSM_FILTER.
		assertEquals("*", c.getHeaderField("X-Filter-TENANT_FILTER"));
		assertEquals(App.class.getName(), c.getHeaderField("X-Filter-OWSM_FILTER"));
		// WADL is off: OPTIONS answers without the WADL generator, and there is no application.wadl
		assertEquals(204, request("OPTIONS", "/app/hello").getResponseCode());
		assertEquals(404, get("/app/application.wadl").getResponseCode());

		// Jetty holds the servlet in a wrapper that refuses asynchronous requests
		((ServletContainer) ((ServletHolder.Wrapper) context.getServletHandler()
				.getServlet(App.class.getName()).getServlet()).getWrapped())
				.setApplicationEnabled(false);
		assertEquals(503, get("/app/hello").getResponseCode());
	}

	@Test
	public void jerseyServletOfApplicationIsReplacedAndCompleted() throws Exception {
		// registered by the application under its Application's name, with Jersey's own class
		context = new ServletContextHandler();
		context.addServlet(new ServletHolder(App.class.getName(),
				com.sun.jersey.spi.container.servlet.ServletContainer.class), "/custom/*");
		start(true, sc -> {
		}, App.class, Hello.class);
		assertEquals("hello", body(get("/custom/hello")));
		assertEquals(404, get("/app/hello").getResponseCode());
		// only the project's servlet adds the monitoring resource
		assertEquals(200, get("/custom/monitoring").getResponseCode());
	}

	@Test
	public void serverContextServesResourcesThroughSystemServlet() throws Exception {
		start(true, sc -> {
		}, Hello.class);
		// Only a resource class is given, with no Application, so the resources are expected under
		// "/resources" behind a filter that reports JaxRsSystemServlet.
		assertTrue(JerseyServletContainerInitializer.ON_WLS);
		HttpURLConnection c = get("/resources/hello");
		assertEquals("hello", body(c));
		assertEquals("JaxRsSystemServlet", c.getHeaderField("X-Filter-OWSM_FILTER"));
	}

	@Test
	public void servletMappedToResourcesLeavesSystemServletOut() throws Exception {
		context = new ServletContextHandler();
		context.addServlet(new ServletHolder("own", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp)
					throws IOException {
				resp.getWriter().print("own servlet");
			}
		}), "/resources/*");
		start(true, sc -> {
		}, Hello.class);
		assertEquals("own servlet", body(get("/resources/hello")));
		assertTrue(JaxRsDeployerUtil.getAllJaxRsServletNames(servletContext).isEmpty());
	}

	@Test
	public void initializerShippedByApplicationTakesOver() throws Exception {
		// The services file is placed on the context's class loader below, so the application
		// appears to ship ShippedInitializer.
		File services = new File(tmp.getRoot(),
				"META-INF/services/javax.servlet.ServletContainerInitializer");
		services.getParentFile().mkdirs();
		Files.write(services.toPath(), ("# shipped\n" + ShippedInitializer.class.getName())
				.getBytes("UTF-8"));
		context = new ServletContextHandler();
		context.setClassLoader(new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() },
				getClass().getClassLoader()));
		start(true, sc -> {
		}, App.class, Hello.class);
		// With the application's own initializer present, nothing is registered for App and its
		// path gives 404.
		assertNull(servletContext.getServletRegistration(App.class.getName()));
		assertEquals(404, get("/app/hello").getResponseCode());
	}

	@Test
	public void monitoringResourceCountsRequests() throws Exception {
		start(true, sc -> {
		}, App.class, Hello.class);
		get("/app/hello");
		assertEquals(500, get("/app/hello/fail").getResponseCode());
		// requests=3 and dispatches=3 count three requests (hello, fail and this monitoring
		// request itself); errors=1 is the 500 from fail.
		assertEquals(App.class.getName() + " requests=3 dispatches=3 errors=1\n",
				body(get("/app/monitoring")));
	}

	@Test
	public void monitoringResourceLeftOutWhenDisabled() throws Exception {
		// The callback runs right after onStartup, so the init parameter is already on the
		// registration when the application's servlet starts.
		start(true, sc -> sc.getServletRegistration(App.class.getName()).setInitParameter(
				ServletContainer.INIT_PARAM_DISABLE_SYS_MONITORING_RESOURCE, "true"),
				App.class, Hello.class);
		assertEquals("hello", body(get("/app/hello")));
		assertEquals(404, get("/app/monitoring").getResponseCode());
	}

	@Test
	public void filterWrapperFollowsServletLife() throws Exception {
		final HeaderServletFilterWrapper[] wrapper = new HeaderServletFilterWrapper[1];
		start(true, sc -> {
			// The initializer keeps its filter wrappers in this context attribute, a map keyed by
			// servlet name.
			@SuppressWarnings("unchecked")
			Map<String, ServletFilterWrapper> map = (Map<String, ServletFilterWrapper>) sc
					.getAttribute("weblogic.jaxrs.server.portable.servlet.filterMapAttribute");
			wrapper[0] = (HeaderServletFilterWrapper) map.get(App.class.getName());
		}, App.class, Hello.class);
		assertTrue(wrapper[0].isInitialized());
		assertNotNull(wrapper[0].getMonitoringController());
		assertFalse(wrapper[0].isDestroyed());
		assertEquals("life", body(get("/app/life")));
		// Reset just before stopping, so only destroy calls made by this shutdown are counted.
		Life.destroyed = 0;
		server.stop();
		// Stopping the server destroys the servlet, and the wrapper with it.
		assertTrue(wrapper[0].isDestroyed());
		// the servlet hands on to Jersey's, which destroys the application's singletons
		assertEquals(1, Life.destroyed);
	}
}
