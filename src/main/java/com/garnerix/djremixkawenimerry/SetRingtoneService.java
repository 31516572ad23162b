/*
 * Copies one track, from an asset, a URL or a local path, into the public folder for the requested
 * sound type, adds it to the media store and makes it the system default for that type. Work runs
 * on the IntentService worker thread, one intent at a time. Each step throws on failure, and
 * onHandleIntent turns every failure into the same ERROR broadcast. The order is fixed: the media
 * store row needs the copied file, and the default sound needs the row's content uri.
 */
package com.garnerix.djremixkawenimerry;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound. The screens start it
 * with no action once storage and write-settings permission are held. The track is copied into
 * the public ringtones, notifications or alarms folder, registered with the media store and made
 * the default sound of its type. RINGTONE_SET or ERROR is then broadcast locally.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix, so the names cannot collide with other
     * apps' names.
     */
    private static final String PREFIX = "com.garnerix.djremixkawenimerry.SetRingtoneService.";

    /** AudioItem (Parcelable) to set. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** Asset folder of the playlist; null or empty means the assets root. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /**
     * Both result actions are sent with CATEGORY_DEFAULT, so a receiver's filter has to accept
     * that category.
     */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // When the extra is missing, -1 matches no sound type, so getDirectoryType throws and the
        // caller gets ERROR.
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        // An item with no uri has no source to copy, so it is rejected before any file is touched.
        if (item == null || item.uri == null) {
            sendError();
            return;
        }
        try {
            // The uri from register is what setActualDefaultRingtoneUri stores, so the default
            // points at the media store row and not at a raw file path.
            File file = copyTrack(item, folder, type);
            Uri uri = register(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent done = new Intent(RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (Exception e) {
            // IOException from the copy, SecurityException from the settings or media store,
            // IllegalArgumentException for an unknown type.
            sendError();
        }
    }

    /**
     * Copies the track into the public folder for the sound type, under the track's file name.
     * An asset is opened at folder + "/" + uri, a remote track is downloaded over HTTP and
     * anything else is read as a local file path.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // A remote track takes its name from the last URL path segment, so a URL ending in
        // /b/song.mp3 gives "song.mp3". A local or asset track takes the file name of its path.
        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
        if (name == null || name.length() == 0) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }
        // mkdirs creates the folder if it is missing. An existing file with the same name is
        // overwritten.
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        directory.mkdirs();
        File target = new File(directory, name);

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Asset paths are relative to the assets root. With folder "tracks" and uri "a.mp3",
            // the asset opened is "tracks/a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else if (item.isRemote()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(item.uri);
            }
            // The output stream is opened only after the input opened, so a source that cannot be
            // opened leaves no empty file behind.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // A failure while closing the input is ignored because all the data has already been
            // read. A failure while closing the output is not ignored, so data that was never
            // fully written ends in ERROR.
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return target;
    }

    /**
     * Inserts the copied file into the media store, flagged for its sound type only. An earlier
     * row for the same path is deleted first, so the insert does not duplicate it.
     */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three sound flags is true, so the file appears only in the picker for
        // its own type. IS_MUSIC false keeps it out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // getContentUriForPath chooses the internal or the external audio table from the path, so
        // the delete and the insert work on the same table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Setting the same track twice reuses the same path. Deleting that path's row first keeps
        // exactly one row for the file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store.");
        }
        return uri;
    }

    /** Public directory for the sound type. */
    private static String getDirectoryType(int type) {
        // The three RingtoneManager types map one to one onto the three public sound folders. Any
        // other value is refused.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    /**
     * Used for every failure, so a listener learns that it failed but not why.
     */
    private void sendError() {
        Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
