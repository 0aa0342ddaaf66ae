/*
 * Checks the forced disconnect in three cases on one activity: the connect time limit, and leaving
 * the app during a connect with the background setting on. The third case is the same leave by a
 * subscriber, which must not disconnect. The first two must end stopped, show disconnected and
 * post the notification that assertStoppedAndNotified checks.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.github.shadowsocks.bg.BaseService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class ForceDisconnectTest {
    /**
     * Runs only the tasks already due after consent; at this point AdsTest still sees the
     * connecting label, while the service state is already Connected.
     */
    private static void connect(VPNActivity activity) {
        activity.findViewById(R.id.switchLayout).performClick();
        Host.grantVpnConsent(activity);
        Host.idleFor(0);
    }

    private static void assertStoppedAndNotified(VPNActivity activity, NotificationManager notifications) {
        assertEquals(BaseService.State.Stopped, VpnCoreService.getInstance().getCurrentState());
        assertEquals(activity.getString(R.string.disconnected),
                Host.text(activity.getWindow().getDecorView(), R.id.switchBtnDesc));
        // Reads the first notification, so callers cancel all before each case.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        ShadowNotification shadow = shadowOf(notification);
        assertEquals(activity.getString(R.string.vpn_app_bg_force_disconnect_title), shadow.getContentTitle());
        assertEquals(activity.getString(R.string.vpn_app_bg_force_disconnect_body), shadow.getContentText());
        assertEquals(activity.getString(R.string.vpn_app_bg_force_disconnect_button), notification.actions[0].title);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VPNActivity.class.getName(), tap.getComponent().getClassName());
        // Exact match: the tap intent carries REORDER_TO_FRONT and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tap.getFlags());
    }

    @Test
    public void disconnectsAfterTheTimeLimitAndOnLeavingDuringAConnect() throws Exception {
        ActivityController<VPNActivity> controller = Host.startWithNodes();
        VPNActivity activity = controller.get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for a fetch attempt so apply cannot reset the limits set below.
        Host.waitFor(() -> FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus()
                != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET);

        connect(activity);
        // Eight seconds of fake clock stay under the limit in force, so nothing is posted.
        Host.idleFor(8000);
        assertEquals(BaseService.State.Connected, VpnCoreService.getInstance().getCurrentState());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // A zero-minute limit is acted on within one more second of fake clock.
        App.getInstance().forceDisconnectMinutes = 0;
        Host.idleFor(1000);
        assertStoppedAndNotified(activity, notifications);

        notifications.cancelAll();
        // Forty minutes keeps the time limit out of this case, so only the move to the background
        // can disconnect.
        App.getInstance().forceDisconnectMinutes = 40;
        App.getInstance().forceDisconnectWhenSwitchToBackground = true;
        connect(activity);
        assertEquals(BaseService.State.Connected, VpnCoreService.getInstance().getCurrentState());
        controller.pause().stop();
        Host.idleFor(0);
        assertStoppedAndNotified(activity, notifications);

        // A subscriber's connect has no ad flow, so it is finished once Connected shows.
        notifications.cancelAll();
        controller.restart().resume();
        Host.handInPurchase(activity.getApplication(), "vpn_1m");
        connect(activity);
        controller.pause().stop();
        Host.idleFor(0);
        assertEquals(BaseService.State.Connected, VpnCoreService.getInstance().getCurrentState());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
