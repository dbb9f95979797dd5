package weblogic.jaxrs.api.client;

import com.sun.jersey.api.client.AsyncViewResource;
import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.ViewResource;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.Filterable;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.util.FeaturesAndProperties;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import weblogic.jaxrs.api.client.config.WebResourceConfig;
import weblogic.jaxrs.internal.api.client.JerseyClientFilterWrapper;
import weblogic.jaxrs.internal.common.PropertyHelper;

/**
 * A {@link com.sun.jersey.api.client.Client} that attaches the OWSM and
 * tenant-specific filters, located through the OWSM client properties, to
 * itself and to the web resources it creates. Filters are attached either
 * from the client configuration or from a {@link WebResourceConfig} passed
 * when a resource is created.
 */
public class Client extends com.sun.jersey.api.client.Client {
  /**
   * Cached per class loader and shared by all clients; stays null when no wrapper class is
   * configured or the lookup failed.
   */
  private static Class OWSM_CLIENT_FILTER_CLASS = null;
  private static List<Class> OWSM_PROVIDER_CLASSES = null;
  /**
   * Set after the first lookup attempt, whether it succeeded or not.
   */
  private static boolean OWSM_CLASS_LOOKED = false;

  /**
   * True until client-level initialization has been attempted; it can be cleared at construction
   * if the resource-pattern filter was added.
   */
  private boolean clientLevelOwsmFilterInitPending = true;
  private ClientConfig clientLevelConfig = null;
    
  private static final Logger LOGGER =
    Logger.getLogger(Client.class.getName());

  /**
   * Create a new Client instance.
   */
  public Client() {
    super();
  }

  /**
   * Create a new Client instance. Constructor used by the
   * {@link #create()} method.
   * 
   * @param root
   *          the client handler.
   */
  public Client(ClientHandler root) {
    super(root);
  }

  /**
   * Create a new Client instance. Constructor used by the
   * {@link #create(com.sun.jersey.api.client.config.ClientConfig)}
   * method.
   * 
   * @param root
   *          the client handler.
   * @param config
   *          the client configuration.
   */
  public Client(ClientHandler root, ClientConfig config) {
    super(root, config);
    // Resets the flag so client-level initialization is retried with this config even though a
    // field initializer already set it.
    this.clientLevelOwsmFilterInitPending = true;
    this.clientLevelConfig = config;
    // Must run after the config is stored, because the resource-pattern filter is initialized from
    // clientLevelConfig.
    this.checkInitScaRestClientFilters();
  }

  /**
   * Create a new Client instance. Constructor used by the
   * {@link #create(com.sun.jersey.api.client.config.ClientConfig, IoCComponentProviderFactory)}
   * method.
   * 
   * @param root
   *          the client handler.
   * @param config
   *          the client configuration.
   * @param provider
   *          the injectable components provider factory.
   */
  public Client(ClientHandler root, ClientConfig config, IoCComponentProviderFactory provider) {
    super(root, config, provider);
    this.clientLevelOwsmFilterInitPending = true;
    this.clientLevelConfig = config;
    this.checkInitScaRestClientFilters();
  }

  @Override
  public void destroy() {
    // The base client is destroyed first; the OWSM filter is looked up afterwards on this client's
    // own filter chain.
    super.destroy();
    Client.destroyOwsmFilter(this);
  }

  /**
   * Return a new instance of AsyncWebResource in order to perform async Web
   * service calls. This method may be used by application programmers in order
   * to override the behavior of the 'asyncResource(uri)' method of the super
   * class Client to return a replacement with a custom implementation.
   * 
   * @param uri
   *          the URI string of the Web service.
   * @param config
   *          the config for AsyncWebResource instance.
   * @return a new instance of AsyncWebResource in order to perform async Web
   *         service calls.
   */
  public AsyncWebResource asyncResource(String uri, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    // Resources built with a WebResourceConfig get their OWSM and tenant filters attached after
    // creation, and the client-level filters are also initialized if still pending.
    AsyncWebResource asyncWebRessource = super.asyncResource(uri);
    this.initClientFilters(asyncWebRessource, config, uri);
    return asyncWebRessource;
  }

  /**
   * Return a new instance of WebResource for performing Web service calls when
   * only a few parameters need to be varied between method invocations.
   * 
   * @param uri
   *          the URI string of the Web service
   * @param config
   *          the config for WebResource instance.
   * @return a new instance of WebResource for performing Web service calls when
   *         only a few parameters need to be varied between method invocations.
   */
  public WebResource resource(String uri, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    WebResource webressource = super.resource(uri);
    this.initClientFilters(webressource, config, uri);
    return webressource;
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param uri
   *          the URI string of the Web service
   * @return a new instance of WebResource for performing Web service calls when
   *         only a few parameters need to be varied between method invocations.
   */
  @Override
  public WebResource resource(String uri) {
    // Client-level filters must be attached before the resource is created so that the new
    // resource inherits them.
    this.checkInitClientLevelFilters(uri);
    return super.resource(uri);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param uri
   *          the URI string of the Web service
   * @return a new instance of WebResource for performing Web service calls when
   *         only a few parameters need to be varied between method invocations.
   */
  @Override
  public WebResource resource(URI uri) {
    this.checkInitClientLevelFilters(uri.toString());
    return super.resource(uri);
  }

  /**
   * Return a new instance of AsyncWebResource in order to perform async Web
   * service calls. This method may be used by application programmers in order
   * to override its behavior to return a replacement with a custom
   * implementation. The custom implementation may attach to the new
   * AsyncWebResource some tenant-specific built-in filters adequate for the
   * target partition identifier in the service URI.
   * 
   * @param uri
   *          the base URI
   * @param config
   *          the config for AsyncWebResource instance.
   * @return a new instance of AsyncWebResource imposed to have some
   *         tenant-specific filters which are appropriate for the partition of
   *         the service URI.
   */
  public AsyncWebResource asyncResource(URI uri, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    AsyncWebResource asyncWebRessource = super.asyncResource(uri);
    this.initClientFilters(asyncWebRessource, config, uri.toString());
    return asyncWebRessource;
  }

  /**
   * Return a new instance of WebResource for performing Web service calls when
   * only a few parameters need to be varied between method invocations. This
   * method may be used by application programmers in order to override its
   * behavior to return a replacement with a custom implementation. The custom
   * implementation may attach to the new WebResource some tenant-specific
   * built-in filters adequate for the target partition identifier in the
   * service URI.
   * 
   * @param uri
   *          the URI string of the Web service
   * @param config
   *          the config for AsyncWebResource instance.
   * @return a new instance of WebResource for performing Web service calls when
   *         only a few parameters need to be varied between method invocations.
   */
  public WebResource resource(URI uri, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    WebResource webressource = super.resource(uri);
    this.initClientFilters(webressource, config, uri.toString());
    return webressource;
  }

  /**
   * Return a new instance of AsyncViewResource in order to get web resource
   * representations in the form of Java types. This method may be used by
   * application programmers in order to override its behavior to return a
   * replacement with a custom implementation. The custom implementation may
   * attach to the new AsyncViewResource some tenant-specific built-in filters
   * adequate for the target partition identifier in the service URI.
   * 
   * @param uri
   *          the URI string of the Web service
   * @param config
   *          the config for AsyncViewResource instance.
   * @return a new instance of AsyncViewResource in order to get web resource
   *         representations in the form of Java types.
   */
  public AsyncViewResource asyncViewResource(String uri, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    AsyncViewResource result = super.asyncViewResource(uri);
    this.initClientFilters(result, config, uri);
    return result;
  }

  /**
   * Return a new instance of AsyncViewResource in order to get web resource
   * representations in the form of Java types. This method may be used by
   * application programmers in order to override its behavior to return a
   * replacement with a custom implementation. The custom implementation may
   * attach to the new AsyncViewResource some tenant-specific built-in filters
   * adequate for the target partition identifier in the service URI.
   * 
   * @param uri
   *          the URI string of the Web service
   * @param config
   *          the config for AsyncViewResource instance.
   * @return a new instance of AsyncViewResource in order to get web resource
   *         representations in the form of Java types.
   */
  public AsyncViewResource asyncViewResource(URI uri, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    AsyncViewResource result = super.asyncViewResource(uri);
    this.initClientFilters(result, config, uri.toString());
    return result;
  }

  /**
   * Return a new instance of ViewResource in order to get web resource
   * representations in the form of Java types. This method may be used by
   * application programmers in order to override its behavior to return a
   * replacement with a custom implementation.
   * 
   * @param uri
   *          the URI string of the Web service
   * @param config
   *          the config for ViewResource instance.
   * @return a new instance of ViewResource in order to get web resource
   *         representations in the form of Java types. This method may be used by
   *         application programmers in order to override its behavior to return a
   *         replacement with a custom implementation. The custom implementation
   *         may attach to the new ViewResource some tenant-specific built-in
   *         filters adequate for the target partition identifier in the service
   *         URI.
   */
  public ViewResource viewResource(String uri, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    ViewResource result = super.viewResource(uri);
    this.initClientFilters(result, config, uri);
    return result;
  }

  /**
   * Return a new instance of ViewResource in order to get web resource
   * representations in the form of Java types. This method may be used by
   * application programmers in order to override its behavior to return a
   * replacement with a custom implementation.
   * 
   * @param uri
   *          the URI string of the Web service
   * @param config
   *          the config for ViewResource instance.
   * @return a new instance of ViewResource in order to get web resource
   *         representations in the form of Java types. This method may be used by
   *         application programmers in order to override its behavior to return a
   *         replacement with a custom implementation. The custom implementation
   *         may attach to the new ViewResource some tenant-specific built-in
   *         filters adequate for the target partition identifier in the service
   *         URI.
   */
  public ViewResource viewResource(URI uri, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    ViewResource result = super.viewResource(uri);
    this.initClientFilters(result, config, uri.toString());
    return result;
  }

  public static void destroy(WebResource resource) {
    Client.destroyOwsmFilter(resource);
  }

  public static void destroy(ViewResource resource) {
    Client.destroyOwsmFilter(resource);
  }

  public static void destroy(AsyncWebResource resource) {
    Client.destroyOwsmFilter(resource);
  }

  public static void destroy(AsyncViewResource resource) {
    Client.destroyOwsmFilter(resource);
  }

  /**
   * The view resource is destroyed once its asynchronous request has completed, so its OWSM filter
   * stays in place for that request; it is destroyed at once when no request could be started.
   */
  public <T> Future<T> asyncView(String uri, Class<T> type, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    AsyncViewResource vr = null;
    try {
      vr = this.asyncViewResource(uri, config);
      Future<T> ret = vr.get(type);
      this.destroyWhenDone(vr, ret);
      vr = null;
      return ret;
    } finally {
      if (vr != null) {
        Client.destroy(vr);
      }
    }
  }

  public <T> Future<T> asyncView(URI uri, Class<T> type, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    AsyncViewResource vr = null;
    try {
      vr = this.asyncViewResource(uri, config);
      Future<T> ret = vr.get(type);
      this.destroyWhenDone(vr, ret);
      vr = null;
      return ret;
    } finally {
      if (vr != null) {
        Client.destroy(vr);
      }
    }
  }

  public <T> Future<T> asyncView(String uri, T type, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    AsyncViewResource vr = null;
    try {
      vr = this.asyncViewResource(uri, config);
      Future<T> ret = vr.get(type);
      this.destroyWhenDone(vr, ret);
      vr = null;
      return ret;
    } finally {
      if (vr != null) {
        Client.destroy(vr);
      }
    }
  }

  public <T> Future<T> asyncView(URI uri, T type, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    AsyncViewResource vr = null;
    try {
      vr = this.asyncViewResource(uri, config);
      Future<T> ret = vr.get(type);
      this.destroyWhenDone(vr, ret);
      vr = null;
      return ret;
    } finally {
      if (vr != null) {
        Client.destroy(vr);
      }
    }
  }

  /**
   * Waits for the request on the client's executor, where the wait is queued after the request,
   * and then destroys the view resource, whether the request succeeded or failed.
   */
  private void destroyWhenDone(final AsyncViewResource resource, final Future<?> request) {
    this.getExecutorService().submit(new Runnable() {
      public void run() {
        try {
          request.get();
        } catch (Exception e) {
          // The caller sees the request's outcome through its own Future.
        } finally {
          Client.destroy(resource);
        }
      }
    });
  }

  public <T> T view(String uri, Class<T> type, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    // Delegates to the URI form so string and URI callers share one cleanup path; a malformed
    // string fails in URI.create before any resource exists.
    return this.view(URI.create(uri), type, config);
  }

  public <T> T view(String uri, T type, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    return this.view(URI.create(uri), type, config);
  }

  public <T> T view(URI uri, Class<T> type, weblogic.jaxrs.api.client.config.WebResourceConfig config) {
    ViewResource vr = null;
    try {
      vr = this.viewResource(uri, config);
      return vr.get(type);
    } finally {
      if (vr != null) {
        Client.destroy(vr);
      }
    }
  }

  public <T> T view(URI uri, T type, WebResourceConfig config) {
    ViewResource vr = null;
    try {
      vr = this.viewResource(uri, config);
      return vr.get(type);
    } finally {
      if (vr != null) {
        Client.destroy(vr);
      }
    }
  }

  // Static methods
  public static WebResource path (WebResource parent, String path, WebResourceConfig config) {
    WebResource child = parent.path(path);
    // The child is filtered using the parent's URI, not the child's extended path or query.
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static WebResource queryParam (WebResource parent, String key, String value, WebResourceConfig config) {
    WebResource child = parent.queryParam(key, value);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static WebResource queryParams (WebResource parent, MultivaluedMap<String, String> params, WebResourceConfig config) {
    WebResource child = parent.queryParams(params);
    // This call passes the parent's toString() as the URI rather than getURI() as the other
    // helpers do.
    Client.staticInitClientFilters(child, config, parent.toString());
    return child;
  }

  public static ViewResource path (ViewResource parent, String path, WebResourceConfig config) {
    ViewResource child = parent.path(path);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static ViewResource queryParam (ViewResource parent, String key, String value, WebResourceConfig config) {
    ViewResource child = parent.queryParam(key, value);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static ViewResource queryParams (ViewResource parent, MultivaluedMap<String, String> params, WebResourceConfig config) {
    ViewResource child = parent.queryParams(params);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static AsyncWebResource path (AsyncWebResource parent, String path, WebResourceConfig config) {
    AsyncWebResource child = parent.path(path);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static AsyncWebResource queryParam (AsyncWebResource parent, String key, String value, WebResourceConfig config) {
    AsyncWebResource child = parent.queryParam(key, value);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static AsyncWebResource queryParams (AsyncWebResource parent, MultivaluedMap<String, String> params, WebResourceConfig config) {
    AsyncWebResource child = parent.queryParams(params);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static AsyncViewResource path (AsyncViewResource parent, String path, WebResourceConfig config) {
    AsyncViewResource child = parent.path(path);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static AsyncViewResource queryParam (AsyncViewResource parent, String key, String value, WebResourceConfig config) {
    AsyncViewResource child = parent.queryParam(key, value);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  public static AsyncViewResource queryParams (AsyncViewResource parent, MultivaluedMap<String, String> params, WebResourceConfig config) {
    AsyncViewResource child = parent.queryParams(params);
    Client.staticInitClientFilters(child, config, parent.getURI().toString());
    return child;
  }

  /**
   * Create a new Client instance. A default client handler,
   * {@link com.sun.jersey.client.urlconnection.URLConnectionClientHandler}
   * , is utilized with this client.
   * 
   * @return the client.
   */
  public static Client create() {
    return new Client(Client.createDefaultClientHander());
  }

  /**
   * Every factory method uses a new URLConnectionClientHandler, so clients do not share a handler.
   */
  private static ClientHandler createDefaultClientHander() {
    return new URLConnectionClientHandler();
  }

  /**
   * Create a new Client instance. A default client handler,
   * {@link com.sun.jersey.client.urlconnection.URLConnectionClientHandler}
   * , is utilized with this client.
   * 
   * @param config
   *          the client configuration.
   * @return the client.
   */
  public static Client create(ClientConfig config) {
    return new Client(Client.createDefaultClientHander(), config);
  }

  /**
   * Create a new Client instance. A default client handler,
   * {@link com.sun.jersey.client.urlconnection.URLConnectionClientHandler}
   * , is utilized with this client.
   * 
   * @param config
   *          the client configuration.
   * @param provider
   *          the injectable components provider factory.
   * @return the client.
   */
  public static Client create(ClientConfig config, IoCComponentProviderFactory provider) {
    return new Client(Client.createDefaultClientHander(), config, provider);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param uri
   *          the URI string of the Web service
   * @return a new instance of AsyncWebResource for performing asynchronous Web
   *         service calls.
   */
  @Override
  public AsyncWebResource asyncResource(String uri) {
    this.checkInitClientLevelFilters(uri);
    return super.asyncResource(uri);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param uri
   *          the URI string of the Web service
   * @return a new instance of AsyncWebResource for performing asynchronous Web
   *         service calls.
   */
  @Override
  public AsyncWebResource asyncResource(URI uri) {
    // The URI overloads reach the same client-level initialization through checkInitClientFilters,
    // which converts the URI to its string form.
    this.checkInitClientFilters(uri);
    return super.asyncResource(uri);
  }

  /**
   * Return a java type that represents the web resource identified by the URI
   * provided, after triggering the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that is a mapping of the web resource representation
   * @param uri
   *          the URI string of the Web service
   * @param type
   *          the java type that is a mapping of the web resource representation
   * @return the java type that is a mapping of the web resource representation
   */
  @Override
  public <T> Future<T> asyncView(String uri, Class<T> type) {
    this.checkInitClientLevelFilters(uri);
    return super.asyncView(uri, type);
  }

  /**
   * Return a java type that represents the web resource identified by the URI
   * provided, after triggering the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that is a mapping of the web resource representation
   * @param uri
   *          the URI string of the Web service
   * @param type
   *          the java type that is a mapping of the web resource representation
   * @return the java type that is a mapping of the web resource representation
   */
  @Override
  public <T> Future<T> asyncView(String uri, T type) {
    this.checkInitClientLevelFilters(uri);
    return super.asyncView(uri, type);
  }

  /**
   * Return a java type that represents the web resource identified by the URI
   * provided, after triggering the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that is a mapping of the web resource representation
   * @param uri
   *          the URI of the Web service
   * @param type
   *          the java type that is a mapping of the web resource representation
   * @return the java type that is a mapping of the web resource representation
   */
  @Override
  public <T> Future<T> asyncView(URI uri, Class<T> type) {
    this.checkInitClientFilters(uri);
    return super.asyncView(uri, type);
  }

  /**
   * Return a java type that represents the web resource identified by the URI
   * provided, after triggering the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that is a mapping of the web resource representation
   * @param uri
   *          the URI of the Web service
   * @param type
   *          the java type that is a mapping of the web resource representation
   * @return the java type that is a mapping of the web resource representation
   */
  @Override
  public <T> Future<T> asyncView(URI uri, T type) {
    this.checkInitClientFilters(uri);
    return super.asyncView(uri, type);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param uri
   *          the URI string of the Web service
   * @return a new instance of AsyncViewResource for reading a strong type from
   *         the web resource returned.
   */
  @Override
  public AsyncViewResource asyncViewResource(String uri) {
    this.checkInitClientLevelFilters(uri);
    return super.asyncViewResource(uri);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param uri
   *          the URI of the Web service
   * @return a new instance of AsyncViewResource for reading a strong type from
   *         the web resource returned.
   */
  @Override
  public AsyncViewResource asyncViewResource(URI uri) {
    this.checkInitClientFilters(uri);
    return super.asyncViewResource(uri);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that may be a mapping of the web resource
   *          representation associated with the supplied
   *          {@link com.sun.jersey.api.client.ClientResponse} instance
   * @param type
   *          the java type that may be a mapping of the web resource
   *          representation associated with the supplied
   *          {@link com.sun.jersey.api.client.ClientResponse} instance
   * @param response
   *          the client response
   * @return the java instance that is a mapping of the web resource
   *         representation associated with the supplied
   *         {@link com.sun.jersey.api.client.ClientResponse} instance
   */
  @Override
  public <T> T view(Class<T> type, ClientResponse response) {
    // No service URI is known for a response-based view, so the placeholder "unknown" is passed to
    // the wrappers if this is the first call on the client.
    this.checkInitClientLevelFilters("unknown");
    return super.view(type, response);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that is a mapping of the web resource
   *          representation
   * @param uri
   *          the URI string of the Web service
   * @param type
   *          the java type that is a mapping of the web resource
   *          representation
   * @return the java type that is a mapping of the web resource
   *         representation
   */
  @Override
  public <T> T view(String uri, Class<T> type) {
    this.checkInitClientLevelFilters(uri);
    return super.view(uri, type);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that is a mapping of the web resource
   *          representation
   * @param uri
   *          the URI string of the Web service
   * @param type
   *          the java type that is a mapping of the web resource
   *          representation
   * @return the java type that is a mapping of the web resource
   *         representation
   */
  @Override
  public <T> T view(String uri, T type) {
    this.checkInitClientLevelFilters(uri);
    return super.view(uri, type);
  }

  /**
   * Calling this method will trigger the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that may be a mapping of the web resource
   *          representation associated with the supplied
   *          {@link com.sun.jersey.api.client.ClientResponse} instance
   * @param type
   *          the java type that may be a mapping of the web resource
   *          representation associated with the supplied
   *          {@link com.sun.jersey.api.client.ClientResponse} instance
   * @param response
   *          the client response
   * @return the java instance that is a mapping the web resource representation
   *         associated with the supplied
   *         {@link com.sun.jersey.api.client.ClientResponse} instance
   */
  @Override
  public <T> T view(T type, ClientResponse response) {
    this.checkInitClientLevelFilters("unknown");
    return super.view(type, response);
  }

  /**
   * Return a java type that represents the web resource identified by the URI
   * provided, after triggering the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that is a mapping of the web resource representation
   * @param uri
   *          the URI of the Web service
   * @param type
   *          the java type that is a mapping of the web resource representation
   * @return the java type that is a mapping of the web resource representation
   */
  @Override
  public <T> T view(URI uri, Class<T> type) {
    this.checkInitClientFilters(uri);
    return super.view(uri, type);
  }

  /**
   * Return a java type that represents the web resource identified by the URI
   * provided, after triggering the tenant-specific built-in filters
   * initialization if not already done.
   * 
   * @param <T>
   *          the java type that is a mapping of the web resource representation
   * @param uri
   *          the URI of the Web service
   * @param type
   *          the java type that is a mapping of the web resource representation
   * @return the java type that is a mapping of the web resource representation
   */
  @Override
  public <T> T view(URI uri, T type) {
    this.checkInitClientFilters(uri);
    return super.view(uri, type);
  }

  // -------------------------------------------------------------------------
  // Internal implementation methods
  // -------------------------------------------------------------------------
  private void initClientFilters(Filterable filterable, FeaturesAndProperties config,
      String uri) {
    if (config == null) {
      LOGGER.fine("Cannot initialize client filters with an invalid config.");
      return;
    }

    this.initOwsmFilter(filterable, config, uri);
    initFilter(filterable, config, uri, JerseyClientFilterWrapper.ClientFilterType.TENANT_FILTER);
  }
  
  /**
   * Used by the static path and query helpers, which have no Client instance, so client-level
   * initialization is not triggered here.
   */
  private static void staticInitClientFilters(Filterable filterable, FeaturesAndProperties config, String uri) {
    if (config == null) {
      LOGGER.fine("Cannot initialize client filters in a static way with an invalid config.");
      return;
    }
    
    Client.staticInitOwsmFilter(filterable, config, uri);
    initFilter(filterable, config, uri, JerseyClientFilterWrapper.ClientFilterType.TENANT_FILTER);
  }

  /**
   * @return true if a filter was added to the filterable
   */
  private static boolean initFilter(Filterable filterable, FeaturesAndProperties config, String uri,
      JerseyClientFilterWrapper.ClientFilterType filterType) {
    if (config == null) {
      return false;
    }
    JerseyClientFilterWrapper bridge = Client.getJerseyClientFilterWrapper(config);
    if (bridge != null) {
      // The wrapper may decline by returning null, for example when nothing applies to this URI,
      // and then nothing is added.
      ClientFilter owsmFilter = bridge.init(filterType, config, uri);
      if (owsmFilter != null) {
        filterable.addFilter(owsmFilter);
        return true;
      }
    } else {
      LOGGER.log(Level.FINE, "Cannot initialize {0} with an invalid JerseyClientFilterWrapper bridge.", 
        (filterType != null) ? filterType : "a filter");
    }
    
    return false;
  }

  /**
   * Makes sure the client itself has its filters before the resource gets its own OWSM filter from
   * the resource-level config.
   */
  private void initOwsmFilter(Filterable filterable, FeaturesAndProperties config, String uri) {
    this.checkInitClientLevelFilters(uri);
    Client.staticInitOwsmFilter(filterable, config, uri);
  }

  /**
   * Runs only while client-level initialization is pending; the tenant filter is added in the same
   * block as the OWSM step, which clears the flag, because after that this whole block is skipped.
   */
  private void checkInitClientLevelFilters(String uri) {
    if (this.clientLevelOwsmFilterInitPending) {
      this.checkInitClientLevelOwsmFilter(uri);
      // Uses the config given at construction; with the no-config constructors it is null and
      // initFilter returns false without adding anything.
      Client.initFilter(this, this.clientLevelConfig, uri, JerseyClientFilterWrapper.ClientFilterType.TENANT_FILTER);
    }
  }

  /**
   * Clears the flag even when no filter was added, so client-level initialization is attempted at
   * most once per Client and the first URI seen decides it.
   */
  private void checkInitClientLevelOwsmFilter(String uri) {
    if (this.clientLevelOwsmFilterInitPending) {
      Client.staticInitOwsmFilter(this, this.clientLevelConfig, uri);
      this.clientLevelOwsmFilterInitPending = false;
    }
  }

  private static void staticInitOwsmFilter(Filterable filterable, FeaturesAndProperties config,
      String uri) {
    if (config == null) {
      LOGGER.fine("Cannot initialize the OWSM filter with an invalid config.");
      return;
    }

    Client.initFilter(filterable, config, uri, null);
  }

  /**
   * Returns null when no wrapper class is configured; callers treat that as "no filter to add".
   */
  private static JerseyClientFilterWrapper getJerseyClientFilterWrapper(FeaturesAndProperties config) {
    Client.lookForJerseyClientFilterWrapperClass(config);
    JerseyClientFilterWrapper bridge = null;
    if (Client.OWSM_CLIENT_FILTER_CLASS != null) {
      try {
        // A fresh wrapper instance is created on every call, so each filterable gets its own
        // filter object rather than a shared one.
        bridge = (JerseyClientFilterWrapper) Client.OWSM_CLIENT_FILTER_CLASS.newInstance();
      } catch (Throwable t) {
        // Wraps any instantiation failure, including errors, so callers see a single unchecked
        // exception type.
        throw new RuntimeException("Unable instantiate OWSM filter class:"
            + Client.OWSM_CLIENT_FILTER_CLASS.getName(), t);
      }
    }
    return bridge;
  }

  private static void lookForJerseyClientFilterWrapperClass(FeaturesAndProperties config) {
    try {
      // The null-class early return only applies once a lookup has finished; after a successful
      // lookup every call still re-adds the provider classes to a ClientConfig below.
      if (Client.OWSM_CLASS_LOOKED && Client.OWSM_CLIENT_FILTER_CLASS == null) {
        return;
      }

      // Provider classes can only be registered when the config is a ClientConfig; other
      // FeaturesAndProperties still go on to the wrapper class lookup.
      if (ClientConfig.class.isAssignableFrom(config.getClass())) {
        try {
          // The provider list is read once per class loader and shared by every Client; a null
          // result leaves nothing to register and is looked up again on the next call.
          if (OWSM_PROVIDER_CLASSES == null) {
            synchronized (Client.class) {
              if (Client.OWSM_PROVIDER_CLASSES == null) {
                Client.OWSM_PROVIDER_CLASSES = PropertyHelper
                    .getOWSMClientPropertyHelper().getPropertyAsClasses(Provider.class.getName());
              }
            }
          }
          
          if (OWSM_PROVIDER_CLASSES != null) {
            for (Class cls : Client.OWSM_PROVIDER_CLASSES) {
              ((ClientConfig) config).getClasses().add(cls);
            }
          }
        } catch (Exception e) {
          // Provider registration failures are only logged so that the filter wrapper lookup below
          // still runs.
          LOGGER.warning("JAX-RS OWSM configuration may not work:" + e.getMessage());
          LOGGER.throwing(Client.class.getName(), "initOwsmFilter",e);
        }
      }
      
      // Double-checked under the class lock so concurrent first callers resolve the wrapper class
      // once; the field is not volatile, so visibility outside the lock rests on the later
      // synchronized reads.
      if (Client.OWSM_CLIENT_FILTER_CLASS == null) {
        synchronized (Client.class) {
          if (Client.OWSM_CLIENT_FILTER_CLASS == null) {
            try {
              Class cls = PropertyHelper.getOWSMClientPropertyHelper().getPropertyAsClass(
                JerseyClientFilterWrapper.class.getName());
              // A null class is accepted and means no wrapper is available; any other class must
              // be a JerseyClientFilterWrapper or the cast at instantiation would fail.
              if (cls != null && !JerseyClientFilterWrapper.class.isAssignableFrom(cls)) {
                throw new RuntimeException("Filter Class " +
                  cls.getName() + " must implement " +
                  JerseyClientFilterWrapper.class.getName());
              }
              Client.OWSM_CLIENT_FILTER_CLASS = cls;
            } catch (Throwable e) {
              // Any failure here, including the type check above, surfaces to the caller as a
              // RuntimeException, but OWSM_CLASS_LOOKED is still set by the finally block.
              throw new RuntimeException("Problem while locating OWSM filter class", e);
            }
          }
        }
      }
    } finally {
      // Set even when the lookup throws, so a failed or empty lookup is not retried and later
      // calls skip straight to returning with no wrapper class.
      Client.OWSM_CLASS_LOOKED = true;
    }
  }

  private static JerseyClientFilterWrapper getOwsmFilter(Filterable filterable) {
    JerseyClientFilterWrapper filter = Client.getFirstOwsmFilerInTheWholeChain(filterable);
    // The wrapper found in the chain must also be one of this filterable's own filters, so
    // destroying a child resource does not tear down a filter it only inherits.
    if (filter != null && filterable.isFilterPreset(filter)) {
      return filter;
    } else {
      return null;
    }
  }

  /**
   * Walks from the head handler through successive ClientFilter links and stops at the first
   * wrapper; it returns null as soon as a handler is neither a filter nor a wrapper, such as the
   * terminal client handler.
   */
  private static JerseyClientFilterWrapper getFirstOwsmFilerInTheWholeChain(Filterable filterable) {
    if (filterable == null) {
      return null;
    } else {
      for (ClientHandler handler = filterable.getHeadHandler(); handler != null;) {
        if (JerseyClientFilterWrapper.class.isAssignableFrom(handler.getClass())) {
          return ((JerseyClientFilterWrapper) handler);
        } else if (ClientFilter.class.isAssignableFrom(handler.getClass())) {
          ClientFilter cFilter = (ClientFilter) handler;
          handler = cFilter.getNext();
        } else {
          return null;
        }
      }
      return null;
    }
  }

  /**
   * Does nothing when no wrapper is attached, so calling destroy on an unfiltered resource or
   * client is harmless.
   */
  private static void destroyOwsmFilter(Filterable f) {
    JerseyClientFilterWrapper filter = Client.getOwsmFilter(f);
    if (filter != null) {
      filter.destroy();
    }
  }

  private void checkInitClientFilters(URI uri) {
    this.checkInitClientLevelFilters(uri.toString());
  }

  /**
   * Tries the resource-pattern filter at construction, which needs no URI; only if it was added is
   * the later URI-driven client-level initialization skipped.
   */
  private void checkInitScaRestClientFilters() {
    if (this.clientLevelConfig != null && this.clientLevelOwsmFilterInitPending) {
      boolean initialized = initFilter(this, this.clientLevelConfig, null,
          JerseyClientFilterWrapper.ClientFilterType.RESOURCE_PATTERN_FILTER);
      // A false result keeps the pending flag set, so the first resource or view call still
      // attaches the OWSM and tenant filters.
      this.clientLevelOwsmFilterInitPending = !initialized;
    }
  }
}
