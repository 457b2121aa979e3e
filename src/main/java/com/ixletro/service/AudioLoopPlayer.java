package com.ixletro.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.horsesounds.audiobunny.R;

import util.Logger;

import java.io.IOException;

/**
 * Plays audio in a seamless loop by alternating between two MediaPlayer instances.
 */
public class AudioLoopPlayer {

    // Callback for when playback finishes without looping
    public interface PlaybackListener {
        void onComplete();
    }

    private static final String TAG = "AudioLoopPlayer";
    private Context context = null;
    private String path = null;

    private SharedPreferences prefs;

    private MediaPlayer currentPlayer = null;
    private MediaPlayer nextPlayer = null;
    private float leftVolume, rightVolume;
    private boolean looping = false;
    private PlaybackListener listener;

    private AssetFileDescriptor assetFd;

    private static Handler handler;
    /**
     * The handler is static and is replaced on every create. The no-argument Handler binds to the
     * calling thread's Looper, so create must run on a thread that has one.
     */
    public static AudioLoopPlayer create(Context context, String path) {
        handler = new Handler();
        return new AudioLoopPlayer(context, path);
    }

    private AudioLoopPlayer(Context context, String path) {
        this.context  = context;
        this.path     = path;
        prefs = this.context.getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE);
        try
        {
            // Initialize first player
            assetFd = this.context.getAssets().openFd(path);
            this.currentPlayer = new MediaPlayer();
            // The offset and length select this asset within the file that the descriptor points
            // into.
            currentPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
            assetFd.close();
            currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                /** Start first player once prepared */
                @Override
                public void onPrepared(MediaPlayer mp)
                {

                    // Volume is applied here because setVolume may be called before preparation
                    // finishes. Until then both fields are 0.
                    currentPlayer.setVolume(leftVolume, rightVolume);
                    currentPlayer.start();
                }
            });
            // prepareAsync returns at once, and playback starts in onPrepared.
            currentPlayer.prepareAsync();
            // Preload next player
            preloadNext();


        }
        catch(IOException e)
        {
            e.printStackTrace();
            return;
        }
    }


    /** Preloads the next MediaPlayer and sets up seamless transition */
    private void preloadNext() {
        // The second player is built 500 ms after this call, not immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextPlayer = new MediaPlayer();
                try {
                    assetFd = context.getAssets().openFd(path);
                    nextPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                    assetFd.close();

                    nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                nextPlayer.seekTo(0);
                                nextPlayer.setVolume(leftVolume, rightVolume);

                                // Chaining lets the next player take over as soon as the current
                                // one ends. The completion listener is attached only once the next
                                // player is prepared.
                                currentPlayer.setNextMediaPlayer(nextPlayer);
                                currentPlayer.setOnCompletionListener(completionListener);
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    });
                    nextPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }}, 500); // 500 milliseconds delay
    }

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            // Looping applies if either the player flag or the "play_in_loop" preference is set.
            // The preference falls back to the IsInLoopMode resource.
            boolean continueLoop = looping || prefs.getBoolean("play_in_loop", context.getResources().getBoolean(R.bool.IsInLoopMode));
            if (continueLoop) {
                // Switch to next player and preload a new one
                currentPlayer = nextPlayer;
                preloadNext();
                player.release();
            } else {
                // When not looping, stop and notify listener
                nextPlayer.stop();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    };

    /** Check if currently playing */
    public boolean isPlaying() {
        try {
            // MediaPlayer.isPlaying throws IllegalStateException on a released player. In that
            // case this method reports false.
            return currentPlayer != null && currentPlayer.isPlaying();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return false;
    }

    /** Pause playback without releasing resources */
    public void pausePlayer() {
        if (currentPlayer != null && currentPlayer.isPlaying()) {
            Log.d(TAG, "pause()");
            currentPlayer.pause();
        } else {
            Log.d(TAG, "pause() | currentPlayer is NULL or not playing");
        }
    }

    /** Release both players */
    public void release() {
        Log.d(TAG, "release()");
        // A preload still waiting would build a player after this release.
        handler.removeCallbacksAndMessages(null);
        // The fields are not nulled here, so this object must not be reused after release.
        if (currentPlayer != null) currentPlayer.release();
        if (nextPlayer != null) nextPlayer.release();
    }

    /** Set a listener to be notified when playback completes (only when not looping) */
    public void setListener(PlaybackListener l) {
        this.listener = l;
    }

    /** Set looping mode, overriding preset loop settings in prefs if needed */
    public void setLooping(boolean loop) {
        this.looping = loop;
    }

    /** Set volume on both left and right channels */
    public void setVolume(float left, float right) {
        // The stored values are applied to players prepared later.
        this.leftVolume = left;
        this.rightVolume = right;
        if (currentPlayer != null) {
            currentPlayer.setVolume(left, right);
        } else {
            Log.d(TAG, "setVolume()");
        }
    }

    /** Start or resume playback */
    public void start() {
        if (currentPlayer != null) {
            Log.d(TAG, "start()");
            currentPlayer.start();
        } else {
            Log.d(TAG, "start() | currentPlayer is NULL");
        }
    }




    /** Stop playback immediately */
    public void stop() {
        if (currentPlayer != null && currentPlayer.isPlaying()) {
            Log.d(TAG, "stop()");
            currentPlayer.stop();
        } else {
            Log.d(TAG, "stop() | currentPlayer is NULL or not playing");
        }
    }
}
