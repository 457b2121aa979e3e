/*
 * Builds a fresh banner view for a screen and puts it, as the only child, into that screen's
 * container before asking it for an ad.
 */
package util;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads a banner ad into a screen's ad container.
 */
public class AdLoader {
    private final Activity activity;
    private final FrameLayout container;

    private AdLoader(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * The loader only holds the activity and the container; nothing is built or requested until
     * loadBanner is called.
     */
    public static AdLoader with(Activity activity, FrameLayout container) {
        return new AdLoader(activity, container);
    }

    public void loadBanner() {
        AdView adView = new AdView(activity);
        // A screen reloads its banner on every resume, so the previous one is replaced.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
