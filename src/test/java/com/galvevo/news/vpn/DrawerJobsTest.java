/*
 * Checks three drawer entries: rating, sharing and subscribing. Rating runs three times on one
 * activity through rate, which returns the next activity started; the test clears the queue first,
 * so each call sees only what its own dialog launched. The subscribe test checks that choosing a
 * product leaves the user unsubscribed until a purchase reaches the billing callback, which then
 * hides the drawer entry.
 */
package com.galvevo.news.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.galvevo.news.vpn.subscribe.PremiumRepository;
import com.galvevo.news.vpn.ui.SubscribeActivity;
import com.galvevo.news.vpn.utils.Utils;
import com.galvevo.news.vpn.widget.ratingbar.BaseRatingBar;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /**
     * Set by each test before the helpers run; drawer and rate read it.
     */
    private VPNActivity activity;

    private Menu drawer() {
        return ((NavigationView) activity.findViewById(R.id.navView)).getMenu();
    }

    /** Opens the rating dialog from the drawer, gives it the stars and presses OK if it can. */
    private Intent rate(int stars) {
        drawer().performIdentifierAction(R.id.dialog_rating, 0);
        Host.idleFor(0);
        FragmentManager fragments = activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment).getChildFragmentManager();
        // Takes the most recently added child fragment as the rating dialog.
        View dialog = fragments.getFragments().get(fragments.getFragments().size() - 1).requireView();
        assertFalse(dialog.findViewById(R.id.okBtn).isEnabled());
        ((BaseRatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        // With zero stars OK stays disabled, so cancel is pressed instead.
        View button = dialog.findViewById(stars == 0 ? R.id.cancelBtn : R.id.okBtn);
        assertEquals(stars > 0, dialog.findViewById(R.id.okBtn).isEnabled());
        button.performClick();
        Host.idleFor(0);
        // Null when the button started nothing, as after cancel.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rateUsSendsMailOrOpensTheStore() throws Exception {
        activity = Host.startWithNodes().get();
        // Drops launches from setup so rate sees only its own.
        shadowOf(activity).clearNextStartedActivities();

        assertNull(rate(0));
        // Three stars opens a mail chooser whose text carries the app version and region, and sets
        // the rating_app preference.
        Intent mail = rate(3);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", sendTo.getDataString());
        assertTrue(sendTo.getStringExtra(Intent.EXTRA_TEXT).contains("Application version: v1.0  Region:US"));
        assertTrue(activity.getSharedPreferences("app_settings", 0).getBoolean("rating_app", false));

        // Five stars opens the store listing in the store app's package.
        Intent store = rate(5);
        assertEquals("market://details?id=com.galvevo.news.vpn", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void shareOffersTheStoreLink() throws Exception {
        // No node server is started here; sharing works without a node list.
        activity = Robolectric.buildActivity(VPNActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        drawer().performIdentifierAction(R.id.share_me, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.menu_share_me), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the share_me_content string, a space and the store link.
        assertEquals(activity.getString(R.string.share_me_content) + " https://play.google.com/store/apps/details?id=com.galvevo.news.vpn",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void subscribeStaysUnpaidUntilAPurchaseIsHandedIn() throws Exception {
        activity = Robolectric.buildActivity(VPNActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(drawer().findItem(R.id.activity_subscribe).isVisible());
        drawer().performIdentifierAction(R.id.activity_subscribe, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), open.getComponent().getClassName());

        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, open).setup().get();
        android.widget.LinearLayout skus = subscribe.findViewById(R.id.skuList);
        assertEquals(4, skus.getChildCount());
        // Choosing a product alone makes no purchase, so the user stays unsubscribed.
        skus.getChildAt(0).performClick();
        Host.idleFor(0);
        assertFalse(Utils.isUserSubscribed());

        // Once the callback has the purchase, the repository, the subscription check and the
        // drawer all change at once; the existing activity keeps its home native ad, while one
        // built now gets none.
        Host.handInPurchase(activity.getApplication(), "vpn_3m");
        assertTrue(PremiumRepository.getInstance().isPurchased("vpn_3m").getValue());
        assertTrue(Utils.isUserSubscribed());
        assertFalse(drawer().findItem(R.id.activity_subscribe).isVisible());
        assertNull(Robolectric.buildActivity(VPNActivity.class).setup().get().mHomeTPNative);
        assertTrue(activity.mHomeTPNative != null);
    }
}
