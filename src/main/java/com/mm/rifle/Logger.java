/*
 * Logs formatted messages under a tag, "Rifle" by default. Each method returns at once when
 * Config.logEnabled is false. Otherwise the message goes to the static crashLog when it is set,
 * and to android.util.Log when it is null.
 */
package com.mm.rifle;

import android.util.Log;

public class Logger {

    private static final String LOG_TAG = "Rifle";
    /**
     * When non-null, receives all output in place of logcat.
     */
    static ICrashLog crashLog;

    public static void debug(String format, Object... args) {
        debugWithTag(LOG_TAG, format, args);
    }

    public static void debugWithTag(String tag, String format, Object... args) {
        if (!Config.logEnabled) {
            return;
        }
        // With a null array the format is logged verbatim, otherwise every argument goes through
        // String.format.
        String msg = args == null ? format : String.format(format, args);
        if (crashLog != null) {
            crashLog.d(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void info(String format, Object... args) {
        infoWithTag(LOG_TAG, format, args);
    }

    public static void infoWithTag(String tag, String format, Object... args) {
        if (!Config.logEnabled) {
            return;
        }
        // A call such as info(msg) with no extra arguments passes an empty array, not null, so the
        // text is still parsed as a format string.
        String msg = args == null ? format : String.format(format, args);
        if (crashLog != null) {
            crashLog.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void warnWithTag(String tag, String format, Object... args) {
        if (!Config.logEnabled) {
            return;
        }
        String msg = args == null ? format : String.format(format, args);
        if (crashLog != null) {
            crashLog.w(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void warn(String format, Object... args) {
        warnWithTag(LOG_TAG, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        if (!Config.logEnabled) {
            return;
        }
        String msg = args == null ? format : String.format(format, args);
        if (crashLog != null) {
            crashLog.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void printError(Throwable error) {
        printError(LOG_TAG, error);
    }

    /**
     * Without crashLog, logcat gets the full stack trace as text through Log.getStackTraceString.
     */
    public static void printError(String tag, Throwable error) {
        if (!Config.logEnabled) {
            return;
        }
        if (crashLog != null) {
            crashLog.printError(tag, error);
        } else {
            Log.e(tag, Log.getStackTraceString(error));
        }
    }
}
