/*
 * Initializes the mobile ads SDK, resets the ad-frequency counters that other screens read, and
 * starts loading an interstitial. A worker thread animates the progress bar while a main-thread
 * timeout of the same length replaces it with a Continue button. Tapping Continue shows the
 * interstitial if one loaded. The main screen opens either directly or after the ad is dismissed
 * or fails to show.
 */
package com.ixletro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.horsesounds.audiobunny.R;
import com.ixletro.MainActivity;

import util.ViewInitializer;
import util.Logger;

public class SplashWelcomeScreen extends Activity {

    private InterstitialAd interstitialAd;

    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private Button continueButton;
    private boolean isWaitingForAd = true;
    int progress = 0;
    Handler progressHandler = new Handler();
    /**
     * Kept in a field so onDestroy can remove this exact instance from the handler.
     */
    private Runnable timeoutRunnable = () -> onDelayElapsed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MobileAds.initialize(SplashWelcomeScreen.this);
        try {
            setContentView(R.layout.splash_welcome);
            new ViewInitializer().initialize(findViewById(R.id.rl_parent), this);
            loadInterstitialAd();
            SharedPreferences sharedPreferences = getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("isAddFinish", false).commit();
            sharedPreferences.edit().putBoolean("goingInToApp", true).commit();
            sharedPreferences.edit().putInt("no_of_clicked", 1).commit();
            // back_from_set_as starts at 1, so the ringtone option screen shows its ad on the
            // second back press at the earliest.
            sharedPreferences.edit().putInt("back_from_set_as", 1).commit();
            sharedPreferences.edit().putInt("back_from_option", 2).commit();
            // 2000 ms matches the progress animation: 50 steps of 2 at 40 ms each.
            handler.postDelayed(timeoutRunnable, 2000L);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void skipAdWait() {
        isWaitingForAd = false;
        showContinueButton();
    }

    private void onDelayElapsed() {
        // The Handler was created on the main thread, so this already runs there and runOnUiThread
        // executes the lambda immediately.
        runOnUiThread(() -> skipAdWait());
    }

    private void onContinueClicked(View view) {
        // One tap is enough: a second one would open the main screen again.
        view.setEnabled(false);
        showInterstitialAd();
    }

    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            Logger.log("SplashWelcomeScreen", "The ad was dismissed.");
            // Shows the spinner again while the main screen starts. The failure callback below
            // does the same, so a broken ad never leaves the user stuck.
            progressBar.setVisibility(View.VISIBLE);
            openMainActivity();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            Logger.log("SplashWelcomeScreen", "The ad failed to show.");
            progressBar.setVisibility(View.VISIBLE);
            openMainActivity();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            // Make sure to set your reference to null so you don't
            // show it a second time.
            interstitialAd = null;
            Logger.log("SplashWelcomeScreen", "The ad was shown.");
        }
    };

    private void updateProgress() {
        progressBar.setProgress(progress);
    }

    /**
     * Runs on the worker thread started in initViews and sleeps timeTaken ms per step. Views may
     * only change on the main thread, so each step posts the update through progressHandler.
     */
    private void runProgressAnimation(int timeTaken) {
        while (progress < 100) {
            progress += 2;
            progressHandler.post(() -> updateProgress());
            try {
                Thread.sleep(timeTaken);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadInterstitialAd() {
        // An ad-unit string shorter than 10 characters skips loading, so interstitialAd stays null
        // and Continue goes straight to the main screen.
        if (getString(R.string.admob_interstitial_ads_id).length() < 10) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.admob_interstitial_ads_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The interstitialAd reference will be null until
                        // an ad is loaded.
                        Logger.log("SplashWelcomeScreen", "onAdLoaded");
                        SplashWelcomeScreen.this.interstitialAd = interstitialAd;
                        if (isWaitingForAd) {
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Logger.log("SplashWelcomeScreen", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });

    }

    /**
     * With an ad loaded, the main screen opens from the ad callbacks. Without one, it opens at
     * once.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            interstitialAd.show(this);
            progressBar.setVisibility(View.GONE);
        } else {
            isWaitingForAd = false;
            openMainActivity();
        }
    }

    private void showContinueButton() {
        progressBar.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setOnClickListener(view -> onContinueClicked(view));
    }

    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        continueButton = findViewById(R.id.button_continue);
        progressBar.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);

        new Thread(() -> runProgressAnimation(40)).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a timeout that is still pending, so it cannot touch views after the activity is
        // destroyed.
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * finish removes the splash from the back stack, so Back on the main screen does not return
     * here.
     */
    public void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
