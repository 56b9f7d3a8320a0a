/*
 * Static getters and setters over one SharedPreferences file, opened in multi-process mode. It
 * holds the last update time, the update interval, the version, and IP lists per scheme stored as
 * JSON array strings. Every write uses commit, so it blocks until saved.
 */
package com.mm.rifle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RefereeStore {

  /**
   * Set when the class first loads, so Config.appContext must already be non-null before any
   * method here is called.
   */
  private static SharedPreferences prefs = Config.appContext.getSharedPreferences("pref_rifle_", Context.MODE_MULTI_PROCESS);

  public static long getLastUpdateTime() {
    return prefs.getLong("last_update_time", 0);
  }

  public static void setLastUpdateTime(long time) {
    // Values of zero or less are ignored, so the getter falls back to its default of 0 only when
    // nothing positive was ever stored.
    if (time <= 0) return;
    prefs.edit().putLong("last_update_time", time).commit();
  }

  public static long getRefereeUpdateInterval(long defaultInterval) {
    // The caller's default is returned until an interval has been stored.
    return prefs.getLong("referee_update_interval", defaultInterval);
  }

  public static void setRefereeUpdateInterval(long interval) {
    prefs.edit().putLong("referee_update_interval", interval).commit();
  }

  public static void setRefereeVersion(int version) {
    prefs.edit().putInt("referee_version", version).commit();
  }

  public static void saveHttpIps(String scheme, List<String> ips) {
    JSONArray array = new JSONArray();
    for (String ip : ips) {
      array.put(ip);
    }
    // Each scheme gets its own key, so lists for different schemes do not overwrite each other.
    prefs.edit().putString("referee_http_ip_" + scheme, array.toString()).commit();
  }

  public static List<String> getHttpIps(String scheme) {
    // Never returns null. An unparsable stored string gives an empty list, and a bad element keeps
    // only the entries read before it.
    String ips = prefs.getString("referee_http_ip_" + scheme, new JSONArray().toString());
    List<String> result = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(ips);
      for (int i=0; i<array.length(); i++) {
        result.add(array.getString(i));
      }
    } catch (JSONException e) {
      Logger.printError(e);
    }
    return result;
  }

}
