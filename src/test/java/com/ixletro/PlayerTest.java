/*
 * Drives the player screen end to end: play and pause, track changes, the end of a sound, the loop
 * setting, the sleep timer, the volume bar and the playback notification's actions. Each test
 * opens the song list and taps a row, then checks the shared service's state together with what
 * the screen and the last foreground notification show. Sound lengths come from the host's fixed
 * one-second media info.
 */
package com.ixletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.horsesounds.audiobunny.R;
import com.ixletro.activity.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AppHost host = new AppHost();

    private SharedPreferences playPrefs() {
        return host.app.getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE);
    }

    private String title() {
        // Reads the toolbar title of whatever screen is on top.
        return ((TextView) host.top().findViewById(R.id.tv_title)).getText().toString();
    }

    private String notificationText() {
        // Reads the text extra of the service's last foreground notification, which the tests
        // expect to say Playing or Paused.
        return shadowOf(host.service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    private int playIcon() {
        // Returns the resource id the play/pause image was created from, so the icon can be
        // compared with a mipmap id.
        return shadowOf(((ImageView) host.top().findViewById(R.id.iv_play_pause)).getDrawable()).getCreatedFromResId();
    }

    private void setTimer(int minutes) {
        host.click(R.id.iv_timer);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets hour 0 and the given minutes, so setTimer(1) asks for a one-minute timer.
        dialog.updateTime(0, minutes);
        // The positive button confirms, and settle then follows whatever the confirmation starts.
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void playPauseTogglesTheSoundTheIconAndTheNotification() {
        host.openSongList();
        host.play(0);

        host.click(R.id.iv_play_pause);
        assertFalse(host.service.isPlaying());
        assertEquals(R.mipmap.ic_play_main, playIcon());
        assertEquals("Paused", notificationText());

        host.click(R.id.iv_play_pause);
        assertTrue(host.service.isPlaying());
        assertEquals(R.mipmap.ic_pause_main, playIcon());
        assertEquals("Playing", notificationText());
    }

    @Test
    public void nextAndPreviousSwitchTracksAndWrapAround() {
        host.openSongList();
        host.play(0);

        // Previous from the first track wraps to the last, the third, shown as tone_e.
        host.click(R.id.leftButton);
        assertEquals("tone_e", title());
        assertEquals(2, host.service.getPosition());

        // Next from the last track wraps to the first, and playback keeps going after the switch.
        host.click(R.id.rightButton);
        assertEquals("tone_a", title());
        assertEquals(0, host.service.getPosition());
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void aSoundStopsAtItsEndUnlessPlayInLoopIsOn() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every created player is recorded, so the test can see that the ones used so far were all
        // released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.openSongList();
        host.play(0);
        // Half a second past the one-second length, the sound has ended with loop off.
        host.waitFor(Duration.ofMillis(AppHost.SOUND_MILLIS + 500));
        assertFalse(host.service.isPlaying());
        assertEquals(R.mipmap.ic_play_main, playIcon());
        // Two players were created by then, and both are in END state, meaning released.
        assertEquals(2, players.size());
        players.forEach(player -> assertEquals(ShadowMediaPlayer.State.END, player.getState()));

        // commit writes at once, so the next play reads loop on.
        playPrefs().edit().putBoolean("play_in_loop", true).commit();
        host.click(R.id.iv_play_pause);
        // Three lengths later it still plays, so the loop restarts it at each end.
        host.waitFor(Duration.ofMillis(3 * AppHost.SOUND_MILLIS));
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void theTimerLoopsTheSoundUntilItRunsOutThenPauses() {
        host.openSongList();
        PlayActivity player = host.play(0);
        setTimer(1);

        TextView countdown = player.findViewById(R.id.tv_timer);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        host.waitFor(Duration.ofSeconds(5));
        // After five seconds of the one-minute timer, 60 - 5 = 55 s remain.
        assertEquals("00:00:55", countdown.getText().toString());
        host.click(R.id.iv_option);
        // Opening options and coming back neither stops nor restarts the countdown: two more
        // seconds give 53.
        host.back();
        host.waitFor(Duration.ofSeconds(2));
        assertEquals("00:00:53", countdown.getText().toString());
        assertTrue(host.service.isPlaying());

        // 5 + 2 + 55 = 62 s, past the minute, so the timer has run out.
        host.waitFor(Duration.ofSeconds(55));
        assertEquals(View.GONE, countdown.getVisibility());
        assertFalse(host.service.isPlaying());
        // The stored selected time is back to 0 once the timer has run out.
        assertEquals(0, playPrefs().getInt("selectedTime", -1));

        // Once it has run out, the timer leaves a sound played again alone.
        playPrefs().edit().putBoolean("play_in_loop", true).commit();
        host.click(R.id.iv_play_pause);
        host.waitFor(Duration.ofSeconds(3));
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void aPlayerClosedWhileItsTimerRunsStopsCountingDown() throws Exception {
        host.openSongList();
        PlayActivity closed = host.play(0);
        setTimer(1);

        // Sending the notification's content intent must leave this player destroyed.
        shadowOf(host.service).getLastForegroundNotification().contentIntent.send();
        host.settle();
        assertTrue(closed.isDestroyed());
        TextView countdown = closed.findViewById(R.id.tv_timer);
        String shown = countdown.getText().toString();
        host.waitFor(Duration.ofSeconds(3));
        // The text on the destroyed screen must not change any more while time passes.
        assertEquals(shown, countdown.getText().toString());
    }

    @Test
    public void theVolumeBarSetsAndKeepsThePlayersVolume() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.openSongList();
        PlayActivity player = host.play(0);

        SeekBar volume = player.findViewById(R.id.sb_vol_progress);
        // setProgress alone isn't a touch, so the stop-tracking callback is called by hand to
        // apply and save the value.
        volume.setProgress(7);
        player.onStopTrackingTouch(volume);

        assertEquals(7, playPrefs().getInt("app_volume", 0));
        // Progress 7 gives volume 7 / 10 = 0.7 on the current player.
        assertEquals(0.7f, players.get(0).getLeftVolume(), 0.001f);
        host.click(R.id.rightButton);
        // The player made for the next track starts at the saved 0.7 too.
        assertEquals(0.7f, players.get(players.size() - 1).getLeftVolume(), 0.001f);
    }

    @Test
    public void theNotificationsPauseAndStopActionsControlPlayback() throws Exception {
        host.openSongList();
        host.play(1);
        // While playing, the first action reads Pause; the second is used below to stop.
        Notification.Action[] actions = shadowOf(host.service).getLastForegroundNotification().actions;
        assertEquals("Pause", actions[0].title.toString());

        actions[0].actionIntent.send();
        host.settle();
        assertFalse(host.service.isPlaying());
        assertEquals("Paused", notificationText());

        // The notification is read again because pausing posted a new one with its own actions.
        shadowOf(host.service).getLastForegroundNotification().actions[1].actionIntent.send();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        // Stopping sets the service's position to -1, brings back the song list and ends the
        // foreground state.
        assertEquals(-1, host.service.getPosition());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
