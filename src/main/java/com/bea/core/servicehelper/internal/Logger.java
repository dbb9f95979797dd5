/*
 * Holds one shared instance over the java.util.logging logger com.bea.core.servicehelper; debug
 * writes at FINE, and isDebugEnabled reports whether FINE records pass.
 */
package com.bea.core.servicehelper.internal;

import java.util.logging.Level;

/**
 * The service helper's debug log, over java.util.logging (level FINE).
 */
public class Logger
{
  /**
   * Created once at class load and returned by getLogger.
   */
  private static final Logger LOGGER = new Logger();
  private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.bea.core.servicehelper");

  public static boolean isDebugEnabled() {
    return LOGGER.log.isLoggable(Level.FINE);
  }

  public static Logger getLogger() {
    return LOGGER;
  }

  public void debug(String message) {
    this.log.fine(message);
  }

  public void debug(String message, Throwable th) {
    this.log.log(Level.FINE, message, th);
  }
}
