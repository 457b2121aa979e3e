// Stand-in for the ad SDK (play-services-ads is not served here, and an ad service is not rebuilt):
// initializing has nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing; the SDK initializes itself here.
     */
    public static void initialize(Context context) {
    }
}
