/*
 * Checks one home screen session in which no ad is filled. The connect flow must still reach
 * connected and open the game link, and a disconnect native ad marked ready must show on the usage
 * report and then no longer be ready. Once an http viewer is registered, the link must open in it,
 * and an empty link must open nothing. All steps share one activity, so each section starts from
 * the state the previous one leaves.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.galvevo.news.vpn.pangle.PangleHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContextWrapper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String GAME = "http://127.0.0.1:48080/game";

    /**
     * The label reads connecting straight after consent and connected once 5000 ms of fake clock
     * have passed.
     */
    private static void connect(VPNActivity activity) {
        activity.findViewById(R.id.switchLayout).performClick();
        Host.grantVpnConsent(activity);
        Host.idleFor(0);
        assertEquals(activity.getString(R.string.connecting), Host.text(activity.getWindow().getDecorView(), R.id.switchBtnDesc));
        Host.idleFor(5000);
        assertEquals(activity.getString(R.string.connected), Host.text(activity.getWindow().getDecorView(), R.id.switchBtnDesc));
    }

    /** The game link among the activities started since the last look, or null. */
    private static Intent gameOpened(ShadowContextWrapper started) {
        // getNextStartedActivity removes each intent it returns, so non-matching intents are
        // dropped and a found one is not seen again.
        for (Intent intent = started.getNextStartedActivity(); intent != null; intent = started.getNextStartedActivity()) {
            if (GAME.equals(intent.getDataString())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void unfilledAdsLeaveTheFlowsRunningAndTheGameLinkOpens() throws Exception {
        ActivityController<VPNActivity> controller = Host.startWithNodes();
        VPNActivity activity = controller.get();
        // Waits until a fetch has been attempted, because RemoteConfigUtils.apply overwrites App's
        // settings when one completes and could replace the fields set below.
        Host.waitFor(() -> FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus()
                != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET);
        assertEquals(View.GONE, activity.findViewById(R.id.adLayout).getVisibility());

        App.getInstance().h5GameLink = GAME;
        connect(activity);
        // This first launch is found among the application context's started activities, not the
        // activity's, with the package the assertion names.
        Intent tab = gameOpened(shadowOf(RuntimeEnvironment.getApplication()));
        assertEquals("com.android.chrome", tab.getPackage());
        assertFalse(PangleHelper.getInstance().isDisconnectNativeAdsReady());

        // Marks an ad ready so the usage report has one to show; showing it clears the flag.
        PangleHelper.getInstance().setDisconnectNativeAdsReady(true);
        ((NavigationView) activity.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.nav_usage_report, 0);
        Host.idleFor(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_ad_container).getVisibility());
        assertFalse(PangleHelper.getInstance().isDisconnectNativeAdsReady());
        activity.findViewById(R.id.menuIcon).performClick();
        Host.idleFor(0);

        // Registers an app that handles http views so the link can resolve to it; the assertion
        // expects this app even with useChromeToOpenGame set.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        App.getInstance().useChromeToOpenGame = true;
        // Disconnects, returns home from the page the disconnect opens, then connects again.
        activity.findViewById(R.id.switchLayout).performClick();
        Host.idleFor(0);
        activity.findViewById(R.id.menuIcon).performClick();
        Host.idleFor(0);
        connect(activity);
        assertEquals("org.example.browser", gameOpened(shadowOf(activity)).getPackage());

        // An empty link must start no game intent from either context.
        App.getInstance().h5GameLink = "";
        activity.findViewById(R.id.switchLayout).performClick();
        Host.idleFor(0);
        activity.findViewById(R.id.menuIcon).performClick();
        Host.idleFor(0);
        connect(activity);
        assertNull(gameOpened(shadowOf(activity)));
        assertNull(gameOpened(shadowOf(RuntimeEnvironment.getApplication())));
    }
}
