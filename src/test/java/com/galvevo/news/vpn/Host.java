package com.galvevo.news.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.galvevo.news.vpn.helper.ServerNodeHelper;
import com.galvevo.news.vpn.subscribe.BillingDataSource;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Test and launcher helpers: the node API stand-in process and waiting on the main looper. */
public final class Host {
    private Host() {
    }

    /** Starts target/native/nodeserver on the port that the node_api_url resource names. */
    public static Process startNodeServer() throws Exception {
        Process server = new ProcessBuilder(new File("target/native/nodeserver").getAbsolutePath(),
                "48080", new File("stubs/nodeserver").getAbsolutePath()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening")) {
            server.destroy();
            throw new IllegalStateException("node server did not start: " + line);
        }
        return server;
    }

    /** Runs the main looper, letting background threads post to it, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Moves the fake clock on, running what the main looper has due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lays a list out as a screen would, so that its rows exist. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts VPNActivity with the node API stand-in up until the home screen has its node. */
    public static ActivityController<VPNActivity> startWithNodes() throws Exception {
        Process server = startNodeServer();
        try {
            ActivityController<VPNActivity> controller = Robolectric.buildActivity(VPNActivity.class).setup();
            waitFor(() -> ServerNodeHelper.getInstance().getCurrentServerNode() != null);
            return controller;
        } finally {
            server.destroy();
        }
    }

    /** Hands the billing library's purchase callback a bought subscription, as the store would. */
    public static void handInPurchase(Application app, String sku) throws Exception {
        Purchase purchase = new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseState\":1,\"purchaseToken\":\"token\",\"acknowledged\":true}", "");
        BillingDataSource.getInstance(app, null, new String[0], null).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
    }

    /** Answers the system's VPN consent screen, which the first connect opens, with OK. */
    public static void grantVpnConsent(Activity activity) {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    }
}
