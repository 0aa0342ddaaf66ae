/*
 * Checks picking a server node two ways, from the home screen's dialog and from the profile manage
 * page, and that each choice becomes current. Nodes come from the local node server, which is
 * stopped once home has a current node, so both pickers work from the list already loaded.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.shadowsocks.preference.DataStore;
import com.galvevo.news.vpn.bean.ServerNode;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.galvevo.news.vpn.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseServerTest {
    @Test
    public void choosingFromTheDialogAndTheListPageMakesTheNodeCurrent() throws Exception {
        Process server = Host.startNodeServer();
        VPNActivity activity;
        try {
            activity = Robolectric.buildActivity(VPNActivity.class).setup().get();
            Host.waitFor(() -> ServerNodeHelper.getInstance().getCurrentServerNode() != null);
        } finally {
            server.destroy();
        }
        // Snapshot of the loaded nodes, whose order matches the row order in both lists.
        List<ServerNode> nodes = ServerNodeHelper.getInstance().getServerNodes();

        activity.findViewById(R.id.profileLayout).performClick();
        Host.idleFor(0);
        FragmentManager fragments = activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment).getChildFragmentManager();
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag("show");
        // Rows exist only after measure and layout; the dialog lists four nodes.
        RecyclerView list = Host.laidOut(dialog.requireView().findViewById(R.id.list));
        assertEquals(4, list.getChildCount());
        View row = list.getChildAt(2);
        assertEquals("Frankfurt", Host.text(row, R.id.nodeCity));
        assertEquals("260 ms", Host.text(row, R.id.nodeRoundTripTime));
        // The round-trip text colour must be what Utils.rttColor gives for 260 ms.
        assertEquals(Utils.rttColor(activity, 260), ((TextView) row.findViewById(R.id.nodeRoundTripTime)).getCurrentTextColor());
        // Only the first row, the current node at start, shows the selected icon.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.nodeSelectedIcon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.nodeSelectedIcon).getVisibility());

        // Choosing a row dismisses the dialog, stores that node's profile id in DataStore and
        // shows its country on home.
        row.performClick();
        Host.idleFor(0);
        assertNull(fragments.findFragmentByTag("show"));
        assertEquals(nodes.get(2).profileId, DataStore.INSTANCE.getProfileId());
        assertEquals("Germany", Host.text(activity.getWindow().getDecorView(), R.id.nodeCountry));

        // The region node opens the profile manage page, where choosing a row returns to home and
        // makes that node current.
        activity.findViewById(R.id.regionNode).performClick();
        Host.idleFor(0);
        assertEquals(R.id.fragment_profile_manage, activity.navController.getCurrentDestination().getId());
        assertEquals(activity.getString(R.string.profile_manage_title), Host.text(activity.getWindow().getDecorView(), R.id.toolbarTitle));
        list = Host.laidOut(activity.findViewById(R.id.list));
        list.getChildAt(3).performClick();
        Host.idleFor(0);
        assertEquals(R.id.nav_home, activity.navController.getCurrentDestination().getId());
        assertEquals(nodes.get(3).profileId, DataStore.INSTANCE.getProfileId());
        assertEquals("Singapore", Host.text(activity.getWindow().getDecorView(), R.id.nodeCountry));
    }
}
