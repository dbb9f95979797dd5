import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import securitypolicy.StubClientFilterWrapper;
import weblogic.jaxrs.api.client.Client;
import weblogic.jaxrs.api.client.config.WebResourceConfig;

/**
 * Shows the JAX-RS client attaching the stand-in security and tenant
 * filters: at client level on the first plain call, per resource from a
 * WebResourceConfig, for a view, and on a child made by the static path helper.
 * A small HTTP server on 127.0.0.1 echoes the headers the filters added.
 */
public class ClientExample {
  public static void main(String[] args) throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      StringBuilder body = new StringBuilder(exchange.getRequestURI().getPath()).append('\n');
      // The TreeMap sorts the header names, so the echoed lines come in the same order on every
      // run.
      for (Map.Entry<String, List<String>> e : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
        body.append(e.getKey()).append(": ").append(String.join(",", e.getValue())).append('\n');
      }
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      // The body length is known in advance, so it is sent as a fixed Content-Length rather than
      // chunked.
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    // The port is read back because 0 was requested.
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      Client client = Client.create(new DefaultClientConfig());
      show("client-level filters on a plain resource(uri) call",
          client.resource(base + "/plain").get(String.class));

      WebResourceConfig config = new WebResourceConfig();
      WebResource configured = client.resource(base + "/configured", config);
      show("per-resource filters from a WebResourceConfig", configured.get(String.class));

      show("view(uri, String.class, config)", client.view(base + "/view", String.class, config));

      WebResource parent = client.resource(base + "/parent");
      show("Client.path(parent, \"x\", config)",
          Client.path(parent, "x", config).get(String.class));
      client.destroy();
    } finally {
      // Without a stop, the server's dispatcher thread keeps the JVM running after main returns.
      server.stop(0);
    }
  }

  /** Prints the path and the filter headers the server saw. */
  private static void show(String title, String echoed) {
    System.out.println("== " + title);
    for (String line : echoed.split("\n")) {
      // Only the path line and the X- headers are kept, so standard headers such as Host are
      // dropped.
      if (line.startsWith("/") || line.startsWith("X-")) {
        System.out.println("  " + line);
      }
    }
  }
}
