package weblogic.jaxrs.api.client.config;

import com.sun.jersey.core.util.FeaturesAndProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of one web resource: the features and properties that the
 * client filter wrapper reads when {@link weblogic.jaxrs.api.client.Client}
 * attaches the security and tenant filters to a resource it creates.
 */
public class WebResourceConfig implements FeaturesAndProperties {
  /**
   * Both maps are returned live; callers configure the resource by putting into them.
   */
  private final Map<String, Boolean> features = new HashMap<String, Boolean>();
  private final Map<String, Object> properties = new HashMap<String, Object>();

  @Override
  public Map<String, Boolean> getFeatures() {
    return features;
  }

  /**
   * A feature that was never set is off.
   */
  @Override
  public boolean getFeature(String featureName) {
    // An absent key, a null value and false all read as off.
    return Boolean.TRUE.equals(features.get(featureName));
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public Object getProperty(String propertyName) {
    // Null when the property was never set.
    return properties.get(propertyName);
  }
}
