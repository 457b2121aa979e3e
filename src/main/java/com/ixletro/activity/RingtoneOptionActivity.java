/*
 * Shows one bundled audio file, chosen by the "file" and "position" extras, and lets the user make
 * it the default ringtone, notification or alarm sound, or a contact's ringtone. Each choice first
 * copies the asset to a per-type folder on external storage. The three system sounds are then
 * registered as a MediaStore row that RingtoneManager makes the default. The contact case writes
 * the copy's path into the picked contact's custom-ringtone column. When system-settings write
 * access is missing, the request is kept in fields and replayed from onActivityResult once access
 * is granted. While visible, the activity binds the playback service so an interstitial shown on
 * back press can pause playback and resume it afterwards.
 */
package com.ixletro.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.horsesounds.audiobunny.R;
import com.ixletro.service.MyForeGroundService;

import data.PlayConstants;
import util.AdLoader;
import util.Logger;
import util.ViewInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RingtoneOptionActivity extends AppCompatActivity implements MyForeGroundService.ServiceCallback {

    private ImageView backButton;
    private ImageView optionImageView;
    private FrameLayout adContainer;
    private TextView songNameTextView;
    private RelativeLayout rootLayout;

    private String filePath;
    private int position;

    /**
     * Index order matters: the click handler passes items[0], items[1] and items[3] both as folder
     * name and as type, and copyAssetAndSet matches these exact strings.
     */
    final CharSequence[] items = {"Ringtone", "Notification", "Contact Ringtone", "Alarm", "More ringtones"};
    /**
     * These three fields are filled by setAsRingtone before the write-settings check, so
     * retrySetRingtone can repeat the same request after the user returns from system settings.
     */
    private String ringtoneType;
    private String aliasName;
    private String ringtonePath;
    private InterstitialAd mInterstitialAd;
    private MyForeGroundService mForegroundService;
    /**
     * Becomes true only when an ad appeared while the service was playing, so the dismiss and fail
     * handlers resume audio only in that case.
     */
    private boolean adShown = false;
    /**
     * Holds the service reference between the bind in onResume and the unbind in onStop; the ad
     * callbacks check it for null before touching playback.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mForegroundService = ((MyForeGroundService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mForegroundService = null;
            Log.e("RingtoneOptionActivity", "onServiceDisconnected  disconnected......................................................... ");
        }
    };
    /**
     * The text and the icon of each row share one case, so either view triggers the same action.
     * The contact row copies nothing here: it opens the picker, and the copy happens once
     * onActivityResult receives the picked contact.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_back:
                    closeScreen();
                    break;
                case R.id.iv_option:
                    openOptions();
                    break;
                case R.id.tv_set_ringtone:
                case R.id.iv_set_ringtone:
                    copyAssetAndSet(items[0].toString(), filePath);
                    break;
                case R.id.tv_set_notification:
                case R.id.iv_set_notification:
                    copyAssetAndSet(items[1].toString(), filePath);
                    break;
                case R.id.tv_set_contact:
                case R.id.iv_set_contact:
                    pickContact();
                    break;
                case R.id.tv_set_alarm:
                case R.id.iv_set_alarm:
                    copyAssetAndSet(items[3].toString(), filePath);
                    break;
            }
        }
    };
    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            Logger.log("RingtoneOptionActivity", "The ad was dismissed.");
            // Cleared so this ad is not shown twice; loadInterstitialAd requests a new one only
            // while the field is null, on the next onResume.
            mInterstitialAd = null;
            resumeService();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            mInterstitialAd = null;
            Logger.log("RingtoneOptionActivity", "The ad failed to show.");
            resumeService();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            // Make sure to set your reference to null so you don't
            // show it a second time.
            mInterstitialAd = null;
            // Pauses only running playback, and adShown records that, so dismissing the ad does
            // not start audio that was already stopped.
            if (mForegroundService != null && mForegroundService.isPlaying()) {
                mForegroundService.pausePlayback();
                adShown = true;
            }
        }
    };
    private SharedPreferences adsSharedPrefs;

    @Override
    public void onStopped() {

    }

    /**
     * Called from both the dismiss and the failed-to-show paths. It needs a live binding and a
     * pause made by the ad.
     */
    private void resumeService() {
        if (mForegroundService != null && adShown) {
            mForegroundService.resumePlayback();
        }
    }

    @Override
    public void onAction(String action) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_option);

        filePath = getIntent().getStringExtra("file");
        position = getIntent().getIntExtra("position", 0);
        // This is the same preferences file the splash screen resets at launch, so the back-press
        // counter read by showAdOnReturn starts at 1 on each app start.
        adsSharedPrefs = getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);

        initViews();
        setClickListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        optionImageView = findViewById(R.id.iv_option);
        songNameTextView = findViewById(R.id.tv_file_name);
        rootLayout = findViewById(R.id.rl_parent);
        adContainer = findViewById(R.id.llbottom_for_ads);

        new ViewInitializer().initialize(findViewById(R.id.rl_parent), this);

        updateHeader();
    }

    private void loadInterstitialAd() {
        // An ad-unit string of 10 characters or fewer skips loading altogether. Otherwise a load
        // starts only when no ad is held, so repeated onResume calls do not replace a ready ad.
        if (getString(R.string.admob_interstitial_on_option).length() > 10) {
            if (mInterstitialAd == null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(this, getString(R.string.admob_interstitial_on_option), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                // The mInterstitialAd reference will be null until
                                // an ad is loaded.
                                Logger.log("RingtoneOptionActivity", "onAdLoaded");
                                mInterstitialAd = interstitialAd;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the error
                                Logger.log("RingtoneOptionActivity", loadAdError.getMessage());
                                mInterstitialAd = null;
                            }
                        });
            }
        }
    }

    private void closeScreen() {
        finish();
    }

    private void updateHeader() {
        songNameTextView.setText(Logger.toDisplayName(filePath));
        // position indexes PlayConstants.backgrounds directly, so it must be within that array; a
        // missing extra gives 0.
        rootLayout.setBackgroundResource(PlayConstants.backgrounds[position]);
    }

    private void setClickListeners() {
        backButton.setOnClickListener(clickListener);
        optionImageView.setOnClickListener(clickListener);
        findViewById(R.id.tv_set_ringtone).setOnClickListener(clickListener);
        findViewById(R.id.iv_set_ringtone).setOnClickListener(clickListener);
        findViewById(R.id.tv_set_notification).setOnClickListener(clickListener);
        findViewById(R.id.iv_set_notification).setOnClickListener(clickListener);
        findViewById(R.id.tv_set_contact).setOnClickListener(clickListener);
        findViewById(R.id.iv_set_contact).setOnClickListener(clickListener);
        findViewById(R.id.tv_set_alarm).setOnClickListener(clickListener);
        findViewById(R.id.iv_set_alarm).setOnClickListener(clickListener);
    }

    /**
     * showAdOnReturn runs after the activity has been told to finish, so the ad counter advances
     * on every back press.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeScreen();
        showAdOnReturn();
    }

    private void bindPlaybackService() {
        Intent serviceIntent = new Intent(this, MyForeGroundService.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not registered; the
     * catch logs it so onStop does not crash.
     */
    private void unbindPlaybackService() {
        try {
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Copies assets/<audio folder>/<filename> to <external storage>/<songs
     * folder>/<type>/<filename>, then passes the copy to setAsRingtone. For example, type "Alarm"
     * with a file a.mp3 produces .../Alarm/a.mp3, which becomes the alarm sound. Any type other
     * than Ringtone, Alarm or Notification returns after the copy.
     */
    public void copyAssetAndSet(String type, String filename) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_name_for_songs));
        try {
            // mkdirs creates missing levels and reports problems through its return value, not an
            // exception. A folder that cannot be made shows up when the output stream below is
            // opened.
            dir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dir = new File(dir.getPath() + "/" + type);
        try {
            dir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;

        File outFile = new File(dir, filename);
        // The asset path is relative to the assets root and reuses the file name from the intent
        // extra.
        try {
            in = assetManager.open(getResources().getString(R.string.folder_name_inside_assets_for_audio_files) + "/" + filename);
        } catch (Exception e) {
        }

        try {
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset takes writes of
            // 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int read;
            out = new FileOutputStream(outFile);
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();

        } catch (IOException e) {
            // A failed copy is reported, and nothing is set to a partial file.
            Toast.makeText(this, getString(R.string.action_not_complete), Toast.LENGTH_LONG).show();
            return;
        }
        // Maps the folder type to the type name setAsRingtone matches on; "Contact Ringtone" and
        // "More ringtones" end here.
        String setAs = "Ringtone";
        if (type.equals("Ringtone")) {
            setAs = "Ringtone";
        } else if (type.equals("Alarm")) {
            setAs = "Alarm";
        } else if (type.equals("Notification")) {
            setAs = "Notification";
        } else {
            return;
        }
        setAsRingtone(outFile.getAbsolutePath(), setAs, filename);

    }

    /**
     * Request code 100 returns through onActivityResult to setAsContactRingtone. It is separate
     * from permission request 100, which arrives in onRequestPermissionsResult.
     */
    public void pickContact() {
        //Start the Pick action
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickContactIntent, 100);
    }

    /**
     * Resolves the picked phone row to a contact lookup URI, copies the asset into a
     * contact_ringtone folder, and stores the copy's absolute path as that contact's custom
     * ringtone. Index 0 of the projection is read as the id and index 1 as the lookup key.
     */
    public void setAsContactRingtone(Uri contactUri, String fileName) {
        // Get the choosen contact
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY};
        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
        cursor.moveToFirst();
        // The parameter is reused for the lookup URI; an exception inside the try is swallowed and
        // leaves it null.
        contactUri = null;
        try {
            contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
            if (contactUri == null)
                return;
        } catch (Exception e) {
        } finally {
            // Runs on the early return as well, so the cursor is closed on every path through the
            // try.
            cursor.close();
        }

        File dir = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_name_for_songs));
        try {
            dir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dir = new File(dir.getPath() + "/" + "contact_ringtone");
        try {
            dir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;

        File outFile = new File(dir, fileName);
        try {
            in = assetManager.open(getResources().getString(R.string.folder_name_inside_assets_for_audio_files) + "/" + fileName);
        } catch (Exception e) {
        }

        try {
            byte[] buffer = new byte[1024];
            int read;
            out = new FileOutputStream(outFile);
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();

        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.action_not_complete), Toast.LENGTH_LONG).show();
            return;
        }


        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, outFile.getAbsolutePath());
        // The update result count is not checked, so the toast appears whenever the update throws
        // nothing.
        getContentResolver().update(contactUri, values, null, null);
        Toast.makeText(RingtoneOptionActivity.this, "Set as contact ringtone", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks in a chain: storage first (100), then contacts (101) once storage is granted.
     * onRequestPermissionsResult calls this again when 100 is granted, so the next permission in
     * the chain gets asked. Before API 23 it does nothing.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            } else {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, 101);
                }
            }
        }
    }

    /**
     * Inserts the file into MediaStore as audio flagged for ringtone, notification and alarm use,
     * then makes the new row the system default for type. An older row with the same DATA path is
     * deleted first, so repeated taps on one file do not stack rows.
     */
    public void setAsRingtone(String path, String type, String aliasName) {

        ringtoneType = type;
        this.aliasName = aliasName;
        ringtonePath = path;
        if (!ensureWriteSettings()) {
            return;
        }
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, aliasName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        try {
            // getContentUriForPath picks the internal or external audio table from where the path
            // lives.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri newUri = getContentResolver().insert(uri, values);

            if (newUri == null) {
                Toast.makeText(this, "Can't set " + type + ", Please try again.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Only these three exact strings choose a RingtoneManager type; any other type
                // still inserts the row and reaches the success toast.
                if (type.equals("Ringtone"))
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                else if (type.equals("Alarm"))
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, newUri);
                else if (type.equals("Notification"))
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
            }
        } catch (Throwable e) {
            // Throwable is caught, so a SecurityException from the provider or from writing
            // settings becomes a toast, not a crash.
            Toast.makeText(this, "Can't set " + type + ", Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Set as " + type, Toast.LENGTH_SHORT).show();

    }

    /**
     * Returns true when system settings may be written, which is always the case below API 23.
     * Otherwise it shows a dialog the user cannot cancel and returns false at once. Allow opens
     * the write-settings screen with request code 102, handled in onActivityResult; Deny only
     * closes the dialog, so nothing is set.
     */
    public boolean ensureWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.System.canWrite(this)) {
                final Dialog dialog = new Dialog(this);
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_system_settings);

                TextView txt_allow = dialog.findViewById(R.id.txt_allow);
                TextView txt_deny = dialog.findViewById(R.id.txt_deny);


                txt_allow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings screen for this app
                            // directly, not the full list.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 102);
                        } else {
                            ActivityCompat.requestPermissions(RingtoneOptionActivity.this,
                                    new String[]{Manifest.permission.WRITE_SETTINGS},
                                    102);
                        }

                        dialog.dismiss();
                    }
                });
                txt_deny.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return false;
            }
        }

        return true;
    }

    /**
     * Codes 100 and 101 both call requestStoragePermission again on a grant. That call asks for
     * whichever permission in the chain is still missing and does nothing once both are held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // Contacts are asked for only once storage is granted, so a denial ends the chain.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    requestStoragePermission();
                break;

            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    requestStoragePermission();
                break;
            case 102:
                boolean settingsGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Here 100 is the contact picker, since permission answers come through
        // onRequestPermissionsResult. A cancelled pick does nothing. Any exception from lookup,
        // copy or update falls into the catch, which starts the storage-then-contacts permission
        // chain, and the user must pick again.
        if (requestCode == 100) {

            if (resultCode == RESULT_OK) {
                try {
                    Uri contactData = data.getData();
                    setAsContactRingtone(contactData, filePath);

                } catch (Exception e) {
                    requestStoragePermission();
                }

            }

        }
        // 102 is the return from the write-settings screen. The result code is ignored and
        // canWrite is checked directly; if access is still missing, nothing is retried.
        if (requestCode == 102) {
            if (Settings.System.canWrite(this)) {
                retrySetRingtone();
            }
        }
    }

    /**
     * Replays the last setAsRingtone call from the remembered fields. If they are still null, new
     * File(null) throws, and the catch logs the exception and shows a toast.
     */
    public void retrySetRingtone() {
        try {
            setAsRingtone(ringtonePath, ringtoneType, aliasName);
        } catch (Exception e) {
            Logger.logException(e);
            Toast.makeText(this, getString(R.string.action_not_complete), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binding and ad loading run on every resume. The bind pairs with the unbind in onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindPlaybackService();
        loadBannerAd();
        loadInterstitialAd();
    }

    private void loadBannerAd() {
        AdLoader.with(this, adContainer).loadBanner();
    }

    private void openOptions() {
        startActivity(new Intent(this, OptionsPage.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindPlaybackService();
    }

    /**
     * Shows the interstitial at most every other back press. The counter starts at 1: the first
     * press stores 2; the second press reads 2 and, with an ad ready, shows it and stores 1. With
     * no ad ready it stores 3, and the next press tries again.
     */
    public void showAdOnReturn() {
        int value = adsSharedPrefs.getInt("back_from_set_as", 1);
        boolean isTimeToShow = value >= 2;
        if (isTimeToShow && mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            mInterstitialAd.show(this);
            // commit writes synchronously, so the count is saved before the activity goes away.
            adsSharedPrefs.edit().putInt("back_from_set_as", 1).commit();
        } else {
            adsSharedPrefs.edit().putInt("back_from_set_as", value + 1).commit();
        }
    }
}
