// Stand-in for the ad SDK's ad info record: empty, as the stand-in ad service never fills.
package com.tradplus.ads.base.bean;

public class TPAdInfo {
}
