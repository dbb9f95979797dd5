import java.util.Collections;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;

import weblogic.jaxrs.server.portable.servlet.JerseyServletContainerInitializer;
import weblogic.servlet.internal.WebAppServletContext;

// Jetty on 127.0.0.1 calls the JAX-RS initializer with this example's application and resource,
// on Jetty's own context or, with the second argument "server", on the server's context
// (stand-in). Arguments: [port, default 8080] [server]. Serves until stopped.
public class ServerExample {

	@ApplicationPath("example")
	public static class ExampleApplication extends Application {
		public Set<Class<?>> getClasses() {
			// The application registers only this resource class.
			return Collections.<Class<?>> singleton(HelloResource.class);
		}
	}

	@Path("hello")
	public static class HelloResource {
		@GET
		@Produces("text/plain")
		public String hello() {
			return "Hello from the JAX-RS application\n";
		}
	}

	public static void main(String[] args) throws Exception {
		// A non-numeric port throws NumberFormatException. A port of 0 picks a free one, which is
		// reported below.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// Any second argument other than "server" keeps Jetty's plain context.
		final boolean onServer = args.length > 1 && "server".equals(args[1]);
		final JerseyServletContainerInitializer initializer = new JerseyServletContainerInitializer();
		// Hands the initializer Jetty's context, or the server's context that wraps it.
		ServletContainerInitializer sci = (classes, sc) -> initializer.onStartup(
				classes, onServer ? new WebAppServletContext(sc) : sc);

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// The classes added here are the set the initializer receives when the context starts.
		context.addEventListener(ContainerInitializer.asContextListener(sci)
				.addClasses(ExampleApplication.class, HelloResource.class));
		server.setHandler(context);
		server.start();
		// The port is read back after start, which matters when 0 was asked for.
		String base = "http://127.0.0.1:" + connector.getLocalPort();
		System.out.println("Serving " + base + "/example/hello on the "
				+ (onServer ? "server's" : "plain") + " context");
		if (onServer) {
			System.out.println("Monitoring: " + base + "/example/monitoring");
		}
		// Blocks main until the server is stopped.
		server.join();
	}
}
