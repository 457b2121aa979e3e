// Stand-in for the ad SDK (play-services-ads is not served here, and an ad service is not rebuilt):
// the error of a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /**
     * No response info, unlike the SDK's.
     */
    public LoadAdError(String message) {
        super(message);
    }
}
