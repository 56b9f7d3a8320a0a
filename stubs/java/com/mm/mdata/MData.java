/*
 * Stand-in for the outside device-id library (com.mm.mdata), which can't be had here. It keeps
 * one generated id per app in its own preferences.
 */
package com.mm.mdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MData {

    public static synchronized String getMmuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mdata_stub", Context.MODE_PRIVATE);
        String id = prefs.getString("mmuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("mmuid", id).commit();
        }
        return id;
    }
}
