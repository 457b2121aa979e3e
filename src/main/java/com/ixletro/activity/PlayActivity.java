/*
 * Drives a playback screen that turns the audio assets into tracks, steps through them with
 * wrap-around, and hands play, track switch, volume and looping requests to a bound foreground
 * service. onCreate finds the views, builds the track list, then both starts and binds the
 * service. Until onServiceConnected sets service, every service call is skipped behind a null
 * check. A sleep timer counts down once per second on the main handler, and its total and start
 * time are kept in preferences so onResume can restart it. The service reports back through
 * onAction and onStopped, and its stop action ends the screen.
 */
package com.ixletro.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.DataBindingUtil;

import com.horsesounds.audiobunny.R;
import com.ixletro.service.MyForeGroundService;

import data.PlayConstants;
import model.SongItem;
import playback.PlaybackController;
import util.AdLoader;
import util.Logger;
import util.ViewInitializer;
import databinding.PlayActivityBinding;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PlayActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MyForeGroundService.ServiceCallback {
    /**
     * Static, so one controller is shared by every instance of this screen; initViews replaces it
     * each time the screen is created.
     */
    static PlaybackController playback;
    public enum MenuAction {
        NONE,
        PLAY,
        SET_AS,
        OPTION
    }
    public SharedPreferences adsPreferences;
    public SharedPreferences playLoopPreferences;
    /**
     * Names returned by the asset listing; stays null when the listing throws, and then no tracks
     * are built.
     */
    String[] audioFiles;
    /**
     * Filled once in initViews; its size is the bound that updateCurrentTrack wraps currentIndex
     * against.
     */
    ArrayList<SongItem> tracks = new ArrayList<>();
    FrameLayout adContainer;
    private Intent ringtoneIntent;
    private AppCompatSeekBar volumeSeekBar;
    private MyForeGroundService service;
    private RelativeLayout rootLayout;
    /**
     * Timer length in seconds, taken from the time picker as hours*3600 + minutes*60, or read back
     * from preferences on resume.
     */
    private int timerTotalSeconds;
    /**
     * Seconds counted toward the total; tickTimer adds one per tick and restoreTimer recomputes it
     * from the stored start time.
     */
    private int elapsedSeconds;
    private int currentIndex;
    private Handler handler;
    private String currentPath;
    private boolean resumed = false;
    /**
     * True while the countdown runs; the same flag is passed to the service as its looping
     * setting.
     */
    private boolean timerActive = false;
    private PlayActivityBinding binding;
    private ImageView leftButton;
    private ImageView rightButton;
    private NumberFormat timeFormat;
    Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // The tick re-posts itself every 1000 ms, so it keeps running until
            // removeCallbacks(timerTick) is called, or until the expiring tick has cancelled the
            // timer.
            tickTimer();
            if (timerActive)
                handler.postDelayed(timerTick, 1000);
        }
    };
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder serviceBinder) {
            MyForeGroundService.LocalBinder binder = (MyForeGroundService.LocalBinder) serviceBinder;
            service = binder.getService();
            // Hands the service this activity and the current timer state; if a track is already
            // playing, the controller is told its position so the list matches the service.
            service.prepare(PlayActivity.this, timerActive);
            if (service.isPlaying()) {
                int position = service.getPosition();
                playback.setPlayingPosition(position);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference sends later calls back to their null-checked paths.
            service = null;
            Log.e("PlayActivity",
                    "onServiceDisconnected  disconnected......................................................... ");
        }
    };

    private void previousTrack() {
        // Decrement first; updateCurrentTrack then turns -1 into the last index before the new
        // path goes to the service.
        currentIndex--;
        updateCurrentTrack();
        if (service != null) {
            service.switchTrack(currentIndex, currentPath);
        }
    }

    private void updateTrackView() {
        binding.toolbar.tvTitle.setText(Logger.toDisplayName(currentPath));
        // The background is picked by currentIndex, so PlayConstants.backgrounds needs an entry
        // for every track index.
        rootLayout.setBackgroundResource(PlayConstants.backgrounds[currentIndex]);
    }

    private void initViews() {
        playback = new PlaybackController(this, this);
        loadAudioFiles();
        if (audioFiles != null && audioFiles.length > 0) {
            // The loop count comes from PlayConstants.IMAGES, not the asset listing, so the folder
            // must hold at least that many files. tracks then has exactly IMAGES.length items.
            for (int i = 0; i < PlayConstants.IMAGES.length; i++) {
                SongItem item = new SongItem();
                item.setTitle(audioFiles[i]);
                item.setPath(getResources().getString(R.string.folder_name_inside_assets_for_audio_files) + "/" + audioFiles[i]);
                item.setImageRes(PlayConstants.IMAGES[i]);
                tracks.add(item);
            }
        }
        playback.setSongs(tracks);
        binding.toolbar.ivBack.setOnClickListener(this);
        binding.toolbar.ivOption.setOnClickListener(this);
        binding.ivPlayPause.setOnClickListener(this);
        binding.ivSetAs.setOnClickListener(this);
        binding.ivTimer.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        // A maximum of 10 lets onProgressChanged map progress to a volume of progress/10, from 0.0
        // to 1.0.
        volumeSeekBar.setMax(10);
        new ViewInitializer().initialize(findViewById(R.id.rl_parent), this);
        // Folds the index from the intent into range and sets currentPath before
        // startPlaybackService sends it.
        updateCurrentTrack();
    }

    private void updatePlayIcon() {
        // Shows pause only when a bound service reports it is playing; with no service the play
        // icon always shows.
        if (service != null && service.isPlaying()) {
            binding.ivPlayPause.setImageResource(R.mipmap.ic_pause_main);
        } else {
            binding.ivPlayPause.setImageResource(R.mipmap.ic_play_main);
        }
    }

    private void tickTimer() {
        // Runs once per second. Example: with a total of 90, the 30th tick leaves timeLeft 60 and
        // the text reads 00:01:00.
        elapsedSeconds++;
        int timeLeft = timerTotalSeconds - elapsedSeconds;
        // Cancelling here sets timerActive to false, so the runnable does not post another tick
        // after this one.
        if (timeLeft <= 0) // expired
            cancelTimer();

        int second = timeLeft % 60;
        int minute = (timeLeft / 60) % 60;
        // Hours are not wrapped, while minutes and seconds stay in 0..59.
        int hour = (timeLeft / 60) / 60;

        binding.tvTimer.setText(timeFormat.format(hour) + ":" +
                timeFormat.format(minute) + ":" +
                timeFormat.format(second));
    }

    private void openOptions() {
        startOptionsPage();
    }

    private void cancelTimer() {
        // Turns looping off in the service and clears both stored values, so the next restoreTimer
        // reads a zero total and returns.
        timerActive = false;
        binding.ivTimer.setImageResource(R.mipmap.ic_timer);
        handler.removeCallbacks(timerTick);
        binding.tvTimer.setVisibility(View.GONE);
        if (service != null) {
            service.setLooping(timerActive);
        }
        playLoopPreferences.edit().putLong("selectionTime", 0).apply();
        playLoopPreferences.edit().putInt("selectedTime", 0).apply();
    }

    private void releaseConnection() {
        try {
            if (serviceConnection != null) {
                // unbindService throws when the connection is not bound, which can happen because
                // both stopAndFinish and onDestroy call this; the catch logs it.
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void bindToService() {
        Intent serviceIntent = new Intent(this, MyForeGroundService.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void updateCurrentTrack() {
        // Next and previous move by one, so the index is folded only at size and below zero.
        // Example: with 5 tracks, 5 becomes 0 and -1 becomes 4.
        if (currentIndex == tracks.size()) {
            currentIndex = 0;
        } else if (currentIndex < 0) {
            currentIndex = tracks.size() - 1;
        }
        currentPath = tracks.get(currentIndex).getPath();
        updateTrackView();
    }

    private void restoreTimer() {
        long currentTime = Logger.now();
        long selectionTime = playLoopPreferences.getLong("selectionTime", 0);
        long timeElapsed = currentTime - selectionTime;
        // The difference of the two Logger.now() values is cast straight into the seconds counter.
        elapsedSeconds = (int) timeElapsed;
        timerTotalSeconds = playLoopPreferences.getInt("selectedTime", 0);
        // A zero total means no timer was set, or it was cancelled.
        if (timerTotalSeconds == 0)
            return;

        // The timer restarts only while time remains; an expired one is left stopped.
        if (timerTotalSeconds - elapsedSeconds > 0)
            startTimer();
    }

    private void findViews() {
        volumeSeekBar = findViewById(R.id.sb_vol_progress);
        rootLayout = findViewById(R.id.rl_parent);
        adContainer = findViewById(R.id.llbottom_for_ads);
        leftButton = findViewById(R.id.leftButton);
        rightButton = findViewById(R.id.rightButton);
        // The two-digit pattern pads each clock field, so 5 prints as 05.
        timeFormat = new DecimalFormat("00");
        // Created on the main thread during onCreate, so timer ticks and their view updates run on
        // the UI thread.
        handler = new Handler();
        binding.tvTimer.setVisibility(View.GONE);
    }

    private void stopAndFinish() {
        // commit writes synchronously, so the flag is stored before the screen finishes.
        adsPreferences.edit().putBoolean("isAddFinish", true).commit();
        handler.removeCallbacks(timerTick);
        if (service != null) {
            // The player is released before the connection is dropped and the screen finishes.
            service.releasePlayer();
        }
        releaseConnection();
        finish();
    }

    private void startOptionsPage() {
        Intent intent = new Intent(this, OptionsPage.class);
        startActivity(intent);
    }

    private void openRingtoneOption() {
        ringtoneIntent = new Intent(this, RingtoneOptionActivity.class);
        // The ringtone screen gets the current track's file name and index.
        ringtoneIntent.putExtra("file", tracks.get(currentIndex).getTitle());
        ringtoneIntent.putExtra("position", currentIndex);
        startActivity(ringtoneIntent);
    }

    private void nextTrack() {
        currentIndex++;
        updateCurrentTrack();
        if (service != null) {
            service.switchTrack(currentIndex, currentPath);
        }
    }

    private void toggleTimer() {
        // if timer is running cancel it
        if (timerActive) {
            cancelTimer();
        } else { // show dailog
            showTimePicker();
        }
    }

    private void startTimer() {
        // start timer, in place of a tick chain that a resume finds still running
        timerActive = true;
        handler.removeCallbacks(timerTick);
        // post runs the first tick at once, so it counts a second straight away. Example: from the
        // picker elapsed goes 0 to 1 and the text shows the total minus one second.
        handler.post(timerTick);

        // update icon
        binding.ivTimer.setImageResource(R.mipmap.ic_timer_off);
        // show timer text
        binding.tvTimer.setVisibility(View.VISIBLE);
        if (service != null)
            service.setLooping(timerActive);
    }

    private void showTimePicker() {
        // show time picker
        TimePickerDialog dialog = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Example: picking 1:30 gives 5400 seconds. Picking 0:00 gives 0, and the first
                // tick then cancels the timer.
                timerTotalSeconds = hourOfDay * 3600 + minute * 60;
                long currentTime = Logger.now();
                playLoopPreferences.edit().putInt("selectedTime", timerTotalSeconds).apply();
                // The start time is stored with the total, so a later onResume can work out how
                // much has elapsed.
                playLoopPreferences.edit().putLong("selectionTime", currentTime).apply();
                elapsedSeconds = 0;
                startTimer();
            }
        }, 0, 0, true);
        dialog.setTitle("Set Timer");
        // The dialog is its own click listener, so the Start button still reaches onTimeSet.
        dialog.setButton(TimePickerDialog.BUTTON_POSITIVE, "Start", dialog);
        dialog.show();
    }

    public void setAsRingtone() {
        openRingtoneOption();
    }

    @Override
    public void onStopped() {
        // -1 tells the controller that no item is playing.
        playback.setPlayingPosition(-1);
    }

    // Reacts to actions broadcast by the foreground service
    @Override
    public void onAction(String action) {
        try {
            // Play only refreshes the icon. Complete also drops the pending tick but leaves
            // timerActive as it was.
            switch (action) {
                case "com.ixletro.foregroundservice.action.play":
                    updatePlayIcon();
                    break;
                case "com.ixletro.foregroundservice.action.complete":
                    updatePlayIcon();
                    handler.removeCallbacks(timerTick);
                    break;
                case "com.ixletro.foregroundservice.action.stop":
                    // A stop from the service tears down the screen the same way the back button
                    // does.
                    stopAndFinish();
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException thrown while handling an action is logged, not propagated.
            Logger.logException(e);
        }
    }

    public void loadAudioFiles() {

        AssetManager assetManager = getAssets();

        try {
            // The listing order decides the track order and which image and background pair with
            // each file.
            audioFiles = assetManager.list(getResources().getString(R.string.folder_name_inside_assets_for_audio_files));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        stopAndFinish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                stopAndFinish();
                break;
            case R.id.iv_set_as:
                setAsRingtone();
                break;
            case R.id.iv_timer:
                toggleTimer();
                break;
            case R.id.iv_option:
                // The button stays disabled for 1200 ms, so a quick second tap cannot open the
                // options page twice.
                binding.toolbar.ivOption.setEnabled(false);
                openOptions();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        binding.toolbar.ivOption.setEnabled(true);
                    }
                }, 1200);
                break;
            case R.id.iv_play_pause:
                if (service != null)
                    service.updateTrack(currentIndex, currentPath);
                updatePlayIcon();
                break;
            case R.id.rightButton:
                nextTrack();
                break;
            case R.id.leftButton:
                previousTrack();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_play);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_play);
        adsPreferences = getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);
        playLoopPreferences = getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE);
        // The starting index comes from the intent, defaulting to 0. The path read here is
        // replaced in initViews by the track at that index.
        currentIndex = getIntent().getIntExtra("position", 0);
        currentPath = getIntent().getStringExtra("path");
        // The order matters: findViews sets the handler and views that initViews uses, and
        // initViews sets currentPath before the service start sends it.
        findViews();
        initViews();
        startPlaybackService();
        bindToService();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running timer's tick stops here; the next screen's onResume restores the timer.
        handler.removeCallbacks(timerTick);
        releaseConnection();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            if (service != null) {
                // Both channels get the same level; for example, progress 4 gives 0.4.
                service.setVolume((float) seekBar.getProgress() / 10, (float) seekBar.getProgress() / 10);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reload banner
        AdLoader.with(this, adContainer).loadBanner();
        // Restores the saved volume, defaulting to 4. When the value changes, onProgressChanged
        // forwards it to a bound service.
        volumeSeekBar.setProgress(playLoopPreferences.getInt("app_volume", 4));
        updatePlayIcon();
        // Runs on every resume; startTimer removes any pending tick first, so repeated resumes do
        // not stack tick chains.
        restoreTimer();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved only when the user lets go of the bar, not on every change.
        playLoopPreferences.edit().putInt("app_volume", seekBar.getProgress()).commit();
        if (service != null)
            service.onSeekChanged(seekBar);
    }

    public void startPlaybackService() {
        Intent intent = new Intent(PlayActivity.this, MyForeGroundService.class);
        // This action asks the service to start in the foreground with the current path and index.
        intent.setAction("com.ixletro.foregroundservice.action.startforeground");
        intent.putExtra("path", currentPath);
        intent.putExtra("position", currentIndex);
        startService(intent);
    }
}
