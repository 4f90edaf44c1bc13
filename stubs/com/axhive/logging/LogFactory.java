// Stand-in for com.axhive.logging.LogFactory (not served by a reachable registry): logcat plus an optional file logger.
package com.axhive.logging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/** Gives the app logger (logcat, and the log files while the file logger is enabled) and the named loggers. */
public final class LogFactory {

    private static final ToFileLoggerNoEncrypt FILE_LOGGER = new ToFileLoggerNoEncrypt();
    private static volatile boolean configured;
    private static volatile boolean fileEnabled;

    private static final Log ROOT = new Log() {
        @Override
        protected void write(int priority, String tag, String msg, Throwable t) {
            super.write(priority, tag, msg, t);
            if (fileEnabled) {
                FILE_LOGGER.write(priority, tag, msg, t);
            }
        }
    };

    private LogFactory() {
    }

    public static Log get() {
        if (!configured) {
            configure();
        }
        return ROOT;
    }

    public static Log getBy(String name) {
        return LogNames.SAVE_TO_FILE_NO_ENCRYPT.equals(name) ? FILE_LOGGER : null;
    }

    /** Applies the stored logger states. */
    public static void configure() {
        fileEnabled = new ConfigurationHelper().isLoggerEnabled(LogNames.SAVE_TO_FILE_NO_ENCRYPT);
        configured = true;
    }

    static Application app() {
        return ActivityThread.currentApplication();
    }

    public static final class LogNames {

        public static final String SAVE_TO_FILE_NO_ENCRYPT = "save_to_file_no_encrypt";

        private LogNames() {
        }
    }

    /** Stores which named loggers are on; LogFactory.configure() applies the change. */
    public static final class ConfigurationHelper {

        public boolean isLoggerEnabled(String name) {
            SharedPreferences prefs = prefs();
            return prefs != null && prefs.getBoolean(name, false);
        }

        public void changeLoggerState(String name, boolean enabled) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                prefs.edit().putBoolean(name, enabled).apply();
            }
        }

        private static SharedPreferences prefs() {
            Application app = app();
            return app == null ? null : app.getSharedPreferences("axhive_logging", Context.MODE_PRIVATE);
        }
    }
}
