/*
 * Runs the main VPN screen. On creation it opens the splash screen, inflates the drawer and
 * navigation layout, starts the core VPN service and listens for service-state and purchase
 * events. For non-subscribers it also creates and preloads native and interstitial ads. Service
 * state arrives in onStateChanged. For a non-subscriber's Connected state, that method refreshes
 * the ads and shows a connect interstitial, either at once or after a five-second retry, before
 * passing the state to the MainFragment found in the nav host. The canBackToBackGround flag is
 * cleared by toggle and set again when the connected flow finishes or the service stops, and it
 * decides whether onStop force-disconnects and posts a notification. Closing the connect
 * interstitial reloads it and opens the configured web game link.
 */
package com.galvevo.news.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.preference.DataStore;
import com.google.android.material.navigation.NavigationView;
import com.galvevo.news.vpn.helper.NotificationHelper;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.galvevo.news.vpn.pangle.PangleHelper;
import com.galvevo.news.vpn.subscribe.PremiumRepository;
import com.galvevo.news.vpn.ui.MainFragment;
import com.galvevo.news.vpn.utils.FirebaseUtils;
import com.galvevo.news.vpn.utils.ThreadUtils;
import com.galvevo.news.vpn.utils.Utils;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.nativead.NativeAdListener;
import com.tradplus.ads.open.nativead.TPNative;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VPNActivity extends AppCompatActivity implements
        View.OnClickListener,
        VpnCoreService.VpnCoreServiceObserver,
        NavController.OnDestinationChangedListener,
        NavigationView.OnNavigationItemSelectedListener,
        PremiumRepository.PremiumRepositoryObserver
{
    private static final String TAG = VPNActivity.class.getName();
    /**
     * Top-level destinations used by onSupportNavigateUp; rebuilt every time initVpnMainView runs.
     */
    private AppBarConfiguration appBarConfiguration;
    /**
     * Assigned in initVpnMainView after each layout inflation; onClick and
     * onNavigationItemSelected dereference it without a null check, so they rely on
     * initVpnMainView having run.
     */
    public NavController navController;
    private DrawerLayout drawerLayout;
    private NavigationView navView;
    private ImageView regionIcon;
    private CoordinatorLayout appBarLayoutRoot;
    private ImageView menuIcon;

    private ImageView btnDrawBack;
    // 退出登录所属布局
    private LinearLayout logoutBtnLayout;
    // 登录按钮
    private TextView btnHeaderLogin;
    // 用户名字
    private TextView userNameView;
    // 过期时间
    private TextView expiredDate;
    // 订阅描述
    private TextView subscribeDesc;

    //admob
    private CardView adContainer;

    // pangle start
    private FrameLayout mBannerParentLayout;
    /**
     * Tick count for startCountDown's progress bar, meant to run from 0 to 100.
     */
    private int progress = 0;
    private int bannerLoadCount = 0;


    /**
     * Created only by loadPangleAds, which runs only for non-subscribers. The ad fields stay null
     * otherwise, and every load and show method checks for that null before touching them.
     */
    TPNative mHomeTPNative;
    /**
     * Also handed to PangleHelper, which keeps the "ready to show" flag this activity sets from
     * the load callbacks.
     */
    TPNative mDisconnectTPNative;

    /**
     * Shown when the VPN reaches Connected; its close callback reloads it and opens the web game
     * link.
     */
    TPInterstitial mConnectTpInterstitial;

    /**
     * Shown on returning from the background after at least ten seconds away; its close callback
     * only reloads it.
     */
    TPInterstitial mLaunchTpInterstitial;

    /**
     * Wall-clock milliseconds recorded in onPause; 0 means no leave time is pending, and onResume
     * resets it to 0 after checking it.
     */
    private long lastLeaveTime = 0L;
    /**
     * True from the moment a connect-interstitial load is requested until its loaded or failed
     * callback runs; callers check it so they don't start a second load while one is in flight.
     */
    private boolean interstitialAdsIsLoading = false;
    /**
     * Same in-flight guard as above, for the launch interstitial.
     */
    private boolean launchInterstitialAdsIsLoading = false;
    long lastHomeNativeLoadTimestamp = 0L;
    /**
     * Compared in onStateChanged against App.nativeAdsExpired seconds to decide whether the
     * disconnect native ad is stale and needs reloading.
     */
    long lastDisconnectNativeLoadTimestamp = 0L;

    /**
     * Load-request times in milliseconds, taken when each load starts.
     */
    long lastConnectInterstitialLoadTimeStamp = 0L;

    long lastLaunchInterstitialLoadTimeStamp = 0L;
    // pangle end

    public final NavController getNavController() {
        return this.navController;
    }
    public final void setNavController(@NonNull NavController navController) {
        this.navController = navController;
    }

    /**
     * Cleared by toggle and set back when the connected flow completes or the state becomes
     * Stopped. While it is false and the app-level switch is on, onStop force-disconnects the VPN.
     */
    private boolean canBackToBackGround = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash activity is started on top, but this activity still builds its own UI and
        // services underneath it.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //Android4.4以上透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // On API 21 and above, the translucent flag set just above is cleared again. The bar is
        // instead drawn in a solid colour, with content laid out behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // >=Android5.0設置狀態欄顏色
            //取消状态栏透明
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //獲取實例
            View decorView = getWindow().getDecorView();
            // LAYOUT_FULLSCREEN lets content extend under the status bar; updateMainContent
            // offsets gapView by the status bar height to compensate. LIGHT_STATUS_BAR asks for
            // dark icons on the light bar colour.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            //由應用繪製系統欄背景
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.c_feb913_a100));
        }

        // The layout and nav controller must exist before the service observer is registered
        // below, because state callbacks reach the fragment and drawer views.
        updateMainContent();
        // Starts fetching server nodes early; toggle refuses to connect while no current node is
        // available.
        ServerNodeHelper.getInstance().fetchServerNodes();

        initEvent();
        initData();

        initGoogleLogin();

        // Makes this activity receive onStateChanged and forceDisconnectAndNotify; onDestroy
        // removes it again.
        VpnCoreService.getInstance().addObserver(this);

        // The billing observer is tied to this activity's lifecycle, and the repository observer
        // delivers onSkuPurchased.
        getLifecycle().addObserver(PremiumRepository.getInstance().getBillingLifecycleObserver());
        PremiumRepository.getInstance().addObserver(this);

        // Subscription is checked only at creation; for a subscriber no ad object is created, so
        // every later ad load or show call becomes a no-op.
        if(!Utils.isUserSubscribed()) {
            loadPangleAds();
        }
    }

    /**
     * Creates the four ad objects. The home native ad and both interstitials start loading
     * immediately; the disconnect native ad is only created here and is first loaded from
     * onStateChanged.
     */
    private void loadPangleAds() {
        mHomeTPNative = new TPNative(this, "3536921C6EDCF7B92662D7B46E05BE17");
        loadHomeNativeAds();

        mDisconnectTPNative = new TPNative(this, "A8107C3138C3D62AF21C05E4AA792790");
        PangleHelper.getInstance().setDisconnectTPNative(mDisconnectTPNative);

        mConnectTpInterstitial = new TPInterstitial(this, "9A0ADCEA8B21F76BD776B6DBEE879B92", true);

        mLaunchTpInterstitial = new TPInterstitial(this, "D7D96BB76363C289AD80F9CE69214B10", true);
        loadLaunchInterstitialAds();
        loadConnectInterstitialAds();
        FirebaseUtils.getInstance().report("app_start_interstitial_ads_load");
    }

    /**
     * Fills the progress bar over five seconds: the timer fires every 5000 / 100 = 50 ms, and each
     * tick on the UI thread adds one. The timer is cancelled on the hundredth tick, roughly when
     * the separate 5000 ms post rebuilds the main content.
     */
    private void startCountDown() {
        ProgressBar progressBar = findViewById(R.id.progress);
        long appIntroDurationSeconds = 5;
        ThreadUtils.postOnUiThreadDelayed(() -> {
            updateMainContent();
        }, appIntroDurationSeconds * 1000);

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    progress = progress + 1;
                    if (progress == 100) {
                        timer.cancel();
                    } else {
                        progressBar.setProgress(progress);
                    }
                });
            }
        }, 0, appIntroDurationSeconds * 1000 / 100);
    }

    private void updateMainContent() {
        // setContentView replaces the whole view hierarchy, so every view field must be looked up
        // again, which initVpnMainView does.
        setContentView(R.layout.activity_vpn);

        // Pushes the content below the status bar, because the decor flags set in onCreate let the
        // layout draw under it.
        View gapView = findViewById(R.id.gapView);
        if (gapView != null) {
            ((ViewGroup.MarginLayoutParams) gapView.getLayoutParams()).topMargin=Utils.getStatusBarHeight(this);
        }

        initVpnMainView();
    }

    /**
     * Replaces the listener and requests a fresh load on every call. The method is called on
     * pause, on a notification launch and on Connected, as well as at startup. When the ad loads,
     * it is rendered into the footer container and the ad card is made visible.
     */
    private void loadHomeNativeAds() {
        if(mHomeTPNative == null) {
            return;
        }
        mHomeTPNative.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {
                // Uses the views found by the latest initVpnMainView, so it renders into the
                // layout currently on screen.
                mHomeTPNative.showAd(mBannerParentLayout, R.layout.tp_native_ad_list_item);
                adContainer.setVisibility(View.VISIBLE);
                FirebaseUtils.getInstance().report("home_native_ads_load_success");
            }

            @Override
            public void onAdClicked(TPAdInfo tpAdInfo) {
                FirebaseUtils.getInstance().report("home_native_ads_click");
            }

            @Override
            public void onAdImpression(TPAdInfo tpAdInfo) {
                FirebaseUtils.getInstance().report("home_native_ads_impression");
            }

            @Override
            public void onAdLoadFailed(TPAdError tpAdError) {
                FirebaseUtils.getInstance().report("home_native_ads_load_fail", "reason", tpAdError.getErrorMsg());
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {

            }

            @Override
            public void onAdShowFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {

            }
        });
        mHomeTPNative.loadAd();
        lastHomeNativeLoadTimestamp = System.currentTimeMillis();
        FirebaseUtils.getInstance().report("home_native_ads_load");
    }

    /**
     * The ready flag kept in PangleHelper follows this ad's lifecycle. It is set true on load, and
     * set false after a click or a failed load, so a used or missing ad is not shown again.
     */
    private void loadDisconnectNativeAds() {
        if (mDisconnectTPNative == null) {
            return;
        }
        mDisconnectTPNative.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {
                // 加载成功，允许展示
                PangleHelper.getInstance().setDisconnectNativeAdsReady(true);
                FirebaseUtils.getInstance().report("disconnect_native_ads_load_success");
            }

            @Override
            public void onAdClicked(TPAdInfo tpAdInfo) {
                // 点击后标记该广告不可再用
                PangleHelper.getInstance().setDisconnectNativeAdsReady(false);
                FirebaseUtils.getInstance().report("disconnect_native_ads_click");
            }

            @Override
            public void onAdImpression(TPAdInfo tpAdInfo) {
                FirebaseUtils.getInstance().report("disconnect_native_ads_impression");

            }

            @Override
            public void onAdLoadFailed(TPAdError tpAdError) {
                // 加载失败，标记为不可展示
                PangleHelper.getInstance().setDisconnectNativeAdsReady(false);
                FirebaseUtils.getInstance().report("disconnect_native_ads_load_fail", "reason", tpAdError.getErrorMsg());
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {

            }

            @Override
            public void onAdShowFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {

            }
        });

        mDisconnectTPNative.loadAd();
        lastDisconnectNativeLoadTimestamp = System.currentTimeMillis();
        FirebaseUtils.getInstance().report("disconnect_native_ads_load");
    }

    private void loadConnectInterstitialAds() {
        if(mConnectTpInterstitial == null) {
            return;
        }
        // The flag is raised before the listener and load call, so a check made while the request
        // is pending sees it; either callback lowers it.
        this.interstitialAdsIsLoading = true;
        mConnectTpInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo) {
                interstitialAdsIsLoading = false;
                FirebaseUtils.getInstance().report("connect_interstitial_ads_load_success");
            }

            @Override
            public void onAdFailed(TPAdError tpAdError) {
                interstitialAdsIsLoading = false;
                FirebaseUtils.getInstance().report("connect_interstitial_ads_load_fail", "reason", tpAdError.getErrorMsg());
            }

            @Override
            public void onAdImpression(TPAdInfo tpAdInfo) {
                FirebaseUtils.getInstance().report("connect_interstitial_ads_impression");
            }

            @Override
            public void onAdClicked(TPAdInfo tpAdInfo) {
                FirebaseUtils.getInstance().report("connect_interstitial_ads_click");
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {
                // Reloads right away so an ad can be ready for the next connection, then opens the
                // web game link.
                loadConnectInterstitialAds();
                FirebaseUtils.getInstance().report("ads_close_interstitial_ads_load");
                launchH5Game();
            }

            @Override
            public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {

            }
        });
        lastConnectInterstitialLoadTimeStamp = System.currentTimeMillis();
        mConnectTpInterstitial.loadAd();
        FirebaseUtils.getInstance().report("connect_interstitial_ads_load");
    }

    /**
     * Same load pattern as the connect interstitial, but closing this ad only triggers a reload.
     */
    private void loadLaunchInterstitialAds() {
        if(mLaunchTpInterstitial == null) {
            return;
        }
        this.launchInterstitialAdsIsLoading = true;
        mLaunchTpInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo) {
                launchInterstitialAdsIsLoading = false;
                FirebaseUtils.getInstance().report("launch_interstitial_ads_load_success");
            }

            @Override
            public void onAdFailed(TPAdError tpAdError) {
                launchInterstitialAdsIsLoading = false;
                FirebaseUtils.getInstance().report("launch_interstitial_ads_load_fail", "reason", tpAdError.getErrorMsg());
            }

            @Override
            public void onAdImpression(TPAdInfo tpAdInfo) {
                FirebaseUtils.getInstance().report("launch_interstitial_ads_impression");
            }

            @Override
            public void onAdClicked(TPAdInfo tpAdInfo) {
                FirebaseUtils.getInstance().report("launch_interstitial_ads_click");
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {
                loadLaunchInterstitialAds();
                FirebaseUtils.getInstance().report("ads_close_interstitial_ads_load");
            }

            @Override
            public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {

            }
        });
        mLaunchTpInterstitial.loadAd();
        lastLaunchInterstitialLoadTimeStamp = System.currentTimeMillis();
        FirebaseUtils.getInstance().report("launch_interstitial_ads_load");
    }

    /**
     * Shows the ad if it has loaded. Otherwise it starts a load, but only if none is in flight, so
     * this return shows nothing and a later return may show the ad.
     */
    private void showLaunchInterstitialAds() {
        if(mLaunchTpInterstitial != null && mLaunchTpInterstitial.isReady()) {
            mLaunchTpInterstitial.showAd(this, "");
            FirebaseUtils.getInstance().report("main_page_interstitial_ads_show");
        } else if(! launchInterstitialAdsIsLoading) {
            loadLaunchInterstitialAds();
            FirebaseUtils.getInstance().report("main_page_interstitial_ads_load");
        }
    }


    public void onResume() {
        super.onResume();
        updateAccount();
        // This app-wide flag marks that the app went to the background. It is consumed and cleared
        // here, so the check runs once per return.
        if(App.getInstance().switchToBackground) {
            //返回前台
            if(lastLeaveTime != 0 && !Utils.isUserSubscribed() && System.currentTimeMillis() - lastLeaveTime > 10*1000) {
                // 离开页面10秒钟后，才进行展示。
                showLaunchInterstitialAds();
            }
            lastLeaveTime = 0;
            App.getInstance().switchToBackground = false;
        }
        // Pushes the service's current state into the main fragment so its UI matches the
        // connection after resuming.
        BaseService.State state = VpnCoreService.getInstance().getCurrentState();
        MainFragment mainFragment = getMainFragment();
        if (mainFragment != null) {
            mainFragment.changeState(state);
        }
        FirebaseUtils.getInstance().report("app_open");
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was created with.
        setIntent(intent);
        if(intent != null) {
            boolean launchFromNotification = intent.getBooleanExtra("launchFromNotification", false);
            if(launchFromNotification) {
                long now = System.currentTimeMillis();
                // A launch at least 20 minutes (1,200,000 ms) after App.connectTime counts as the
                // customized notification. For example, a connection made 25 minutes ago reports
                // the customized event, and one made 5 minutes ago reports the normal one.
                boolean launchFromCustomizedNotification = (now - App.getInstance().connectTime >= 20 * 60 * 1000);
                loadHomeNativeAds();
                FirebaseUtils.getInstance().report(launchFromCustomizedNotification?"app_launch_from_customized_notification":"app_launch_from_normal_notification");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests a fresh home native ad as the screen is left, and stores the leave time that
        // onResume compares against.
        loadHomeNativeAds();
        lastLeaveTime = System.currentTimeMillis();

    }

    /**
     * Must run after setContentView, since it binds the views of the newly inflated layout;
     * updateMainContent guarantees this order.
     */
    private void initVpnMainView() {
        navView = findViewById(R.id.navView);
        drawerLayout = findViewById(R.id.drawerLayout);

        appBarLayoutRoot = findViewById(R.id.appBarLayoutRoot);

        menuIcon = appBarLayoutRoot.findViewById(R.id.menuIcon);
        menuIcon.setOnClickListener(this);

        regionIcon = appBarLayoutRoot.findViewById(R.id.regionNode);
        regionIcon.setOnClickListener(this);

        // 默认导航栏
        appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.activity_subscribe,
                R.id.nav_proxy_management,
                R.id.fragment_profile_manage,
                R.id.nav_usage_report,
                R.id.activity_about,
                R.id.share_me,
                R.id.dialog_rating
        ).build();
        NavController navController = Navigation.findNavController(this, R.id.navHostFragment);
        setNavController(navController);
        // setupWithNavController installs its own item listener; the next line replaces it, which
        // is why onNavigationItemSelected calls NavigationUI.onNavDestinationSelected itself.
        NavigationUI.setupWithNavController(navView, navController);
        navView.setNavigationItemSelectedListener(this);
        // The listener can be called immediately for the current destination, before adContainer
        // is assigned below; onDestinationChanged null-checks adContainer for that case.
        navController.addOnDestinationChangedListener(this);
        // 初始化头部view
        initDrawMenuView();
        //---------------admob----------------
        adContainer = findViewById(R.id.adLayout);

        mBannerParentLayout = findViewById(R.id.banner_footer);
    }



    public boolean onSupportNavigateUp() {
        // Falls back to the default Up handling when the nav controller does not consume the
        // event.
        return NavigationUI.navigateUp(Navigation.findNavController(this, R.id.navHostFragment), this.appBarConfiguration) || super.onSupportNavigateUp();
    }

    private void initDrawMenuView() {

        logoutBtnLayout = navView.findViewById(R.id.logoutBtnLayout);

        // The first header view holds the account widgets; each one is null-checked before use, so
        // a header layout without them is tolerated.
        View view = navView.getHeaderView(0);
        btnDrawBack = view.findViewById(R.id.btnDrawBack);

        // 用户名信息
        userNameView = view.findViewById(R.id.userName);

        // 过期时间
        expiredDate = view.findViewById(R.id.expiredDate);

        // 描述文案
        subscribeDesc = view.findViewById(R.id.subscribeDesc);

        // 按钮
        btnHeaderLogin = view.findViewById(R.id.btnHeaderLogin);
        if (btnHeaderLogin != null) {
            // The header button's label is set to the app's version name.
            btnHeaderLogin.setText(Utils.getVersionName(this));
        }

        if(logoutBtnLayout != null) {
            logoutBtnLayout.setOnClickListener(this);
        }

        // 返回按钮
        if(btnDrawBack != null) {
            btnDrawBack.setOnClickListener(this);
        }
        // Needs navView to be assigned, which initVpnMainView does before calling this method.
        updatePremiumUI();
        initObserve();
    }

    /**
     * Hides the subscribe menu entry for subscribers; runs at drawer setup and after a purchase.
     * findItem is not null-checked, so the menu must contain activity_subscribe.
     */
    public void updatePremiumUI() {
        // 显示订阅按钮
        MenuItem menuItem = navView.getMenu().findItem(R.id.activity_subscribe);
        menuItem.setVisible(! Utils.isUserSubscribed());
    }

    @Override
    public void onStateChanged(BaseService.State state, String profileName, String msg) {
        if(state == BaseService.State.Stopped) {
            // Stopping always re-allows backgrounding, even when no main fragment is present to
            // receive the state.
            canBackToBackGround = true;
        }
        MainFragment mainFragment = getMainFragment();
        if (mainFragment == null) {
            // With another destination on top there is no main fragment, so both the ad flow and
            // the state update are skipped.
            return;
        }

        // Only non-subscribers get the ad flow; subscribers and every other state go straight to
        // changeState below. Each ad path, and a subscriber's Connected, ends by setting
        // canBackToBackGround back to true, so onStop stops force-disconnecting once the connected
        // flow has finished.
        if(state == BaseService.State.Connected && ! Utils.isUserSubscribed()) {
            loadHomeNativeAds();
            loadLaunchInterstitialAds();
            // Reloads when no usable ad is held, or when the last load is too old. For example,
            // with nativeAdsExpired at 3600 the ad is reloaded once 3,600,000 ms have passed since
            // it was loaded. A timestamp of 0 means it was never loaded, and then only the ready
            // flag decides.
            if(! PangleHelper.getInstance().isDisconnectNativeAdsReady() ||
                    (lastDisconnectNativeLoadTimestamp != 0 && System.currentTimeMillis() - lastDisconnectNativeLoadTimestamp >= App.getInstance().nativeAdsExpired * 1000L)){
                loadDisconnectNativeAds();
            }

            // Ready path: the ad is shown and the fragment is updated at once. The web game opens
            // later, from the ad's close callback.
            if (mConnectTpInterstitial != null && mConnectTpInterstitial.isReady()) {
                if(mConnectTpInterstitial != null) {
                    mConnectTpInterstitial.showAd(this, "");
                    FirebaseUtils.getInstance().report("connect_interstitial_ads_show");
                } else if (! interstitialAdsIsLoading) {
                    loadConnectInterstitialAds();
                    launchH5Game();
                }

                reportPingResult();
                mainFragment.changeState(state);
                canBackToBackGround = true;
            } else {
                // Not-ready path: a load starts if none is in flight, and everything waits 5000
                // ms. Then the ad is shown if it has become ready; otherwise the game link opens
                // directly. The fragment only sees Connected after that wait.
                FirebaseUtils.getInstance().report("interstitial_ads_not_ready_when_connect");
                if (! interstitialAdsIsLoading) {
                    loadConnectInterstitialAds();
                }
                ThreadUtils.postOnUiThreadDelayed(() -> {
                    if(mConnectTpInterstitial != null && mConnectTpInterstitial.isReady()) {
                        mConnectTpInterstitial.showAd(this, "");
                        FirebaseUtils.getInstance().report("interstitial_success_after_5_seconds");
                    } else  {
                        FirebaseUtils.getInstance().report("interstitial_not_ready_after_5_seconds");
                        if (! interstitialAdsIsLoading) {
                            loadConnectInterstitialAds();
                        }
                        launchH5Game();
                    }
                    reportPingResult();
                    mainFragment.changeState(state);
                    canBackToBackGround = true;
                }, 5*1000);
            }
        } else {
            mainFragment.changeState(state);
            if (state == BaseService.State.Connected) {
                canBackToBackGround = true;
            }
        }
    }

    @Override
    public void forceDisconnectAndNotify() {
        forceDisconnectIfAppBackground();
    }

    private void reportPingResult() {
        // Builds a two-character code on the IO thread: network before connecting, then network
        // after, as 1 or 0. For example, "10" means the network worked before connecting but not
        // after.
        ThreadUtils.postOnIOThread(() -> {
            boolean hasNetworkAfterConnect = Utils.hasInternetAccess(this);
            boolean hasNetworkBeforeConnect = App.getInstance().isHasNetworkBeforeConnect();
            String beforeStatus = "0";
            if(hasNetworkBeforeConnect) {
                beforeStatus = "1";
            }
            String afterStatus = "1";
            if(hasNetworkAfterConnect) {
                afterStatus = "1";
            } else {
                afterStatus = "0";
            }
            String result = beforeStatus + afterStatus;
            Map<String, String> params = new HashMap<>();
            params.put("result", result);
            // With no current server node the lookup throws; the exception is logged and the event
            // is sent without an ip entry.
            try {
                params.put("ip", ServerNodeHelper.getInstance().getCurrentServerNode().server);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FirebaseUtils.getInstance().report("ping_network", params);
        });
    }

    private void initEvent() {
        // Starts the core service at creation, before this activity registers as its observer.
        VpnCoreService.getInstance().startCoreService(this);
    }

    private void initData() {

    }

    private void initGoogleLogin() {

    }

    public void updateAccount() {

    }

    private void initObserve() {

    }

    @Override
    public void onClick(View v) {
        // On the three sub-screens the menu icon shows a back arrow (set in onDestinationChanged)
        // and pops the back stack. Everywhere else it opens or closes the drawer.
        if (v == menuIcon) {
            NavDestination navDestination = navController.getCurrentDestination();
            if(navDestination != null) {
                int id = navDestination.getId();
                if(id == R.id.nav_proxy_management || id == R.id.nav_usage_report || id == R.id.fragment_profile_manage) {
                    navController.popBackStack();
                } else {
                    if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            }
        }
        // The region icon jumps to the profile manage destination, where onDestinationChanged
        // hides this icon.
        if(v == regionIcon) {
            //打开国家页面
            navController.navigate(R.id.fragment_profile_manage);
        }

        // 关闭抽屉
        if (v == btnDrawBack) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * First pops the back stack or toggles the drawer, which closes the drawer when an item is
     * picked from it. Then share_me is handled directly and reported as consumed; every other item
     * goes through navigation.
     */
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        NavDestination navDestination = navController.getCurrentDestination();
        if(navDestination != null) {
            int id = navDestination.getId();
            if(id == R.id.nav_proxy_management || id == R.id.fragment_profile_manage) {
                navController.popBackStack();
            } else {
                if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        }
        int menuId = item.getItemId();
        if(menuId == R.id.share_me) {
            Utils.shareMe(this);
            return true;
        } else {
            return NavigationUI.onNavDestinationSelected(item, this.navController);
        }
    }

    private void updateSelectedRoute() {
        try {
            ProfileManager.INSTANCE.getProfile(DataStore.INSTANCE.getProfileId());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void toggle() {
        // Connecting needs a current server node, but a Connected VPN may always be toggled off
        // even without one.
        if(VpnCoreService.getInstance().getCurrentState() != BaseService.State.Connected && ServerNodeHelper.getInstance().getCurrentServerNode() == null) {

            Toast.makeText(this, R.string.connect_error_desc, Toast.LENGTH_SHORT).show();
            MainFragment mainFragment = getMainFragment();
            if (mainFragment != null) {
                mainFragment.connectError();
            }
            return;
        }

        initData();

        BaseService.State state = VpnCoreService.getInstance().getCurrentState();
        // When the current state can be stopped, the usage report is opened before the service is
        // toggled off.
        if (state.getCanStop()) {
            MainFragment mainFragment = getMainFragment();

            if (mainFragment != null) {
                NavHostFragment.findNavController(mainFragment).navigate(R.id.nav_usage_report);
            }
        }
        VpnCoreService.getInstance().toggle(false);
        // Set for both connecting and disconnecting; the Connected and Stopped callbacks set it
        // back, and until then onStop would force-disconnect.
        canBackToBackGround = false;
    }

    private void toWeb(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        // Throws ActivityNotFoundException if no installed app handles the URL.
        startActivity(intent);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
        // Backgrounding only disconnects while a connect or disconnect started by toggle is still
        // unsettled, and only if the app-level switch enables it.
        if(!canBackToBackGround && App.getInstance().forceDisconnectWhenSwitchToBackground) {
            forceDisconnectIfAppBackground();
            FirebaseUtils.getInstance().report("disconnect_go_background");
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Both observers are removed before the service is destroyed.
        VpnCoreService.getInstance().removeObserver(this);
        PremiumRepository.getInstance().removeObserver(this);
        VpnCoreService.getInstance().destroy();
    }

    public boolean onKeyShortcut(int keyCode, @NonNull KeyEvent event) {
        // Ctrl+G toggles the VPN like the main button; other shortcuts fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
            this.toggle();
            return true;
        }
        return super.onKeyShortcut(keyCode, event);
    }

    public void onDestinationChanged(@NonNull NavController navController, NavDestination navDestination, @Nullable Bundle bundle) {
        // Adjusts the toolbar for the new destination. The toolbar is hidden on the search result.
        // The drawer is locked closed on profile manage and proxy management, and the region icon
        // is hidden on profile manage. On the three sub-screens the menu icon becomes a back arrow
        // and the ad card is hidden.
        int id = navDestination.getId();
        if (id == R.id.fragment_proxy_search_result) {
            this.topToolBarVisible(false);
        } else {
            this.topToolBarVisible(true);
        }

        if (id == R.id.fragment_profile_manage) {
            this.topToolBarTitle(R.string.profile_manage_title);
        } else if (id == R.id.nav_proxy_management) {
            this.topToolBarTitle("");
        } else {
            this.topToolBarTitle(R.string.app_name);
        }

        if (id != R.id.fragment_profile_manage && id != R.id.nav_proxy_management) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
        } else {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (id == R.id.fragment_profile_manage) {
            this.regionIcon.setVisibility(View.GONE);
        } else {
            this.regionIcon.setVisibility(View.VISIBLE);
        }
        ImageView menuBtn = appBarLayoutRoot.findViewById(R.id.menuIcon);
        if(menuBtn != null) {

            if(id == R.id.nav_proxy_management || id == R.id.fragment_profile_manage || id == R.id.nav_usage_report) {
                //返回
                menuBtn.setImageResource(R.drawable.fanhui);

                if(adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
            } else {
                //菜单
                menuBtn.setImageResource(R.drawable.caidan);
                if(adContainer != null) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void topToolBarVisible(boolean visible) {
        // No-op when the current layout has no inner bar.
        LinearLayout innerBarLayout = this.findViewById(R.id.innerBarLayout);
        if (innerBarLayout == null) {
            return;
        }
        innerBarLayout.setVisibility(visible? View.VISIBLE:View.GONE);
    }

    private void topToolBarTitle(int strRes) {
        String title = this.getResources().getString(strRes);
        this.topToolBarTitle(title);
    }

    private void topToolBarTitle(String title) {
        // No-op when either the inner bar or its title view is missing.
        LinearLayout innerBarLayout = findViewById(R.id.innerBarLayout);
        if (innerBarLayout == null) {
            return;
        }
        TextView titleView = innerBarLayout.findViewById(R.id.toolbarTitle);
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
    }

    private MainFragment getMainFragment() {
        // The nav host's primary navigation fragment is the visible destination. The result is
        // null whenever that destination is not MainFragment, and every caller skips its UI update
        // in that case.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navHostFragment);


        if (fragment != null) {
            Fragment primaryFragment = fragment.getChildFragmentManager().getPrimaryNavigationFragment();
            if (primaryFragment instanceof MainFragment) {
                return (MainFragment) primaryFragment;
            }
        }
        return null;
    }

    @Override
    public void onSkuPurchased(String sku) {
        updatePremiumUI();
    }

    /**
     * Disconnects unconditionally; callers decide when. The fragment is set to Stopped directly
     * rather than waiting for the service callback, and then the notification is posted.
     */
    private void forceDisconnectIfAppBackground() {
            VpnCoreService.getInstance().forceDisconnect();
            MainFragment mainFragment = getMainFragment();
            if (mainFragment != null) {
                mainFragment.changeState(BaseService.State.Stopped);
            }
            showForceDisconnectNotification();
    }

    private void showForceDisconnectNotification() {
        String title = getString(R.string.vpn_app_bg_force_disconnect_title);
        String body = getString(R.string.vpn_app_bg_force_disconnect_body);
        String buttonTitle = getString(R.string.vpn_app_bg_force_disconnect_button);
        // Tapping the notification brings this activity to the front (REORDER_TO_FRONT) with id 2
        // and an interrupt flag as extras. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // pending intent with request code 0.
        Intent notificationIntent = new Intent(this, VPNActivity.class);
        int notifyId = 2;
        notificationIntent.putExtra("top_notification_id", notifyId);
        notificationIntent.putExtra("top_notification_interrupt", true);
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, and API 31 and above require an explicit mutability
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), pendingIntentFlags);
        NotificationHelper.sendAppForceDisconnectNotification(this, title, body, buttonTitle, pendingIntent);
    }

    private void openCustomTabs() {
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setUrlBarHidingEnabled(true)
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .build();
        Intent customTabsIntent = intent.intent;
        // NEW_TASK is needed because the tab is launched from the application context rather than
        // an activity; the intent is pinned to the Chrome package.
        customTabsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customTabsIntent.setPackage("com.android.chrome");

        try {
            // If launching fails, for example because Chrome is missing, the exception is logged
            // and nothing opens.
            intent.launchUrl(App.getInstance().getApplicationContext(), Uri.parse(App.getInstance().h5GameLink));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchH5Game() {
        // With no configured link nothing opens.
        if (TextUtils.isEmpty(App.getInstance().h5GameLink)) {
            return;
        }
        // When Chrome is not requested, the pinned custom tab is used instead of a normal view
        // intent.
        if(! App.getInstance().useChromeToOpenGame) {
            openCustomTabs();
            return;
        }
        try {
            Uri webUri = Uri.parse(App.getInstance().h5GameLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            PackageManager pm = getPackageManager();
            // Lists every activity that can view the link. Chrome is preferred; otherwise the
            // first listed handler is used. If there are no handlers, no activity is started.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            ResolveInfo chromeResolveInfo = null;

            // 优先使用 Chrome 打开，否则使用第一个可处理的应用
            for(ResolveInfo resolveInfo: resolveInfos) {
                if(TextUtils.equals(resolveInfo.activityInfo.packageName, "com.android.chrome")) {
                    chromeResolveInfo = resolveInfo;
                    break;
                }
            }
            if (!resolveInfos.isEmpty()) {
                if(chromeResolveInfo != null) {
                    intent.setPackage("com.android.chrome");
                } else {
                    String launchPackage = resolveInfos.get(0).activityInfo.packageName;
                    intent.setPackage(launchPackage);
                }
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
