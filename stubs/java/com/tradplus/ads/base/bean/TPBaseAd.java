// Stand-in for the ad SDK's loaded ad object: empty, as the stand-in ad service never fills.
package com.tradplus.ads.base.bean;

public class TPBaseAd {
}
