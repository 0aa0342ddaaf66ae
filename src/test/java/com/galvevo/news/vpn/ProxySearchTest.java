/*
 * Tests the search page of the per-app proxy list, reached from the search row of the page that
 * ProxyManageTest opens. search types a query and waits until the list holds the expected number
 * of rows. The test checks matching by app label and by uid, that a tap on a result updates the
 * bypass list in DataStore, that an empty query shows no row, and that the back button returns to
 * the proxy page.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.github.shadowsocks.preference.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxySearchTest {
    private static RecyclerView search(VPNActivity activity, String query, int expectedRows) throws Exception {
        ((EditText) activity.findViewById(R.id.searchInput)).setText(query);
        RecyclerView list = activity.findViewById(R.id.list);
        // The filter result arrives after setText returns, so the row count is what tells the test
        // that the filter has finished.
        Host.waitFor(() -> list.getAdapter().getItemCount() == expectedRows);
        return Host.laidOut(list);
    }

    @Test
    public void searchFiltersByLabelOrUidAndAnEmptyQueryShowsNone() throws Exception {
        VPNActivity activity = Host.startWithNodes().get();
        ProxyManageTest.installApps(activity);
        ProxyManageTest.openProxyPage(activity).getChildAt(0).findViewById(R.id.proxySearchLayout).performClick();
        Host.idleFor(0);
        assertEquals(R.id.fragment_proxy_search_result, activity.navController.getCurrentDestination().getId());
        // The inner bar is hidden while the search page shows and is visible again after going
        // back.
        assertEquals(View.GONE, activity.findViewById(R.id.innerBarLayout).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());

        RecyclerView list = search(activity, "Beta", 1);
        assertEquals("Beta Maps", Host.text(list.getChildAt(0), R.id.appTitle));
        list = search(activity, "10101", 1);
        assertEquals("Alpha Chat", Host.text(list.getChildAt(0), R.id.appTitle));
        list.getChildAt(0).performClick();
        assertEquals("com.alpha.chat", DataStore.INSTANCE.getIndividual());
        search(activity, "", 0);

        activity.findViewById(R.id.searchBack).performClick();
        Host.idleFor(0);
        assertEquals(R.id.nav_proxy_management, activity.navController.getCurrentDestination().getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.innerBarLayout).getVisibility());
    }
}
