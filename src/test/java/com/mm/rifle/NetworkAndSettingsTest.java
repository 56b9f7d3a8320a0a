/*
 * Checks two helpers. NetworkUtil.isNetworkAvailable is tried against Robolectric's shadow
 * ConnectivityManager. RefereeStore is checked on keeping referee IPs per scheme in the
 * "pref_rifle_" preferences, and on keeping only positive last-update times.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** NetworkUtil and RefereeStore. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndSettingsTest {

    @Test
    public void networkIsAvailableOnlyWithAConnectedNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // A null context gives false rather than an exception. Robolectric's default application
        // starts with a connected network, so the next call gives true.
        assertFalse(NetworkUtil.isNetworkAvailable(null));
        assertTrue(NetworkUtil.isNetworkAvailable(app));

        // With every shadow network removed, the same call has to give false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        assertFalse(NetworkUtil.isNetworkAvailable(app));
    }

    @Test
    public void refereeStoreKeepsIpsPerSchemeAndIgnoresNonPositiveTimes() {
        // Set before any RefereeStore call, as the store is given no context of its own.
        Config.appContext = RuntimeEnvironment.getApplication();
        List<String> ips = Arrays.asList("127.0.0.1:9443", "127.0.0.1:8443");
        RefereeStore.saveHttpIps("https", ips);
        assertEquals(ips, RefereeStore.getHttpIps("https"));
        // IPs saved for "https" must not show up for "http".
        assertTrue(RefereeStore.getHttpIps("http").isEmpty());
        // Writes an unclosed JSON array under the key for "http". The store is expected to give an
        // empty list for it rather than throw.
        Config.appContext.getSharedPreferences("pref_rifle_", Context.MODE_MULTI_PROCESS).edit()
                .putString("referee_http_ip_http", "[\"127.0.0.1:80\"").commit();
        assertTrue(RefereeStore.getHttpIps("http").isEmpty());

        assertEquals(0, RefereeStore.getLastUpdateTime());
        // 500 is stored; the later 0 and -1 are ignored, so 500 is still read back.
        RefereeStore.setLastUpdateTime(500);
        RefereeStore.setLastUpdateTime(0);
        RefereeStore.setLastUpdateTime(-1);
        assertEquals(500, RefereeStore.getLastUpdateTime());
    }
}
