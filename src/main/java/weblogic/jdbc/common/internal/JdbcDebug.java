package weblogic.jdbc.common.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JDBC debug loggers; one is on when its logger logs at FINE.
 */
public class JdbcDebug {
	public static final DebugLogger JDBCSQL = new DebugLogger("weblogic.jdbc.JDBCSQL");

	public static class DebugLogger {
		private final Logger log;

		/**
		 * Package-private, so the debug loggers are declared only in this class.
		 */
		DebugLogger(String name) {
			log = Logger.getLogger(name);
		}

		public boolean isDebugEnabled() {
			// Checked on each call, so setting the logger to FINE turns tracing on while running.
			return log.isLoggable(Level.FINE);
		}

		public void debug(String message) {
			log.fine(message);
		}

		public void debug(String message, Throwable th) {
			log.log(Level.FINE, message, th);
		}
	}
}
