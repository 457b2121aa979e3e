// Stand-in for the ad SDK (play-services-ads is not served here, and an ad service is not rebuilt):
// a request carries no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    /**
     * No setters, unlike the SDK's Builder.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
