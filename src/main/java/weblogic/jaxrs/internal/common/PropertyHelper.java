package weblogic.jaxrs.internal.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads the class names that the security-policy integration names in
 * a property resource on the class path. The client side and the server side
 * each have a resource of their own.
 */
public class PropertyHelper {
  /**
   * Class-loader resource names take no leading slash.
   */
  private static final String OWSM_CLIENT_RESOURCE = "META-INF/jaxrs/security-client.properties";
  private static final String OWSM_SERVER_RESOURCE = "META-INF/jaxrs/security-server.properties";

  private final String resourceName;

  private PropertyHelper(String resourceName) {
    this.resourceName = resourceName;
  }

  public static PropertyHelper getOWSMClientPropertyHelper() {
    return new PropertyHelper(OWSM_CLIENT_RESOURCE);
  }

  public static PropertyHelper getOWSMServerPropertyHelper() {
    return new PropertyHelper(OWSM_SERVER_RESOURCE);
  }

  /**
   * The class named under the key, or null when the key or the resource is absent.
   */
  public Class getPropertyAsClass(String key) throws IOException, ClassNotFoundException {
    // Only the first named class is used; a value holding only commas or spaces also gives null.
    List<Class> classes = getPropertyAsClasses(key);
    return classes == null || classes.isEmpty() ? null : classes.get(0);
  }

  /**
   * The classes named, comma-separated, under the key, or null when the key or the resource is absent.
   */
  public List<Class> getPropertyAsClasses(String key) throws IOException, ClassNotFoundException {
    // The resource is read afresh on each call; nothing is cached.
    ClassLoader loader = ReflectionUtil.getClassLoader();
    // The first resource of that name the loader finds is used.
    InputStream in = loader.getResourceAsStream(resourceName);
    if (in == null) {
      return null;
    }
    Properties props = new Properties();
    try {
      props.load(in);
    } finally {
      // Closed even when load fails.
      in.close();
    }
    String value = props.getProperty(key);
    if (value == null) {
      return null;
    }
    List<Class> classes = new ArrayList<Class>();
    // Blank entries are skipped: "a, ,b" names a and b.
    for (String name : value.split(",")) {
      if (name.trim().length() > 0) {
        // Static initializers run; a missing class throws ClassNotFoundException out of this
        // method.
        classes.add(Class.forName(name.trim(), true, loader));
      }
    }
    return classes;
  }
}
