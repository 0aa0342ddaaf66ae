/*
 * Tests a node fetch from a running node server and the start that follows it.
 * Host.startNodeServer starts an outside process for the app to fetch from. Once the fetch
 * succeeds, each ServerNode must have a Profile with the same host, port and password, the first
 * node must be the selected profile, and the raw list must be kept in PreferenceHelper. A second
 * start with the server down must show the kept list and the switch, not the retry button.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.preference.DataStore;
import com.galvevo.news.vpn.bean.ServerNode;
import com.galvevo.news.vpn.helper.PreferenceHelper;
import com.galvevo.news.vpn.helper.ServerNodeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerNodeFetchTest {
    @Test
    public void fetchedNodesBecomeProfilesAndTheKeptListShowsOnTheNextStart() throws Exception {
        Process server = Host.startNodeServer();
        ActivityController<VPNActivity> first = Robolectric.buildActivity(VPNActivity.class).setup();
        Host.waitFor(() -> ServerNodeHelper.getInstance().getFetchStatus() == ServerNodeHelper.FetchStatus.FETCH_SUCCESS);
        // The server stops right after the fetch, so the second start finds the node API down.
        server.destroy();

        List<ServerNode> nodes = ServerNodeHelper.getInstance().getServerNodes();
        assertEquals(4, nodes.size());
        for (ServerNode node : nodes) {
            Profile profile = ProfileManager.INSTANCE.getProfile(node.profileId);
            assertEquals(node.server, profile.getHost());
            assertEquals(node.server_port, profile.getRemotePort());
            assertEquals(node.password, profile.getPassword());
        }
        // The first fetched node becomes the selected profile.
        assertEquals(nodes.get(0).profileId, DataStore.INSTANCE.getProfileId());
        assertFalse(PreferenceHelper.getInstance().getServerNodeListRawData().isEmpty());
        first.pause().stop().destroy();

        // The next start, in a new process, with the node API down.
        Field instance = ServerNodeHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // With the static sInstance cleared, the next getInstance builds a new helper, while the
        // stored preferences and profiles stay.
        instance.set(null, null);
        VPNActivity next = Robolectric.buildActivity(VPNActivity.class).setup().get();
        Host.idleFor(0);
        // The kept list already gives the node shown on the home screen right after the start.
        assertEquals("Japan", ((TextView) next.findViewById(R.id.nodeCountry)).getText().toString());
        Host.waitFor(() -> ServerNodeHelper.getInstance().getFetchStatus() == ServerNodeHelper.FetchStatus.FETCH_FAILURE);
        // The fetch has failed, yet the kept nodes keep the retry button hidden and the switch
        // shown.
        assertEquals(View.GONE, next.findViewById(R.id.retry_server_nodes).getVisibility());
        assertEquals(View.VISIBLE, next.findViewById(R.id.switchLayout).getVisibility());
    }
}
