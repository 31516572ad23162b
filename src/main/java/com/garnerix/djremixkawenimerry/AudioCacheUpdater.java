/*
 * Runs on the IntentService worker thread after going into the foreground in onStartCommand,
 * through the helper shared with AudioCacheSaver. onHandleIntent ignores every action but
 * SET_DOWNLOADED. It finds or loads the map, changes one record, writes the whole map back and
 * answers with a local broadcast. The SAVED reply is built inline because it carries more extras
 * than the shared broadcast helper sends.
 */
package com.garnerix.djremixkawenimerry;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one.
 * SET_DOWNLOADED names the file (AUDIO_CACHE_FILENAME), the item (KEY) and its file (PATH). The
 * file's map is taken from the service's registry, or read from the app's files directory (a
 * missing file starts an empty map); the item is marked saved and DOWNLOADED, and the map is
 * written back. SAVED then carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back to the service;
 * CANCELLED and ERROR carry KEY.
 *
 * Started with startForegroundService, so every start goes into the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
    /** Differs from the download and saver notification ids. */
    static final int NOTIFICATION_ID = 0xCA5D;

    /** Set when the service is stopped before an update is written. */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Like the saver, this is promoted on every start before the intent is queued.
        AudioCacheSaver.startWorkInForeground(this, NOTIFICATION_ID, android.R.drawable.stat_sys_download_done);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or any other action is dropped with no broadcast.
        if (intent == null
                || !"com.garnerix.djremixkawenimerry.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String cacheFileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.KEY");
        String path = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.PATH");

        // PATH is not checked; a null path goes back unchanged in SAVED.
        if (cacheFileName == null || cacheFileName.length() == 0 || key == null || key.length() == 0)
        {
            // key may be null here, and the ERROR broadcast then carries null.
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.ERROR", key);
            return;
        }

        try
        {
            // A registered map is changed in place, so its own listeners are told and it may evict
            // entries. A map read from disk has no delete listener.
            AudioCacheMap map = AudioCacheService.findCache(cacheFileName);
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try
                {
                    InputStream in = openFileInput(cacheFileName);
                    try
                    {
                        // Read failures other than a missing file are IOExceptions and end in
                        // ERROR through the outer catch.
                        map.read(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (FileNotFoundException e)
                {
                    // No file yet: the update starts it.
                }
            }

            // Checked after loading and before any change, so a cancelled update leaves both the
            // map and the file as they were.
            if (cancelled)
            {
                broadcast("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.CANCELLED", key);
                return;
            }

            // Each call moves the record to the end and trims, so the item is the newest entry
            // when written. PATH is not stored; the record keeps its existing file name or the one
            // derived from the key.
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            // The whole map is written, replacing the file's content.
            map.write(this, cacheFileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.ERROR", key);
            return;
        }

        Intent saved = new Intent();
        saved.setAction("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.garnerix.djremixkawenimerry.extra.KEY", key);
        saved.putExtra("com.garnerix.djremixkawenimerry.extra.PATH", path);
        // AUTOPLAY defaults to false when the request has none.
        saved.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY",
                intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY_INTENT");
        // Added only when present, so receivers can test whether the extra exists.
        if (autoplayIntent != null)
            saved.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY_INTENT", autoplayIntent);

        // Sent in-process only, like the ERROR and CANCELLED replies.
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }

    private void broadcast(String action, String key)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.KEY", key);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
