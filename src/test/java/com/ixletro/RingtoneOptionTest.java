/*
 * Tests the set-as screen, which copies the third sound under external storage and registers it as
 * the ringtone, notification or alarm sound, or writes it to a contact. A content provider
 * registered for the media store, and in some tests for contacts, records inserted and updated
 * rows so the tests can check them. Helpers answer the settings-access request, the contact pick
 * and the runtime permission dialog as the system would.
 */
package com.ixletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.horsesounds.audiobunny.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneOptionTest {
    private final AppHost host = new AppHost();

    /**
     * Stands in for the phone's media store and contacts: it keeps the rows written to it, and
     * every picked contact is contact 5.
     */
    public static class Phone extends ContentProvider {
        /**
         * Rows given to insert, in call order; the size after each insert is the id handed back.
         */
        final List<ContentValues> inserted = new ArrayList<>();
        /**
         * updatedUris and updated stay in step: index i holds the uri and values of the i-th
         * update.
         */
        final List<Uri> updatedUris = new ArrayList<>();
        final List<ContentValues> updated = new ArrayList<>();
        /**
         * When set, insert throws, as a save on a full disk would fail.
         */
        boolean full;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single row must fit the caller's projection: MatrixCursor rejects a row whose
            // length differs from the column count, so only two-column queries work.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Id 5 and lookup key lookup5 are what the contact lookup uri is built from.
            cursor.addRow(new Object[]{5L, "lookup5"});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (full) {
                throw new IllegalStateException("No space left");
            }
            inserted.add(values);
            // The first insert returns .../1 and the second .../2, which the default-sound checks
            // end with.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updatedUris.add(uri);
            updated.add(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mp3";
        }
    }

    /**
     * Registered before the host opens any screen, so every media store call the app makes reaches
     * it.
     */
    private final Phone media = Robolectric.setupContentProvider(Phone.class, MediaStore.AUTHORITY);

    private void openSetAsForThirdSound() {
        host.openSongList();
        host.play(2);
        host.click(R.id.iv_set_as);
        // Row 2 is the third sound; its name shows without folder or extension.
        assertEquals("tone_e", ((TextView) host.top().findViewById(R.id.tv_file_name)).getText().toString());
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the app-op for writing system settings for this app's own uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Taps the contact row and picks contact 5. */
    private void pickContact() {
        host.click(R.id.tv_set_contact);
        // The pick intent is the last one kept outside, since it names no component in this app.
        Intent pick = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "5"));
        // The answer goes to the top screen as the pick's result, carrying the uri of phone row 5.
        shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, picked);
        host.settle();
    }

    private String defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // No default yet reads as an empty string, so checks can use equals and endsWith.
        return uri == null ? "" : uri.toString();
    }

    private File copied(String folder) throws Exception {
        // Copies live at SoundPlayer/<folder>/tone_e.ogg under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "SoundPlayer/" + folder + "/tone_e.ogg");
        try (InputStream asset = host.app.getAssets().open("sounds/tone_e.ogg")) {
            // The copy must equal the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        return file;
    }

    @Test
    public void setAsRingtoneAsksForSettingsAccessThenCopiesTheSoundAndSetsIt() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        openSetAsForThirdSound();

        host.click(R.id.tv_set_ringtone);
        // The dialog's allow button sends the user to the settings screen, which is kept outside.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_allow).performClick();
        host.settle();
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result comes back, so returning from settings goes on with
        // the copy.
        shadowOf(host.top()).receiveResult(settings, Activity.RESULT_OK, null);

        File file = copied("Ringtone");
        ContentValues row = media.inserted.get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("tone_e.ogg", row.getAsString(MediaStore.MediaColumns.TITLE));
        // The first insert gets id 1, and that row becomes the default ringtone.
        assertTrue(defaultSound(RingtoneManager.TYPE_RINGTONE).endsWith("/media/1"));
        assertEquals("Set as Ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void denyingSettingsAccessSetsNothing() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        openSetAsForThirdSound();

        host.click(R.id.iv_set_alarm);
        // Deny in the same dialog ends the flow before any copy or insert.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_deny).performClick();

        assertTrue(media.inserted.isEmpty());
    }

    @Test
    public void notificationAndAlarmSoundsGoToTheirOwnDefaults() throws Exception {
        openSetAsForThirdSound();

        host.click(R.id.iv_set_notification);
        // Notification is inserted first (id 1) and alarm second (id 2), each default pointing at
        // its own row.
        host.click(R.id.tv_set_alarm);

        copied("Notification");
        copied("Alarm");
        assertTrue(defaultSound(RingtoneManager.TYPE_NOTIFICATION).endsWith("/media/1"));
        assertTrue(defaultSound(RingtoneManager.TYPE_ALARM).endsWith("/media/2"));
    }

    @Test
    public void contactRingtoneIsWrittenToThePickedContact() throws Exception {
        // A second provider instance registered for contacts answers the pick's query and records
        // the update.
        Phone contacts = Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        openSetAsForThirdSound();

        pickContact();

        File file = copied("contact_ringtone");
        // The update goes to the lookup uri built from the queried id and key.
        assertEquals(ContactsContract.Contacts.getLookupUri(5L, "lookup5"), contacts.updatedUris.get(0));
        assertEquals(file.getAbsolutePath(), contacts.updated.get(0).getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    @Test
    public void aFailedCopyOrSaveIsReportedAndSetsNothing() {
        Phone contacts = Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        openSetAsForThirdSound();
        // A folder standing where a copy goes makes its write fail.
        File storage = Environment.getExternalStorageDirectory();
        // Directories at the two target file paths make the ringtone and contact copies fail.
        assertTrue(new File(storage, "SoundPlayer/Ringtone/tone_e.ogg").mkdirs());
        assertTrue(new File(storage, "SoundPlayer/contact_ringtone/tone_e.ogg").mkdirs());

        host.click(R.id.tv_set_ringtone);
        assertEquals(host.app.getString(R.string.action_not_complete), ShadowToast.getTextOfLatestToast());
        pickContact();
        assertEquals(host.app.getString(R.string.action_not_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(media.inserted.isEmpty());
        assertTrue(contacts.updated.isEmpty());

        // The notification folder has no blocker, so this copy succeeds and the failure comes from
        // the insert.
        media.full = true;
        host.click(R.id.tv_set_notification);
        assertEquals("Can't set Notification, Please try again.", ShadowToast.getTextOfLatestToast());
        // No default notification sound is set after the failed save.
        assertEquals("", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Answers the system's dialog for the screen's last permission request; null cancels it. */
    private void answerPermission(Activity screen, Integer result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The extras match the names and results the system's permission screen returns; a null
        // intent carries no answer, as on cancel.
        Intent answer = result == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Dispatching under the requestPermissions key routes the answer to the screen's
        // permission result callback with the request's code.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    @Test
    public void aDeniedOrCancelledPermissionIsNotAskedForAgain() {
        // Without a contacts provider the pick fails, and the screen asks for storage, then contacts.
        openSetAsForThirdSound();
        Activity screen = host.top();
        pickContact();
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // Storage is asked for first, with request code 100.
        assertEquals(100, storage.requestCode);
        answerPermission(screen, PackageManager.PERMISSION_DENIED);
        // The same request object is still the last, so denying brought no second request.
        assertSame(storage, shadowOf(screen).getLastRequestedPermission());

        // With storage granted, the next pick reaches the contacts request, code 101.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickContact();
        ShadowActivity.PermissionsRequest contacts = shadowOf(screen).getLastRequestedPermission();
        assertEquals(101, contacts.requestCode);
        answerPermission(screen, PackageManager.PERMISSION_DENIED);
        assertSame(contacts, shadowOf(screen).getLastRequestedPermission());

        pickContact();
        contacts = shadowOf(screen).getLastRequestedPermission();
        // Cancelling also leaves the last request unchanged.
        answerPermission(screen, null);
        assertSame(contacts, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void everySecondBackShowsAnInterstitial() {
        openSetAsForThirdSound();
        // Successive backs read 2, 1, 2, so the counter cycles between 1 and 2.
        int[] expected = {2, 1, 2};
        for (int count : expected) {
            host.back();
            assertEquals(count, host.app.getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE)
                    .getInt("back_from_set_as", 0));
            // Back returns to the player, which has the set-as icon, so each round reopens the
            // set-as screen.
            host.click(R.id.iv_set_as);
        }
    }
}
