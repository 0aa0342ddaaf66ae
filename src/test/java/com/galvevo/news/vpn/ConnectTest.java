/*
 * Checks one connect and disconnect on the home screen: the service states through connecting and
 * a reload when another node is chosen. Leaving home and returning must keep the connect time.
 * Disconnecting must open the usage report with duration, location, address and traffic, before
 * going back home to the disconnected label.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.github.shadowsocks.bg.BaseService;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void connectThenDisconnectShowsTheUsageReport() throws Exception {
        VPNActivity activity = Host.startWithNodes().get();
        View home = activity.getWindow().getDecorView();
        // Baseline counters before the connect; the reported traffic is the growth above these.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);

        activity.findViewById(R.id.switchLayout).performClick();
        Host.grantVpnConsent(activity);
        // Consent moves the state to Connecting at once; running the due tasks brings Connected.
        assertEquals(BaseService.State.Connecting, VpnCoreService.getInstance().getCurrentState());
        assertEquals(activity.getString(R.string.connecting), Host.text(home, R.id.switchBtnDesc));
        Host.idleFor(0);
        assertEquals(BaseService.State.Connected, VpnCoreService.getInstance().getCurrentState());

        // Choosing another node while connected reloads the VPN onto it.
        List<BaseService.State> states = new ArrayList<>();
        VpnCoreService.getInstance().addObserver(new VpnCoreService.VpnCoreServiceObserver() {
            @Override
            public void onStateChanged(BaseService.State state, String profileName, String msg) {
                states.add(state);
            }

            @Override
            public void forceDisconnectAndNotify() {
            }
        });
        ServerNodeHelper.getInstance().setCurrentServerNode(ServerNodeHelper.getInstance().getServerNodes().get(1));
        Host.idleFor(0);
        // Setting the current node while connected reaches the observer as exactly these three
        // states, in this order.
        assertEquals(Arrays.asList(BaseService.State.Stopping, BaseService.State.Connecting, BaseService.State.Connected), states);

        // Growth of 1,200,000 received plus 300,000 sent gives 1,500,000 bytes, the 1.5 MB
        // asserted below.
        ShadowTrafficStats.setTotalRxBytes(1_201_000);
        ShadowTrafficStats.setTotalTxBytes(301_000);
        Host.idleFor(5000);
        assertEquals(activity.getString(R.string.connected), Host.text(home, R.id.switchBtnDesc));
        // Coming back from another page keeps the time the connection was made.
        long connectedAt = App.getInstance().connectTime;
        // Real time, not the fake clock, drives the reported duration: the 5000 ms idled above is
        // absent from it, and this 1.1 s sleep makes it at least one second, hence 00:00:01 to
        // 00:00:03.
        Thread.sleep(1100);
        ((NavigationView) activity.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.nav_usage_report, 0);
        Host.idleFor(0);
        activity.findViewById(R.id.menuIcon).performClick();
        Host.idleFor(0);
        assertEquals(connectedAt, App.getInstance().connectTime);

        // Disconnecting from home opens the usage report page; no native ad shows because none was
        // marked ready.
        activity.findViewById(R.id.switchLayout).performClick();
        Host.idleFor(0);
        assertEquals(R.id.nav_usage_report, activity.navController.getCurrentDestination().getId());
        assertTrue(Host.text(home, R.id.usageDurationValue).matches("00:00:0[1-3]"));
        assertEquals("United States", Host.text(home, R.id.usageLocValue));
        assertEquals("127.0.0.1", Host.text(home, R.id.usageIpValue));
        assertEquals("1.5 MB", Host.text(home, R.id.usageTrafficValue));
        assertEquals(View.GONE, activity.findViewById(R.id.native_ad_container).getVisibility());
        assertEquals(BaseService.State.Stopped, VpnCoreService.getInstance().getCurrentState());

        activity.findViewById(R.id.menuIcon).performClick();
        Host.idleFor(0);
        assertEquals(activity.getString(R.string.disconnected), Host.text(home, R.id.switchBtnDesc));
    }
}
