/*
 * Declares how a dependency is registered: by class name, by filter or by both. The overloads add,
 * step by step, a setter and dependent object, null allowance, all matching services, dynamic
 * tracking, a separate thread and a monitor. It also declares how services are advertised.
 */
package com.bea.core.servicehelper;

import java.util.Map;

/**
 * Tracks services of the OSGi registry for a dependent object, and advertises
 * services into it.
 */
public interface ServiceHandler
{
  ServiceHelperHandle registerDependencyWithFilter(String filter) throws ServiceHelperException;

  ServiceHelperHandle registerDependency(String clazzName) throws ServiceHelperException;

  ServiceHelperHandle registerDependency(String clazzName, String setterName, Object dependentObject) throws ServiceHelperException;

  /**
   * Each longer overload keeps the parameters of the shorter one in order and appends more, so
   * arguments are matched by position.
   */
  ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject)
    throws ServiceHelperException;

  ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject, boolean allowsNull)
    throws ServiceHelperException;

  ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject, boolean allowsNull, boolean getAllMatchingServices)
    throws ServiceHelperException;

  ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject, boolean allowsNull, boolean getAllMatchingServices, boolean isDynamic, ServiceMonitor monitor)
    throws ServiceHelperException;

  ServiceHelperHandle registerDependency(String filter, String clazzName, String setterName, Object dependentObject, boolean allowsNull, boolean getAllMatchingServices, boolean isDynamic, boolean separateThread, ServiceMonitor monitor)
    throws ServiceHelperException;

  /**
   * Takes a class instead of an object; given no object, CommonUtils.getSetter accepts only a
   * static setter.
   */
  ServiceHelperHandle registerStaticDependency(String filter, String clazzName, String setterName, Class<?> dependentClass, boolean allowsNull, boolean getAllMatchingServices, boolean isDynamic, ServiceMonitor monitor)
    throws ServiceHelperException;

  ServiceHandle advertiseService(String clazzName, Object service);

  /**
   * The array form advertises under several class names with properties such as service.ranking,
   * which ServiceHelperExample sets and later changes.
   */
  ServiceHandle advertiseService(String[] clazzNames, Map<String, Object> properties, Object service);
}
