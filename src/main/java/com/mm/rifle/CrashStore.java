/*
 * Keeps the state that all crash records in a process share: a lazily built BasicInfo of device
 * and app details, the time an activity was last resumed or paused, and a BoundedJsonMap of user
 * data. Rifle.init registers it for activity lifecycle callbacks. Only the resume and pause hooks
 * change state; the other hooks do nothing. getDeviceInfo reads Config.appContext and
 * Config.strategy, so init must have run before the first call.
 */
package com.mm.rifle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.Locale;

/**
 * Holds what every crash record shares: the device details, the time an activity was last
 * active and the app's user data.
 */
public class CrashStore implements Application.ActivityLifecycleCallbacks {

    /**
     * Built on the first call and then reused, so values that change later, such as available
     * memory, keep what they were at that first call.
     */
    private BasicInfo deviceInfo;
    /**
     * volatile because lifecycle hooks write it on the main thread while a crashing thread may
     * read it. It stays 0 until an activity first resumes or pauses.
     */
    private volatile long lastActiveTime;
    private final BoundedJsonMap userData = new BoundedJsonMap();

    /**
     * Filled once, on the first call after init.
     */
    public synchronized BasicInfo getDeviceInfo() {
        // Because the method is synchronized, two first calls that overlap build one record, not
        // two.
        if (deviceInfo == null) {
            BasicInfo info = new BasicInfo();
            info.setDeviceId(CrashUtils.getMmuid(Config.appContext));
            info.setModel(CrashUtils.getModel());
            info.setManufacturer(CrashUtils.getManufacturer());
            info.setOsVersion(CrashUtils.getOsVersion());
            info.setSdkInt(CrashUtils.getSdkInt());
            info.setAppVersion(CrashUtils.getVersionName(Config.appContext, Config.strategy));
            info.setLanguage(Locale.getDefault().getLanguage());
            info.setBrand(Build.BRAND);
            info.setProcessName(CrashUtils.getProcessName(Config.appContext));
            // The device counts as rooted when either of these two su paths exists.
            info.setRooted(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists());
            info.setFingerprint(Build.FINGERPRINT);
            info.setTotalMemory(CrashUtils.getTotalMemory());
            info.setAvailMemory(CrashUtils.getAvailMemory(Config.appContext));
            deviceInfo = info;
        }
        return deviceInfo;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    BoundedJsonMap getUserData() {
        return userData;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Both resume and pause stamp the time, so the value marks the latest move of an activity
        // into or out of the foreground.
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
