/*
 * Tests how Client attaches security, tenant and resource-pattern filters by sending real requests
 * to an in-process HTTP server and reading back the headers of the last request it received. setUp
 * clears Client's cached filter-class lookup through reflection and starts a new server, so each
 * test gets a fresh lookup and its own base URL. Each header value is the URI a filter was built
 * for, so a test can tell when filters were created and which ones a later destroy removed.
 * RecordingWrapper, installed through setStatic, keeps every wrapper Client makes so a test can
 * check whether it was destroyed.
 */
package weblogic.jaxrs.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static securitypolicy.StubClientFilterWrapper.RESOURCE_PATTERN_HEADER;
import static securitypolicy.StubClientFilterWrapper.SECURITY_HEADER;
import static securitypolicy.StubClientFilterWrapper.TENANT_HEADER;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import securitypolicy.StubClientFilterWrapper;
import securitypolicy.StubClientProvider;
import weblogic.jaxrs.api.client.config.WebResourceConfig;
import weblogic.jaxrs.internal.api.client.JerseyClientFilterWrapper;

/**
 * The client's filter jobs against an HTTP server on 127.0.0.1 that records
 * the last request; the stand-in wrapper's filters add one header per type.
 */
public class ClientTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private String base;
  /**
   * The server's handler thread writes these and the test thread reads them, hence volatile; each
   * request overwrites both, so only the latest one is visible.
   */
  private volatile Headers seen;
  private volatile String seenPath;

  @Before
  public void setUp() throws Exception {
    // Client caches the wrapper lookup in static fields; each test starts from a fresh lookup.
    setStatic("OWSM_CLIENT_FILTER_CLASS", null);
    setStatic("OWSM_PROVIDER_CLASSES", null);
    setStatic("OWSM_CLASS_LOOKED", false);
    // Port 0 asks the system for any free port, and a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      seen = exchange.getRequestHeaders();
      seenPath = exchange.getRequestURI().getPath();
      // The length 2 matches the two UTF-8 bytes of "ok", so the reply carries a fixed
      // Content-Length that get(String.class) reads back whole.
      exchange.sendResponseHeaders(200, 2);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("ok".getBytes("UTF-8"));
      }
    });
    server.start();
    // Built from the port the server actually bound, not the 0 that was requested.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    // A delay of 0 stops at once, without waiting for exchanges still in progress.
    server.stop(0);
  }

  @Test
  public void clientLevelSecurityAndTenantFiltersAttachOnceOnFirstUse() {
    Client client = Client.create(new DefaultClientConfig());
    client.resource(base + "/a").get(String.class);
    client.resource(base + "/b").get(String.class);
    // Both headers still carry "/a" after the request to "/b", so the filters were built once, at
    // the first resource call, with that first URI.
    assertEquals(base + "/a", seen.getFirst(SECURITY_HEADER));
    assertEquals(base + "/a", seen.getFirst(TENANT_HEADER));
    assertNull(seen.getFirst(RESOURCE_PATTERN_HEADER));
    // destroy drops only the security filter; the tenant filter stays and keeps its "/a" value on
    // the request to "/c".
    client.destroy();
    client.resource(base + "/c").get(String.class);
    assertNull(seen.getFirst(SECURITY_HEADER));
    assertEquals(base + "/a", seen.getFirst(TENANT_HEADER));
  }

  @Test
  public void firstUseThroughAUriWithConfigAlsoAttachesTheClientLevelTenantFilter() {
    Client client = Client.create(new DefaultClientConfig());
    // No request is sent here, yet this call counts as first use, so the later "/later" request
    // carries "/first".
    client.resource(URI.create(base + "/first"), new WebResourceConfig());
    client.resource(base + "/later").get(String.class);
    assertEquals(base + "/first", seen.getFirst(SECURITY_HEADER));
    assertEquals(base + "/first", seen.getFirst(TENANT_HEADER));
  }

  @Test
  public void resourcePatternFilterAtConstructionReplacesClientLevelOnes() {
    DefaultClientConfig config = new DefaultClientConfig();
    // With a resource pattern given at construction, only the pattern filter is sent and neither
    // client-level filter appears.
    config.getProperties().put(StubClientFilterWrapper.RESOURCE_PATTERN, "/orders/*");
    Client.create(config).resource(base + "/orders/1").get(String.class);
    assertEquals("/orders/*", seen.getFirst(RESOURCE_PATTERN_HEADER));
    assertNull(seen.getFirst(SECURITY_HEADER));
    assertNull(seen.getFirst(TENANT_HEADER));
  }

  @Test
  public void perResourceFiltersAndDestroyOfOneResource() {
    Client client = Client.create();
    // Each resource made with its own WebResourceConfig gets filters built for its own URI, so
    // "/one" and "/two" send different header values.
    WebResource one = client.resource(base + "/one", new WebResourceConfig());
    WebResource two = client.resource(base + "/two", new WebResourceConfig());
    one.get(String.class);
    assertEquals(base + "/one", seen.getFirst(SECURITY_HEADER));
    assertEquals(base + "/one", seen.getFirst(TENANT_HEADER));

    // Destroying one resource removes its security filter but not its tenant filter, and leaves
    // the other resource's filters in place.
    Client.destroy(one);
    one.get(String.class);
    assertNull(seen.getFirst(SECURITY_HEADER));
    assertEquals(base + "/one", seen.getFirst(TENANT_HEADER));
    two.get(String.class);
    assertEquals(base + "/two", seen.getFirst(SECURITY_HEADER));
  }

  @Test
  public void viewWithConfigMakesTheRequestThenDestroysTheWrapper() throws Exception {
    // Makes Client build RecordingWrapper instances; made is static and shared between tests, so
    // it is cleared before the first entry is read.
    setStatic("OWSM_CLIENT_FILTER_CLASS", RecordingWrapper.class);
    RecordingWrapper.made.clear();
    assertEquals("ok", Client.create().view(base + "/v", String.class, new WebResourceConfig()));
    assertEquals(base + "/v", seen.getFirst(SECURITY_HEADER));
    assertEquals(base + "/v", seen.getFirst(TENANT_HEADER));
    // The security wrapper, made first, is the filter in the chain; the tenant filter is a plain one.
    assertTrue(RecordingWrapper.made.get(0).destroyed);
  }

  @Test
  public void asyncViewWithConfigSendsItsFiltersAndDestroysTheWrapperAfterTheRequest() throws Exception {
    setStatic("OWSM_CLIENT_FILTER_CLASS", RecordingWrapper.class);
    RecordingWrapper.made.clear();
    Client client = Client.create();
    // A single thread runs tasks in the order they were submitted, so the request queues behind
    // the latch task below; the 5 second timeouts stop a broken run from hanging.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    client.setExecutorService(executor);
    final CountDownLatch hold = new CountDownLatch(1);
    // Holds the request back until asyncView has returned its Future.
    executor.submit(() -> hold.await(5, TimeUnit.SECONDS));
    Future<String> view = client.asyncView(base + "/av", String.class, new WebResourceConfig());
    hold.countDown();
    assertEquals("ok", view.get(5, TimeUnit.SECONDS));
    // Waiting for termination makes sure every task on the executor has finished before destroyed
    // is read.
    executor.shutdown();
    assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    assertEquals(base + "/av", seen.getFirst(SECURITY_HEADER));
    assertEquals(base + "/av", seen.getFirst(TENANT_HEADER));
    assertTrue(RecordingWrapper.made.get(0).destroyed);
  }

  @Test
  public void staticPathHelperGivesTheChildFiltersForTheParentUri() {
    WebResource parent = Client.create().resource(base + "/p");
    // The child request goes to "/p/x", while its filter headers carry the parent URI "/p".
    Client.path(parent, "x", new WebResourceConfig()).get(String.class);
    assertEquals("/p/x", seenPath);
    assertEquals(base + "/p", seen.getFirst(SECURITY_HEADER));
    assertEquals(base + "/p", seen.getFirst(TENANT_HEADER));
    parent.get(String.class);
    assertNull(seen.getFirst(SECURITY_HEADER));
  }

  @Test
  public void providerClassesFromThePropertyResourceLandInTheClientConfig() {
    DefaultClientConfig config = new DefaultClientConfig();
    Client.create(config);
    // The provider classes Client looks up are added to the very config object the caller passed
    // in.
    assertTrue(config.getClasses().contains(StubClientProvider.class));
  }

  @Test
  public void aWrapperClassOfAnotherTypeFailsOnceThenNothingIsAttached() throws Exception {
    // A property resource that maps the wrapper interface's name to java.lang.String, a class that
    // does not implement it.
    File resource = new File(tmp.getRoot(), "META-INF/jaxrs/security-client.properties");
    resource.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(resource)) {
      out.write((JerseyClientFilterWrapper.class.getName() + "=java.lang.String\n").getBytes("UTF-8"));
    }
    Thread thread = Thread.currentThread();
    ClassLoader saved = thread.getContextClassLoader();
    // Serves its own property resource before the stand-in's one.
    thread.setContextClassLoader(new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}, saved) {
      @Override
      public URL getResource(String name) {
        // findResource searches only this loader's URL, so the temporary folder's file wins over a
        // resource of the same name on the parent; any other name falls back to the parent.
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
      }
    });
    try {
      try {
        Client.create(new DefaultClientConfig());
        fail("a wrapper class that is no JerseyClientFilterWrapper must be refused");
      } catch (RuntimeException expected) {
        assertEquals("Problem while locating OWSM filter class", expected.getMessage());
      }
      // A second create no longer throws and attaches no security filter, so the failed lookup is
      // not repeated.
      Client.create(new DefaultClientConfig()).resource(base + "/c").get(String.class);
      assertNull(seen.getFirst(SECURITY_HEADER));
    } finally {
      // Restores the thread's loader so later tests on this thread find resources as before.
      thread.setContextClassLoader(saved);
    }
  }

  /**
   * Writes a private static field of Client by reflection; Field.set takes a null target for a
   * static field.
   */
  private static void setStatic(String name, Object value) throws Exception {
    Field field = Client.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** Records the wrappers Client makes, to see which are destroyed. */
  public static class RecordingWrapper extends StubClientFilterWrapper {
    /**
     * Static and shared across tests; each new wrapper adds itself, so entry 0 is the first one
     * Client made.
     */
    static final List<RecordingWrapper> made = new ArrayList<RecordingWrapper>();
    /**
     * Volatile because in the async test destroy can run on the executor thread while the test
     * thread reads the flag.
     */
    volatile boolean destroyed;

    public RecordingWrapper() {
      made.add(this);
    }

    @Override
    public void destroy() {
      // Set before delegating, so the flag is recorded even if the parent's destroy throws.
      destroyed = true;
      super.destroy();
    }
  }
}
