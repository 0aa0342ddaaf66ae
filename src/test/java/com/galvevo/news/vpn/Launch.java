package com.galvevo.news.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher (README: start command): does the Android launcher's part under Robolectric and
 * prints the home screen once it shows the current node.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ActivityController<VPNActivity> vpn = Host.startWithNodes();
        Robolectric.buildActivity(SplashActivity.class, shadowOf(vpn.get()).getNextStartedActivity()).setup();
        for (int id : new int[] {R.id.toolbarTitle, R.id.nodeCountry, R.id.nodeCity, R.id.nodeRoundTripTime, R.id.switchBtnDesc}) {
            TextView view = vpn.get().findViewById(id);
            System.out.println(vpn.get().getResources().getResourceEntryName(id) + ": " + view.getText());
        }
    }
}
