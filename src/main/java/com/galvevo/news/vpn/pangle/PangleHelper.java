package com.galvevo.news.vpn.pangle;

import android.view.ViewGroup;

import com.galvevo.news.vpn.App;
import com.galvevo.news.vpn.R;
import com.tradplus.ads.open.nativead.TPNative;

/**
 * Holds the disconnect native ad that VPNActivity loads, and whether it is ready, for the usage
 * report page to show.
 */
public class PangleHelper {
    private static PangleHelper sInstance;
    private TPNative disconnectTPNative;
    private boolean disconnectNativeAdsReady = false;

    public static PangleHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PangleHelper();
        }
        return sInstance;
    }

    public void setDisconnectTPNative(TPNative tpNative) {
        disconnectTPNative = tpNative;
    }

    public void setDisconnectNativeAdsReady(boolean ready) {
        disconnectNativeAdsReady = ready;
    }

    public boolean isDisconnectNativeAdsReady() {
        return disconnectNativeAdsReady;
    }

    /**
     * Draws the ad into container. Unless App.reuseDisconnectNativeAds is on, a shown ad is used
     * up and the ready flag is cleared.
     */
    public void showDisconnectNativeAds(ViewGroup container) {
        if (disconnectTPNative == null) {
            return;
        }
        disconnectTPNative.showAd(container, R.layout.tp_native_ad_list_item);
        if (!App.getInstance().reuseDisconnectNativeAds) {
            disconnectNativeAdsReady = false;
        }
    }
}
