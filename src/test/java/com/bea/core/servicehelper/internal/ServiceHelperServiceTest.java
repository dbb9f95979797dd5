/*
 * Tests ServiceHelperService against a fresh OSGi framework, taken from the first FrameworkFactory
 * that ServiceLoader finds and stored in a temporary folder. Each test advertises anonymous Named
 * services with given rankings or properties. It then checks what the helper injects into Holder
 * setters or returns from its handles. The cases cover the best-ranked choice, all matches as a
 * map or list, static setters, timed waits, filter changes, property edits and monitor callbacks.
 */
package com.bea.core.servicehelper.internal;

import static org.junit.Assert.*;

import com.bea.core.servicehelper.ServiceHandle;
import com.bea.core.servicehelper.ServiceHelperException;
import com.bea.core.servicehelper.ServiceHelperHandle;
import com.bea.core.servicehelper.ServiceMonitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class ServiceHelperServiceTest
{
  public interface Named { String name(); }

  public static class Holder
  {
    volatile Named named;
    volatile Map<Long, Object> map;
    volatile List<Object> list;
    static volatile Named staticNamed;

    public void setNamed(Named n) { this.named = n; }
    public void setAll(Map<Long, Object> m) { this.map = m; }
    public void setAllList(List<Object> l) { this.list = l; }
    public static void setStaticNamed(Named n) { staticNamed = n; }
  }

  private static final String NAMED = Named.class.getName();
  /**
   * Matches every service registered under the Named interface name; the timeout test expects this
   * string in the exception message.
   */
  private static final String FILTER = "(objectClass=" + NAMED + ")";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private Framework framework;
  private ServiceHelperService helper;

  @Before
  public void startFelix() throws Exception {
    Map<String, String> config = new HashMap<String, String>();
    config.put("org.osgi.framework.storage", this.folder.getRoot().getAbsolutePath());
    // onFirstInit wipes the framework storage when it first initializes, so each test starts from
    // an empty store in its own folder.
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    this.framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    this.framework.start();
    this.helper = new ServiceHelperService(this.framework.getBundleContext());
  }

  @After
  public void stopFelix() throws Exception {
    this.framework.stop();
    this.framework.waitForStop(10000);
  }

  private ServiceHandle advertise(final String name, int rank) {
    return this.helper.advertiseService(new String[] { NAMED }, ranking(rank), new Named() {
      public String name() { return name; }
    });
  }

  private static Map<String, Object> ranking(int rank) {
    return Collections.<String, Object>singletonMap("service.ranking", rank);
  }

  private static String nameOf(Object named) {
    return named == null ? null : ((Named) named).name();
  }

  @Test
  public void bestRankedServiceIsInjectedOnAddReRankAndRemoval() throws Exception {
    Holder holder = new Holder();
    // Only the class name constrains this registration, so nothing is injected until a Named
    // service appears.
    this.helper.registerDependency(NAMED, "setNamed", holder);
    assertNull(holder.named);
    ServiceHandle low = advertise("low", 1);
    assertEquals("low", nameOf(holder.named));
    ServiceHandle high = advertise("high", 5);
    assertEquals("high", nameOf(holder.named));
    // Raising low to 9 beats high's 5, so the injection must switch back to low without any new
    // registration.
    low.modifyProperties(ranking(9));
    assertEquals("low", nameOf(holder.named));
    // Removing the best service falls back to the next one; removing the last must inject null.
    low.unadvertise();
    assertEquals("high", nameOf(holder.named));
    high.unadvertise();
    assertNull(holder.named);
  }

  @Test
  public void allMatchingServicesAreInjectedAsMapOrList() throws Exception {
    ServiceHandle a = advertise("a", 1);
    Holder holder = new Holder();
    // Registered after a is advertised, so a service that is already present must be injected too,
    // alongside b and c added later.
    this.helper.registerDependency(FILTER, NAMED, "setAll", holder, true, true);
    this.helper.registerDependency(FILTER, NAMED, "setAllList", holder, true, true);
    advertise("b", 7);
    advertise("c", 3);
    assertEquals(3, holder.map.size());
    // The map is keyed by each service's service.id, read here from a's current properties.
    assertEquals("a", nameOf(holder.map.get((Long) a.getCurrentProperties().get("service.id"))));
    // Ranks 1, 3 and 7 give a, c, b: the list is expected in ascending ranking order, not in
    // advertisement order.
    assertEquals(Arrays.asList("a", "c", "b"), names(holder.list));
    a.unadvertise();
    assertEquals(2, holder.map.size());
    assertEquals(Arrays.asList("c", "b"), names(holder.list));
  }

  private static List<String> names(List<Object> services) {
    String[] names = new String[services.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = nameOf(services.get(i));
    return Arrays.asList(names);
  }

  @Test
  public void staticSetterReceivesTheService() throws Exception {
    this.helper.registerStaticDependency(FILTER, NAMED, "setStaticNamed", Holder.class, true, false, true, null);
    advertise("static", 0);
    assertEquals("static", nameOf(Holder.staticNamed));
  }

  @Test
  public void waitingReturnsALateServiceOrTimesOut() throws Exception {
    ServiceHelperHandle handle = this.helper.registerDependency(NAMED);
    try {
      // With no Named service yet, a 50 ms wait must fail, and its message must name the filter.
      handle.waitForServiceObject(50);
      fail();
    } catch (ServiceHelperException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(FILTER));
    }
    // Advertises after 100 ms from another thread, so the 10000 ms wait below has to block until
    // then and return the late service.
    new Thread() {
      public void run() {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        advertise("late", 2);
      }
    }.start();
    assertEquals("late", nameOf(handle.waitForServiceObject(10000)));
    advertise("later", 8);
    advertise("least", -3);
    assertEquals(Arrays.asList("least", "late", "later"), names(handle.waitForServiceObjectsAsList(0)));
    assertEquals(3, handle.waitForServiceObjects(0).size());
  }

  @Test
  public void setFilterSwitchesTheServiceAndInjectsNullWhenNothingMatches() throws Exception {
    this.helper.advertiseService(new String[] { NAMED }, Collections.<String, Object>singletonMap("kind", "x"), advertiseObject("x"));
    this.helper.advertiseService(new String[] { NAMED }, Collections.<String, Object>singletonMap("kind", "y"), advertiseObject("y"));
    Holder holder = new Holder();
    ServiceHelperHandle handle = this.helper.registerDependency("(kind=x)", NAMED, "setNamed", holder, true);
    assertEquals("x", nameOf(holder.named));
    handle.setFilter("(kind=y)");
    assertEquals("(kind=y)", handle.getFilter());
    assertEquals("y", nameOf(holder.named));
    assertEquals("y", nameOf(handle.getServiceObject()));
    // A filter that matches nothing must inject null and report -1 as the service id.
    handle.setFilter("(kind=z)");
    assertNull(holder.named);
    assertEquals(-1L, handle.getOSGiServiceIdentifier());
  }

  @Test
  public void aServiceThatLeavesTheFilterWithANewRankIsRemoved() throws Exception {
    ServiceHandle x = this.helper.advertiseService(new String[] { NAMED }, Collections.<String, Object>singletonMap("kind", "x"), advertiseObject("x"));
    Holder holder = new Holder();
    ServiceHelperHandle handle = this.helper.registerDependency("(kind=x)", NAMED, "setNamed", holder, true);
    Map<String, Object> moved = new HashMap<String, Object>();
    moved.put("kind", "y");
    moved.put("service.ranking", 5);
    // Changing kind to y takes the service out of the (kind=x) filter; the new ranking in the same
    // update must not keep it injected.
    x.modifyProperties(moved);
    assertNull(holder.named);
    assertNull(handle.getServiceObject());
  }

  private static Named advertiseObject(final String name) {
    return new Named() {
      public String name() { return name; }
    };
  }

  @Test
  public void advertisedPropertiesAreReadChangedAndGoneAfterUnadvertise() throws Exception {
    ServiceHandle handle = advertise("p", 4);
    assertEquals(4, handle.getCurrentProperties().get("service.ranking"));
    // modifyProperties replaces the whole property set, so after color is set, service.ranking is
    // gone.
    handle.modifyProperties(Collections.<String, Object>singletonMap("color", "red"));
    assertEquals("red", handle.getCurrentProperties().get("color"));
    assertNull(handle.getCurrentProperties().get("service.ranking"));
    handle.unadvertise();
    assertNull(this.framework.getBundleContext().getServiceReference(NAMED));
    assertNull(handle.getCurrentProperties());
    handle.modifyProperties(ranking(1));
    handle.unadvertise();
  }

  @Test
  public void monitorIsCalledOnChangeAndNothingIsInjectedAfterUnregister() throws Exception {
    final AtomicInteger calls = new AtomicInteger();
    ServiceMonitor monitor = new ServiceMonitor() {
      public void serviceChanged(ServiceHelperHandle handle) { calls.incrementAndGet(); }
    };
    Holder holder = new Holder();
    // Each count below is one monitor callback per change to the chosen service. Advertising
    // second at -1, below first's 0, changes nothing; raising it to 1 makes it the best.
    ServiceHelperHandle handle = this.helper.registerDependency(FILTER, NAMED, "setNamed", holder, false, false, true, monitor);
    ServiceHandle first = advertise("first", 0);
    assertEquals(1, calls.get());
    ServiceHandle second = advertise("second", -1);
    assertEquals(1, calls.get());
    second.modifyProperties(ranking(1));
    assertEquals(2, calls.get());
    second.unadvertise();
    assertEquals(3, calls.get());
    first.unadvertise();
    assertEquals(4, calls.get());
    // Under this registration the holder keeps the last injected service even after every service
    // is gone.
    assertEquals("first", nameOf(holder.named));
    // After unregistering, new services neither inject nor call the monitor, getServiceObject
    // returns null and waiting must throw.
    handle.unregisterDependency();
    advertise("after", 0);
    assertEquals("first", nameOf(holder.named));
    assertEquals(4, calls.get());
    assertNull(handle.getServiceObject());
    try {
      handle.waitForServiceObject(0);
      fail();
    } catch (ServiceHelperException expected) {
    }
  }
}
