/*
 * Starts the first OSGi framework that ServiceLoader finds and builds a ServiceHelperService on
 * its bundle context. It registers a Consumer whose setter is to receive a Callable, then
 * advertises two Callables with rankings 1 and 5. The rank-1 service is raised to 10 and then
 * unadvertised, and the other's ranking is printed. A dependency on Runnable, which nothing
 * advertises, is then waited for and its exception message printed. The finally block stops the
 * framework.
 */
import com.bea.core.servicehelper.ServiceHandle;
import com.bea.core.servicehelper.ServiceHelperException;
import com.bea.core.servicehelper.ServiceHelperHandle;
import com.bea.core.servicehelper.internal.ServiceHelperService;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Felix, injects the best-ranked of two advertised services into an
 * object through a setter, re-ranks and unadvertises them, and waits for a
 * service that never comes.
 */
public class ServiceHelperExample
{
  public static class Consumer
  {
    /**
     * Prints the name the injected Callable returns, or null when called with none.
     */
    public void setGreeter(Callable<String> greeter) throws Exception {
      System.out.println("setter received: " + (greeter == null ? null : greeter.call()));
    }
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> config = new HashMap<String, String>();
    config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    // iterator().next() throws NoSuchElementException when no FrameworkFactory is on the class
    // path.
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    try {
      ServiceHelperService helper = new ServiceHelperService(framework.getBundleContext());
      String type = Callable.class.getName();
      // Registers by the Callable interface's name, with setGreeter named as the method to receive
      // the matching service.
      helper.registerDependency(type, "setGreeter", new Consumer());

      System.out.println("advertising 'plain' (rank 1) and 'fancy' (rank 5)");
      ServiceHandle plain = advertise(helper, type, "plain", 1);
      ServiceHandle fancy = advertise(helper, type, "fancy", 5);
      System.out.println("re-ranking 'plain' to 10");
      plain.modifyProperties(Collections.<String, Object>singletonMap("service.ranking", 10));
      System.out.println("unadvertising 'plain', the best");
      plain.unadvertise();
      System.out.println("ranking of 'fancy': " + fancy.getCurrentProperties().get("service.ranking"));

      ServiceHelperHandle missing = helper.registerDependency("java.lang.Runnable");
      try {
        // Waits up to 200 for a Runnable; since none is advertised, the catch below prints the
        // ServiceHelperException's message.
        missing.waitForServiceObject(200);
      } catch (ServiceHelperException e) {
        System.out.println("waiting for a Runnable: " + e.getMessage());
      }
    } finally {
      framework.stop();
      framework.waitForStop(10000);
    }
  }

  private static ServiceHandle advertise(ServiceHelperService helper, String type, final String name, int rank) {
    Callable<String> service = new Callable<String>() {
      public String call() { return name; }
    };
    return helper.advertiseService(new String[] { type }, Collections.<String, Object>singletonMap("service.ranking", rank), service);
  }
}
