// Stand-in for the ad SDK (play-services-ads is not served here, and an ad service is not rebuilt):
// an error with its message.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    /**
     * Message only; the SDK's AdError also carries a code and domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
