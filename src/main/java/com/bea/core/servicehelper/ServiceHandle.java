package com.bea.core.servicehelper;

import java.util.Map;

/**
 * An advertised service. After unadvertise the property calls return null or
 * do nothing.
 */
public interface ServiceHandle
{
  void unadvertise();

  Map<String, Object> getCurrentProperties();

  /**
   * Changes the registered properties, for example the service.ranking.
   */
  void modifyProperties(Map<String, Object> properties);
}
