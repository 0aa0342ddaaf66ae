/*
 * Checks that Firebase Remote Config values reach the fields of App and the notification text of
 * the VPN core. After VPNActivity starts, the test waits until a first fetch has been tried and
 * checks the values in effect. It then stores new defaults and calls
 * RemoteConfigUtils.fetchAndActive, which must copy each value into App and Core.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.shadowsocks.Core;
import com.galvevo.news.vpn.utils.RemoteConfigUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void remoteConfigValuesReachTheAppSettings() throws Exception {
        Robolectric.buildActivity(VPNActivity.class).setup();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Any status other than no-fetch-yet means the first fetch has ended, whether it succeeded
        // or failed.
        Host.waitFor(() -> remoteConfig.getInfo().getLastFetchStatus() != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET);
        App app = App.getInstance();
        // These are the values in effect before the test changes anything; the notification text
        // must already match the field in App.
        assertEquals(40, remoteConfig.getLong("force_disconnect_minutes"));
        assertEquals(3600, remoteConfig.getLong("interstitial_ads_expired"));
        assertEquals(app.defaultNotificationContent, remoteConfig.getString("default_notification_content"));

        Map<String, Object> values = new HashMap<>();
        values.put("force_disconnect_minutes", 15L);
        values.put("force_disconnect_when_switch_to_background", true);
        values.put("native_ads_expired", 60L);
        values.put("interstitial_ads_expired", 120L);
        values.put("reuse_disconnect_native_ads", true);
        values.put("h5_game_link", "http://127.0.0.1:48080/game");
        values.put("use_chrome_to_open_game", true);
        values.put("default_notification_content", "Tap to connect");
        // The new values go in as defaults, which Remote Config returns for any key the activated
        // config does not hold.
        Task<Void> stored = remoteConfig.setDefaultsAsync(values);
        Host.waitFor(stored::isComplete);
        RemoteConfigUtils.getInstance().fetchAndActive();
        // forceDisconnectMinutes reaching 15 shows that fetchAndActive has applied the values, so
        // the other fields are checked only after it.
        Host.waitFor(() -> app.forceDisconnectMinutes == 15);

        assertTrue(app.forceDisconnectWhenSwitchToBackground && app.reuseDisconnectNativeAds && app.useChromeToOpenGame);
        assertEquals(60, app.nativeAdsExpired);
        assertEquals(120, app.interstitialAdsExpired);
        assertEquals("http://127.0.0.1:48080/game", app.h5GameLink);
        assertEquals("Tap to connect", app.defaultNotificationContent);
        assertEquals("Tap to connect", Core.INSTANCE.getNotificationContent());
    }
}
