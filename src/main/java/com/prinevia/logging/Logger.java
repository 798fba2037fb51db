package com.prinevia.logging;

import android.util.Log;

import java.util.function.ObjIntConsumer;

/**
 * The app's one logger; every call is static. A message may be followed by key/value pairs, written
 * as " key=value" (an odd last value is written alone; a Throwable is written with its stack trace).
 * Lines go to android.util.Log under the tag "zIPS" and into the in-app log once DebugLog has made it.
 */
public final class Logger {

    private static final String TAG = "zIPS";

    /** The in-app log: set by DebugLog when it is made; takes each line and its Log priority. */
    static volatile ObjIntConsumer<String> inAppLog;

    private Logger() {}

    public static void logDebug(String message, Object... keyValues) {
        write(Log.DEBUG, message, keyValues);
    }

    public static void logInfo(String message, Object... keyValues) {
        write(Log.INFO, message, keyValues);
    }

    public static void logWarning(String message, Object... keyValues) {
        write(Log.WARN, message, keyValues);
    }

    public static void logError(String message, Object... keyValues) {
        write(Log.ERROR, message, keyValues);
    }

    public static void logErrorException(String message, Throwable e) {
        write(Log.ERROR, message, e);
    }

    public static void logException(String message, Throwable e) {
        write(Log.ERROR, message, e);
    }

    public static void logInfoException(String message, Throwable e) {
        write(Log.INFO, message, e);
    }

    public static void debug(String message, Object... keyValues) {
        write(Log.DEBUG, message, keyValues);
    }

    public static void info(String message, Object... keyValues) {
        write(Log.INFO, message, keyValues);
    }

    public static void warn(String message, Object... keyValues) {
        write(Log.WARN, message, keyValues);
    }

    public static void error(String message, Object... keyValues) {
        write(Log.ERROR, message, keyValues);
    }

    private static void write(int priority, String message, Object... keyValues) {
        StringBuilder line = new StringBuilder(String.valueOf(message));
        for (int i = 0; i < keyValues.length; i++) {
            Object value = keyValues[i];
            if (value instanceof Throwable) {
                line.append('\n').append(Log.getStackTraceString((Throwable) value));
            } else if (i + 1 < keyValues.length) {
                line.append(' ').append(value).append('=').append(format(keyValues[++i]));
            } else {
                line.append(' ').append(value);
            }
        }
        String text = line.toString();
        Log.println(priority, TAG, text);
        ObjIntConsumer<String> log = inAppLog;
        if (log != null) {
            log.accept(text, priority);
        }
    }

    private static String format(Object value) {
        return value instanceof Throwable ? "\n" + Log.getStackTraceString((Throwable) value) : String.valueOf(value);
    }
}
