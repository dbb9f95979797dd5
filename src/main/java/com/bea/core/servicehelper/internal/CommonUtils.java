package com.bea.core.servicehelper.internal;

import com.bea.core.servicehelper.ServiceHelperException;
import com.bea.core.servicehelper.ServiceHelperHandle;
import com.bea.core.servicehelper.ServiceMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Finds and calls the setters and monitors of dependent objects.
 */
public class CommonUtils
{
  /**
   * The one-argument method named setterName whose parameter type is one of classNames, on the
   * dependent object's class, or a static one on the dependent class when there is no object.
   */
  public static Method getSetter(String setterName, List<String> classNames, Object dependentObject, Class<?> dependentClass)
    throws ServiceHelperException
  {
    // The object's runtime class wins. dependentClass is used only when there is no object.
    Class<?> clazz = (dependentObject != null) ? dependentObject.getClass() : dependentClass;
    // getDeclaredMethods omits inherited methods, so superclasses are walked, most derived first.
    // Interfaces are not searched.
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (!method.getName().equals(setterName) || (method.getParameterTypes().length != 1))
          continue;
        // A static call has no receiver, so instance methods are skipped when there is no object.
        if ((dependentObject == null) && !Modifier.isStatic(method.getModifiers()))
          continue;
        // Parameter types are compared by exact name, so a setter taking a supertype matches only
        // if that name is listed.
        if (classNames.contains(method.getParameterTypes()[0].getName())) {
          // This lets private setters, or setters on non-public classes, be invoked.
          method.setAccessible(true);
          return method;
        }
      }
    }
    // If both the object and the class are null, nothing is searched and the message reads "found
    // on null".
    throw new ServiceHelperException("No method " + setterName + " taking one of " + classNames + " found on " + clazz);
  }

  public static boolean isSetterAList(Method setter) {
    // Only java.util.List itself counts. ArrayList or Collection parameters do not.
    return List.class.getName().equals(setter.getParameterTypes()[0].getName());
  }

  /**
   * Invokes the setter with the value, statically when the object is null. On a separate thread a
   * failure can only be printed.
   */
  public static void callSetter(final Object object, final Method setter, final Object value, boolean separateThread)
    throws ServiceHelperException
  {
    // On the calling thread, a failure is thrown back to the caller.
    if (!separateThread) {
      invoke(object, setter, value);
      return;
    }
    // Each call gets its own thread, so successive values may reach the setter in any order.
    new Thread("ServiceHelper setter " + setter.getName()) {
      public void run() {
        try {
          invoke(object, setter, value);
        } catch (ServiceHelperException e) {
          printThrowable(e);
        }
      }
    }.start();
  }

  private static void invoke(Object object, Method setter, Object value) throws ServiceHelperException {
    try {
      // A null object makes this a static call.
      setter.invoke(object, value);
    } catch (InvocationTargetException e) {
      // Passes on the setter's own exception, not the reflection wrapper.
      throw new ServiceHelperException(e.getTargetException());
    } catch (IllegalAccessException e) {
      throw new ServiceHelperException(e);
    } catch (IllegalArgumentException e) {
      throw new ServiceHelperException(e);
    }
  }

  public static void callMonitor(final ServiceMonitor monitor, final ServiceHelperHandle handle, boolean separateThread) {
    Runnable call = new Runnable() {
      public void run() {
        try {
          monitor.serviceChanged(handle);
        } catch (RuntimeException e) {
          printThrowable(e);
        }
      }
    };
    if (separateThread)
      new Thread(call, "ServiceHelper monitor").start();
    else
      call.run();
  }

  public static void printThrowable(Throwable th) {
    th.printStackTrace();
  }
}
