/*
 * Checks the options page through the host: its loop checkbox and volume bar are saved to shared
 * preferences and keep the playing sound going, its rate, share and privacy entries lead out of
 * the app, and backing out of it counts toward an interstitial. Each test builds its own host on a
 * fresh application, so preferences and the stack start empty.
 */
package com.ixletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.SeekBar;
import android.widget.TextView;

import com.horsesounds.audiobunny.R;
import com.ixletro.activity.OptionsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsPageTest {
    private final AppHost host = new AppHost();

    private SharedPreferences prefs(String name) {
        return host.app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void loopAndVolumeSettingsReachThePlayingSound() {
        host.openSongList();
        host.play(0);
        host.click(R.id.iv_option);
        OptionsPage options = (OptionsPage) host.top();

        host.click(R.id.checkBox_play_loop);
        ((SeekBar) options.findViewById(R.id.seekBar_volume_up_down)).setProgress(9);

        // The checkbox tap and setProgress(9) are both stored before the page is left.
        assertTrue(prefs("prefrences_for_play_loop").getBoolean("play_in_loop", false));
        assertEquals(9, prefs("prefrences_for_play_loop").getInt("app_volume", 0));
        host.back();
        // Three sound lengths pass; with loop off the sound would have ended after one.
        host.waitFor(java.time.Duration.ofMillis(3 * AppHost.SOUND_MILLIS));
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void rateShareAndPrivacyLeadOutOfTheApp() {
        host.openSongList();
        host.click(R.id.imageView_options);

        host.click(R.id.relativeLayout_rate_app);
        host.click(R.id.relativeLayout_share_app);

        // The rate intent is the second one kept outside and the share chooser the third; the
        // chooser wraps the actual share intent in EXTRA_INTENT.
        assertEquals("market://details?id=com.horsesounds.audiobunny", host.outside.get(1).getDataString());
        Intent share = host.outside.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Sound Player"));
        CharSequence privacy = ((TextView) host.top().findViewById(R.id.tv_privacy)).getText();
        // The privacy text carries exactly one link span.
        assertEquals(1, ((Spanned) privacy).getSpans(0, privacy.length(), URLSpan.class).length);

        // A phone without a store app has nothing to open the rate link with.
        shadowOf(host.app).checkActivities(true);
        host.click(R.id.relativeLayout_rate_app);
        // With activity checks on, starting an intent nothing can handle throws, and the page must
        // stay on top instead of crashing.
        assertTrue(host.top() instanceof OptionsPage);
    }

    @Test
    public void everySecondBackShowsAnInterstitialStartingWithTheFirst() {
        host.openSongList();
        SharedPreferences ads = prefs("prefrences_for_ads");
        // The counter reads 1, 2, then 1 again after successive backs, so it wraps after two.
        int[] expected = {1, 2, 1};
        for (int count : expected) {
            host.click(R.id.imageView_options);
            host.back();
            assertEquals(count, ads.getInt("back_from_option", 0));
        }
        // Back still leaves the options page each round.
        assertFalse(host.top() instanceof OptionsPage);
    }
}
