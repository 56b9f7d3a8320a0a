package com.mm.rifle;

import android.util.Log;

public class Logger {

    private static final String LOG_HEADER = "Rifle";
    /**
     * When set, every level goes to crashLog instead of android.util.Log; it is package-visible so
     * it can be installed from inside the package.
     */
    static ICrashLog crashLog;

    public static void debug(String tag, Object... logs) {
        debugWithTag(LOG_HEADER, tag, logs);
    }

    public static void debugWithTag(String tm, String tag, Object... logs) {
        // The check comes before formatting, so disabled logging never pays for String.format.
        if (!Config.logEnabled) {
            return;
        }
        // tag is the format string: with a null array it is logged verbatim, otherwise every
        // argument goes through String.format.
        String msg = logs == null ? tag : String.format(tag, logs);
        if (crashLog != null) {
            crashLog.d(tm, msg);
        } else {
            Log.d(tm, msg);
        }
    }

    public static void info(String tag, Object... info) {
        infoWithTag(LOG_HEADER, tag, info);
    }

    public static void infoWithTag(String tm, String tag, Object... info) {
        if (!Config.logEnabled) {
            return;
        }
        String msg = info == null ? tag : String.format(tag, info);
        if (crashLog != null) {
            crashLog.i(tm, msg);
        } else {
            Log.i(tm, msg);
        }
    }

    public static void warnWithTag(String tm, String tag, Object... info) {
        if (!Config.logEnabled) {
            return;
        }
        String msg = info == null ? tag : String.format(tag, info);
        if (crashLog != null) {
            crashLog.w(tm, msg);
        } else {
            Log.w(tm, msg);
        }
    }

    public static void warn(String tag, Object... info) {
        warnWithTag(LOG_HEADER, tag, info);
    }

    public static void error(String tm, String tag, Object... info) {
        if (!Config.logEnabled) {
            return;
        }
        String msg = info == null ? tag : String.format(tag, info);
        if (crashLog != null) {
            crashLog.e(tm, msg);
        } else {
            Log.e(tm, msg);
        }
    }

    public static void printError(Throwable error) {
        printError(LOG_HEADER, error);
    }

    /**
     * printError is also silenced when logging is off.
     */
    public static void printError(String tm, Throwable error) {
        if (!Config.logEnabled) {
            return;
        }
        if (crashLog != null) {
            crashLog.printError(tm, error);
        } else {
            Log.e(tm, Log.getStackTraceString(error));
        }
    }
}
