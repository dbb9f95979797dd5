package weblogic.jaxrs.internal.api.client;

import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.FeaturesAndProperties;

/**
 * The bridge to a client filter supplied by the security-policy
 * integration. {@link weblogic.jaxrs.api.client.Client} creates one wrapper
 * per filter it attaches, names the class through the client property
 * resource, and finds the wrapper again in a resource's handlers to destroy it.
 */
public abstract class JerseyClientFilterWrapper extends ClientFilter {
  /**
   * The kinds of filter besides the security one, which is asked for with a null type.
   */
  public enum ClientFilterType {
    /**
     * No constant stands for the security filter; a null type does, so a switch on the type must
     * check for null first or it throws.
     */
    TENANT_FILTER,
    RESOURCE_PATTERN_FILTER
  }

  /**
   * Prepares the filter of the given type for a client or resource.
   *
   * @param type
   *          the kind of filter, or null for the security filter
   * @param config
   *          the client or resource configuration
   * @param uri
   *          the URI of the Web service, or null when none is known yet
   * @return the filter to add, or null to add nothing
   */
  public abstract ClientFilter init(ClientFilterType type, FeaturesAndProperties config, String uri);

  /**
   * Releases what the filter holds; it stops acting on requests.
   */
  public abstract void destroy();
}
