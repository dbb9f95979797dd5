package securitypolicy;

import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.FeaturesAndProperties;

import weblogic.jaxrs.internal.api.client.JerseyClientFilterWrapper;

/**
 * Stands in for the security-policy manager's client filter wrapper,
 * which another product supplies; META-INF/jaxrs/security-client.properties names
 * it. Its filter adds one request header naming its type, valued with the URI
 * (or the resource pattern) it was made for. For the security and
 * resource-pattern types the filter is the wrapper itself, which adds nothing
 * once destroyed; for the tenant type it is a plain ClientFilter, so the
 * client's destroy finds and tears down the security filter, not the tenant one.
 */
public class StubClientFilterWrapper extends JerseyClientFilterWrapper {
  /** The config property holding the resource pattern; without it no resource-pattern filter is made. */
  public static final String RESOURCE_PATTERN = "securitypolicy.resource.pattern";

  public static final String SECURITY_HEADER = "X-Security-Filter";
  public static final String TENANT_HEADER = "X-Tenant-Filter";
  public static final String RESOURCE_PATTERN_HEADER = "X-Resource-Pattern-Filter";

  private volatile String header;
  private volatile String value;

  @Override
  public ClientFilter init(ClientFilterType type, FeaturesAndProperties config, String uri) {
    if (type == null) {
      header = SECURITY_HEADER;
      value = uri;
    } else if (type == ClientFilterType.TENANT_FILTER) {
      final String tenant = uri;
      return new ClientFilter() {
        @Override
        public ClientResponse handle(ClientRequest request) {
          request.getHeaders().add(TENANT_HEADER, tenant);
          return getNext().handle(request);
        }
      };
    } else {
      Object pattern = config.getProperty(RESOURCE_PATTERN);
      if (pattern == null) {
        return null;
      }
      header = RESOURCE_PATTERN_HEADER;
      value = pattern.toString();
    }
    return this;
  }

  @Override
  public ClientResponse handle(ClientRequest request) {
    String name = header;
    if (name != null) {
      request.getHeaders().add(name, value);
    }
    return getNext().handle(request);
  }

  @Override
  public void destroy() {
    header = null;
  }
}
