/*
 * Copies eight settings between App's public fields and Firebase Remote Config through one shared
 * instance. initRemoteConfig must run first: it registers App's current values as defaults and
 * keeps the pending task. fetchAndActive chains the fetch onto that task, then apply writes each
 * activated value back into App and passes the notification text to Core.
 */
package com.galvevo.news.vpn.utils;

import com.github.shadowsocks.Core;
import com.galvevo.news.vpn.App;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets App's public settings from Firebase Remote Config. The values App starts with are the
 * defaults, so a key missing remotely, or a failed fetch, leaves a setting as it was.
 */
public class RemoteConfigUtils {
    /**
     * Each key is both given a default and read back under the same constant, so a value published
     * remotely under any other name is never seen.
     */
    private static final String FORCE_DISCONNECT_MINUTES = "force_disconnect_minutes";
    private static final String FORCE_DISCONNECT_WHEN_SWITCH_TO_BACKGROUND = "force_disconnect_when_switch_to_background";
    private static final String NATIVE_ADS_EXPIRED = "native_ads_expired";
    private static final String INTERSTITIAL_ADS_EXPIRED = "interstitial_ads_expired";
    private static final String REUSE_DISCONNECT_NATIVE_ADS = "reuse_disconnect_native_ads";
    private static final String H5_GAME_LINK = "h5_game_link";
    private static final String USE_CHROME_TO_OPEN_GAME = "use_chrome_to_open_game";
    private static final String DEFAULT_NOTIFICATION_CONTENT = "default_notification_content";
    private static RemoteConfigUtils sInstance;
    /**
     * Pending setDefaultsAsync result; null until initRemoteConfig runs, and replaced if it runs
     * again.
     */
    private Task<Void> setDefaultsTask;

    /**
     * Creates the instance on first use and returns that same one on every later call.
     */
    public static RemoteConfigUtils getInstance() {
        if (sInstance == null) {
            sInstance = new RemoteConfigUtils();
        }
        return sInstance;
    }

    public void initRemoteConfig() {
        App app = App.getInstance();
        // Values are boxed as they are read now, so an App field changed after this call does not
        // change its registered default.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(FORCE_DISCONNECT_MINUTES, app.forceDisconnectMinutes);
        defaults.put(FORCE_DISCONNECT_WHEN_SWITCH_TO_BACKGROUND, app.forceDisconnectWhenSwitchToBackground);
        defaults.put(NATIVE_ADS_EXPIRED, app.nativeAdsExpired);
        defaults.put(INTERSTITIAL_ADS_EXPIRED, app.interstitialAdsExpired);
        defaults.put(REUSE_DISCONNECT_NATIVE_ADS, app.reuseDisconnectNativeAds);
        defaults.put(H5_GAME_LINK, app.h5GameLink);
        defaults.put(USE_CHROME_TO_OPEN_GAME, app.useChromeToOpenGame);
        defaults.put(DEFAULT_NOTIFICATION_CONTENT, app.defaultNotificationContent);
        setDefaultsTask = FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
    }

    /**
     * Fetches once the defaults are stored (so settings are never read before them) and applies
     * the values whether or not the fetch succeeded. Needs initRemoteConfig first.
     */
    public void fetchAndActive() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // continueWithTask starts the fetch when the defaults task completes, whether it succeeded
        // or failed, and the complete listener likewise fires on either outcome.
        setDefaultsTask.continueWithTask(task -> remoteConfig.fetchAndActivate())
                .addOnCompleteListener(task -> apply(remoteConfig));
    }

    private void apply(FirebaseRemoteConfig remoteConfig) {
        App app = App.getInstance();
        // Each getter returns the activated remote value, or the registered default when the key
        // has none, and overwrites the App field unconditionally.
        app.forceDisconnectMinutes = remoteConfig.getLong(FORCE_DISCONNECT_MINUTES);
        app.forceDisconnectWhenSwitchToBackground = remoteConfig.getBoolean(FORCE_DISCONNECT_WHEN_SWITCH_TO_BACKGROUND);
        app.nativeAdsExpired = remoteConfig.getLong(NATIVE_ADS_EXPIRED);
        app.interstitialAdsExpired = remoteConfig.getLong(INTERSTITIAL_ADS_EXPIRED);
        app.reuseDisconnectNativeAds = remoteConfig.getBoolean(REUSE_DISCONNECT_NATIVE_ADS);
        app.h5GameLink = remoteConfig.getString(H5_GAME_LINK);
        app.useChromeToOpenGame = remoteConfig.getBoolean(USE_CHROME_TO_OPEN_GAME);
        app.defaultNotificationContent = remoteConfig.getString(DEFAULT_NOTIFICATION_CONTENT);
        // Core receives the same string just stored in App, so both hold the fetched or the
        // default text.
        Core.INSTANCE.setNotificationContent(app.defaultNotificationContent);
    }
}
