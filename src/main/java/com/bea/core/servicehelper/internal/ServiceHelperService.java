/*
 * Lets callers depend on OSGi services and publish their own. Every registerDependency variant
 * builds a Tracker, which follows the services matching a filter through a ServiceTracker and
 * keeps them in a TreeMap ranked by SortableKey. Through a setter found by CommonUtils, it injects
 * either the best service or all of them as a Map or List, and it can notify a ServiceMonitor.
 * Callers can also block in the waitFor methods until a tracker callback wakes them with
 * notifyAll. advertiseService registers an object with the framework and returns a handle that can
 * change the object's properties or withdraw it. All Tracker state is guarded by the Tracker's own
 * monitor, and the monitor callbacks are made after that lock is released.
 */
package com.bea.core.servicehelper.internal;

import com.bea.core.servicehelper.ServiceHandle;
import com.bea.core.servicehelper.ServiceHandler;
import com.bea.core.servicehelper.ServiceHelperException;
import com.bea.core.servicehelper.ServiceHelperExceptionLogger;
import com.bea.core.servicehelper.ServiceHelperHandle;
import com.bea.core.servicehelper.ServiceMonitor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import weblogic.utils.StackTraceUtils;

public class ServiceHelperService
  implements ServiceHandler
{
  /**
   * System property that, when its value is exactly "true", makes the waitFor methods dump every
   * thread's stack before throwing a timeout.
   */
  private static final String STACK_DUMPS = "com.bea.core.servicehelper.dumpstack";
  private BundleContext context;
  private static boolean dumpStacks = false;

  static { String stacksString = System.getProperty(STACK_DUMPS, "false");
    if ("true".equals(stacksString))
      dumpStacks = true;
  }

  public ServiceHelperService(BundleContext bundleContext) {
    this.context = bundleContext;
  }

  /**
   * A dependency known only by its filter: with no class name and no target object the Tracker
   * finds no setter, so the handle serves only for lookups and waits. It uses the same defaults as
   * the plain overloads: null injection allowed, single best service, dynamic, same thread, no
   * monitor.
   */
  public ServiceHelperHandle registerDependencyWithFilter(String filter) throws ServiceHelperException {
    return new Tracker(this.context, null, null, filter, null, null, true, false, true, false, null);
  }

  private static final String CLASSOBJ = "objectClass";
  /**
   * Builds a filter that matches on the registered interface name, so "java.util.List" becomes
   * "(objectClass=java.util.List)". A null name gives a null filter, and the Tracker then opens no
   * ServiceTracker.
   */
  private static String constructFilter(String clazzName) { if (clazzName == null)
      return null;
    return "(" + CLASSOBJ + "=" + clazzName + ")"; }

  public ServiceHelperHandle registerDependency(String clazzName) throws ServiceHelperException
  {
    return new Tracker(this.context, clazzName, null, constructFilter(clazzName), null, null, true, false, true, false, null);
  }

  /**
   * The setter named setterName on dependentObject is looked up from clazzName. The filter is
   * derived from that same class name, so only services registered under that name are injected.
   */
  public ServiceHelperHandle registerDependency(String clazzName, String setterName, Object dependentObject) throws ServiceHelperException
  {
    return new Tracker(this.context, clazzName, setterName, constructFilter(clazzName), dependentObject, null, true, false, true, false, null);
  }

  /**
   * The overloads below each fill in the defaults for the parameters they leave out and pass
   * through to the nine-argument form. The caller's filter is used as given, not derived from
   * clazzName.
   */
  public ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject)
    throws ServiceHelperException
  {
    return registerDependency(filter, clazzName, setterName, dependentObject, true, false, true, false, null);
  }

  public ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject, boolean allowsNull)
    throws ServiceHelperException
  {
    return registerDependency(filter, clazzName, setterName, dependentObject, allowsNull, false, true, false, null);
  }

  public ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject, boolean allowsNull, boolean getAllMatchingServices)
    throws ServiceHelperException
  {
    return registerDependency(filter, clazzName, setterName, dependentObject, allowsNull, getAllMatchingServices, true, false, null);
  }

  public ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject, boolean allowsNull, boolean getAllMatchingServices, boolean isDynamic, ServiceMonitor monitor)
    throws ServiceHelperException
  {
    return registerDependency(filter, clazzName, setterName, dependentObject, allowsNull, getAllMatchingServices, isDynamic, false, monitor);
  }

  public ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject, boolean allowsNull, boolean getAllMatchingServices, boolean isDynamic, boolean separateThread, ServiceMonitor monitor)
    throws ServiceHelperException
  {
    return new Tracker(this.context, clazzName, setterName, filter, dependentObject, null, allowsNull, getAllMatchingServices, isDynamic, separateThread, monitor);
  }

  /**
   * Passes dependentClass with a null dependentObject, so the setter is looked up on the class and
   * CommonUtils.callSetter receives a null target object. No separate thread is ever used for this
   * form.
   */
  public ServiceHelperHandle registerStaticDependency(String filter, String clazzName, String setterName, Class<?> dependentClass, boolean allowsNull, boolean getAllMatchingServices, boolean isDynamic, ServiceMonitor monitor)
    throws ServiceHelperException
  {
    return new Tracker(this.context, clazzName, setterName, filter, null, dependentClass, allowsNull, getAllMatchingServices, isDynamic, false, monitor);
  }

  public ServiceHandle advertiseService(String clazzName, Object service)
  {
    return advertiseService(new String[] { clazzName }, null, service);
  }

  /**
   * The properties are copied into a Hashtable because the framework API takes a Dictionary. A
   * null map passes null, which registers the service with no extra properties.
   */
  public ServiceHandle advertiseService(String[] clazzNames, Map<String, Object> properties, Object service)
  {
    Hashtable osgiProps = null;
    if (properties != null)
      osgiProps = new Hashtable(properties);
    ServiceRegistration reg = this.context.registerService(clazzNames, service, osgiProps);
    return new OSGiServiceReg(reg);
  }

  /**
   * Handle over one ServiceRegistration. Once the registration is withdrawn, the field is null,
   * and every later call on the handle does nothing or returns null.
   */
  private static class OSGiServiceReg
    implements ServiceHandle
  {
    private ServiceRegistration registration;

    private OSGiServiceReg(ServiceRegistration registration)
    {
      this.registration = registration;
    }

    public synchronized void unadvertise() {
      if (this.registration == null)
        return;
      // The field is cleared before unregister runs, so a second unadvertise returns at once
      // instead of unregistering twice.
      ServiceRegistration registration = this.registration;
      this.registration = null;
      registration.unregister();
    }

    /**
     * Returns null after unadvertise, and an empty map when the reference has no keys. Otherwise
     * it returns a fresh HashMap copy of each property read from the live reference.
     */
    public synchronized Map<String, Object> getCurrentProperties() {
      if (this.registration == null)
        return null;
      HashMap retVal = new HashMap();
      ServiceReference reference = this.registration.getReference();
      String[] keys = reference.getPropertyKeys();
      if (keys == null)
        return retVal;
      for (String key : keys) {
        retVal.put(key, reference.getProperty(key));
      }
      return retVal;
    }

    public synchronized void modifyProperties(Map<String, Object> properties) {
      if (this.registration == null)
        return;
      // The properties are copied into a Hashtable, so the argument must not be null. The copy
      // replaces the registration's whole property set, not just the keys given.
      Hashtable props = new Hashtable(properties);
      this.registration.setProperties(props);
    }
  }

  /**
   * Follows the services that match one filter and serves as the handle returned to callers. refs
   * holds every live match; registered is the key of the preferred one; the ServiceTracker
   * callbacks below keep both current and push changes to the setter and monitor. A handle is
   * single-use: once unregisterDependency sets closed, it never reopens.
   */
  private static class Tracker extends AbstractServiceHelperHandle
    implements ServiceTrackerCustomizer
  {
    private String filter;
    private final BundleContext context;
    private ServiceTracker tracker;
    private final Method setter;
    private final Object dependentObject;
    private boolean closed = false;
    private final boolean allowsNull;
    private final boolean getAllMatchingServices;
    private final boolean allList;
    private final boolean dynamic;
    private final boolean separateThread;
    private final ServiceMonitor monitor;
    /**
     * Sorted ascending by SortableKey, so lastKey() is always the preferred service: the highest
     * rank, and on a tie the lowest service id.
     */
    private final TreeMap<ServiceHelperService.SortableKey, ServiceHelperService.ReferenceAndService> refs = new TreeMap();

    /**
     * Always the key object actually stored in refs, or null when nothing is selected. Code
     * compares it to lastKey() by identity, so it must be the very same instance, not merely an
     * equal one.
     */
    private ServiceHelperService.SortableKey registered = null;

    /**
     * True only while the constructor's own open() is running. During that time addingService only
     * records services, and finishInitialRun does one injection for all of them.
     */
    private boolean initialRun = true;

    private Tracker(BundleContext context, String clazzName, String setterName, String filter, Object dependentObject, Class<?> dependentClass, boolean allowsNull, boolean getAllMatchingServices, boolean dynamic, boolean separateThread, ServiceMonitor monitor)
      throws ServiceHelperException
    {
      this.context = context;
      this.dependentObject = dependentObject;
      this.filter = filter;
      this.allowsNull = allowsNull;
      this.getAllMatchingServices = getAllMatchingServices;
      this.dynamic = dynamic;
      this.separateThread = separateThread;
      this.monitor = monitor;

      // For a collection dependency, the setter is searched with Map and List as candidate
      // parameter types and clazzName is ignored. Otherwise the class name alone is the candidate.
      LinkedList clazzNames = null;
      if (getAllMatchingServices) {
        clazzNames = new LinkedList();
        clazzNames.add(Map.class.getName());
        clazzNames.add(List.class.getName());
      }
      if ((clazzNames == null) && (clazzName != null)) {
        clazzNames = new LinkedList();
        clazzNames.add(clazzName);
      }
      // A setter is looked for only when there is a type to match and a target object or class to
      // look on. Without one the handle still tracks services but injects nothing.
      if ((clazzNames != null) && ((dependentObject != null) || (dependentClass != null)))
        this.setter = CommonUtils.getSetter(setterName, clazzNames, dependentObject, dependentClass);
      else {
        this.setter = null;
      }

      // allList, as decided by CommonUtils.isSetterAList, later makes convertMapOrList build a
      // List instead of a Map. It is only considered for collection dependencies.
      if ((this.setter != null) && (getAllMatchingServices))
        this.allList = CommonUtils.isSetterAList(this.setter);
      else {
        this.allList = false;
      }

      Filter filterObj = null;
      // A syntax error in the filter surfaces as ServiceHelperException from the constructor, so
      // no handle is ever returned for a filter that does not parse.
      if (this.filter != null) {
        try {
          filterObj = context.createFilter(this.filter);
        } catch (InvalidSyntaxException e) {
          throw new ServiceHelperException(e);
        }
      }
      if (filterObj != null)
      {
        if (Logger.isDebugEnabled())
          Logger.getLogger().debug("Adding service tracker in " + this);
        // open(true) asks the ServiceTracker to track all matching services, including those whose
        // classes this bundle may not be able to load. The lock is held across open so that
        // callbacks from other threads wait until the initial injection is finished.
        this.tracker = new ServiceTracker(context, filterObj, this);
        synchronized (this)
        {
          this.tracker.open(true);

          finishInitialRun();
          // Cleared before the lock is released, so a service added by another thread right
          // after the initial run is injected and reported to the monitor.
          this.initialRun = false;
        }
      } else if (Logger.isDebugEnabled()) {
        Logger.getLogger().debug("Not adding serivce tracker, null filter in " + this);
      }

      // Once this is cleared, later addingService calls inject the service directly and call the
      // monitor. It stays true during the constructor's own open(), so those adds are handled by
      // finishInitialRun instead. Without a filter there is no tracker yet, and a later
      // setFilter opens one with this already cleared.
      this.initialRun = false;
    }

    /**
     * Does the single initial injection after open has gathered every service already present.
     * When there is no setter or no match, it does nothing except wake waiters. It injects the
     * collection or the best service according to the same rules addingService uses later, and its
     * finally block wakes any caller blocked in a waitFor method.
     */
    private void finishInitialRun()
    {
      synchronized (this)
      {
        try
        {
          if (this.setter == null)
          {
            if (Logger.isDebugEnabled())
              Logger.getLogger().debug("finish no setter, nothing to do in " + this);
            return;
          }

          if (this.registered == null)
          {
            if (Logger.isDebugEnabled())
              Logger.getLogger().debug("finish no service, nothing to do in " + this);
            return;
          }

          // registered is non-null here and is a key of refs, so this lookup finds its entry.
          Object trackedType = this.refs.get(this.registered).getService();

          try
          {
            // Because registered is set, refs is not empty at this point, so the collection is
            // always injected here.
            if ((this.getAllMatchingServices) && ((this.refs.size() > 0) || (this.allowsNull)))
            {
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("finish Calling map setter in " + this);
              CommonUtils.callSetter(this.dependentObject, this.setter, ServiceHelperService.Tracker.convertMapOrList(this.refs, this.allList), this.separateThread);
            } else {
              if ((trackedType == null) && (!this.allowsNull))
                return;
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("finish Calling setter in " + this);
              CommonUtils.callSetter(this.dependentObject, this.setter, trackedType, this.separateThread);
            }
          }
          catch (ServiceHelperException e) {
            if (Logger.isDebugEnabled())
              Logger.getLogger().debug("finish Setter failed in " + this, e);
            // A failed injection is printed and swallowed, so the constructor still returns a
            // working handle.
            CommonUtils.printThrowable(e);
          }
        }
        finally {
          notifyAll();
        }
      }
    }

    /**
     * ServiceTrackerCustomizer callback for each new match. It records the service, moves
     * registered to the new best key, and injects when the best service changed or when every
     * match is wanted. A non-null return tells the ServiceTracker to keep tracking the reference;
     * a null return tells it to drop the reference.
     */
    public Object addingService(ServiceReference reference)
    {
      Object trackedType = null;
      boolean doMonitorCall = false;
      synchronized (this) {
        if (Logger.isDebugEnabled())
          Logger.getLogger().debug("Found service " + reference.getProperty("service.id") + " in " + this);
        if (this.closed) {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("Helper is closed in " + this);
          return null;
        }

        // Getting the service here is balanced by ungetService in removedService, setFilter or
        // unregisterDependency.
        trackedType = this.context.getService(reference);
        Long thisID = (Long)reference.getProperty("service.id");
        // service.ranking is optional; a missing value becomes rank 0 inside SortableKey.
        Integer thisRank = (Integer)reference.getProperty("service.ranking");
        ServiceHelperService.SortableKey thisKey = new ServiceHelperService.SortableKey(thisID, thisRank);

        // A null service object is not stored, so refs never holds a null service.
        if (trackedType == null) {
          if (Logger.isDebugEnabled()) {
            Logger.getLogger().debug("found a null service object (trackedType) for thisID " + thisID + " in " + this);
          }
          return null;
        }

        this.refs.put(thisKey, new ServiceHelperService.ReferenceAndService(reference, trackedType));
        // Example: refs already holds id 4 with rank 0, and id 9 arrives with rank 10. Then
        // lastKey() is id 9, registered moves to it, and id 9 is injected. If id 9 had rank 0
        // instead, id 4 would still be last, and a single-service dependency would return here
        // without injecting.
        ServiceHelperService.SortableKey bestService = this.refs.lastKey();
        if (this.registered == bestService) {
          if (!this.getAllMatchingServices)
          {
            if (Logger.isDebugEnabled())
              Logger.getLogger().debug("Already have best service in " + this + " registered=" + this.registered);
            return trackedType;
          }
        } else {
          this.registered = bestService;
        }

        if (Logger.isDebugEnabled())
          Logger.getLogger().debug("possible method call setter=" + this.setter + " initialRun=" + this.initialRun + " dynamic=" + this.dynamic + " getAllMatchingServices=" + this.getAllMatchingServices + " in " + this);
        // Injection happens only after the initial run and only for dynamic handles. A static
        // handle keeps whatever value it received first.
        if ((this.setter != null) && (!this.initialRun) && (this.dynamic))
        {
          try {
            if ((this.getAllMatchingServices) && ((this.refs.size() > 0) || (this.allowsNull)))
            {
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("Calling map setter in " + this);
              CommonUtils.callSetter(this.dependentObject, this.setter, ServiceHelperService.Tracker.convertMapOrList(this.refs, this.allList), this.separateThread);
            } else if ((trackedType != null) || (this.allowsNull))
            {
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("Calling setter in " + this);
              CommonUtils.callSetter(this.dependentObject, this.setter, trackedType, this.separateThread);
            }
          }
          catch (ServiceHelperException e) {
            if (Logger.isDebugEnabled())
              Logger.getLogger().debug("Setter failed in " + this, e);
            CommonUtils.printThrowable(e);
          }
        }

        // The monitor is only flagged inside the lock and called after the lock is released below,
        // so monitor code can call back into this handle without holding it.
        if ((this.monitor != null) && (!this.initialRun))
          doMonitorCall = true;
        if (!this.initialRun)
          notifyAll();
      }
      if (doMonitorCall)
        CommonUtils.callMonitor(this.monitor, this, this.separateThread);
      if (Logger.isDebugEnabled())
        Logger.getLogger().debug("Service added in " + this + " is=" + trackedType);
      return trackedType;
    }

    /**
     * Reacts to property changes on a tracked service. Only a change of rank matters: the entry is
     * re-keyed, and the setter and monitor are used only if the order of refs actually changed.
     */
    public void modifiedService(ServiceReference reference, Object service)
    {
      boolean doMonitorCall = false;
      synchronized (this) {
        if (Logger.isDebugEnabled())
          Logger.getLogger().debug("Modified service " + reference.getProperty("service.id") + " in " + this);
        if (this.closed) {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("Helper is closed in " + this);
          return;
        }

        Long thisID = (Long)reference.getProperty("service.id");
        Integer thisRank = (Integer)reference.getProperty("service.ranking");
        ServiceHelperService.SortableKey thisKey = new ServiceHelperService.SortableKey(thisID, thisRank);

        ServiceHelperService.SortableKey originalKey = null;
        ServiceHelperService.ReferenceAndService originalReferenceAndService = null;
        // Searched with equals, which compares service ids only, because refs.get orders by the
        // new rank and would miss the stored key whose rank is still the old one.
        for (Map.Entry entry : this.refs.entrySet()) {
          if (thisKey.equals(entry.getKey())) {
            originalKey = (ServiceHelperService.SortableKey)entry.getKey();
            originalReferenceAndService = (ServiceHelperService.ReferenceAndService)entry.getValue();
            break;
          }
        }

        if (originalKey == null) {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("A modified reference " + reference + " was not found in " + this);
          return;
        }

        int originalRanking = originalKey.getRank();
        int thisRanking = thisKey.getRank();

        // A change that does not touch the ranking leaves the order and the injected value as they
        // were, so nothing is injected or reported.
        if (originalRanking == thisRanking) {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("The modified reference did not change ranking in " + this);
          return;
        }

        // The ordering is captured before and after the re-keying and compared by service id.
        // Remove-then-put keeps the size the same, so the two arrays line up position for
        // position.
        TreeSet originalList = new TreeSet(this.refs.keySet());
        ServiceHelperService.SortableKey[] originalArray = (ServiceHelperService.SortableKey[])originalList.toArray(new ServiceHelperService.SortableKey[originalList.size()]);

        this.refs.remove(originalKey);

        this.refs.put(thisKey, originalReferenceAndService);

        // registered must keep pointing at the key instance now stored in refs, or the identity
        // check against lastKey() below would always see a change.
        if (this.registered == originalKey) {
          this.registered = thisKey;
        }

        TreeSet newList = new TreeSet(this.refs.keySet());
        ServiceHelperService.SortableKey[] newArray = (ServiceHelperService.SortableKey[])newList.toArray(new ServiceHelperService.SortableKey[newList.size()]);

        boolean orderModified = false;
        // Example: ids 1 and 2 at rank 0 sort as [2, 1]. If id 2 moves to rank 5 they sort as [1,
        // 2], orderModified becomes true, and id 2 becomes the new best.
        for (int lcv = 0; lcv < originalArray.length; lcv++) {
          if (originalArray[lcv].getSID() != newArray[lcv].getSID()) {
            orderModified = true;
            break;
          }
        }

        if (!orderModified) {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("The order has not been modified at all");
          return;
        }

        if (this.monitor != null) {
          doMonitorCall = true;
        }

        ServiceHelperService.SortableKey bestService = this.refs.lastKey();
        boolean topRankChanged = false;
        if (this.registered != bestService) {
          this.registered = bestService;
          topRankChanged = true;
        }

        if ((this.dynamic) && (this.setter != null)) {
          // A single-service setter is called only when the top service changed. A list setter is
          // called on any reorder. A map setter is skipped because convertMap builds a HashMap
          // keyed by service id, which a reorder alone does not change.
          if ((topRankChanged) && (!this.getAllMatchingServices))
          {
            Object setterValue = this.refs.get(this.registered).getService();
            try {
              CommonUtils.callSetter(this.dependentObject, this.setter, setterValue, this.separateThread);
            } catch (ServiceHelperException she) {
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("Raw object injection modification failed in " + this);
              CommonUtils.printThrowable(she);
            }
          }
          else if ((this.getAllMatchingServices) && (this.allList))
          {
            Object setterValue = ServiceHelperService.Tracker.convertMapOrList(this.refs, this.allList);
            try {
              CommonUtils.callSetter(this.dependentObject, this.setter, setterValue, this.separateThread);
            } catch (ServiceHelperException she) {
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("List injection modification failed in " + this);
              CommonUtils.printThrowable(she);
            }
          }
        }

        notifyAll();
      }
      if (doMonitorCall)
        CommonUtils.callMonitor(this.monitor, this, this.separateThread);
      if (Logger.isDebugEnabled())
        Logger.getLogger().debug("Service modified in " + this);
    }

    /**
     * Drops a departing service and moves to the next best or to none. While the handle is open,
     * it injects the new best or the updated collection and flags the monitor. After close, it
     * injects null or an empty collection when allowed. In either case it then ungets the
     * reference outside the lock.
     */
    public void removedService(ServiceReference reference, Object service)
    {
      boolean doMonitorCall = false;
      synchronized (this) {
        // setFilter clears registered before closing its old tracker, so the removals that close
        // triggers stop here, and setFilter ungets those references itself. A null registered also
        // means nothing is currently held.
        if (this.registered == null)
        {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("Removed service short-circuit, changing filter");
          return;
        }

        Long thisID = (Long)reference.getProperty("service.id");
        Integer thisRank = (Integer)reference.getProperty("service.ranking");
        ServiceHelperService.SortableKey thisKey = new ServiceHelperService.SortableKey(thisID, thisRank);

        // The reference may already carry a new rank that the stored key does not, and refs finds
        // keys by rank first, so the stored key is found by service id as in modifiedService.
        for (ServiceHelperService.SortableKey key : this.refs.keySet()) {
          if (key.equals(thisKey)) {
            thisKey = key;
            break;
          }
        }
        this.refs.remove(thisKey);
        if (!this.closed) {
          ServiceHelperService.SortableKey bestService=null;
          if(this.refs.size()>0)
            bestService = this.refs.lastKey();
          // In single mode, nothing is injected when the removed service was not the selected one.
          // In collection mode, every removal changes the content, so it always injects.
          if ((this.registered != bestService) || (this.getAllMatchingServices))
          {
            if (this.registered != bestService) {
              this.registered = bestService;
            }

            Object nextService = null;
            if (this.registered != null) {
              nextService = this.refs.get(this.registered).getService();
            }

            if ((this.setter != null) && (this.dynamic))
            {
              try {
                if ((this.getAllMatchingServices) && ((this.refs.size() > 0) || (this.allowsNull)))
                {
                  if (Logger.isDebugEnabled())
                    Logger.getLogger().debug("Calling map setter (remove) in " + this);
                  CommonUtils.callSetter(this.dependentObject, this.setter, ServiceHelperService.Tracker.convertMapOrList(this.refs, this.allList), this.separateThread);
                } else if ((nextService != null) || (this.allowsNull)) {
                  if (Logger.isDebugEnabled())
                    Logger.getLogger().debug("Calling setter (remove) in " + this);
                  CommonUtils.callSetter(this.dependentObject, this.setter, nextService, this.separateThread);
                }
              }
              catch (ServiceHelperException e) {
                if (Logger.isDebugEnabled()) {
                  Logger.getLogger().debug("Setter failed (remove) in " + this, e);
                }
                CommonUtils.printThrowable(e);
              }
            }

            if (this.monitor != null) {
              doMonitorCall = true;
            }

            notifyAll();
          }
        } else {
          // The closed branch runs for the removals triggered by unregisterDependency's
          // tracker.close. It clears the selection, and a collection setter then receives an empty
          // Map or List built from null.
          this.registered = null;
          if ((this.setter != null) && (this.allowsNull) && (this.dynamic))
          {
            try {
              if (this.getAllMatchingServices) {
                if (Logger.isDebugEnabled())
                  Logger.getLogger().debug("Calling map setter (remove 2) in " + this);
                CommonUtils.callSetter(this.dependentObject, this.setter, ServiceHelperService.Tracker.convertMapOrList(null, this.allList), this.separateThread);
              } else {
                if (Logger.isDebugEnabled())
                  Logger.getLogger().debug("Calling setter (remove 2) in " + this);
                CommonUtils.callSetter(this.dependentObject, this.setter, null, this.separateThread);
              }
            }
            catch (ServiceHelperException e) {
              if (Logger.isDebugEnabled()) {
                Logger.getLogger().debug("Setter failed (remove 2) in " + this, e);
              }
              CommonUtils.printThrowable(e);
            }
          }

          if (this.monitor != null) {
            doMonitorCall = true;
          }

          notifyAll();
        }
      }

      try {
        if (Logger.isDebugEnabled())
          Logger.getLogger().debug("Removing OSGi reference in " + this);
        // Failures here are tolerated, since an IllegalStateException from the context means it is
        // no longer valid, and the removal has already been recorded in refs.
        this.context.ungetService(reference);
      } catch (IllegalStateException ise) {
        if (Logger.isDebugEnabled()) {
          Logger.getLogger().debug("Got an IllegalStateException, bundle probably gone", ise);
        }
      }
      if (doMonitorCall)
        CommonUtils.callMonitor(this.monitor, this, this.separateThread);
    }

    /**
     * Compares two possibly null filter strings: two nulls count as equal, and a null never equals
     * a non-null string.
     */
    private static boolean safeEquals(String a, String b) {
      if (a == b)
        return true;
      if (a == null)
        return false;
      if (b == null) {
        return false;
      }
      return a.equals(b);
    }

    /**
     * Replaces the filter and rebuilds tracking from scratch. The old tracker is closed and its
     * services ungot and cleared, and a new tracker is opened, whose adds inject and notify one by
     * one because initialRun is already false. An unchanged filter returns at once, and a bad
     * filter throws before any state changes.
     */
    public void setFilter(String filter)
      throws ServiceHelperException
    {
      if (safeEquals(filter, this.filter))
      {
        return;
      }

      Filter filterObj = null;
      if (filter != null) {
        try {
          filterObj = this.context.createFilter(filter);
        } catch (InvalidSyntaxException e) {
          throw new ServiceHelperException(e);
        }
      }

      if (Logger.isDebugEnabled())
        Logger.getLogger().debug("changing filter from " + this.filter + " to " + filter);
      boolean doMonitorCall = false;
      synchronized (this)
      {
        // The new filter is stored even on a closed handle, but a closed handle opens no tracker.
        this.filter = filter;

        if (this.closed)
          return;

        boolean hadRegistered = this.registered != null;
        // Cleared before tracker.close, so removedService returns early for each old reference
        // instead of injecting every intermediate best.
        this.registered = null;

        if (this.tracker != null) {
          if (Logger.isDebugEnabled()) {
            Logger.getLogger().debug("closing tracker in setFilter of " + this);
          }
          this.tracker.close();
          this.tracker = null;
        }
        for (ServiceHelperService.ReferenceAndService ras : this.refs.values()) {
          ServiceReference sRef = ras.getReference();
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("Removing reference to ref " + sRef.getProperty("service.id") + " in " + this);
          this.context.ungetService(sRef);
        }
        this.refs.clear();

        if (filterObj != null) {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("Adding service tracker in setFilter of " + this);
          this.tracker = new ServiceTracker(this.context, filterObj, this);
          // Plain open(), unlike the constructor's open(true), tracks only services whose classes
          // this bundle can use. Callbacks run reentrantly on this thread under the lock already
          // held.
          this.tracker.open();
        }
        else if (Logger.isDebugEnabled()) {
          Logger.getLogger().debug("Not adding service tracker in setFilter(null) of " + this);
        }
        if (Logger.isDebugEnabled()) {
          Logger.getLogger().debug("Considering a null set in setFileter allowsNull=" + this.allowsNull + " hadRegistered=" + hadRegistered + " refs.size()=" + this.refs.size() + " setter=" + this.setter + " dynamic=" + this.dynamic + " in " + this);
        }
        // If something was held and the new filter matches nothing, the dependent gets null, when
        // allowed, and the monitor is told. If the new filter found services, their adds above
        // have already injected.
        if ((hadRegistered) && (this.refs.size() <= 0)) {
          if ((this.allowsNull) && (this.setter != null) && (this.dynamic))
          {
            try {
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("Calling setter (remove 3) in " + this);
              CommonUtils.callSetter(this.dependentObject, this.setter, null, this.separateThread);
            }
            catch (ServiceHelperException e) {
              if (Logger.isDebugEnabled()) {
                Logger.getLogger().debug("Setter failed (remove 3) in " + this, e);
              }
              CommonUtils.printThrowable(e);
            }
          }

          if (this.monitor != null) {
            doMonitorCall = true;
          }
        }
      }
      if (doMonitorCall)
        CommonUtils.callMonitor(this.monitor, this, this.separateThread);
    }

    public String getFilter()
    {
      return this.filter;
    }

    /**
     * Returns the currently preferred service without waiting, or null when the handle is closed
     * or nothing matches.
     */
    public Object getServiceObject()
    {
      synchronized (this) {
        if (this.closed)
          return null;
        if (this.registered == null)
          return null;
        return this.refs.get(this.registered).getService();
      }
    }

    /**
     * Returns -1 for every case where there is no id to give: closed, nothing selected, a missing
     * entry or reference, or no service.id property.
     */
    public long getOSGiServiceIdentifier()
    {
      synchronized (this) {
        if (this.closed)
          return -1L;
        if (this.registered == null)
          return -1L;
        ServiceHelperService.ReferenceAndService ras = this.refs.get(this.registered);
        if (ras == null)
          return -1L;
        ServiceReference ref = ras.getReference();
        if (ref == null)
          return -1L;
        Long id = (Long)ref.getProperty("service.id");
        if (id == null)
          return -1L;
        return id.longValue();
      }
    }

    /**
     * Waits at most once for a preferred service, then checks again. A timeout of zero or less
     * does not wait, and Long.MAX_VALUE waits with no limit. Any notifyAll, or a spurious wakeup,
     * ends the wait, and if nothing is selected by then it throws a timeout exception naming the
     * filter.
     */
    public synchronized Object waitForServiceObject(long timeout)
      throws InterruptedException, ServiceHelperException
    {
      if (this.closed) {
        throw new ServiceHelperException(ServiceHelperExceptionLogger.logClosedLoggable().getMessage());
      }

      if (this.registered == null) {
        if (Logger.isDebugEnabled())
          Logger.getLogger().debug("Waiting for " + timeout + " millis in " + this);
        if ((timeout > 0L) && (timeout < Long.MAX_VALUE)) {
          wait(timeout);
        } else if (timeout == Long.MAX_VALUE) {
          wait();
        }
      }

      if (this.registered == null) {
        if (Logger.isDebugEnabled()) {
          Logger.getLogger().debug("Did not find with wait in " + this);
        }
        if (ServiceHelperService.dumpStacks) {
          System.out.println("Dumping stacks to find deadlocks in " + this);
          StackTraceUtils.dumpAllStacks();
          System.out.println("Finished dumping stacks in " + this);
        }
        throw new ServiceHelperException(ServiceHelperExceptionLogger.logTimedOutLoggable(this.filter).getMessage());
      }

      Object retVal = this.refs.get(this.registered).getService();
      if (Logger.isDebugEnabled()) {
        Logger.getLogger().debug("Found with wait:" + retVal + " in " + this);
      }
      return retVal;
    }

    /**
     * Builds a HashMap from service id to service object. A null input, as used after close,
     * yields an empty map rather than null.
     */
    private static Map<Long, Object> convertMap(Map<ServiceHelperService.SortableKey, ServiceHelperService.ReferenceAndService> convertMe)
    {
      Map retVal = new HashMap();
      if (convertMe == null) {
        return retVal;
      }
      for (Map.Entry entry : convertMe.entrySet()) {
        retVal.put(((ServiceHelperService.SortableKey)entry.getKey()).getSID(), ((ServiceHelperService.ReferenceAndService)entry.getValue()).getService());
      }
      return retVal;
    }

    /**
     * Lists the services in the input map's iteration order. For a TreeMap that is ascending
     * SortableKey order, so the preferred service comes last. A null input yields an empty list.
     */
    private static List<Object> convertList(Map<ServiceHelperService.SortableKey, ServiceHelperService.ReferenceAndService> convertMe) {
      LinkedList retVal = new LinkedList();
      if (convertMe == null) {
        return retVal;
      }
      for (ServiceHelperService.ReferenceAndService ras : convertMe.values()) {
        retVal.add(ras.getService());
      }
      return retVal;
    }

    private static Object convertMapOrList(Map<ServiceHelperService.SortableKey, ServiceHelperService.ReferenceAndService> convertMe, boolean allList) {
      if (allList)
        return convertList(convertMe);
      return convertMap(convertMe);
    }

    /**
     * Waits for at least one match, with the same timeout rules as waitForServiceObject, and
     * returns every match keyed by service id. It throws a timeout exception if refs is still
     * empty after the one wait.
     */
    public Map<Long, Object> waitForServiceObjects(long timeout)
      throws ServiceHelperException, InterruptedException
    {
      Map snap;
      synchronized (this) {
        if (this.closed) {
          throw new ServiceHelperException(ServiceHelperExceptionLogger.logClosedLoggable().getMessage());
        }
        if (this.refs.size() <= 0) {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("Waiting for " + timeout + " millis multi in " + this);
          if ((timeout > 0L) && (timeout < Long.MAX_VALUE)) {
            wait(timeout);
          } else if (timeout == Long.MAX_VALUE) {
            wait();
          }
        }
        if (this.refs.size() <= 0) {
          if (Logger.isDebugEnabled()) {
            Logger.getLogger().debug("Did not find multi with wait in " + this);
          }
          if (ServiceHelperService.dumpStacks) {
            System.out.println("Dumping stacks to find multi deadlocks in " + this);
            StackTraceUtils.dumpAllStacks();
            System.out.println("Finished dumping multi stacks in " + this);
          }
          throw new ServiceHelperException(ServiceHelperExceptionLogger.logTimedOutLoggable(this.filter).getMessage());
        }

        // A copy is taken under the lock so the conversion below runs on a fixed snapshot;
        // convertMap keys it by service id, in no order.
        snap = new HashMap(this.refs);
      }
      return convertMap(snap);
    }

    public List<Object> waitForServiceObjectsAsList(long timeout)
      throws ServiceHelperException, InterruptedException
    {
      Map snap;
      synchronized (this) {
        if (this.closed) {
          throw new ServiceHelperException(ServiceHelperExceptionLogger.logClosedLoggable().getMessage());
        }
        if (this.refs.size() <= 0) {
          if (Logger.isDebugEnabled())
            Logger.getLogger().debug("Waiting for " + timeout + " millis multi list in " + this);
          if ((timeout > 0L) && (timeout < Long.MAX_VALUE)) {
            wait(timeout);
          } else if (timeout == Long.MAX_VALUE) {
            wait();
          }
        }
        if (this.refs.size() <= 0) {
          if (Logger.isDebugEnabled()) {
            Logger.getLogger().debug("Did not find multi list with wait in " + this);
          }
          if (ServiceHelperService.dumpStacks) {
            System.out.println("Dumping stacks to find multi list deadlocks in " + this);
            StackTraceUtils.dumpAllStacks();
            System.out.println("Finished dumping multi list stacks in " + this);
          }
          throw new ServiceHelperException(ServiceHelperExceptionLogger.logTimedOutLoggable(this.filter).getMessage());
        }

        // A sorted copy keeps the rank order that convertList documents.
        snap = new TreeMap(this.refs);
      }
      return convertList(snap);
    }

    /**
     * Closes the handle once: the flag is set under the lock, so a second call returns at once.
     * The tracker is closed outside the lock, and each removedService call it triggers takes the
     * lock by itself. The remaining references are then ungot and cleared.
     */
    public void unregisterDependency()
    {
      synchronized (this) {
        if (this.closed)
          return;
        this.closed = true;
      }
      if (this.tracker != null) {
        if (Logger.isDebugEnabled()) {
          Logger.getLogger().debug("closing tracker in " + this);
        }
        this.tracker.close();
        this.tracker = null;
      }

      synchronized (this) {
        if (this.refs.size() > 0) {
          for (ServiceHelperService.ReferenceAndService ras : this.refs.values()) {
            ServiceReference ref = ras.getReference();

            // Each unget is attempted separately, so an IllegalStateException on one reference
            // does not stop the release of the rest.
            try {
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("Removing OSGi reference in " + this);
              this.context.ungetService(ref);
            } catch (IllegalStateException ise) {
              if (Logger.isDebugEnabled())
                Logger.getLogger().debug("Got an IllegalStateException, bundle probably gone", ise);
            }
          }
        }
        this.registered = null;
        this.refs.clear();
      }
    }

    public String toString() {
      return "Tracker(" + this.filter + "," + System.identityHashCode(this) + ")";
    }
  }

  /**
   * Pairs a tracked reference with the service object obtained for it, so the object can be
   * injected and the reference ungot later.
   */
  private static class ReferenceAndService
  {
    private ServiceReference reference;
    private Object service;

    private ReferenceAndService(ServiceReference reference, Object service)
    {
      this.reference = reference;
      this.service = service;
    }

    private ServiceReference getReference() {
      return this.reference;
    }

    private Object getService() {
      return this.service;
    }
  }

  /**
   * Orders services by rank, then by service id, for refs. equals and hashCode use the service id
   * alone, so two keys for the same service with different ranks are equal but do not compare as
   * 0, which is why lookups by rank change scan with equals.
   */
  private static class SortableKey
    implements Comparable<SortableKey>
  {
    private final Long sid;
    private final Integer rank;

    private SortableKey(Long sid, Integer rank)
    {
      this.sid = sid;
      // A missing service.ranking counts as 0, the default rank in OSGi.
      if (rank == null)
        this.rank = new Integer(0);
      else
        this.rank = rank;
    }

    private long getSID() {
      return this.sid.longValue();
    }
    private int getRank() {
      return this.rank.intValue();
    }

    /** Higher rank sorts last; on equal rank the lower service id sorts last, so lastKey() is the preferred service. **/
    public int compareTo(SortableKey c) {
      int cRank = c.rank.intValue();
      int lRank = this.rank.intValue();
      // Example: ranks 0 and 0 with ids 3 and 7. Comparing id 3 to id 7 returns 1, so id 3 sorts
      // after id 7 and is chosen as lastKey().
      if (cRank == lRank) {
        long cSid = c.sid.longValue();
        long lSid = this.sid.longValue();
        if (lSid < cSid){
          return 1;
        }else if(lSid == cSid){
          return 0;
        }else {
          return -1;
        }
      }
      // Different ranks decide the order alone: the lower rank returns -1 and sorts first.
      if (lRank < cRank)
        return -1;
      return 1;
    }

    public int hashCode() {
      return this.sid.hashCode();
    }
    public boolean equals(Object o) {
      if (!(o instanceof SortableKey))
        return false;
      return ((SortableKey)o).sid.equals(this.sid);
    }

    public String toString() {
      return "SortableKey(" + this.sid + "," + this.rank + "," + System.identityHashCode(this) + ")";
    }
  }
}
