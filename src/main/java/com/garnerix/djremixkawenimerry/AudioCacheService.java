/*
 * Keeps the download and cache state of audio URIs for one named map file at a time, and runs the
 * work through helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Those helpers reply by local broadcast to four receivers registered in
 * onCreate, and the receivers turn each reply into an AudioCache broadcast for the rest of the
 * app. The current map lives in cache, its file in currentFileName, and the static cacheRegistry
 * keeps maps by file name so a switch can reuse one. Each download started by requestDownload
 * raises foregroundCount, and its finish, cancel or error lowers it again; at zero the service
 * saves if anything changed and leaves the foreground. Saves and loads are tracked by name in
 * savingFileName and loadingFileName, so repeated requests for the same name are dropped until
 * that helper replies.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either start the service with AudioCache actions handled in onStartCommand, or bind
 * through onBind and call the public methods. Both paths act on the same current map and the same
 * pending-download bookkeeping.
 */
public class AudioCacheService extends Service
        implements CacheListener
{


    /**
     * Sent when the saver or loader reports a cancel for the name this service is saving or
     * loading. The broadcast carries only that file name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed cached file under FROM_URI and TO_PATH, the same keys the DOWNLOADED
     * broadcast uses, so one receiver can parse both. It is called from cacheDeleteListener and
     * from the callback in deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH", toFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns an empty string when there is no map, which is the state after onDestroy sets cache
     * to null.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }
    /**
     * Set by statusListener on every item status change and after each successful load.
     * isChangedSinceSave compares it with lastSaveTime, and both start at zero, so no save is
     * wanted until something changes.
     */
    private long lastChangeTime;

    /**
     * Advanced only when the saver confirms a save of the name held in savingFileName. A cancelled
     * or failed save leaves it unchanged, so the next saveIfChanged tries again.
     */
    private long lastSaveTime;

    /**
     * Counts foreground requests that are still open. startForegroundNotification raises it and
     * releaseForeground lowers it, and the service leaves the foreground only when it reaches
     * zero.
     */
    private int foregroundCount;

    /**
     * Null until onCreate runs, so every broadcast helper in this class needs onCreate to have
     * happened first.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    /**
     * Created on first use and then kept, so each progress update changes the same notification
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download this service started, or whose DOWNLOADING reply it saw, and that have
     * not yet finished. removePending sets the field to null once the set is empty, and isPending
     * treats null as an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Name last sent to AudioCacheLoader. startLoader drops a second request for the same name,
     * and loader replies are matched against it. It is cleared to an empty string when the load
     * ends.
     */
    private String loadingFileName;
    /**
     * Name last sent to AudioCacheSaver. Saver replies for any other name are ignored, and
     * startSaver drops a repeat request until a reply clears it.
     */
    private String savingFileName;
    /**
     * Name of the file whose map is held in cache. An empty string means no file has been selected
     * yet, and saveCurrent then registers and saves nothing.
     */
    private String currentFileName  = "";
    /**
     * A load to run once the save in progress ends. The saver receiver starts it, and startLoader
     * or a matching LOADED reply clears it.
     */
    private String pendingLoadFileName = "";

    /**
     * Handles replies from AudioCacheUpdater, which startUpdater launches for downloads tagged
     * with a map file other than the current one. SAVED fires any autoplay intent and
     * re-broadcasts as DOWNLOADED. CANCELLED and ERROR only clear the pending entry and release
     * the foreground, with no AudioCache broadcast of their own.
     */
    public  class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toFileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.PATH");
                    boolean handled = false;

                    if (intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", false))
                    {
                        //	Someone wants to know that the file is cached, so that
                        //	they can do something with it (presumably autoplay).
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplayIntent != null)
                        {
                            try
                            {
                                // If the sender has cancelled the PendingIntent, autoplay is
                                // skipped and the rest of the reply is still handled.
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Both branches send DOWNLOADED exactly once. The pending check only decides
                    // whether this reply also closes the foreground request that requestDownload
                    // opened for the URI.
                    if (isPending(fromUri))
                    {
                        handled = true;
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toFileName);
                        releaseForeground();
                    }
                    if (!handled)
                    {
                        broadcastDownloaded(fromUri, toFileName);
                    }
                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPending(fromUri))
                    {
                        removePending(fromUri);
                        releaseForeground();
                    }
                }
                return;
            }
            if ("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPending(fromUri))
                    {
                        removePending(fromUri);
                        releaseForeground();
                    }
                }
                return;
            }
        }

    }

    /**
     * Handles AudioCacheSaver replies. SAVED, CANCELLED and ERROR each act only when the reply's
     * name equals savingFileName, so a late reply for an older save cannot clear a newer one. Each
     * of them clears savingFileName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // The save time is recorded only on success, so after a cancel or an error
                    // isChangedSinceSave stays true.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saverResponseIntent = new Intent();
                    saverResponseIntent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.SAVED");
                    saverResponseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverResponseIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(saverResponseIntent);

                    // Clearing the name lets startSaver accept this same file again, because it
                    // skips any name equal to savingFileName.
                    savingFileName = "";

                    // startLoader clears pendingLoadFileName itself when it starts that name. The
                    // assignment after the call covers the case where the same name was already
                    // loading and startLoader returned without clearing it.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }

                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }

                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // broadcastError sends an empty FILE extra, so receivers of this failure do
                    // not learn the saved file's name.
                    broadcastError();

                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }

                }
                return;
            }

        }

    }


    /**
     * Static, so it is shared by every instance of the service in the process and outlives any one
     * of them. It maps file names to maps so selectCache and mergeAndDelete can reuse a map
     * instead of reloading it. registerCache creates it as a ConcurrentHashMap on first use.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional second receiver of status changes. statusListener calls it after sending its
     * broadcast, and only when it is not null.
     */
    private StatusListener listener;

    /**
     * Every download uses the same notification id, so repeated calls replace one notification
     * while the counter records how many releases must follow.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The value is passed as the first constructor argument of every AudioCacheMap this class
     * creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    //	Hands the downloaded file over to AudioCacheUpdater
    private void startUpdater(String fileName, String fromUri, String toPath, Intent intent)
    {
        // All three values must be non-empty, otherwise no updater is started and the download is
        // not recorded for the map file that asked for it.
        if (fileName != null && !fileName.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty())
        {
            Intent updaterIntent = new Intent("com.garnerix.djremixkawenimerry.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);

            // The downloader's extras are copied first, and the three explicit puts below come
            // after them, so these keys always hold the values given here.
            if (intent != null)
            {
                //	Carry over the downloader's extras, including the autoplay ones
                updaterIntent.putExtras(intent.getExtras());
            }

            updaterIntent.putExtra("com.garnerix.djremixkawenimerry.extra.AUDIO_CACHE_FILENAME", fileName);
            updaterIntent.putExtra("com.garnerix.djremixkawenimerry.extra.KEY", fromUri);
            updaterIntent.putExtra("com.garnerix.djremixkawenimerry.extra.PATH", toPath);

            // Uses startForegroundService because on API 26 and later a background app may not
            // start a service any other way. The started service must then call startForeground
            // soon after it starts.
            ContextCompat.startForegroundService(this, updaterIntent);
        }


    }

    /**
     * A null map removes the entry for the name, while a null or empty name is ignored.
     * Registering under a name that is already present replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null)
            {
                if (cache != null)
                {
                    cacheRegistry.put(fileName, cache);
                }
                else
                {
                    cacheRegistry.remove(fileName);
                }

            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
        {
            return cacheRegistry.get(fileName);
        }

        return null;
    }

    /**
     * Stores a flag in the private SharedPreferences file "AudioCacheService" under "notfound_"
     * plus the name. For example, "mix" is stored as "notfound_mix". apply writes to disk in the
     * background but updates the in-memory copy at once, so isMarkedNotFound sees the flag right
     * away.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Read by loadAndMerge to skip files already known to be missing. It is false for an empty
     * name or when no flag was stored.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Registers the map before starting the saver, so the registry holds this map under the same
     * name the intent carries. A request for the name already being saved is dropped until the
     * saver's reply clears savingFileName.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0
                && cache != null)
        {
            if (!fileName.equals(savingFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILENAME", fileName);
                savingFileName = fileName;

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Uses a plain startService, unlike the saver and the updater. A request for the name already
     * loading is dropped, which stops duplicate LOADED replies for one file.
     */
    final void startLoader(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (!fileName.equals(loadingFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILENAME", fileName);
                loadingFileName = fileName;

                startService(intent);

                if (fileName.equals(pendingLoadFileName))
                   pendingLoadFileName = "";
            }

        }
    }

    /**
     * Clears the field to null when the last URI leaves, so the set exists only while downloads
     * are pending.
     */
    private void removePending(String fromUri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);

            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }
    /**
     * The ArraySet is created on first use, and adding a URI that is already present changes
     * nothing.
     */
    private void trackPending(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);

    }
    /**
     * With no registered map for the name, a new empty map is made current, registered, and a load
     * is started; the loader's LOADED reply later calls this again with saveCurrentFirst true and
     * finds the registered map. With a registered map, its listeners are pointed at this service
     * so changes still stamp lastChangeTime. When saveCurrentFirst is set and it is a different
     * object, the current map's entries are merged into it before it becomes current.
     */
    private void selectCache(String fileName, boolean saveCurrentFirst)
    {
        AudioCacheMap reusable = findCache(fileName);
        if (reusable == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        }
        else
        {
            reusable.deleteListener = cacheDeleteListener;
            reusable.statusListener = statusListener;

            if (saveCurrentFirst && cache != null && reusable != cache)
            {
                reusable.mergeFrom(cache);
            }
            cache = reusable;
        }

        currentFileName = fileName;
    }


    /**
     * The count is clamped at zero because some reply paths, such as a cancel tagged with the
     * current file, call this without a matching start. The save runs before stopForeground(true),
     * which also removes the download notification.
     */
    private void releaseForeground()
    {
        foregroundCount--;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * A generic failure with an empty FILE extra and no message. broadcastErrorMessage sends the
     * same action with details.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another file with MERGE_AND_DELETE set. The request is skipped for
     * an empty name, a name flagged as not found, or the current file. It does not set
     * loadingFileName, so the loader receiver recognises its replies by the MERGE_AND_DELETE extra
     * instead.
     */
    public final void loadAndMerge(String fileName)
    {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILENAME", fileName);
            intent.putExtra("com.garnerix.djremixkawenimerry.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * For example, a change at 5000 ms after a save at 4000 ms gives true. A confirmed save at
     * 6000 ms then makes it false until the next change.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Runs when a MERGE_AND_DELETE load reports LOADED, and returns false when the name is empty,
     * is the current file, or has no registered map. The current map's entries are merged into the
     * loaded map, which becomes current under currentFileName. The old file is then deleted,
     * flagged as not found so loadAndMerge will not ask again, and dropped from the registry. A
     * true result makes the loader receiver record a change, so the merged data is saved later.
     */
    private boolean mergeAndDelete(String fileName)
    {
        if (fileName == null || fileName.length() == 0 || fileName.equals(currentFileName))
            return false;

        AudioCacheMap reusable = findCache(fileName);
        if (reusable == null)
            return false;


        if (reusable != null)
        {
            reusable.deleteListener = cacheDeleteListener;
            reusable.statusListener = statusListener;

            if (reusable != cache && cache != null)
                reusable.mergeFrom(cache);

            cache = reusable;
            registerCache(currentFileName, cache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // merged file is expected. The delete callback below ignores the result either way.
        final String path = getFileStreamPath(fileName).getAbsolutePath();

        File f = new File(path);
        if (f.exists())
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onDeleted(boolean success)
                {
                    //  Nothing more to do once the merged file is gone
                }
            }).execute(path);

        markNotFound(this, fileName);

        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
        {
            cacheRegistry.remove(fileName);
        }

        return true;
    }

    /**
     * Given to each map this service creates or reuses, and turns the deletions a map reports into
     * DELETED or ERROR broadcasts. It is declared above the cache field, and Java runs field
     * initializers in source order, so it already exists when cache's initializer passes it in.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener =new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public void onFileDeleted(String fileName, String path, boolean success)
        {
            if (success)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };


    /**
     * Uses the same ERROR action as broadcastError, but adds the localized message and the
     * affected file or URI.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If the name is already current, nothing happens. If no file was selected yet, the switch
     * merges the current map into the target so entries gathered before any selection carry over.
     * Otherwise the current file is saved first and the switch happens without a merge. For
     * example, with "a" current, setCurrentFile("b") saves "a" and then selects "b". With no map
     * at all, only the switch runs.
     */
    public final void setCurrentFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cache != null)
            {
                if (fileName.equals(currentFileName))
                {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    selectCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Registering first keeps the outgoing map reachable by name, so switching back finds it in
     * the registry without a reload. With an empty current name, both calls ignore the request.
     */
    private void saveCurrent()
    {
        registerCache(currentFileName,  cache);

        saveFile(currentFileName);
    }

    private void saveFile(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * This and the three setters below pass straight to the current map and do nothing when there
     * is none.
     */
    public final void setItemProgress(String fromUri, int value)
    {
        if (cache != null)
            cache.setProgress(fromUri, value);
    }

    public final void setItemState(String fromUri, int saved, CacheItem.CacheState cacheState)
    {
        if (cache != null)
            cache.setState(fromUri, saved, cacheState);
    }

    public final  void setItemStatus(String fromUri, CacheItem.CacheState cacheState)
    {
        if (cache != null)
            cache.setStatus(fromUri, cacheState);
    }

    public final void setItemSaved(String fromUri, boolean saved)
    {
        if (cache != null)
            cache.setSaved(fromUri, saved);
    }

    /**
     * Every status change from a map wired to this service stamps lastChangeTime, which makes the
     * next saveIfChanged write the map. The STATUS_CHANGE broadcast carries the state's enum name,
     * and receivers turn it back with valueOf.
     */
    private StatusListener statusListener =new StatusListener()
    {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garnerix.djremixkawenimerry.extra.STATUS", state.name());
            intent.putExtra("com.garnerix.djremixkawenimerry.extra.FILE", fileName);

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(fileName, state);
        }
    };
    /**
     * The channel id "audio_cache" matches the channel created in onCreate for API 26 and later.
     * The notification is ongoing and alerts only once, so progress updates to it stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).
                    setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true in three cases: the URI is already pending; a cached copy exists on disk, which
     * marks it READY and sends ALREADY_IN_CACHE; or a download was started. It returns false when
     * there is no map, the URI is empty, or CachePolicy refuses. The foreground request opened
     * here is closed by the DOWNLOADED, CANCELLED or ERROR reply for the pending URI.
     */
    public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent)
    {
        if (isPending(fromUri))
            return true;

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite && cache.hasCachedFile(fromUri))
            {
                String existingPath = cache.getFilePath(fromUri);
                if (new File(existingPath).exists())
                {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(fromUri, existingPath);

                    return true;
                }
                //	Otherwise, the file is no longer in the cache directory, so we should try downloading it
            }

            if (CachePolicy.isAllowed())
            {
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The map works out the temporary path and the item stores it, so later calls for
                // this URI get the same path.
                String temp = cache.getTempPath(fromUri);
                cache.setTempPath(fromUri, temp);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", autoplay);
                // Tags the download with the current map file. Replies are matched against
                // currentFileName, so a download that outlives a file switch still reaches the map
                // that asked for it, through startUpdater.
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingAutoplayIntent != null)
                    intent.putExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);

                intent.putExtra("com.garnerix.djremixkawenimerry.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes;
                mimeTypes = new ArrayList<>();
                // text/html is passed to the downloader as an unacceptable type for a request that
                // asks for audio.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garnerix.djremixkawenimerry.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);
                // The URI is tracked after startService. LocalBroadcastManager delivers
                // sendBroadcast later on the main thread, so no reply for this URI can be handled
                // before this line runs.
                trackPending(fromUri);

                return true;
            }
        }
        return false;
    }

    final void broadcastDownloaded(String fromUri, String toFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH", toFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri)
    {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state is not changed here; it becomes
     * CANCELLED when the downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheState  state = cache.getState(fromUri);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.garnerix.djremixkawenimerry.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garnerix.djremixkawenimerry.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }

    }

    /**
     * Returns true whenever the map has a cached file for the URI, even though deleting it
     * finishes later; the outcome arrives as a DELETED or ERROR broadcast. If the file is already
     * gone, the item is reset at once and no broadcast is sent. It returns false with no map, an
     * empty URI, a policy refusal, or no cached file.
     */
    public final boolean deleteCachedFile(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!CachePolicy.isAllowed())
            return false;

        if (cache.hasCachedFile(fromUri))
        {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0)
            {
                File f = new File(path);
                if (f.exists())
                {
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public void onDeleted(boolean success)
                        {
                            if (success)
                            {
                                cache.setSaved(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    cache.setSaved(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no map, an empty item is returned instead of null, so callers need no null check.
     */
    public final CacheItem getItem(String fromUri)
    {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri)
    {
        if (cache != null)
            return cache.isDownloaded(fromUri);
        return false;
    }

    public final boolean hasCachedFile(String fromUri)
    {
        if (cache != null)
            return cache.hasCachedFile(fromUri);
        return false;
    }

    public final String getFilePath(String fromUri)
    {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }

    public final String getItemName(String fromUri)
    {
        if (cache != null)
            return cache.getItemName(fromUri);
        return "";
    }


    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);


    /**
     * Handles FileDownloader replies. A reply counts as the current file's when its
     * AUDIO_CACHE_FILENAME equals currentFileName; otherwise the current map acts on it only if it
     * reports the URI as downloaded. For example, a download started under "a" that ends after a
     * switch to "b" is not the current file's, and its DOWNLOADED reply goes to startUpdater for
     * "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.AUDIO_CACHE_FILENAME");
            boolean byCurrentCache = (fileName != null && fileName.equals(currentFileName));

            if ("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // cache is not null here: onDestroy unregisters this receiver before it clears
                    // the map.
                    if (byCurrentCache || cache.isDownloaded(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Tracking the URI here lets its later finish be treated as pending, even
                        // when this service did not start the download.
                        trackPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (byCurrentCache || cache.isDownloaded(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH");

                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", false))
                        {
                            //	Someone wants to know that the file is cached, so that
                            //	they can do something with it (presumably autoplay).
                            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplayIntent != null)
                            {
                                try
                                {
                                    pendingAutoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Read before removePending, which would make isPending false for this
                        // URI.
                        boolean releaseNotification = byCurrentCache || isPending(fromUri);

                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (releaseNotification)
                            releaseForeground();

                    }
                    // Downloads tagged with another map file are always handed to the updater,
                    // even when the current map also recorded them above.
                    if (!byCurrentCache)
                    {
                        String toPath = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH");
                        startUpdater(fileName, fromUri, toPath, intent);
                    }
                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (byCurrentCache || cache.isDownloaded(fromUri))
                    {
                        int currentBytes = (int) intent.getLongExtra("com.garnerix.djremixkawenimerry.extra.PROGRESS_BYTES", 0);
                        int totalBytes = (int) intent.getLongExtra("com.garnerix.djremixkawenimerry.extra.TOTAL_BYTES",0);
                        String path = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH");

                        String toFile = "";

                        if (path != null)
                        {
                            // Only the file name, without its directory, is shown in the
                            // notification text.
                            toFile = AudioCacheService.baseName(path);
                        }

                        Notification notification
                                = getNotificationBuilder().setContentText(toFile).setProgress(totalBytes, currentBytes, false).build();

                        // Uses the foreground notification's id, so progress updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (byCurrentCache || cache.isDownloaded(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // The cancelled state is stored first, and the foreground request is
                        // closed only for the current file or a pending URI.
                        if (byCurrentCache || isPending(fromUri))
                        {
                            removePending(fromUri);
                            releaseForeground();
                        }
                    }
                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (byCurrentCache || cache.isDownloaded(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.ERROR_MESSAGE");
                        // The downloader's own message is forwarded when present, otherwise a
                        // generic error is sent. Neither broadcast carries the URI.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garnerix.djremixkawenimerry.extra.ERROR_MESSAGE", errorMessage);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if (byCurrentCache || isPending(fromUri))
                        {
                            removePending(fromUri);
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply with MERGE_AND_DELETE goes to
     * mergeAndDelete; one for the current file makes selectCache pick up the map registered under
     * that name, merging the present map into it. FILE_NOT_FOUND for a merge flags the file, so
     * loadAndMerge skips it next time. Other failures are reported only for the name in
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");

                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeAndDelete(fileName))
                        {
                            // Marking a change makes the merged map count as unsaved, so
                            // saveIfChanged will write it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        selectCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName))
                        {
                            pendingLoadFileName = "";
                        }
                        // A freshly loaded map is stamped as changed, so the next saveIfChanged
                        // writes it, including any entries merged from the previous map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");
                if (intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");
                // Failed merge loads are dropped without a broadcast, because the current map is
                // unaffected.
                if (!intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Registers the four receivers, and each one only when its field is null, so the same receiver
     * is never registered twice. The notification channel is low importance, hidden on the lock
     * screen, with no badge, lights or vibration, which fits silent progress updates.
     */
    @Override
    public void onCreate ()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Maps are created without a Context, so the directory they keep files in is set here.
        AudioCacheMap.setDefaultDirectory(new File(getCacheDir(), "audio").getAbsolutePath());

        // Replaces a missing map or the shared empty map with a fresh one, so the methods below
        // always have a map of their own to write to.
        if (cache == null || cache == AudioCacheMap.emptyCache)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }

        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.garnerix.djremixkawenimerry.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.garnerix.djremixkawenimerry.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting with an empty name lets the first startSaver call proceed, because a
                // null name would never equal a requested name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.garnerix.djremixkawenimerry.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.garnerix.djremixkawenimerry.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * The receivers are unregistered first, so no reply handler runs after cache is set to null
     * below. savingFileName is cleared before saveIfChanged, so the final save is not dropped as a
     * duplicate of an earlier save that had no reply yet. The map's listeners are detached so a
     * map kept in the static registry no longer calls into this destroyed instance.
     */
    @Override
    public void onDestroy ()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Every bind gets a new binder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }


    /**
     * For example, "dir/sub/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", and a name with
     * no separator comes back unchanged. The backslash is searched only when no forward slash is
     * present.
     */
    private static String baseName(String fileName)
    {
        if (fileName == null)
            return "";
        int position;
        //  Strip the directory part, accepting either separator
        position = fileName.lastIndexOf('/');

        if (position < 0)
        {
            position = fileName.lastIndexOf('\\');
        }

        if (position >= 0)
        {
            fileName = fileName.substring(position + 1);
        }

        return fileName;
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond keeping the service
     * started. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String requestedAction = intent.getAction();
        if (requestedAction.equals("com.garnerix.djremixkawenimerry.AudioCache.action.START"))
        {
            //  Do nothing
        }
        else if (requestedAction.equals("com.garnerix.djremixkawenimerry.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");

            // With no name given, the current file is used. ONLY_IF_CHANGED turns the request into
            // a no-op while nothing has changed since the last confirmed save.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            if (!intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
            {
                //  This calls startSaver():
                saveFile(fileName);
            }

        }
        else if (requestedAction.equals("com.garnerix.djremixkawenimerry.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FILENAME");

            // Falls back to the current file the same way as SAVE_CACHE, and startLoader then
            // drops the request if that name is already loading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            startLoader(fileName);
        }
        else if (requestedAction.equals("com.garnerix.djremixkawenimerry.AudioCache.action.SET_ITEM"))
        {

        }
        else if (requestedAction.equals("com.garnerix.djremixkawenimerry.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY", false);
            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.garnerix.djremixkawenimerry.extra.AUTOPLAY_INTENT");
            requestDownload(fromUri, overwrite, autoplay, pendingAutoplayIntent);
        }
        else if (requestedAction.equals("com.garnerix.djremixkawenimerry.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }


    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sent by requestDownload when a cached copy already exists on disk, with the same FROM_URI
     * and TO_PATH keys as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garnerix.djremixkawenimerry.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnerix.djremixkawenimerry.extra.TO_PATH", toFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or while no download is pending, since the set is null whenever it
     * would be empty.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
}
