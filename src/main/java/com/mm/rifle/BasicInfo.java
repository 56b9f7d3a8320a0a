/*
 * Wraps one JSONObject as a typed record of device and crash details. Setters put a key, getters
 * read it back with opt methods, and toString serialises the object into the text that the String
 * constructor parses back. A missing key gives null for strings and 0 or false for numbers and
 * flags, so a record built from empty or bad JSON returns those defaults from every getter. A put
 * that throws is logged and leaves the object as it was.
 */
package com.mm.rifle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One crash record's device and crash details, saved as basic.json; toString gives that JSON.
 */
public class BasicInfo {

    /**
     * This is the only state. It is not final because the String constructor replaces it when
     * parsing fails. There is no synchronisation, so callers that share a record must order their
     * calls.
     */
    private JSONObject json;

    public BasicInfo() {
        json = new JSONObject();
    }

    /**
     * Bad JSON is logged and gives an empty record.
     */
    public BasicInfo(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            Logger.printError(e);
            // Falling back to an empty object keeps every getter working: getCrashType then gives
            // null, which CrashType.parse turns into UNKNOWN.
            json = new JSONObject();
        }
    }

    /**
     * In org.json a null value removes the key, so setting a string field to null makes its getter
     * return null again.
     */
    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }

    /**
     * The crash time, so a record keeps its key when read back.
     */
    public String getRecordKey() {
        // A time of 1234 gives "1234", a record without a time gives "0", and two records made in
        // the same millisecond share a key.
        return String.valueOf(getTime());
    }

    public String getDeviceId() {
        // With the null fallback, an absent key or a JSON null gives null, and a present
        // non-string value comes back as its text.
        return json.optString("deviceId", null);
    }

    public void setDeviceId(String deviceId) {
        put("deviceId", deviceId);
    }

    public String getModel() {
        return json.optString("model", null);
    }

    public void setModel(String model) {
        put("model", model);
    }

    public String getManufacturer() {
        return json.optString("manufacturer", null);
    }

    public void setManufacturer(String manufacturer) {
        put("manufacturer", manufacturer);
    }

    public long getTime() {
        // An absent or unparseable time reads as 0.
        return json.optLong("time");
    }

    public void setTime(long time) {
        put("time", time);
    }

    /**
     * Returns the stored int, not a boolean, and 0 when the key is absent.
     */
    public int isForeground() {
        return json.optInt("foreground");
    }

    public void setForeground(int foreground) {
        put("foreground", foreground);
    }

    public int getInternalFreePercent() {
        return json.optInt("internalFreePercent");
    }

    public void setInternalFreePercent(int percent) {
        put("internalFreePercent", percent);
    }

    public int getExternalFreePercent() {
        return json.optInt("externalFreePercent");
    }

    public void setExternalFreePercent(int percent) {
        put("externalFreePercent", percent);
    }

    /**
     * No getter reads this key back, so the value is seen only in toString output.
     */
    public void setMemoryPercent(int percent) {
        put("memoryPercent", percent);
    }

    public long getTotalMemory() {
        return json.optLong("totalMemory");
    }

    public void setTotalMemory(long totalMemory) {
        put("totalMemory", totalMemory);
    }

    public long getAvailMemory() {
        return json.optLong("availMemory");
    }

    public void setAvailMemory(long availMemory) {
        put("availMemory", availMemory);
    }

    /**
     * The name that CrashType.parse reads.
     */
    public String getCrashType() {
        return json.optString("crashType", null);
    }

    public void setCrashType(CrashType crashType) {
        // Stores the constant's name, such as "JAVA", not its numeric value, so CrashType.parse
        // can match it exactly.
        setCrashType(crashType.name());
    }

    public void setCrashType(String crashType) {
        put("crashType", crashType);
    }

    public void setCrashKind(int crashKind) {
        put("crashKind", crashKind);
    }

    public String getCrashName() {
        return json.optString("crashName", null);
    }

    public void setCrashName(String crashName) {
        put("crashName", crashName);
    }

    public String getOsVersion() {
        return json.optString("osVersion", null);
    }

    public void setOsVersion(String osVersion) {
        put("osVersion", osVersion);
    }

    public int getSdkInt() {
        return json.optInt("sdkInt");
    }

    public void setSdkInt(int sdkInt) {
        put("sdkInt", sdkInt);
    }

    public String getAppVersion() {
        return json.optString("appVersion", null);
    }

    public void setAppVersion(String appVersion) {
        put("appVersion", appVersion);
    }

    public String getLanguage() {
        return json.optString("language", null);
    }

    public void setLanguage(String language) {
        put("language", language);
    }

    public String getBrand() {
        return json.optString("brand", null);
    }

    public void setBrand(String brand) {
        put("brand", brand);
    }

    public String getProcessName() {
        return json.optString("processName", null);
    }

    public void setProcessName(String processName) {
        put("processName", processName);
    }

    public boolean isRooted() {
        // org.json's optBoolean also accepts the strings "true" and "false" in any case; any other
        // value, or no value, gives false.
        return json.optBoolean("rooted");
    }

    public void setRooted(boolean rooted) {
        put("rooted", rooted);
    }

    public int getOrientation() {
        return json.optInt("orientation");
    }

    public void setOrientation(int orientation) {
        put("orientation", orientation);
    }

    public String getFingerprint() {
        return json.optString("fingerprint", null);
    }

    public void setFingerprint(String fingerprint) {
        put("fingerprint", fingerprint);
    }

    public void setUserData(JSONObject userData) {
        // The value is nested as an object, so toString writes userData as JSON, as
        // CrashRecordTest checks with "userData":{"plan":"pro"}.
        put("userData", userData);
    }

    @Override
    public String toString() {
        // org.json writes no extra spaces, which lets the tests search the text for exact
        // fragments.
        return json.toString();
    }
}
