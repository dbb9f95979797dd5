/*
 * A registered dependency: its filter can be read or replaced, and its service fetched at once or
 * awaited with a timeout, as one object, a map keyed by long, or a list.
 */
package com.bea.core.servicehelper;

import java.util.List;
import java.util.Map;

/**
 * A registered dependency: the services tracked through a filter.
 */
public interface ServiceHelperHandle
{
  void setFilter(String filter) throws ServiceHelperException;

  String getFilter();

  Object getServiceObject();

  long getOSGiServiceIdentifier();

  Object waitForServiceObject(long timeout) throws InterruptedException, ServiceHelperException;

  Map<Long, Object> waitForServiceObjects(long timeout) throws ServiceHelperException, InterruptedException;

  List<Object> waitForServiceObjectsAsList(long timeout) throws ServiceHelperException, InterruptedException;

  void unregisterDependency();
}
