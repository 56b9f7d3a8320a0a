package com.mm.rifle;

import android.app.Application;
import android.content.Context;

/**
 * The library's start. An app calls init once, in Application.onCreate.
 */
public class Rifle {

    /**
     * Only the first call does anything; later calls change nothing.
     */
    public static synchronized void init(Context context, UserStrategy strategy, boolean logEnabled) {
        if (Config.initialized) {
            return;
        }
        Config.appContext = context.getApplicationContext();
        Config.logEnabled = logEnabled;
        Config.strategy = strategy;
        Config.baseDir = CrashUtils.getCrashCollectorDir(Config.appContext);
        Config.processName = CrashUtils.getProcessName(Config.appContext);
        ((Application) Config.appContext).registerActivityLifecycleCallbacks(Config.crashStore);
        Config.initialized = true;
        CrashHandlerInstaller.install();
        CrashUploader.uploadPendingCrashes();
        CrashApi.reportCodeStart();
    }

    /**
     * Adds a breadcrumb line; a crash record takes the lines logged before it.
     */
    public static void appendLog(String type, String content) {
        Config.logWriter.appendLog(type, content);
    }

    public static void putUserData(String key, String value) {
        Config.crashStore.getUserData().putString(key, value);
    }

    public static void putUserData(String key, Number value) {
        Config.crashStore.getUserData().putNumber(key, value);
    }

    public static void setCrashLog(ICrashLog crashLog) {
        Logger.crashLog = crashLog;
    }
}
