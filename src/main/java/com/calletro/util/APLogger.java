package com.calletro.util;

import android.util.Log;

import java.util.Map;

/**
 * Application logger: writes to android.util.Log at the matching level. Data, when given, is
 * appended to the message.
 */
public class APLogger {

    public static final APLogger logger = new APLogger();

    public static APLogger getLogger() {
        return logger;
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public void debug(String tag, String message, Map<String, ?> data) {
        Log.d(tag, message + " " + data);
    }

    public void error(String tag, String message, Throwable throwable, Map<String, ?> data) {
        Log.e(tag, message + " " + data, throwable);
    }
}
