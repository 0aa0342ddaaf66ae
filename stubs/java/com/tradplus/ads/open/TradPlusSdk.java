// Stand-in for the ad SDK's entry point: initialising does nothing, as the stand-in ad service never fills.
package com.tradplus.ads.open;

import android.content.Context;

public class TradPlusSdk {
    public static void initSdk(Context context, String appId) {
    }
}
