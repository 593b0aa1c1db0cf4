/*
 * Every method checks the shared threshold before calling android.util.Log, so a message below it
 * is dropped unwritten. The threshold is static and volatile, so a change from any thread applies
 * to all later calls. The static methods and the instance methods of the shared logger read the
 * same value.
 */
package com.calletro.util;

import android.util.Log;

import java.util.Map;

/**
 * Application logger: writes to android.util.Log at the matching level, from the lowest priority
 * set on. Data, when given, is appended to the message.
 */
public class APLogger {

    public static final APLogger logger = new APLogger();

    /** The lowest android.util.Log priority written; everything by default. */
    private static volatile int minPriority = Log.VERBOSE;

    public static void setMinPriority(int priority) {
        minPriority = priority;
    }

    public static APLogger getLogger() {
        return logger;
    }

    public static void verbose(String tag, String message) {
        if (minPriority <= Log.VERBOSE) Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        if (minPriority <= Log.DEBUG) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (minPriority <= Log.INFO) Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (minPriority <= Log.WARN) Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        if (minPriority <= Log.ERROR) Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        if (minPriority <= Log.ERROR) Log.e(tag, message, throwable);
    }

    public void debug(String tag, String message, Map<String, ?> data) {
        // The data map is turned into text with its toString and added after a space; a null map
        // adds the text null.
        if (minPriority <= Log.DEBUG) Log.d(tag, message + " " + data);
    }

    public void error(String tag, String message, Throwable throwable, Map<String, ?> data) {
        if (minPriority <= Log.ERROR) Log.e(tag, message + " " + data, throwable);
    }
}
