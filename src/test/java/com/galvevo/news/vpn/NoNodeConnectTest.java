/*
 * Checks the connect shortcut when no server node could be fetched. Once the node fetch has
 * failed, Ctrl+G on VPNActivity must show the connect error toast, leave the switch text at
 * disconnected and keep the core service Idle.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.github.shadowsocks.bg.BaseService;
import com.galvevo.news.vpn.helper.ServerNodeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoNodeConnectTest {
    @Test
    public void shortcutWithoutANodeShowsTheErrorAndConnectsNothing() throws Exception {
        VPNActivity activity = Robolectric.buildActivity(VPNActivity.class).setup().get();
        // Waiting for FETCH_FAILURE makes the shortcut run with no node at all, not while a fetch
        // is still pending.
        Host.waitFor(() -> ServerNodeHelper.getInstance().getFetchStatus() == ServerNodeHelper.FetchStatus.FETCH_FAILURE);

        KeyEvent ctrlG = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON);
        activity.onKeyShortcut(KeyEvent.KEYCODE_G, ctrlG);
        // Runs what the shortcut posted to the main looper before anything is asserted.
        Host.idleFor(0);

        assertEquals(activity.getString(R.string.connect_error_desc), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.disconnected), Host.text(activity.getWindow().getDecorView(), R.id.switchBtnDesc));
        assertEquals(BaseService.State.Idle, VpnCoreService.getInstance().getCurrentState());
    }
}
