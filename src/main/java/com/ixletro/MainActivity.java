/*
 * Lists the audio files found in an assets folder, pairs each with an image from
 * PlayConstants.IMAGES, and hands the list to a PlaybackController adapter. startPlayback then
 * opens PlayActivity with a song's position and path. The activity starts MyForeGroundService and
 * binds to it in onResume, unbinding in onStop, so the service field can be null and its uses
 * check for that. On returning from a play screen it counts visits in the "prefrences_for_ads"
 * preferences and sometimes shows an interstitial ad, pausing playback while the ad is on screen.
 * Back releases the player and ends the process.
 */
package com.ixletro;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.horsesounds.audiobunny.R;
import com.ixletro.activity.OptionsPage;
import com.ixletro.activity.PlayActivity;
import com.ixletro.service.MyForeGroundService;

import data.PlayConstants;
import model.SongItem;
import playback.PlaybackController;
import util.AdLoader;
import util.Logger;
import util.ViewInitializer;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        MyForeGroundService.ServiceCallback {
    /**
     * Static, so it is reachable without an instance of this activity; it is replaced by a new
     * controller each time setupSongList runs.
     */
    static PlaybackController adapter;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds for an in-process binding to MyForeGroundService, whose
            // binder is a LocalBinder.
            MyForeGroundService.LocalBinder binder = (MyForeGroundService.LocalBinder) service;
            MainActivity.this.service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainActivity.this.service = null;
            Log.e("MainActivity", "onServiceDisconnected  disconnected......................................................... ");
        }
    };
    String[] assetFileNames;
    FrameLayout adContainer;
    ArrayList<SongItem> songs = new ArrayList<>();
    ImageView optionsButton;
    public SharedPreferences playPrefs, adsPrefs;
    private RecyclerView songList;
    private InterstitialAd interstitialAd;
    private MyForeGroundService service;
    /**
     * Set only when an ad paused playback that was running, so resumeAfterAd restarts only what
     * the ad stopped.
     */
    private boolean adShown = false;
    private Intent playIntent;

    /**
     * Called on both dismiss and failure. It clears the flag and preloads the next ad, because
     * onAdShowedFullScreenContent has already dropped the shown one.
     */
    private void resumeAfterAd() {
        if (service != null && adShown) {
            service.resumePlayback();
        }
        adShown = false;
        loadInterstitialAd();
    }

    FullScreenContentCallback adCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.e("MainActivity", "The ad was dismissed.");
            resumeAfterAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            Logger.e("MainActivity", "The ad failed to show.");
            resumeAfterAd();

        }

        @Override
        public void onAdShowedFullScreenContent() {
            // An interstitial object can be shown only once; clearing it lets loadInterstitialAd
            // fetch a fresh one.
            interstitialAd = null;
            Logger.e("MainActivity", "The ad was shown.");
            if (service != null && service.isPlaying()) {
                service.pausePlayback();
                adShown = true;
            }
        }
    };

    /**
     * startPlayback sets PLAY and openOptionsPage sets OPTION; onResume counts toward an ad only
     * for PLAY. Nothing here sets it back to NONE, so every resume after a play screen counts
     * until the options page is opened.
     */
    private PlayActivity.MenuAction playState = PlayActivity.MenuAction.NONE;

    private void bindPlayService() {
        bindService(new Intent(this, MyForeGroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void playFromIntent() {
        // -1 means the intent carried no position. Any other value indexes songs, so setupSongList
        // must have run first, as onCreate does.
        int pos = getIntent().getIntExtra("position", -1);
        if (pos != -1) {
            startPlayback(pos, songs.get(pos).getPath());
        }
    }

    /**
     * Step 0 asks for storage. Its result, request code 100, triggers step 1 for contacts whether
     * or not it was granted; storage already granted goes to step 1 at once. Below API 23
     * permissions come with the install, so nothing is requested.
     */
    private void requestPermission(int step) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (step) {

                case 0: {
                    int hasStoragePermission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);
                    } else {
                        requestPermission(1);
                    }
                    break;
                }
                case 1: {
                    int hasWriteContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
                    if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS},
                                101);
                    }
                    break;
                }

            }
        }
    }

    // Shows the interstitial once the click counter reaches nine, otherwise counts up and preloads one.
    private void maybeShowAd() {
        // The counter defaults to 1 and rises by one on each call that doesn't show. The first
        // eight calls take it from 1 to 9, and the next call shows the ad if one is loaded. If
        // none is loaded, the counter keeps climbing past 9, and the first later call with a
        // loaded ad shows it.
        boolean due = adsPrefs.getInt("no_of_clicked", 1) >= 9;
        if (due && interstitialAd != null) {

            interstitialAd.setFullScreenContentCallback(adCallback);
            interstitialAd.show(MainActivity.this);
            // commit writes synchronously, so the reset is stored before the ad's callbacks run.
            adsPrefs.edit().putInt("no_of_clicked", 1).commit();

        } else {
            adsPrefs.edit().putInt("no_of_clicked", adsPrefs.getInt("no_of_clicked", 1) + 1).commit();
            loadInterstitialAd();
        }
    }

    private void initViews() {
        songList = findViewById(R.id.listView_songs);
        optionsButton = findViewById(R.id.imageView_options);
        adContainer = findViewById(R.id.llbottom_for_ads);
        // Starting the service, not only binding, keeps it running after onStop unbinds.
        startService(new Intent(this, MyForeGroundService.class));
    }

    private void exitApp() {
        // Committed synchronously so the flag is stored before the process is killed below.
        adsPrefs.edit().putBoolean("isAddFinish", true).commit();
        // After 100 ms the activity finishes and System.exit ends the whole process, including the
        // started service's process.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 100);
    }

    private void openOptions() {
        startActivity(new Intent(this, OptionsPage.class));
    }

    private void startPlayActivity() {
        startActivity(playIntent);
    }

    private void loadInterstitialAd() {
        // Ad unit ids shorter than 10 characters skip loading entirely, so no interstitial is ever
        // held.
        if (getString(R.string.admob_interstitial_other).length() >= 10) {
            // Loading only when none is held keeps an already loaded ad from being replaced.
            if (interstitialAd == null) {
                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(this, getString(R.string.admob_interstitial_other), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                Logger.e("MainActivity", "onAdLoaded");
                                MainActivity.this.interstitialAd = interstitialAd;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Logger.e("MainActivity", loadAdError.getMessage());
                                MainActivity.this.interstitialAd = null;
                            }
                        });
            }
        }
    }


    private void setupSongList() {
        adapter = new PlaybackController(this, this);
        SongItem musicItem;
        loadAssetFileNames();
        // If listing the folder threw, assetFileNames stays null and the adapter gets an empty
        // list.
        if (assetFileNames != null && assetFileNames.length > 0) {

            // The loop count comes from PlayConstants.IMAGES, not from the asset count; entry i
            // pairs the i-th name AssetManager.list returned with image i.
            for (int i = 0; i < PlayConstants.IMAGES.length; i++) {
                musicItem = new SongItem();
                musicItem.setTitle(assetFileNames[i]);
                // Path relative to the assets root: a folder "audio" and file "a.mp3" give
                // "audio/a.mp3".
                musicItem.setPath(getResources().getString(R.string.folder_name_inside_assets_for_audio_files) + "/"
                        + assetFileNames[i]);
                musicItem.setImageRes(PlayConstants.IMAGES[i]);
                songs.add(musicItem);
            }
        }

        adapter.setSongs(songs);
        songList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration verticalDecoration = new DividerItemDecoration(getApplicationContext(),
                DividerItemDecoration.VERTICAL);
        songList.setAdapter(adapter);
        optionsButton.setOnClickListener(this);
    }

    private void openOptionsPage() {
        playState = PlayActivity.MenuAction.OPTION;
        openOptions();
    }

    private void unbindPlayService() {
        // unbindService throws IllegalArgumentException when not bound, as when onBackPressed
        // unbinds and onStop unbinds again; the exception is logged instead.
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onStopped() {
        // Service callback when playback stops; redraws all rows so the playing state is
        // refreshed.
        adapter.notifyDataSetChanged();
    }

    public void loadAssetFileNames() {
        AssetManager assetManager;
        assetManager = getAssets();
        try {
            assetFileNames = assetManager.list(getResources().getString(R.string.folder_name_inside_assets_for_audio_files));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAction(String action) {
        switch (action) {

            case "com.ixletro.foregroundservice.action.play": {
                break;
            }

            case "com.ixletro.foregroundservice.action.stop": {
                // -1 marks no row as playing; the play action needs no list change.
                adapter.setPlayingPosition(-1);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called; exitApp's delayed task finishes the activity, so the player release
        // and unbind below run first.
        exitApp();
        if (service != null) {
            service.releasePlayer();
        }
        unbindPlayService();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageView_options) {
            // Disabled for 1200 ms so a double tap can't open two options pages.
            optionsButton.setEnabled(false);
            openOptionsPage();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    optionsButton.setEnabled(true);
                }
            }, 1200);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Views must exist before initViews looks them up, and setupSongList needs the list and
        // options button it finds; playFromIntent comes last because it reads songs.
        setContentView(R.layout.activity_main);
        adsPrefs = getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);
        playPrefs = getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE);
        initViews();
        loadInterstitialAd();
        setupSongList();
        new ViewInitializer().initialize(findViewById(R.id.rl_parent), this);
        requestPermission(0);
        playFromIntent();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 100: {
                // Storage result, granted or not, moves on to the contacts request.
                requestPermission(1);
            }
            break;

            case 101: {

            }
            break;

            case 102: {
                // The first result is read and the case falls through to default.
                int grantResult = grantResults[0];
            }
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the banner into adContainer on every resume.
        AdLoader.with(this, adContainer).loadBanner();

        // Bound again on each resume because onStop unbinds.
        bindPlayService();
        if (playState == PlayActivity.MenuAction.PLAY) {
            // Only after returning from a play screen; see playState.
            maybeShowAd();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindPlayService();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        if (service != null) {
            // Hands the seek bar to the service, which reads the new position from it.
            service.onSeekChanged(seek);
        }
    }

    /**
     * Keeps the intent in playIntent and sets PLAY so the next onResume counts toward an ad.
     */
    public void startPlayback(int pos, String path) {
        playIntent = new Intent(MainActivity.this, PlayActivity.class);
        playIntent.putExtra("position", pos);
        playIntent.putExtra("path", path);
        playState = PlayActivity.MenuAction.PLAY;
        startPlayActivity();
    }

}
