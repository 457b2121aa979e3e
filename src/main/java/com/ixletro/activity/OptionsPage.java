/*
 * Settings screen with a loop checkbox, a 0–10 volume bar, rate and share rows, and a privacy
 * link. Loop and volume are stored in the same "prefrences_for_play_loop" preferences MainActivity
 * opens. Volume changes also go to MyForeGroundService, bound in onResume and unbound in onPause,
 * so the service is null until the binding connects. Back presses are counted in
 * "back_from_option", and an interstitial is shown on the second press when one is loaded, pausing
 * playback until it closes.
 */
package com.ixletro.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.horsesounds.audiobunny.R;
import com.ixletro.service.MyForeGroundService;

import util.AdLoader;
import util.Logger;

public class OptionsPage extends Activity implements SeekBar.OnSeekBarChangeListener {
    private final String tag = "OptionsPage";
    /**
     * Same binding pattern as MainActivity: the cast works only for an in-process LocalBinder.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyForeGroundService.LocalBinder binder = (MyForeGroundService.LocalBinder) service;
            OptionsPage.this.service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("OptionsPage", "onServiceDisconnected  disconnected......................................................... ");

            OptionsPage.this.service = null;
        }
    };
    CheckBox loopCheckBox;
    SeekBar volumeBar;
    AdView bannerAd;
    FrameLayout adContainer;
    private RelativeLayout rateAppLayout, shareAppLayout;
    private TextView privacyText;
    private InterstitialAd interstitialAd;
    private SharedPreferences playPrefs, adsPrefs;
    private MyForeGroundService service;

    private void resumeServiceAfterAd() {
        // Restarts playback only when the ad paused it.
        if (service != null && adShown) {
            service.resumePlayback();

        }
    }

    private boolean adShown = false;
    FullScreenContentCallback adCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.e("OptionsPage", "The ad was dismissed.");
            interstitialAd = null;
            resumeServiceAfterAd();

        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            interstitialAd = null;
            Logger.e("OptionsPage", "The ad failed to show.");
            resumeServiceAfterAd();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // A shown interstitial can't be shown again, so the reference is dropped.
            interstitialAd = null;

            if (service != null && service.isPlaying()) {
                service.pausePlayback();
                adShown = true;
            }
        }
    };

    private void bindPlayService() {
        bindService(new Intent(this, MyForeGroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showBackAd() {
        SharedPreferences.Editor prefEditor;
        // Defaults to 1. The first back press stores 2; the next press with a loaded ad shows it
        // and resets to 1. Without a loaded ad the count goes on to 3, 4 and so on, and the next
        // press with a loaded ad shows it.
        int count = adsPrefs.getInt("back_from_option", 1);
        boolean must = count >= 2;
        if (must && interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(adCallback);
            interstitialAd.show(OptionsPage.this);
            prefEditor = adsPrefs.edit().putInt("back_from_option", 1);
        } else {
            prefEditor = adsPrefs.edit().putInt("back_from_option", count + 1);
        }
        // commit writes synchronously, before the activity finishes.
        prefEditor.commit();
    }

    private void loadInterstitialAd() {
        // Ids of 10 characters or fewer skip loading, so showBackAd never finds an ad.
        if (getString(R.string.admob_interstitial_on_option).length() > 10) {
            if (interstitialAd == null) {
                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(this, getString(R.string.admob_interstitial_on_option), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                Logger.e(tag, "onAdLoaded");
                                OptionsPage.this.interstitialAd = interstitialAd;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Logger.e(tag, loadAdError.getMessage());
                                OptionsPage.this.interstitialAd = null;
                            }
                        });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The finish is requested first; the ad, if due, is then shown with this activity as host.
        super.onBackPressed();
        showBackAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.option_page_layot);
        playPrefs = getSharedPreferences("prefrences_for_play_loop", MODE_PRIVATE);
        adsPrefs = getSharedPreferences("prefrences_for_ads", MODE_PRIVATE);
        loopCheckBox = findViewById(R.id.checkBox_play_loop);
        volumeBar = findViewById(R.id.seekBar_volume_up_down);
        loopCheckBox
                .setChecked(playPrefs.getBoolean("play_in_loop", getResources().getBoolean(R.bool.IsInLoopMode)));
        rateAppLayout = findViewById(R.id.relativeLayout_rate_app);
        shareAppLayout = findViewById(R.id.relativeLayout_share_app);
        adContainer = findViewById(R.id.llbottom_for_ads);
        privacyText = findViewById(R.id.tv_privacy);
        privacyText.setClickable(true);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        String text = getString(R.string.privacy_url);
        // The privacy string is parsed as HTML, and LinkMovementMethod makes its link open on tap.
        privacyText.setText(Html.fromHtml(text));
        // A max of 10 maps progress to volume 0.0–1.0 through /10f; the default of 4 gives 0.4.
        volumeBar.setMax(10);
        volumeBar.setOnSeekBarChangeListener(this);
        // The listener is already attached, so a changed value fires onProgressChanged, which
        // writes the same value back; the service is still null here because binding starts in
        // onResume.
        volumeBar.setProgress(playPrefs.getInt("app_volume", 4));
        loopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = playPrefs.edit();
                    // commit stores the choice at once for the next read of "play_in_loop".
                    editor.putBoolean("play_in_loop", true).commit();
                } else {
                    editor = playPrefs.edit();
                    editor.putBoolean("play_in_loop", false).commit();
                }
            }
        });
        rateAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme opens the store app on this package's page; with no app to
                // handle it, startActivity throws and the exception is logged.
                String url = "market://details?id=";
                url = url + getPackageName();
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse(url));
                try {
                    OptionsPage.this.startActivity(rateIntent);
                } catch (ActivityNotFoundException e) {
                    // No store app is installed to open the link.
                    Logger.logException(e);
                }
            }
        });
        shareAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = getResources().getString(R.string.app_name);
                // The subject and body embed the app name from resources and this package's id.
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out The " + shareBody + " for Android");
                shareBody = "Hi, I am using the " + shareBody
                        + " Why don't you check it out on your Android phone? \n http://market.android.com/details?id="
                        + getPackageName();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // The chooser lets the user pick the sharing app instead of a stored default.
                startActivity(Intent.createChooser(sharingIntent, "How do you want to share?"));
            }
        });

        AdLoader.with(this, adContainer).loadBanner();

        loadInterstitialAd();
    }

    @Override
    protected void onDestroy() {

        if (bannerAd != null) {
            bannerAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume binds again.
        unbindService(serviceConnection);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SharedPreferences.Editor editor = playPrefs.edit();
        // Saves on every step of a drag, including programmatic changes.
        editor.putInt("app_volume", seekBar.getProgress()).commit();
        try {
            if (service != null) {
                // Both channels get the same level: progress 7 sets 0.7f left and right. A null
                // service skips this, and the saved value remains.
                service.setVolume(seekBar.getProgress() / 10f, seekBar.getProgress() / 10f);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindPlayService();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences.Editor editor = playPrefs.edit();
        // Saves the final position again when the thumb is released.
        editor.putInt("app_volume", seekBar.getProgress()).commit();
        try {
            if (service != null) {
                service.setVolume(seekBar.getProgress() / 10f, seekBar.getProgress() / 10f);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
