/*
 * Stand-in for org.zoolu.util.SystemUtils of the zoolu utility library (shipped with MJCoAP, not
 * served by any package registry). Keeps the default logger the CoAP stand-ins trace to.
 */
package org.zoolu.util;

public class SystemUtils {
    private static LoggerWriter defaultLogger = null;

    public static void setDefaultLogger(LoggerWriter logger) {
        defaultLogger = logger;
    }

    /** Writes to the default logger, if one is set. */
    public static void log(LoggerLevel level, String message) {
        LoggerWriter logger = defaultLogger;
        if (logger != null) {
            logger.log(level, message);
        }
    }
}
