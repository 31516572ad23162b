/*
 * Checks that a row's context menu sets a track as ringtone, notification sound or alarm sound. A
 * test media-store provider records what the app inserts, and storage is mounted on the external
 * directory. setUp() launches Audio626973; each test then picks a group (1 ringtone, 2
 * notification, 3 alarm) and a row position. The tests follow the write-settings and storage
 * permission steps, then check the setting's uri, the media-store row, the copied file and the
 * toasts for refused cases.
 */
package com.garnerix.djremixkawenimerry;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A row's context menu sets the track as ringtone, notification or alarm sound through
 * the write-settings and storage permission steps and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private Host host;
    private Audio626973 activity;

    /**
     * The device's media store as it serves an app that targets API 28 (legacy storage): rows
     * are inserted with their _data path, a delete that matches nothing removes nothing. It
     * replaces Robolectric's FakeMediaProvider, which applies the scoped-storage rules of apps
     * that target API 29 and up (no _data, SecurityException for a delete without match).
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The row id is its 1-based index in this list, as insert returns it, and row() reverses
         * that mapping. Inserted values are copied, so later changes by the caller do not alter a
         * stored row.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Only uris returned by insert are passed here; any other id falls outside the list.
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * A delete matches nothing and removes nothing, and query returns no cursor.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        host = new Host();
        // Registered under the "media" authority, so the app's MediaStore inserts land in this
        // provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // As on a device, the public Ringtones/Alarms folders lie on the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Storage starts mounted; refusals unmounts it to reach the no-storage case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio626973.class);
        activity = Robolectric.buildActivity(Audio626973.class, launcher).setup().get();
        host.deliver();
    }

    /**
     * The row position goes in as the item id and the group selects the sound type, as the row's
     * context menu would.
     */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Sets the write-settings app op for this app, which decides what Settings.System.canWrite
     * reports.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The uri the setting names must be the media-store row of the copied track, and the file the asset's bytes. */
    private void assertSoundSet(String setting, String directory, String asset) throws Exception {
        // The setting holds the uri of the media-store row. Its _data path must be the file in the
        // public folder, with an audio MIME type.
        String value = Settings.System.getString(host.app.getContentResolver(), setting);
        assertNotNull(setting + " not set", value);
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), asset);
        assertEquals(file.getAbsolutePath(), mediaStore.row(Uri.parse(value)).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(mediaStore.getType(Uri.parse(value)).startsWith("audio/"));
        // available() is taken as the asset's full size, so equal lengths mean the whole asset was
        // copied.
        try (InputStream in = host.app.getAssets().open(asset)) {
            assertEquals(in.available(), file.length());
        }
    }

    @Test
    public void ringtoneFromRowContextMenu() throws Exception {
        // With storage granted and write settings allowed by default, no dialog appears. Row 0
        // (track1.wav) becomes the ringtone, and its row is flagged IS_RINGTONE.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Settings.System.canWrite(activity));
        select(1, 0);
        host.deliver();
        assertSoundSet(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav");
        assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    /** Write settings refused, then granted in the system screen; storage asked and granted: group 3 is the alarm (type 4). */
    @Test
    public void permissionStepsThenAlarm() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        select(3, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog opens the system write-settings screen for a result. Until that
        // screen returns, no service has been started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(shadowOf(host.app).getNextStartedService());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Once write settings is allowed, the screen's result leads to a storage permission
        // request, and granting it starts the service.
        activity.onActivityResult(settings.requestCode, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();
        assertSoundSet(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "track2.wav");
        // Only the alarm is set to track2.wav (row 1); the ringtone setting stays empty.
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
    }

    /** What the screen checks before it starts the service: storage, live streams, phone service. */
    @Test
    public void refusals() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unmounted storage refuses the notification sound with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // An item marked as a stream is refused for the alarm even with storage mounted.
        playlist.getItem(1).playbackType = PlaybackType.STREAM;
        select(3, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // A device without phone service refuses the ringtone. None of these cases starts the
        // service.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
