// Stand-in for the ad SDK's error record: carries the message of a failed load or show.
package com.tradplus.ads.base.bean;

public class TPAdError {
    private final String errorMsg;

    public TPAdError(String msg) {
        errorMsg = msg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
