/*
 * Two start checks. The first starts VPNActivity with nodes served and checks that it launches
 * SplashActivity and shows the first node (Japan, Tokyo, 45 ms), with the switch shown and the
 * loading view hidden. The second checks that Utils.hasInternetAccess returns false within 40
 * seconds when the HTTPS proxy port points at a socket that never answers.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.galvevo.news.vpn.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void homeScreenShowsFirstServedNode() throws Exception {
        VPNActivity activity = Host.startWithNodes().get();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Japan", ((TextView) activity.findViewById(R.id.nodeCountry)).getText().toString());
        assertEquals("Tokyo", ((TextView) activity.findViewById(R.id.nodeCity)).getText().toString());
        assertEquals("45 ms", ((TextView) activity.findViewById(R.id.nodeRoundTripTime)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switchLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void internetCheckGivesUpOnANetworkThatNeverAnswers() throws Exception {
        String proxyPort = System.getProperty("https.proxyPort");
        // Port 0 takes any free port. The socket never calls accept, so a connection can be queued
        // but nothing is ever read or written on it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            // The check runs on its own thread so that get with a timeout can fail the test
            // instead of hanging it.
            FutureTask<Boolean> check = new FutureTask<>(() -> Utils.hasInternetAccess(RuntimeEnvironment.getApplication()));
            new Thread(check).start();
            assertFalse(check.get(40, TimeUnit.SECONDS));
        } finally {
            // Puts the old port back; System.setProperty throws on a null value, so
            // https.proxyPort must already have been set before the test.
            System.setProperty("https.proxyPort", proxyPort);
        }
    }
}
