// Stand-in for the ad SDK's native ad: never fills, so every load ends in onAdLoadFailed on the main thread.
package com.tradplus.ads.open.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdError;

public class TPNative {
    private NativeAdListener listener;

    public TPNative(Context context, String adUnitId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed(new TPAdError("no fill"));
            }
        });
    }

    /** Nothing is loaded, so nothing is shown. */
    public void showAd(ViewGroup container, int layoutId) {
    }
}
