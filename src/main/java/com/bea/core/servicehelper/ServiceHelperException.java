/*
 * Checked exception of the service helper, made from a message or a cause.
 */
package com.bea.core.servicehelper;

public class ServiceHelperException extends Exception
{
  public ServiceHelperException(String message) {
    super(message);
  }

  public ServiceHelperException(Throwable cause) {
    super(cause);
  }
}
