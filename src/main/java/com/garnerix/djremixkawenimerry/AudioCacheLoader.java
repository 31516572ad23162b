/*
 * Runs on IntentService's single worker thread, one request at a time. onHandleIntent checks the
 * name, parses the stored file into a fresh map, and reports the outcome as a local broadcast
 * whose action names the result. onDestroy sets the shared cancelled flag, which the worker reads
 * only once the parse is over.
 */
package com.garnerix.djremixkawenimerry;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files directory into a new AudioCacheMap, registers the map
 * with AudioCacheService under the file's name, and then broadcasts LOADED. The map has to be
 * registered first, because the service looks it up by name when the broadcast arrives.
 *
 * Requests carry FILENAME and, for a merge, MERGE_AND_DELETE; every broadcast carries both back.
 */
public class AudioCacheLoader extends IntentService
{
    /** Set when the service is stopped while a file is being read. */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        // The name is given to the IntentService worker thread.
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        // volatile because the main thread writes it here while the worker thread reads it.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A missing file gives FILE_NOT_FOUND, an unreadable one ERROR, and a stop during the read
     * CANCELLED; none of these registers anything.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can pass a null intent; nothing is broadcast then.
        if (intent == null)
            return;

        String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.MERGE_AND_DELETE", false);

        // A null or empty name gets ERROR without opening any file, and the broadcast carries that
        // name back unchanged.
        if (fileName == null || fileName.length() == 0)
        {
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.ERROR", fileName, mergeAndDelete);
            return;
        }

        // The map has no delete listener, so evictions from it are not reported; its capacity is
        // the service's default.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try
        {
            InputStream in = openFileInput(fileName);
            try
            {
                // read does not trim, so a stored file with more entries than the capacity loads
                // in full.
                map.read(in);
            }
            finally
            {
                // Closed in finally so the stream is released even when parsing throws.
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file is told apart from an unreadable one.
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.ERROR", fileName, mergeAndDelete);
            return;
        }

        // Checked only after the whole file is parsed; a stop during the read lets it finish, and
        // the map is then dropped without being registered.
        if (cancelled)
        {
            broadcast("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.CANCELLED", fileName, mergeAndDelete);
            return;
        }

        AudioCacheService.registerCache(fileName, map);
        broadcast("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.LOADED", fileName, mergeAndDelete);
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        // Because CATEGORY_DEFAULT is added, a receiver's IntentFilter must list that category
        // too, or it will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILENAME", fileName);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.MERGE_AND_DELETE", mergeAndDelete);

        // Local broadcasts are delivered only inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
