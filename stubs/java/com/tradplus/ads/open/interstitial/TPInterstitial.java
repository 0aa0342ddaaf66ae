// Stand-in for the ad SDK's interstitial ad: never fills, so every load ends in onAdFailed on the main thread and it is never ready.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tradplus.ads.base.bean.TPAdError;

public class TPInterstitial {
    private InterstitialAdListener listener;

    public TPInterstitial(Context context, String adUnitId, boolean autoLoad) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailed(new TPAdError("no fill"));
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    /** Never ready, so nothing is shown. */
    public void showAd(Activity activity, String sceneId) {
    }
}
