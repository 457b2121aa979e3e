/*
 * Robolectric tests that walk the app from splash to song list, player, options page and
 * notification through an AppHost, checking the front activity (host.top()), the player's service
 * and the ad preferences after each step. Most tests begin with host.openSongList(). The
 * preferences read by ads() hold the state under test: no_of_clicked is 1 once the list opens,
 * gains one per return from the player and is expected to restart at 1 on the ninth return, and
 * isAddFinish marks the exit.
 */
package com.ixletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.horsesounds.audiobunny.R;
import com.ixletro.activity.OptionsPage;
import com.ixletro.activity.PlayActivity;
import com.ixletro.activity.SplashWelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    /**
     * Reads the file the app keeps its ad counter in; the file name and keys must match the app's
     * exactly, or getInt and getBoolean just return the defaults given.
     */
    private SharedPreferences ads() {
        return host.app.getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);
    }

    @Test
    public void splashOffersContinueAfterTwoSecondsThenListsEverySound() {
        SplashWelcomeScreen splash = host.launch();
        assertEquals(View.GONE, splash.findViewById(R.id.button_continue).getVisibility());
        host.waitFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button_continue).getVisibility());

        host.click(R.id.button_continue);

        assertTrue(splash.isDestroyed());
        RecyclerView list = host.top().findViewById(R.id.listView_songs);
        // getChildCount counts only rows laid out, so a count of 3 also needs all three songs to
        // fit on the screen.
        assertEquals(3, list.getChildCount());
        assertEquals("tone_c", ((TextView) list.getChildAt(1).findViewById(R.id.tv_song_name)).getText().toString());
        assertEquals(1, ads().getInt("no_of_clicked", 0));
    }

    @Test
    public void tappingASongPlaysItInThePlayer() {
        host.openSongList();

        PlayActivity player = host.play(1);

        assertEquals("tone_c", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(host.service.isPlaying());
        assertEquals(1, host.service.getPosition());
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theNinthReturnFromThePlayerShowsAnInterstitial() {
        host.openSongList();
        // The counter is 1 on entry and each return adds one, so after return i it reads i + 1,
        // which is 9 after the eighth.
        for (int i = 1; i <= 8; i++) {
            host.play(0);
            host.back();
            assertEquals(i + 1, ads().getInt("no_of_clicked", 0));
        }
        host.play(0);
        host.back();
        assertEquals(1, ads().getInt("no_of_clicked", 0));
    }

    @Test
    public void returnsFromTheOptionsPageAreNotCountedForTheInterstitial() {
        host.openSongList();
        host.play(0);
        host.back();
        host.click(R.id.imageView_options);
        assertTrue(host.top() instanceof OptionsPage);
        host.back();
        // Only the one return from the player counts: 1 on entry plus 1 gives 2, and the return
        // from the options page adds nothing.
        assertEquals(2, ads().getInt("no_of_clicked", 0));
    }

    @Test
    public void backFromThePlayerStopsTheSoundAndBackFromTheListMarksTheExit() {
        host.openSongList();
        host.play(2);
        host.back();
        assertFalse(host.service.isPlaying());
        assertTrue(host.top() instanceof MainActivity);

        // The app then exits on a delayed post, which this run does not let run.
        host.back();

        assertTrue(ads().getBoolean("isAddFinish", false));
    }

    @Test
    public void theNotificationReopensThePlayerForItsSong() throws Exception {
        host.openSongList();
        host.play(1);
        // rightButton changes the song, so the notification is expected to reopen the player on
        // tone_e, not on the tone_c it started with.
        host.click(R.id.rightButton);
        shadowOf(host.service).getLastForegroundNotification().contentIntent.send();
        host.settle();

        assertTrue(host.top() instanceof PlayActivity);
        assertEquals("tone_e", ((TextView) host.top().findViewById(R.id.tv_title)).getText().toString());
        assertTrue(host.service.isPlaying());
    }
}
