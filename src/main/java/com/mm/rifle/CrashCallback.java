package com.mm.rifle;

/**
 * Told of a crash before its record is written.
 */
public interface CrashCallback {
    void onCrashStart(CrashType type, String stack);
}
