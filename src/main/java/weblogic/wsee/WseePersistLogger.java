package weblogic.wsee;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Log messages of the web-services persistence layer.
 */
public final class WseePersistLogger {

    /**
     * All messages go to this one logger; its level and handlers decide what is output.
     */
    private static final Logger LOGGER = Logger.getLogger("weblogic.wsee.persistence");

    private WseePersistLogger() {
    }

    /**
     * Logs an exception that the persistence layer did not expect and went on from.
     */
    public static void logUnexpectedException(String msg, Throwable t) {
        // Logged at WARNING with the throwable attached, so its stack trace reaches the handlers.
        LOGGER.log(Level.WARNING, "Unexpected exception: " + msg, t);
    }
}
