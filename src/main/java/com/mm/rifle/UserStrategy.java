package com.mm.rifle;

/**
 * What the app tells the library at init: its version, which wins over the package's own when
 * both name and code are set, and who is told of a crash.
 */
public class UserStrategy {
    private String versionName;
    private String versionCode;
    private CrashCallback crashCallback;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public CrashCallback getCrashCallback() {
        return crashCallback;
    }

    public void setCrashCallback(CrashCallback crashCallback) {
        this.crashCallback = crashCallback;
    }
}
