package com.mm.rifle;

/**
 * The app's own logger. Once set through Rifle.setCrashLog, Logger writes here instead of
 * android.util.Log.
 */
public interface ICrashLog {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void printError(String tag, Throwable error);
}
