/*
 * Writes the JDBC layer's warnings to the java.util.logging logger "weblogic.jdbc"; a logged stack
 * trace uses the throwable's toString as its message.
 */
package weblogic.jdbc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The messages that the JDBC layer logs.
 */
public class JDBCLogger {
	private static final Logger LOG = Logger.getLogger("weblogic.jdbc");

	public static void logStackTrace(Throwable th) {
		LOG.log(Level.WARNING, th.toString(), th);
	}

	public static void logSetQueryTOFailed(String error) {
		LOG.warning("Setting the statement timeout failed: " + error);
	}
}
