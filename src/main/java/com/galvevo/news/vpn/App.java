/*
 * Application subclass that acts as the process-wide instance. onCreate registers it as a process
 * lifecycle observer and stores it for getInstance, then starts the VPN core, preferences,
 * billing, remote config, analytics and ad SDKs in a fixed order. Its public mutable fields hold
 * runtime settings that other classes read through getInstance, such as forceDisconnectMinutes,
 * which VpnCoreService checks against connection time. A network probe runs on an IO thread and
 * writes its result to hasNetworkBeforeConnect, and each process-level stop sets
 * switchToBackground.
 */
package com.galvevo.news.vpn;

import android.app.Application;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.github.shadowsocks.Core;
import com.google.firebase.FirebaseApp;
import com.kochava.base.Tracker;
import com.galvevo.news.vpn.helper.PreferenceHelper;
import com.galvevo.news.vpn.subscribe.BillingDataSource;
import com.galvevo.news.vpn.subscribe.PremiumRepository;
import com.galvevo.news.vpn.utils.FirebaseUtils;
import com.galvevo.news.vpn.utils.RemoteConfigUtils;
import com.galvevo.news.vpn.utils.ThreadUtils;
import com.galvevo.news.vpn.utils.Utils;
import com.tradplus.ads.open.TradPlusSdk;

public class App extends Application implements LifecycleObserver {
    /**
     * Start-type codes used with setAppStartType and getAppStartType; the field stays
     * START_UNKNOWN until something sets it.
     */
    public static int START_UNKNOWN = 1;
    public static int START_COLD = 2;
    public static int START_WARM = 3;
    private static App sInstance;
    private int appStartType = START_UNKNOWN;
    private boolean isPremium;

    private boolean hasNetworkBeforeConnect = false;
    public String defaultNotificationContent = "Found faster server node, tap to switch it!";

    public long connectTime = 0;
    public boolean moPubInitialized = false;
    /**
     * VpnCoreService.trafficUpdated reads this as minutes: 40 becomes 40 * 60 * 1000 = 2,400,000
     * ms before observers are told to disconnect.
     */
    public long forceDisconnectMinutes = 40;
    public boolean forceDisconnectWhenSwitchToBackground = false;
    public boolean switchToBackground = true;
    public long nativeAdsExpired = 60 * 60;
    public long interstitialAdsExpired = 60 * 60;
    public boolean reuseDisconnectNativeAds = false;
    public String h5GameLink = "";
    public boolean useChromeToOpenGame = false;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // getInstance returns null until this line runs, so code that relies on App.getInstance
        // must not run before onCreate.
        sInstance = this;

        FirebaseUtils.getInstance().init(this);

        VpnCoreService.getInstance().initialize(this);
        PreferenceHelper.getInstance().init(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        BillingDataSource billingDataSource = BillingDataSource.getInstance(this, null,
                new String[] {
                        "vpn_1m",
                        "vpn_3m",
                        "vpn_12m",
                        "7_day_free"
                },
                null);

        PremiumRepository pr = PremiumRepository.getInstance();
        // A failing billing setup is printed and swallowed so the remaining startup steps still
        // run.
        try {
            pr.init(billingDataSource);
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkLogin();
        FirebaseApp.initializeApp(this);

        RemoteConfigUtils.getInstance().initRemoteConfig();
        Tracker.configure(new Tracker.Configuration(getApplicationContext()).setAppGuid("YOUR_KOCHAVA_APP_GUID"));

        // The reachability check runs off the main thread, so isHasNetworkBeforeConnect reports
        // false until it finishes.
        ThreadUtils.postOnIOThread(() -> {
            setHasNetworkBeforeConnect(Utils.hasInternetAccess(App.this));
        });

        // These Core settings come after VpnCoreService.initialize, which is where Core.init is
        // called.
        Core.INSTANCE.setNotificationContent(defaultNotificationContent);
        Core.INSTANCE.setIconRes(R.drawable.bg_logo);

        RemoteConfigUtils.getInstance().fetchAndActive();
        TradPlusSdk.initSdk(this, "YOUR_TRADPLUS_APP_ID");
    }

    public void setAppStartType(int appStartType) {
        this.appStartType = appStartType;
    }

    public int getAppStartType() {
        return appStartType;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Core.INSTANCE.updateNotificationChannels();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // ON_STOP from the process lifecycle fires when the app as a whole leaves the foreground;
        // nothing in this class sets the flag back to false.
        switchToBackground = true;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setHasNetworkBeforeConnect(boolean hasNetworkBeforeConnect) {
        this.hasNetworkBeforeConnect = hasNetworkBeforeConnect;
    }

    public boolean isHasNetworkBeforeConnect() {
        return hasNetworkBeforeConnect;
    }

    private void checkLogin() {

    }
}
