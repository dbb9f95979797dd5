/*
 * Builds the texts of two errors: a closed handle, and a timed-out wait that names its filter.
 */
package com.bea.core.servicehelper;

/**
 * The messages of the service helper's errors.
 */
public class ServiceHelperExceptionLogger
{
  public static Loggable logClosedLoggable() {
    return new Loggable("The service helper handle has been closed");
  }

  public static Loggable logTimedOutLoggable(String filter) {
    return new Loggable("Timed out waiting for a service matching the filter " + filter);
  }

  public static class Loggable
  {
    private final String message;

    /**
     * Private, so Loggables come only from the two static methods above.
     */
    private Loggable(String message) {
      this.message = message;
    }

    public String getMessage() {
      return this.message;
    }
  }
}
