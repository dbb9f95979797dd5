package com.bea.core.servicehelper;

/**
 * Told when the services tracked by a handle change.
 */
public interface ServiceMonitor
{
  /**
   * This may run on a new thread. A RuntimeException it throws is printed, not passed on.
   */
  void serviceChanged(ServiceHelperHandle handle);
}
