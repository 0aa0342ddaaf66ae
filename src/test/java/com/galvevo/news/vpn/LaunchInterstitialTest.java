/*
 * Checks when the home screen asks again for a launch interstitial, seen through
 * lastLaunchInterstitialLoadTimeStamp on VPNActivity. A return soon after leaving must keep the
 * timestamp, and a return after more than ten seconds away must change it. The test drives the
 * lifecycle through the activity controller and sets the private lastLeaveTime by reflection
 * instead of waiting.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LaunchInterstitialTest {
    @Test
    public void theLaunchInterstitialIsRequestedOnAReturnAfterMoreThanTenSeconds() throws Exception {
        ActivityController<VPNActivity> controller = Host.startWithNodes();
        VPNActivity activity = controller.get();
        Field lastLeaveTime = VPNActivity.class.getDeclaredField("lastLeaveTime");
        lastLeaveTime.setAccessible(true);
        long requested = activity.lastLaunchInterstitialLoadTimeStamp;

        controller.pause().stop();
        Host.idleFor(1000);
        assertTrue(App.getInstance().switchToBackground);
        Thread.sleep(5);
        controller.restart().resume();
        assertEquals(requested, activity.lastLaunchInterstitialLoadTimeStamp);

        controller.pause().stop();
        Host.idleFor(1000);
        // 10_001 ms back is one millisecond past the ten-second limit, so the resume below must
        // make a new request.
        lastLeaveTime.setLong(activity, System.currentTimeMillis() - 10_001);
        controller.restart().resume();
        assertFalse(requested == activity.lastLaunchInterstitialLoadTimeStamp);
    }
}
