/*
 * Runs one looping audio track in a bound, foreground service and mirrors its state in an ongoing
 * notification with Play/Pause and Stop actions. The UI binds through LocalBinder, registers a
 * ServiceCallback with prepare, and then drives playback through updateTrack, switchTrack,
 * setLooping and setVolume. Notification buttons come back as intents to onStartCommand, which
 * calls the same pause, resume and stop methods. The audioPlayer, position, audioPath, playing and
 * looping fields hold the shared state. startPlayback builds a new AudioLoopPlayer only when
 * audioPlayer is null, so each path that changes the track releases and nulls the old player
 * first.
 */
package com.ixletro.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;

import com.horsesounds.audiobunny.R;
import com.ixletro.MainActivity;

import util.Logger;

/**
 * Background service for audio playback with notification controls.
 */
public class MyForeGroundService extends Service {
    private AudioLoopPlayer audioPlayer;
    /**
     * -1 means no track is selected. It is set back to -1 by stopPlayback, and it is passed to
     * MainActivity through the notification's content intent.
     */
    private int position = -1;
    /**
     * playing is kept by this service's own methods rather than read from the player, and the Play
     * action in onStartCommand uses it to choose between pause and resume.
     */
    private boolean playing = false, looping = false;
    private String audioPath;
    private ServiceCallback callback;

    private SharedPreferences prefs;

    /**
     * With a different trackId the old player is released, so startPlayback creates one for the
     * new path. With the same trackId and a live player, the call toggles between pause and resume
     * instead.
     */
    public void updateTrack(int trackId, String path) {
        // Another track replaces the player, so the branch below starts the new path.
        if (position != trackId) releasePlayer();
        this.audioPath = path;
        this.position  = trackId;

        if (audioPlayer != null) {
            // New track is the one we're playing → pause
            if (audioPlayer.isPlaying() && position == trackId) {
                pausePlayback();
            }
            // New track is paused → resume
            else if (!audioPlayer.isPlaying() && position == trackId) {
                resumePlayback();
                // The tick is cancelled again by resetProgress when a non-looping track completes.
                scheduleTick();
            }
        } else {
            // No player yet → start it
            startPlayback();
        }
    }

    /**
     * Called whenever the user drags the SeekBar.
     */
    public void onSeekChanged(SeekBar sb) {
        // Intentionally does nothing
    }

    // Delayed tick posted after 100ms
    private Handler handler = new Handler();
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // no-op
        }
    };

    /**
     * This is the same preferences file that AudioLoopPlayer reads "play_in_loop" from, and it
     * also holds "app_volume".
     */
    private static final String PREFS_NAME = "prefrences_for_play_loop";

    /** Callback interface to UI */
    public interface ServiceCallback {
        /**
         * Receives the action strings that this service handles or emits, including the "complete"
         * action, which has no case in onStartCommand.
         */
        void onAction(String action);
        void onStopped();
    }

    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        public MyForeGroundService getService() { return MyForeGroundService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("FOREGROUND_SERVICE", "My foreground service onCreate().");
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // Only the path and position are recorded, and any existing player is dropped.
                // Playback does not begin until a later startPlayback, reached through prepare,
                // updateTrack or switchTrack.
                case "com.ixletro.foregroundservice.action.startforeground":
                    audioPath      = intent.getStringExtra("path");
                    position = intent.getIntExtra("position", 0);
                    if (audioPlayer != null) {
                        audioPlayer.release();
                        audioPlayer = null;
                    }
                    Logger.showMessage(getApplicationContext(), "Foreground service is started.");
                    break;

                case "com.ixletro.foregroundservice.action.stopforeground":
                    stopForegroundService();
                    Logger.showMessage(getApplicationContext(), "Foreground service is stopped.");
                    break;

                case "com.ixletro.foregroundservice.action.init":
                    showNotification(true);
                    Logger.showMessage(getApplicationContext(), "Notification showing started.");
                    break;

                case "com.ixletro.foregroundservice.action.play":
                    if (isPlaying()) {
                        pausePlayback();
                    } else {
                        resumePlayback();
                    }
                    if (callback != null) callback.onAction("com.ixletro.foregroundservice.action.play");
                    Logger.showMessage(getApplicationContext(), "You click Play button.");
                    break;

                case "com.ixletro.foregroundservice.action.stop":
                    stopPlayback();
                    break;
            }
        }
        // The superclass result is returned, so the restart behaviour after the process is killed
        // is the Service default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the callback stops the service from calling into a UI that is no longer bound.
        callback = null;
        return super.onUnbind(intent);
    }

    /** Start playback, creating the player if needed and applying the stored volume */
    private void startPlayback() {
        if (audioPath == null) return;
        // The volume and loop preferences come from this same file.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (audioPlayer == null) {
            audioPlayer = AudioLoopPlayer.create(this, audioPath);
            audioPlayer.setListener(new AudioLoopPlayer.PlaybackListener() {
                @Override
                public void onComplete()
                {
                    // This only runs when looping is off in both the player flag and the
                    // "play_in_loop" preference. Releasing and nulling the player makes the next
                    // startPlayback create a new one.
                    resetProgress();
                    playing = false;
                    stopForeground(true);
                    if (callback != null) callback.onAction("com.ixletro.foregroundservice.action.complete");
                    audioPlayer.release();
                    audioPlayer = null;
                }
            });
        }
        // startForeground runs here before any audio is heard. The new AudioLoopPlayer starts
        // itself once its asynchronous preparation finishes.
        showNotification(true);
        playing = true;
        audioPlayer.setLooping(looping);
        // The stored level ranges over tenths, so the default 4 gives 0.4f and 7 gives 0.7f on
        // both channels. AudioLoopPlayer keeps the value and applies it again when preparation
        // completes.
        audioPlayer.setVolume(prefs.getInt("app_volume", 4) / 10.0f, prefs.getInt("app_volume", 4) / 10.0f);
        if (callback != null) callback.onAction("com.ixletro.foregroundservice.action.play");
    }

    /** Pause playback and update notification */
    public void pausePlayback() {
        if (audioPlayer != null) {
            audioPlayer.pausePlayer();
        }
        // The notification and flag are updated even when there is no player, so the UI shows
        // Paused.
        showNotification(false);
        playing = false;
    }

    /** Resume playback and update notification */
    public void resumePlayback() {
        if (audioPlayer != null) {
            audioPlayer.start();
        }
        showNotification(true);
        playing = true;
    }

    /** Stop and release player, dismiss notification */
    private void stopPlayback() {
        // Resetting position means that a later updateTrack with any id releases and rebuilds the
        // player.
        position = -1;
        releasePlayer();
        if (callback != null) callback.onAction("com.ixletro.foregroundservice.action.stop");
        stopForegroundService();
        Logger.showMessage(getApplicationContext(), "You click Stop button.");
    }

    /** Release player resources */
    public void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.pausePlayer();
            audioPlayer.stop();
            audioPlayer.release();
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        playing = false;
        audioPlayer = null;
    }

    /** Create notification channel for O+ */
    private void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O) onward. On older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("my_notification_id", "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Channel description");
            ch.enableLights(true);
            ch.setLightColor(Color.RED);
            ch.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            // Vibration is turned off and the channel sound is set to null, so notifications here
            // neither buzz nor play a sound.
            ch.enableVibration(false);
            ch.setSound(null, null);
            ch.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(ch);
        }
    }

    /** Show notification with Play/Pause and Stop actions */
    private void showNotification(boolean isPlaying) {
        Intent contentIntent = new Intent(this, MainActivity.class)
                .setAction("com.ixletro.foregroundservice.action.main")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("position", position);
        PendingIntent pContent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // pPlay and pStop share request code 0 but have different actions, so Android keeps them
        // as two separate PendingIntents.
        PendingIntent pPlay = PendingIntent.getService(this, 0, new Intent(this, MyForeGroundService.class).setAction("com.ixletro.foregroundservice.action.play"), PendingIntent.FLAG_MUTABLE);
        PendingIntent pStop = PendingIntent.getService(this, 0, new Intent(this, MyForeGroundService.class).setAction("com.ixletro.foregroundservice.action.stop"), PendingIntent.FLAG_MUTABLE);
        // The logo is decoded on every call and scaled to 128×128 for the large icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_notification_id").setContentTitle(getString(R.string.app_name)).setSmallIcon(R.drawable.trackicon).setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false)).setContentIntent(pContent).setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH);
        if (isPlaying) {
            // One pPlay intent serves both labels, because onStartCommand toggles based on the
            // playing flag.
            builder.setContentText("Playing").addAction(R.drawable.status_bar_pause_icon, "Pause", pPlay);
        } else {
            builder.setContentText("Paused").addAction(R.drawable.status_bar_play_icon, "Play", pPlay);
        }
        builder.addAction(R.drawable.status_bar_stop_icon, "Stop", pStop);
        // Reusing id 101 makes each call replace the same notification rather than add a new one.
        startForeground(101, builder.build());
    }

    /** Stop foreground service */
    private void stopForegroundService() {
        Logger.log("FOREGROUND_SERVICE", "Stop foreground service.");
        // This only leaves the foreground state and removes the notification. The service itself
        // keeps running while it is bound or started.
        stopForeground(true);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setLooping(boolean isLooping) {
        this.looping = isLooping;
        if (audioPlayer != null)
            audioPlayer.setLooping(isLooping);
        // Turning looping off also pauses the current track.
        if(isLooping == false)
            pausePlayback();
    }
    /** Prepare to play a new track */
    public void prepare(ServiceCallback cb, boolean isLooping) {
        this.callback       = cb;
        // The old player is released and dropped here so that startPlayback always builds a new one.
        if (audioPlayer != null) audioPlayer.release();
        this.audioPlayer    = null;
        this.looping        = isLooping;
        startPlayback();
    }

    public void switchTrack(int newPosition, String newPath) {
        this.position      = newPosition;
        this.audioPath = newPath;


        // Releasing first nulls audioPlayer, so the following startPlayback builds a player for
        // newPath.
        releasePlayer();
        startPlayback();


        // auto‐start the new track
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.start();
        }
    }

    /** Schedule a tick after 100 ms */
    public void scheduleTick() {
        // tickTask may be posted repeatedly, and resetProgress removes every pending copy.
        handler.postDelayed(tickTask, 100);
    }

    /** Reset UI progress */
    public void resetProgress() {
        handler.removeCallbacks(tickTask);
        // The UI is told that progress has stopped even though the player may still exist until
        // the listener in startPlayback releases it.
        if (callback != null) callback.onStopped();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Only the live player is changed. The stored "app_volume" is not updated, so the next
     * startPlayback applies the stored level again.
     */
    public void setVolume(float left, float right) {
        if(audioPlayer != null)
            audioPlayer.setVolume(left, right);
    }
}
