/*
 * Tests the retry path after the first node fetch fails. The home screen must then show only the
 * retry button. Once Host.startNodeServer has started the node server, a click on it must load the
 * nodes and show the node, the profile and the switch.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.galvevo.news.vpn.helper.ServerNodeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerNodeRetryTest {
    @Test
    public void failedFetchShowsRetryAndRetryLoadsTheNodes() throws Exception {
        VPNActivity activity = Robolectric.buildActivity(VPNActivity.class).setup().get();
        Host.waitFor(() -> ServerNodeHelper.getInstance().getFetchStatus() == ServerNodeHelper.FetchStatus.FETCH_FAILURE);
        View retry = activity.findViewById(R.id.retry_server_nodes);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switchLayout).getVisibility());

        // The server starts only after the failure, so the first fetch has nothing to reach.
        Process server = Host.startNodeServer();
        try {
            retry.performClick();
            Host.waitFor(() -> ServerNodeHelper.getInstance().getCurrentServerNode() != null);
        } finally {
            server.destroy();
        }
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profileLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switchLayout).getVisibility());
        assertEquals("Japan", ((TextView) activity.findViewById(R.id.nodeCountry)).getText().toString());
    }
}
