/*
 * Stand-in for the masking server's API, which can't be had: its trace logging, handed on to
 * java.util.logging.
 */
package com.activebase.logging;

import java.util.logging.Level;

public class TraceFacility {

    public static Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }

    public static class Logger {

        private final java.util.logging.Logger logger;

        private Logger(java.util.logging.Logger logger) {
            this.logger = logger;
        }

        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        public void debug(String message) {
            logger.fine(message);
        }

        public void error(String message, Throwable thrown) {
            logger.log(Level.SEVERE, message, thrown);
        }
    }
}
