/*
 * Tests the per-app proxy page reached from the drawer of VPNActivity. installApps adds four fake
 * packages to Robolectric's package manager, and openProxyPage opens the page and waits for its
 * list; ProxySearchTest reuses both. The test taps rows and checks that the chosen package names
 * reach DataStore and every stored Profile. It then switches all apps back on and checks that a
 * new ProxyAppAdapter built from ProxyAppHelper's kept list, and the reopened page, show no
 * bypassed app.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.preference.DataStore;
import com.galvevo.news.vpn.adapter.ProxyAppAdapter;
import com.galvevo.news.vpn.helper.ProxyAppHelper;
import com.galvevo.news.vpn.ui.SubscribeActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProxyManageTest {
    /** Two listed apps (launcher and INTERNET), one without INTERNET, one without a launcher. */
    static void installApps(VPNActivity activity) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Each uid differs, so a search by uid in ProxySearchTest matches exactly one app.
        install(packages, "com.alpha.chat", "Alpha Chat", 10101, true, true);
        install(packages, "com.beta.maps", "Beta Maps", 10202, true, true);
        install(packages, "com.gamma.notes", "Gamma Notes", 10303, true, false);
        install(packages, "com.delta.sync", "Delta Sync", 10404, false, true);
    }

    /**
     * launcher adds an activity named name + ".Main" with a MAIN/LAUNCHER filter, and internet
     * makes the package request INTERNET.
     */
    private static void install(ShadowPackageManager packages, String name, String label, int uid, boolean launcher, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // A non-localized label is what loadLabel returns without looking up any resources, so the
        // rows show these exact strings.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        if (internet) {
            // When internet is false, requestedPermissions stays null and the package requests no
            // permission at all.
            info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        }
        packages.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(name, name + ".Main");
            // The activity has to be known to the package manager before an intent filter can be
            // added for it.
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    /** Opens the per-app proxy page from the drawer and waits for its list. */
    static RecyclerView openProxyPage(VPNActivity activity) throws Exception {
        ((NavigationView) activity.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.nav_proxy_management, 0);
        Host.idleFor(0);
        // idleFor(0) alone does not mean the list is filled; the loading view turning GONE is the
        // sign that the apps are in.
        Host.waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        // getChildAt only reaches rows that exist as child views, which is why callers read rows
        // only after this layout pass.
        return Host.laidOut(activity.findViewById(R.id.list));
    }

    /**
     * position is a child index, which equals the adapter position only while the list is at its
     * top.
     */
    private static String row(RecyclerView list, int position, int id) {
        return Host.text(list.getChildAt(position), id);
    }

    @Test
    public void tappingAppsTogglesTheirBypassForEveryProfile() throws Exception {
        VPNActivity activity = Host.startWithNodes().get();
        installApps(activity);
        RecyclerView list = openProxyPage(activity);
        // Opening the page turns per-app proxy mode on.
        assertTrue(DataStore.INSTANCE.getProxyApps());
        assertEquals("", Host.text(activity.getWindow().getDecorView(), R.id.toolbarTitle));
        // The five rows are: row 0, the all-apps switch; row 1, a header; rows 2 and 3, the two
        // listed apps; row 4, a second header. Gamma Notes has no INTERNET and Delta Sync has no
        // launcher, so neither is listed.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("2 apps use the VPN", row(list, 1, R.id.proxyEnableApp));
        assertEquals("Alpha Chat", row(list, 2, R.id.appTitle));
        assertEquals("Beta Maps", row(list, 3, R.id.appTitle));
        assertEquals("0 apps bypass the VPN", row(list, 4, R.id.proxyEnableApp));

        // Beta Maps is tapped before Alpha Chat, yet the stored list puts Alpha Chat first, so its
        // order does not follow the order of the taps.
        list.getChildAt(3).performClick();
        list.getChildAt(2).performClick();
        assertEquals("com.alpha.chat\ncom.beta.maps", DataStore.INSTANCE.getIndividual());
        // Every stored profile must carry the same list with bypass on, not only the selected
        // profile.
        for (Profile profile : ProfileManager.INSTANCE.getAllProfiles()) {
            assertEquals(DataStore.INSTANCE.getIndividual(), profile.getIndividual());
            assertTrue(profile.getBypass());
        }
        // Two taps give only one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.proxy_toast_msg), ShadowToast.getTextOfLatestToast());
        Host.laidOut(list);
        // Both apps now bypass, so the app row at index 2 shows its switch off.
        assertFalse(((SwitchCompat) list.getChildAt(2).findViewById(R.id.appSwitchBtn)).isChecked());

        // Turning the all-apps switch off keeps the bypass list, and turning it back on clears it
        // in DataStore and in the profiles.
        SwitchCompat allApps = list.getChildAt(0).findViewById(R.id.allAppSwitch);
        allApps.setChecked(false);
        assertEquals("com.alpha.chat\ncom.beta.maps", DataStore.INSTANCE.getIndividual());
        allApps.setChecked(true);
        assertEquals("", DataStore.INSTANCE.getIndividual());
        assertTrue(ProfileManager.INSTANCE.getAllProfiles().get(0).getIndividual().isEmpty());

        // Back on the page later, the adapter starts from the kept list, where no app bypasses.
        activity.findViewById(R.id.menuIcon).performClick();
        Host.idleFor(0);
        ProxyAppAdapter kept = new ProxyAppAdapter(new Fragment(), false, ProxyAppHelper.Companion.getAppsList());
        // Read against the rows above, view type 2 is an app row and 1 is a header, so the kept
        // list still has both apps under the first header and none under the second.
        assertEquals(2, kept.getItemViewType(3));
        assertEquals(1, kept.getItemViewType(4));
        // An empty query outside search mode lists the same rows, however often it runs.
        boolean[] published = new boolean[1];
        // The second run starts from the first one's completion listener, so the two runs happen
        // one after the other. published is a one-element array because a lambda cannot assign a
        // local variable.
        kept.getFilter().filter("", count -> kept.getFilter().filter("", again -> published[0] = true));
        Host.waitFor(() -> published[0]);
        // Still five rows after two runs, with the same types at 2 and 4, so repeating the query
        // does not add rows twice.
        assertEquals(5, kept.getItemCount());
        assertEquals(2, kept.getItemViewType(2));
        assertEquals(1, kept.getItemViewType(4));
        list = openProxyPage(activity);
        assertEquals("2 apps use the VPN", row(list, 1, R.id.proxyEnableApp));
        assertEquals("0 apps bypass the VPN", row(list, 4, R.id.proxyEnableApp));

        // The button can start other activities before SubscribeActivity, so the started intents
        // are skipped until that one is found.
        activity.findViewById(R.id.fabSubscribe).performClick();
        Intent subscribe = shadowOf(activity).getNextStartedActivity();
        while (!SubscribeActivity.class.getName().equals(subscribe.getComponent().getClassName())) {
            subscribe = shadowOf(activity).getNextStartedActivity();
        }
        // The extra tells the subscribe screen which page opened it.
        assertEquals("proxy_manage", subscribe.getStringExtra("from"));
    }
}
